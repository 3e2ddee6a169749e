/*
 * Lists the playlist that Audio472457_PlaylistManager holds and supplies the hooks
 * BaseAudioActivity needs for each tapped item. The playlist is read and written only through the
 * manager's static getCurrentPlaylist and setCurrentPlaylist. Each create method returns a new
 * callback that keeps this activity and one item and writes into the trackInfo fields. On success,
 * a callback pushes those fields into setTrackInfoText through updateTrackInfo, sets
 * trackInfoDialogShown, and then calls showDialog(2); isTrackInfoReady reports that flag to the
 * base class.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist of Audio472457_PlaylistManager. Its nested callbacks fill the fields
 * below.
 */
public class Audio472457 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String lastErrorMessage;
    /** The track info that dialog 2 shows. */
    String trackInfoTitle;
    /**
     * Artist, album and genre are copied from TrackInfo when it is non-null and are empty strings
     * otherwise. Comment is always an empty string, and description is copied from the item.
     */
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    /**
     * Set to true just before showDialog(2) is called, not after the dialog appears. This class
     * never resets it to false, and isTrackInfoReady returns it.
     */
    boolean trackInfoDialogShown;

    /**
     * Delegates to the manager and passes this activity along with the file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio472457_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472457_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472457_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Returns lastErrorMessage. It stays null until an offline or not-audio error arrives, and
     * nothing here clears it afterwards.
     */
    @Override
    String getResolveError() {
        return lastErrorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoDialogShown;
    }

    /**
     * The sixth argument to setTrackInfoText is the item's description here.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription);
    }

    /**
     * Bound to one activity and one item, so results from several resolve attempts are not mixed
     * up.
     */
    static final class ResolveListener
        implements TrackResolver.ResultListener
    {
        final Audio472457 audio;
        final AudioItem item;

        ResolveListener(Audio472457 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack resolvedTrack)
        {
            // Forwards the resolved track to onTrackResolved along with the item this listener was
            // created for.
            audio.onTrackResolved(item, resolvedTrack);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only the not-audio and offline errors record the message; any other failure code is
            // dropped silently.
            if ((code == TrackResolver.ERROR_NOT_AUDIO) || (code == TrackResolver.ERROR_OFFLINE))
            {
                // Example: onError(m, ERROR_OFFLINE) sets lastErrorMessage to m, and a later call
                // with another code leaves it as m.
                audio.lastErrorMessage = message;
            }
        }
    }

    static final class TrackInfoListener
        implements InfoCallback
    {
        final Audio472457 audio;
        final AudioItem item;

        TrackInfoListener(Audio472457 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and progress is stopped before the fields change, whether or not
            // trackInfo is null.
            audio.removeDialog(3);
            audio.stopProgress();
            audio.trackInfoTitle = item.title;
            // A null trackInfo gives empty strings for artist, album and genre instead of reading
            // its fields.
            if (trackInfo != null)
            {
                audio.trackInfoArtist = trackInfo.artist;
                audio.trackInfoAlbum = trackInfo.album;
                audio.trackInfoGenre = trackInfo.genre;
            }
            else
            {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoGenre = "";
            }
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            // The text reaches the view before the flag is set, and refreshControls runs after the
            // flag, so the controls see it as true.
            audio.updateTrackInfo();
            audio.trackInfoDialogShown = true;
            audio.refreshControls();
            audio.showDialog(2);
        }
    }

    static final class NotCachedCallback
        implements Runnable
    {
        final Audio472457 audio;
        final AudioItem item;

        NotCachedCallback(Audio472457 audio, AudioItem item)
        {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This is the same dialog as in TrackInfoListener, but only the item's title and
            // description are filled; refreshControls is called before the fields are set here.
            audio.removeDialog(3);
            audio.stopProgress();
            audio.refreshControls();
            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
            audio.trackInfoComment = "";
            audio.trackInfoDescription = item.description;
            audio.updateTrackInfo();
            // Set only after updateTrackInfo, matching the order in TrackInfoListener.
            audio.trackInfoDialogShown = true;
            audio.showDialog(2);
        }
    }

    static final class FailedCallback
        implements Runnable
    {
        final Audio472457 audio;

        FailedCallback(Audio472457 audio)
        {
            this.audio = audio;
        }

        /**
         * Does not call stopProgress and leaves trackInfoDialogShown and the info fields
         * untouched.
         */
        @Override
        public final void run()
        {
            audio.removeDialog(3);
            // Dialog 3 is removed first, so it does not stay on screen behind the toast.
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
