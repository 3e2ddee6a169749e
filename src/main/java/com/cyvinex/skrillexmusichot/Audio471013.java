package com.cyvinex.skrillexmusichot;

import android.content.Intent;

/**
 * Shows the playlist of Audio471013_PlaylistManager. Its callbacks Audio471013$16 to $19 fill the
 * fields below.
 */
public class Audio471013 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String errorMessage;
    /** The track info that dialog 2 shows. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoGenre;
    String infoComment;
    String infoDescription;
    boolean infoReady;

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
        return new Audio471013$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio471013$17(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new Audio471013$18(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new Audio471013$19(this);
    }

    @Override
    String getResolveError() {
        return errorMessage;
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription);
    }
}
