/*
 * Checks that AudioService plays one stream at a time: a second play intent releases the first
 * MediaPlayer and starts a new one on the new URI, and a stop intent releases the player, clears
 * the field and stops the service.
 */
package com.cyvinex.skrillexmusichot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String FIRST = "http://localhost:8080/first.mp3";
    private static final String SECOND = "http://localhost:8080/second.mp3";

    private static Intent play(String uri) {
        return new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_URI, uri).putExtra(AudioService.EXTRA_TITLE, uri);
    }

    @Test
    public void playReplacesWhatPlaysAndStopEndsIt() {
        // Robolectric's shadow player only prepares data sources registered here; each gets a
        // 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(FIRST), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SECOND), new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService service = Robolectric.buildService(AudioService.class).create().get();

        service.onStartCommand(play(FIRST), 0, 1);
        // Idling the main looper runs the shadow's prepare and start callbacks before the player
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = service.player;
        assertTrue(first.isPlaying());
        assertEquals(DataSource.toDataSource(FIRST), shadowOf(first).getDataSource());

        service.onStartCommand(play(SECOND), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // END means the first player was released when the second play intent arrived.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        MediaPlayer second = service.player;
        assertTrue(second.isPlaying());
        assertEquals(DataSource.toDataSource(SECOND), shadowOf(second).getDataSource());

        // Stop is checked at once, without idling, so the release and stopSelf must happen inside
        // onStartCommand.
        service.onStartCommand(new Intent(AudioService.ACTION_STOP), 0, 3);
        assertNull(service.player);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(second).getState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
