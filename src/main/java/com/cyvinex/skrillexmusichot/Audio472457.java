package com.cyvinex.skrillexmusichot;

import android.content.Intent;

/**
 * Shows the playlist of Audio472457_PlaylistManager. Its callbacks Audio472457$16 to $19 fill the
 * fields below.
 */
public class Audio472457 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String lastErrorMessage;
    /** The track info that dialog 2 shows. */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoGenre;
    String trackInfoComment;
    String trackInfoDescription;
    boolean trackInfoDialogShown;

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
        return new Audio472457$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472457$17(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new Audio472457$18(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new Audio472457$19(this);
    }

    @Override
    String getResolveError() {
        return lastErrorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoDialogShown;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoGenre, trackInfoComment, trackInfoDescription);
    }
}
