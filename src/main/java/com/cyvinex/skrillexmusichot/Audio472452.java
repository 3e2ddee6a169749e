package com.cyvinex.skrillexmusichot;

import android.content.Intent;

/**
 * Shows the playlist of Audio472452_PlaylistManager. Its callbacks Audio472452$16 to $19 fill the
 * fields below.
 */
public class Audio472452 extends BaseAudioActivity {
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
        return Audio472452_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getPlaylist() {
        return Audio472452_PlaylistManager.getLastPlaylist();
    }

    @Override
    void setPlaylist(Playlist playlist) {
        Audio472452_PlaylistManager.setLastPlaylist(playlist);
    }

    @Override
    TrackResolver.ResultListener createResolveListener(AudioItem item) {
        return new Audio472452$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472452$17(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new Audio472452$18(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new Audio472452$19(this);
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
