package com.cyvinex.skrillexmusichot;

import android.content.Intent;

/**
 * Shows the playlist of Audio472459_PlaylistManager. Its callbacks Audio472459$16 to $19 fill the
 * fields below.
 */
public class Audio472459 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String resolveErrorMessage;
    /** The track info that dialog 2 shows. */
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsGenre;
    String detailsComment;
    String detailsUrl;
    boolean detailsShown;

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
        return new Audio472459$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472459$17(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new Audio472459$18(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new Audio472459$19(this);
    }

    @Override
    String getResolveError() {
        return resolveErrorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return detailsShown;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(detailsTitle, detailsArtist, detailsAlbum, detailsGenre, detailsComment, detailsUrl);
    }
}
