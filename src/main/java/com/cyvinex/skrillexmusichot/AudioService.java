/*
 * Plays through at most one MediaPlayer at a time: play releases any current player before making
 * a new one, and stop releases it and clears the field. The playlist callbacks only store the
 * latest playlist in a static field. Its name goes to BaseAudioActivity with each new title, and
 * stopping sends nulls.
 */
package com.cyvinex.skrillexmusichot;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The app's playback service. PLAY plays a track's uri, stopping what played before; STOP stops
 * it. The playlist services tell it of each playlist they load or expand, and it tells the
 * activities what it plays.
 */
public class AudioService extends Service {
    static final String ACTION_PLAY = "com.cyvinex.skrillexmusichot.AudioService.action.PLAY";
    static final String ACTION_STOP = "com.cyvinex.skrillexmusichot.AudioService.action.STOP";
    static final String EXTRA_URI = "com.cyvinex.skrillexmusichot.AudioService.extra.URI";
    static final String EXTRA_TITLE = "com.cyvinex.skrillexmusichot.AudioService.extra.TITLE";

    /**
     * Static and volatile, so the playlist services can set it without an instance and play reads
     * the latest value.
     */
    private static volatile Playlist playlist;

    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent.getStringExtra(EXTRA_URI), intent.getStringExtra(EXTRA_TITLE));
        } else if (ACTION_STOP.equals(action)) {
            stop();
            // stopSelf leads to onDestroy, whose stop call finds player already null and reports
            // nothing.
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    private void play(String uri, String title) {
        stop();
        player = new MediaPlayer();
        try {
            player.setDataSource(uri);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            return;
        }
        // prepareAsync returns at once; playback starts only when the prepared callback runs, and
        // completion releases the player and reports that nothing plays.
        player.setOnPreparedListener(MediaPlayer::start);
        player.setOnCompletionListener(completed -> stop());
        player.prepareAsync();
        Playlist current = playlist;
        BaseAudioActivity.onPlaybackChanged(title, current != null ? current.name : null);
    }

    private void stop() {
        if (player != null) {
            player.release();
            player = null;
            // Only releasing a player triggers the report, so stop with nothing playing tells the
            // activities nothing.
            BaseAudioActivity.onPlaybackChanged(null, null);
        }
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
