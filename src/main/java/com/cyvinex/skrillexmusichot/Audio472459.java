/*
 * Lists the playlist that Audio472459_PlaylistManager holds and supplies the hooks
 * BaseAudioActivity needs for each tapped item. The playlist is read and written only through the
 * manager's static getCurrentPlaylist and setCurrentPlaylist. Each create method returns a new
 * callback bound to this activity and one item, and that callback writes into the details fields.
 * An info callback fills the fields, passes them to setTrackInfoText through updateTrackInfo, sets
 * detailsShown, and then calls showDialog(2). In this variant the last field holds the item's URL.
 */
package com.cyvinex.skrillexmusichot;

import android.content.Intent;
import android.widget.Toast;

/**
 * Shows the playlist of Audio472459_PlaylistManager. Its nested callbacks fill the fields
 * below.
 */
public class Audio472459 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String resolveErrorMessage;
    /** The track info that dialog 2 shows. */
    String detailsTitle;
    /**
     * Artist, album and genre come from TrackInfo when it is non-null and are empty strings
     * otherwise. Comment is always an empty string, and the URL is copied from the item.
     */
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsUrl;
    /**
     * Both info callbacks set this to true just before calling showDialog(2), and nothing in this
     * class sets it back to false.
     */
    boolean detailsShown;

    /**
     * Delegates to the manager and passes this activity along with the file name.
     */
    @Override
    Intent createLoadIntent(String filename) {
        return Audio472459_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472459_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472459_PlaylistManager.setCurrentPlaylist(playlist);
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
     * Null until an offline or not-audio error occurs; after that it holds the latest such
     * message, since nothing here resets it.
     */
    @Override
    String getResolveError() {
        return resolveErrorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return detailsShown;
    }

    /**
     * The sixth argument to setTrackInfoText is the item's URL in this activity.
     */
    @Override
    void updateTrackInfo() {
        setTrackInfoText(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsUrl);
    }

    /**
     * Holds the activity and the single item this resolve attempt belongs to.
     */
    static final class ResolveListener
        implements TrackResolver.ResultListener
    {
        final Audio472459 activity;
        final AudioItem item;

        ResolveListener(Audio472459 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResolved(ResolvedTrack resolvedTrack)
        {
            // Forwards success to the base class along with the captured item.
            activity.onTrackResolved(item, resolvedTrack);
        }

        @Override
        public final void onError(String message, int code)
        {
            // Only the offline and not-audio errors keep the message in resolveErrorMessage. Other
            // codes are ignored.
            switch (code)
            {
            default: 
                break;
            // ERROR_OFFLINE falls through to the ERROR_NOT_AUDIO case, so both store the message;
            // the default case listed first only breaks. Example: code ERROR_OFFLINE with message
            // m sets resolveErrorMessage to m.
            case TrackResolver.ERROR_OFFLINE: 
            case TrackResolver.ERROR_NOT_AUDIO: 
                activity.resolveErrorMessage = message;
            }
        }
    }

    static final class TrackInfoListener
        implements InfoCallback
    {
        final Audio472459 activity;
        final AudioItem item;

        TrackInfoListener(Audio472459 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo)
        {
            // Dialog 3 is removed and progress is stopped before the fields are written, on both
            // branches below.
            activity.removeDialog(3);
            activity.stopProgress();
            activity.detailsTitle = item.title;
            // A null trackInfo gives empty strings for artist, album and genre instead of reading
            // its fields.
            if (trackInfo != null)
            {
                activity.detailsArtist = trackInfo.artist;
                activity.detailsAlbum = trackInfo.album;
                activity.detailsGenre = trackInfo.genre;
            }
            else
            {
                activity.detailsArtist = "";
                activity.detailsAlbum = "";
                activity.detailsGenre = "";
            }
            activity.detailsComment = "";
            // The URL comes from the item, not from TrackInfo.
            activity.detailsUrl = item.url;
            // The text is set before detailsShown, and refreshControls runs after it, so the
            // controls see the ready state.
            activity.updateTrackInfo();
            activity.detailsShown = true;
            activity.refreshControls();
            activity.showDialog(2);
        }
    }

    static final class NotCachedCallback
        implements Runnable
    {
        final Audio472459 activity;
        final AudioItem item;

        NotCachedCallback(Audio472459 activity, AudioItem item)
        {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // This path has no metadata, so only the title and URL come from the item.
            // refreshControls runs before detailsShown is set, so it sees the flag's earlier
            // value.
            activity.removeDialog(3);
            activity.stopProgress();
            activity.refreshControls();
            activity.detailsTitle = item.title;
            activity.detailsArtist = "";
            activity.detailsAlbum = "";
            activity.detailsGenre = "";
            activity.detailsComment = "";
            activity.detailsUrl = item.url;
            activity.updateTrackInfo();
            activity.detailsShown = true;
            activity.showDialog(2);
        }
    }

    static final class FailedCallback
        implements Runnable
    {
        final Audio472459 activity;

        FailedCallback(Audio472459 activity)
        {
            this.activity = activity;
        }

        /**
         * Does not stop progress and leaves the details fields and detailsShown unchanged.
         */
        @Override
        public final void run()
        {
            activity.removeDialog(3);
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
