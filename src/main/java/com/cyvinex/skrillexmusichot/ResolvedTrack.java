package com.cyvinex.skrillexmusichot;

/**
 * The uri that an item's track is played from: its file in the cache, or its url.
 */
class ResolvedTrack {
    final String uri;

    ResolvedTrack(String uri) {
        this.uri = uri;
    }
}
