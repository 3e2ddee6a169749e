/*
 * Holds one playlist track's title, description, file and track type in final fields set once by
 * the constructor; being Serializable, it can be written with Java serialization.
 */
package com.cyvinex.skrillexmusichot;

import java.io.Serializable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Serializable {
    final String title;
    final String description;
    /** The track's file. */
    final String url;
    final String trackType;

    AudioItem(String title, String description, String url, String trackType) {
        this.title = title;
        this.description = description;
        this.url = url;
        this.trackType = trackType;
    }
}
