/*
 * Holds a playlist's id, name, tracks and metadata, plus two workers that act on it.
 * PlaylistExpander fills its inherited item list from four parallel arrays, and build copies that
 * list and the metadata into a plain Playlist. PlaylistStore writes a playlist to an app-private
 * file with Java serialization, preceded by the save time, and load reads both back. Each worker
 * has started and finished flags that are never reset: it is pending before its call, running
 * during it, and neither after.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and name, its tracks, and metadata that is carried from a placeholder
 * playlist into the playlist expanded from it.
 */
public class Playlist implements Serializable {
    final String id;
    final String name;
    /**
     * The list is final. The copy constructor adds the source's items to a fresh list, so the two
     * lists are independent while the AudioItem objects in them are shared.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();

    /**
     * Every field from here to extras is copied one by one in the private constructor below. A
     * field added here but not there is lost when PlaylistExpander.build makes its copy.
     */
    String description;
    String genre;
    String artist;
    String category;
    String author;
    String artwork;
    String title;
    String date;
    String basePath;
    String defaultArtist;
    String defaultAlbum;
    String defaultTrackType;
    long maxCacheSize;
    String cachePath;
    float expansionFactor;
    int maxCachedImages;
    int options;
    int mode;
    int position;
    String extras;

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    private Playlist(Playlist source) {
        this(source.id, source.name);
        items.addAll(source.items);
        description = source.description;
        genre = source.genre;
        artist = source.artist;
        category = source.category;
        author = source.author;
        artwork = source.artwork;
        title = source.title;
        date = source.date;
        basePath = source.basePath;
        defaultArtist = source.defaultArtist;
        defaultAlbum = source.defaultAlbum;
        defaultTrackType = source.defaultTrackType;
        maxCacheSize = source.maxCacheSize;
        cachePath = source.cachePath;
        expansionFactor = source.expansionFactor;
        maxCachedImages = source.maxCachedImages;
        options = source.options;
        mode = source.mode;
        position = source.position;
        extras = source.extras;
    }

    /**
     * Loads a playlist from, or saves one to, a file in the app's private files. The file holds
     * the time it was saved followed by the serialized playlist.
     */
    static class PlaylistStore {
        enum PlaylistStoreCommand { CANCEL }

        /** Set from another thread to stop a load. */
        volatile PlaylistStoreCommand command;
        /** When the loaded playlist was saved. */
        long timestamp;
        private Playlist playlist;
        private volatile boolean started;
        private volatile boolean finished;
        private boolean cancelled;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        void load(Context context, String filename) throws IOException {
            started = true;
            try {
                // A cancel set before the call returns without opening the file. playlist keeps
                // whatever it held, so a store built with no playlist then reports hasFailed.
                if (command == PlaylistStoreCommand.CANCEL) {
                    cancelled = true;
                    return;
                }
                try (InputStream file = context.openFileInput(filename);
                     ObjectInputStream in = new ObjectInputStream(file)) {
                    // save writes the long first, so it must be read first; reading the object
                    // before it would misalign the stream.
                    timestamp = in.readLong();
                    Object read = in.readObject();
                    playlist = read instanceof Playlist ? (Playlist) read : null;
                } catch (ClassNotFoundException e) {
                    // Wrapping the exception leaves callers with IOException as the only checked
                    // failure.
                    throw new IOException(e);
                }
                // A cancel that arrives during the read does not stop it: the playlist is kept,
                // but isCancelled turns true.
                cancelled = command == PlaylistStoreCommand.CANCEL;
            } finally {
                // This sits in finally so that a failed open or read still takes the store out of
                // isRunning.
                finished = true;
            }
        }

        void save(Context context, String filename) throws IOException {
            started = true;
            try {
                // MODE_PRIVATE replaces any earlier file of that name. The object stream is closed
                // before the file stream, which flushes its buffered bytes first.
                try (OutputStream file = context.openFileOutput(filename, Context.MODE_PRIVATE);
                     ObjectOutputStream out = new ObjectOutputStream(file)) {
                    out.writeLong(System.currentTimeMillis());
                    out.writeObject(playlist);
                }
            } finally {
                finished = true;
            }
        }

        /** True when a load found no playlist in its file. */
        boolean hasFailed() {
            return playlist == null;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }

        Playlist getPlaylist(Context context) {
            return playlist;
        }
    }

    /**
     * Builds a playlist from a placeholder's id, name and metadata and from four parallel arrays
     * of track files, titles, descriptions and types.
     */
    static class PlaylistExpander extends Playlist {
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;
        private boolean matched;

        PlaylistExpander(String id, String name) {
            super(id, name);
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = true;
            // This is checked once. For example, with 3 files but 2 titles, matched is false, no
            // item is added, and build returns null.
            matched = files.length == titles.length && files.length == descriptions.length
                    && files.length == trackTypes.length;
            // cancelled is read on each pass, so a cancel from another thread stops adding items
            // part way. finished still becomes true, and build still copies the items added so
            // far.
            for (int i = 0; matched && i < files.length && !cancelled; i++) {
                // AudioItem takes title, description, file and type, which differs from the order
                // of the expand parameters.
                items.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            finished = true;
            return this;
        }

        /** Returns null when the arrays given to expand differ in length. */
        Playlist build() {
            // Returns a plain Playlist copy rather than the expander itself.
            return matched ? new Playlist(this) : null;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }

        boolean isPending() {
            return !started;
        }

        boolean isRunning() {
            return started && !finished;
        }
    }
}
