/*
 * Lists the playlist that Audio472455_PlaylistManager holds as its loaded playlist and supplies
 * the hooks BaseAudioActivity needs for each tapped item. The playlist is read and written only
 * through the manager's static getLoadedPlaylist and setLoadedPlaylist. Each create method returns
 * a new callback bound to this activity and one item, and that callback writes into the fields
 * below. This variant shows the year instead of a genre and the item's URL instead of a
 * description.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist of Audio472455_PlaylistManager. Its nested callbacks fill the fields
 * below.
 */
public class Audio472455 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String errorMessage;
    /** The track info that dialog 2 shows. */
    String infoTitle;
    /**
     * Artist, album and year come from TrackInfo when it is non-null and are empty strings
     * otherwise. Comment is always an empty string, and location is the item's url.
     */
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    /**
     * Both info callbacks set this to true, and this class never sets it to false;
     * isTrackInfoReady returns it.
     */
    boolean infoReady;

    /**
     * Delegates to the manager and passes this activity along with the file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio472455_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472455_PlaylistManager.getLoadedPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472455_PlaylistManager.setLoadedPlaylist(playlist);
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
     * Null until an offline or not-audio error is reported; after that it holds the latest such
     * message, since nothing here resets it.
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
     * The fourth slot of setTrackInfoText gets the year and the sixth gets the item's URL.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }

    /**
     * Holds the activity and the single item this resolve attempt is for.
     */
    static final class ResolveListener implements TrackResolver.ResultListener {
        final Audio472455 audio;
        final AudioItem item;

        ResolveListener(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack rtrack) {
            // Passes the resolved track to the base class along with the captured item.
            audio.onTrackResolved(item, rtrack);
        }

        @Override
        public final void onError(String message, int error) {
            // Only the not-audio and offline errors record the message. All other codes are
            // ignored.
            if ((error != TrackResolver.ERROR_NOT_AUDIO) && (error != TrackResolver.ERROR_OFFLINE)) {
                return;
            }
            // Example: onError(m, ERROR_OFFLINE) sets errorMessage to m, and any later call with a
            // different code keeps m.
            audio.errorMessage = message;
        }
    }

    static final class TrackInfoListener implements InfoCallback {
        final Audio472455 audio;
        final AudioItem item;

        TrackInfoListener(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Dialog 3 is removed and progress is stopped before the fields are written, on both
            // branches below.
            audio.removeDialog(3);
            audio.stopProgress();
            audio.infoTitle = item.title;
            // A null info gives empty strings for artist, album and year instead of reading its
            // fields.
            if (info != null) {
                audio.infoArtist = info.artist;
                audio.infoAlbum = info.album;
                audio.infoYear = info.year;
            } else {
                audio.infoArtist = "";
                audio.infoAlbum = "";
                audio.infoYear = "";
            }
            audio.infoComment = "";
            // The location comes from the item's url, not from TrackInfo.
            audio.infoLocation = item.url;
            // updateTrackInfo runs before infoReady is set, and refreshControls runs after it, so
            // the controls see the ready state.
            audio.updateTrackInfo();
            audio.infoReady = true;
            audio.refreshControls();
            audio.showDialog(2);
        }
    }

    static final class NotCachedCallback implements Runnable {
        final Audio472455 audio;
        final AudioItem item;

        NotCachedCallback(Audio472455 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            // Same fields as the info callback, but with no track info. Here refreshControls runs
            // before the fields are filled.
            audio.removeDialog(3);
            audio.stopProgress();
            audio.refreshControls();
            audio.infoTitle = item.title;
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoYear = "";
            audio.infoComment = "";
            audio.infoLocation = item.url;
            audio.updateTrackInfo();
            audio.infoReady = true;
            audio.showDialog(2);
        }
    }

    static final class FailedCallback implements Runnable {
        final Audio472455 audio;

        FailedCallback(Audio472455 audio) {
            this.audio = audio;
        }

        /**
         * Does not stop progress and leaves the info fields and infoReady unchanged.
         */
        @Override
        public final void run() {
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
