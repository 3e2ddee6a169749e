package com.cyvinex.skrillexmusichot;

import android.content.Intent;

/**
 * Shows the playlist of Audio472455_PlaylistManager. Its callbacks Audio472455$16 to $19 fill the
 * fields below.
 */
public class Audio472455 extends BaseAudioActivity {
    /** Why the last tapped item could not be played. */
    String failedTitle;
    /** The track info that dialog 2 shows. */
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoLocation;
    boolean infoReady;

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
        return new Audio472455$16(this, item);
    }

    @Override
    InfoCallback createInfoCallback(AudioItem item) {
        return new Audio472455$17(this, item);
    }

    @Override
    Runnable createNotCachedCallback(AudioItem item) {
        return new Audio472455$18(this, item);
    }

    @Override
    Runnable createFailedCallback() {
        return new Audio472455$19(this);
    }

    @Override
    String getResolveError() {
        return failedTitle;
    }

    @Override
    boolean isTrackInfoReady() {
        return infoReady;
    }

    @Override
    void updateTrackInfo() {
        setTrackInfoText(infoTitle, infoArtist, infoAlbum, infoYear, infoComment, infoLocation);
    }
}
