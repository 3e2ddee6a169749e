/*
 * Lists the playlist that Audio472461_PlaylistManager holds and supplies the hooks
 * BaseAudioActivity needs for each tapped item. The playlist is read and written only through the
 * manager's static getCurrentPlaylist and setCurrentPlaylist. Each create method returns a new
 * callback that keeps this activity and one item and writes into the info fields. An info callback
 * fills the fields, pushes them to setTrackInfoText through updateTrackInfo, sets trackInfoReady,
 * and then calls showDialog(2). Here the last field, infoSource, holds the item's URL.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist of Audio472461_PlaylistManager. Its nested callbacks fill the fields
 * below.
 */
public class Audio472461 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String lastErrorMessage;
    /** The track info that dialog 2 shows. */
    String infoTitle;
    /**
     * Artist, album and genre come from TrackInfo when it is non-null and are empty strings
     * otherwise. Comment is always an empty string, and infoSource is the item's url.
     */
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoSource;
    /**
     * Both info callbacks set this to true, and this class never resets it; isTrackInfoReady
     * returns it.
     */
    boolean trackInfoReady;

    /**
     * Delegates to the manager and passes this activity along with the file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio472461_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472461_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472461_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Stays null until an offline or not-audio error is reported, and keeps the latest such
     * message afterwards.
     */
    @Override
    String getResolveError() {
        return lastErrorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    /**
     * The sixth argument to setTrackInfoText is the item's URL here.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoSource);
    }

    /**
     * Bound to one activity and the one item this resolve attempt is for.
     */
    static final class ResolveListener implements TrackResolver.ResultListener {
        final Audio472461 audio;
        final AudioItem item;

        ResolveListener(Audio472461 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack track) {
            // Passes the result to onTrackResolved along with the captured item.
            this.audio.onTrackResolved(this.item, track);
        }

        @Override
        public final void onError(String message, int code) {
            // Only ERROR_NOT_AUDIO and ERROR_OFFLINE store the message; any other code leaves
            // lastErrorMessage as it was. Example: m with ERROR_OFFLINE stores m, and a later call
            // with another code keeps m.
            if ((code == TrackResolver.ERROR_NOT_AUDIO) || (code == TrackResolver.ERROR_OFFLINE))
                this.audio.lastErrorMessage = message;
        }
    }

    static final class TrackInfoListener implements InfoCallback {
        final Audio472461 audio;
        final AudioItem item;

        TrackInfoListener(Audio472461 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed and progress is stopped before the fields change, whether or not
            // trackInfo is null.
            this.audio.removeDialog(3);
            this.audio.stopProgress();
            this.audio.infoTitle = this.item.title;
            // A null trackInfo gives empty strings for artist, album and genre instead of reading
            // its fields.
            if (trackInfo != null) {
                this.audio.infoArtist = trackInfo.artist;
                this.audio.infoAlbum = trackInfo.album;
                this.audio.infoGenre = trackInfo.genre;
            } else {
                this.audio.infoArtist = "";
                this.audio.infoAlbum = "";
                this.audio.infoGenre = "";
            }
            this.audio.infoComment = "";
            this.audio.infoSource = this.item.url;
            // The text is pushed before trackInfoReady is set, and refreshControls runs after it,
            // so the controls see the ready state.
            this.audio.updateTrackInfo();
            this.audio.trackInfoReady = true;
            this.audio.refreshControls();
            this.audio.showDialog(2);
        }
    }

    static final class NotCachedCallback implements Runnable {
        final Audio472461 audio;
        final AudioItem item;

        NotCachedCallback(Audio472461 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // This path has no metadata, so only the title and URL come from the item.
            // refreshControls runs before trackInfoReady is set, so it sees the flag's earlier
            // value.
            this.audio.removeDialog(3);
            this.audio.stopProgress();
            this.audio.refreshControls();
            this.audio.infoTitle = this.item.title;
            this.audio.infoArtist = "";
            this.audio.infoAlbum = "";
            this.audio.infoGenre = "";
            this.audio.infoComment = "";
            this.audio.infoSource = this.item.url;
            this.audio.updateTrackInfo();
            this.audio.trackInfoReady = true;
            this.audio.showDialog(2);
        }
    }

    static final class FailedCallback implements Runnable {
        final Audio472461 audio;

        FailedCallback(Audio472461 audio) {
            this.audio = audio;
        }

        /**
         * Removes dialog 3 and shows a long toast, but does not stop progress and leaves the info
         * fields and trackInfoReady unchanged.
         */
        @Override
        public final void run() {
            this.audio.removeDialog(3);
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
