/*
 * Lists the playlist that Audio471013_PlaylistManager holds and supplies the hooks
 * BaseAudioActivity needs for each tapped item. The playlist is read and written only through the
 * manager's static methods; this class keeps no copy of it. Each create method returns a new
 * callback bound to this activity and the given item, and that callback writes straight into the
 * fields below. On success, an info callback fills the fields, calls updateTrackInfo to pass them
 * to setTrackInfoText, sets infoReady, and only then calls showDialog(2).
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist of Audio471013_PlaylistManager. Its nested callbacks fill the fields
 * below.
 */
public class Audio471013 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String errorMessage;
    /** The track info that dialog 2 shows. */
    String infoTitle;
    /**
     * If TrackInfo is non-null, artist, album and genre are copied from it; otherwise they are set
     * to empty strings. Comment is always set to an empty string, and description is copied from
     * the tapped item.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    /**
     * Both info callbacks set this to true, and nothing in this class sets it back to false;
     * isTrackInfoReady returns it.
     */
    boolean infoReady;

    /**
     * Delegates to the manager and passes this activity along with the file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio471013_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio471013_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio471013_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackResolver.ResultListener createResolveListener(AudioItem item) {
        return new ResolveListener(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new NotCachedCallback(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new FailedCallback(this);
    }

    /**
     * Returns the message ResolveListener.onError stored. It is null until an offline or not-audio
     * error arrives, and it keeps the last such message because nothing here clears it.
     */
    @Override
    String getResolveError() {
        return errorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    /**
     * Argument order matters: in this activity the sixth slot of setTrackInfoText receives the
     * item's description.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }

    /**
     * Static nested class with an explicit outer reference, so each listener is tied to one
     * activity and to the single item it was created for.
     */
    static final class ResolveListener implements TrackResolver.ResultListener {
        final Audio471013 outer;
        final AudioItem item;

        ResolveListener(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResolved(final ResolvedTrack resolvedTrack) {
            // Success is passed to the base class's onTrackResolved along with the item captured
            // at construction.
            this.outer.onTrackResolved(this.item, resolvedTrack);
        }

        @Override
        public final void onError(final String message, final int code) {
            // Only the not-audio and offline errors store the message; every other code is dropped.
            if (code != TrackResolver.ERROR_NOT_AUDIO && code != TrackResolver.ERROR_OFFLINE) {
                return;
            }
            // Example: onError(m, ERROR_OFFLINE) sets errorMessage to m, and a later call with any
            // other code leaves it as m.
            this.outer.errorMessage = message;
        }
    }

    static final class TrackInfoListener implements InfoCallback {
        final Audio471013 outer;
        final AudioItem item;

        TrackInfoListener(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            // Dialog 3 is removed and progress is stopped before any field changes, whether or not
            // trackInfo is null.
            this.outer.removeDialog(3);
            this.outer.stopProgress();
            this.outer.infoTitle = this.item.title;
            // When trackInfo is null, artist, album and genre become empty strings and no
            // TrackInfo fields are read.
            if (trackInfo != null) {
                this.outer.infoArtist = trackInfo.artist;
                this.outer.infoAlbum = trackInfo.album;
                this.outer.infoGenre = trackInfo.genre;
            }
            else {
                this.outer.infoArtist = "";
                this.outer.infoAlbum = "";
                this.outer.infoGenre = "";
            }
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            // The text is pushed to the view before infoReady is set, and infoReady is set before
            // refreshControls, so refreshControls already sees it as true.
            this.outer.updateTrackInfo();
            this.outer.infoReady = true;
            this.outer.refreshControls();
            this.outer.showDialog(2);
        }
    }

    static final class NotCachedCallback implements Runnable {
        final Audio471013 outer;
        final AudioItem item;

        NotCachedCallback(final Audio471013 outer, final AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            // This path has no metadata, so only the title and description come from the item.
            // refreshControls runs before infoReady is set, so it sees the flag's earlier value.
            this.outer.removeDialog(3);
            this.outer.stopProgress();
            this.outer.refreshControls();
            this.outer.infoTitle = this.item.title;
            this.outer.infoArtist = "";
            this.outer.infoAlbum = "";
            this.outer.infoGenre = "";
            this.outer.infoComment = "";
            this.outer.infoDescription = this.item.description;
            this.outer.updateTrackInfo();
            this.outer.infoReady = true;
            this.outer.showDialog(2);
        }
    }

    static final class FailedCallback implements Runnable {
        final Audio471013 outer;

        FailedCallback(final Audio471013 outer) {
            this.outer = outer;
        }

        /**
         * Unlike the other callbacks, this one does not call stopProgress and leaves the info
         * fields and infoReady unchanged.
         */
        @Override
        public final void run() {
            // Dismisses dialog 3 and reports the failure with a long toast.
            this.outer.removeDialog(3);
            Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
