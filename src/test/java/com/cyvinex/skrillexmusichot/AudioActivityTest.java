/*
 * Runs the same tests against six activity classes, each built by Robolectric and driven through
 * its list, menu dialogs and stop button. A TestHost binds AudioCacheService, keeps the intents
 * that services were started with, and lets a test wait for a condition or a broadcast. Tests
 * either let setup expand the placeholder playlist from the app's track arrays, or first save a
 * playlist of their own items under the activity's filename. A loopback HTTP server supplies audio
 * for the cache menu test.
 */
package com.cyvinex.skrillexmusichot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Collection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The six activities, each started as Android starts it, and used from its screen. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioActivityTest {
    /**
     * Prefix of the cache's broadcast actions; EXTRA is the prefix of the playlist manager's
     * intent extras.
     */
    private static final String CACHE = "com.cyvinex.skrillexmusichot.AudioCache.broadcast.";
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> activities() {
        return Arrays.asList(new Object[][] {{Audio471013.class}, {Audio472452.class}, {Audio472455.class},
                {Audio472457.class}, {Audio472459.class}, {Audio472461.class}});
    }

    private final Class<? extends BaseAudioActivity> type;
    private TestHost host;
    private ActivityController<? extends BaseAudioActivity> controller;
    private BaseAudioActivity activity;

    public AudioActivityTest(Class<? extends BaseAudioActivity> type) {
        this.type = type;
    }

    @Before
    public void setUp() throws Exception {
        // The host is given the DOWNLOADED and DELETED broadcasts, the two that host.await waits
        // for below.
        host = new TestHost(CACHE + "DOWNLOADED", CACHE + "DELETED");
        // Lets the activity bind AudioCacheService, which the cache menu test reaches through
        // activity.cache.
        host.bindable(AudioCacheService.class);
        controller = Robolectric.buildActivity(type);
        // get without setup returns the instance before onCreate, so startWith can use its
        // playlistFilename to write the file the activity will load.
        activity = controller.get();
    }

    @After
    public void tearDown() {
        // Assumes that each test has called setup, either directly or through startWith.
        controller.pause().stop().destroy();
        host.close();
    }

    private ListView list() {
        return activity.findViewById(R.id.list);
    }

    private String nowPlaying() {
        return ((TextView) activity.findViewById(R.id.now_playing)).getText().toString();
    }

    /** Starts the activity with a playlist of these items already saved in its file. */
    private void startWith(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist("saved", "Saved");
        playlist.items.addAll(Arrays.asList(items));
        // The playlist is saved under the activity's own filename, so the LOAD the activity starts
        // during setup reads it.
        new Playlist.PlaylistStore(playlist).save(host.context, activity.playlistFilename);
        controller.setup();
        host.until("the saved playlist", () -> list().getCount() == items.length);
    }

    /** Long presses the item and picks an entry of its menu. */
    private void menu(int position, int entry) {
        // Calls the listener directly, with no view and the position as the id. The menu then
        // opens as the latest AlertDialog.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, position, position);
        // Entry 0 shows track info, 1 downloads the item to the cache and 2 deletes it from the
        // cache, as the tests below use them.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
    }

    /** The first intent that a service was started with whose action ends as given, or null. */
    private Intent started(String action) {
        // String.valueOf turns a null action into the text null, so intents without an action are
        // skipped rather than throwing.
        return host.started.stream().filter(intent -> String.valueOf(intent.getAction()).endsWith(action)).findFirst().orElse(null);
    }

    private String trackInfoShown() throws Exception {
        // The menu is an AlertDialog too, so the wait lasts until the latest dialog is showing and
        // titled track_info.
        host.until("dialog 2", () -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog.isShowing() && activity.getString(R.string.track_info).equals(shadowOf(dialog).getTitle());
        });
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startExpandsThePlaylistAndListsItsTitles() throws Exception {
        controller.setup();
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        host.until("the titles", () -> list().getCount() == titles.length);

        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], list().getItemAtPosition(i));
        }
        // Starting the activity sends both a LOAD carrying its filename and an EXPAND that asks
        // for a save afterwards.
        assertEquals(activity.playlistFilename, started("action.LOAD").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(started("action.EXPAND").getBooleanExtra(EXTRA + "SAVE_AFTER_EXPANDING", false));
        assertEquals(activity.getString(R.string.placeholder_playlist_name), activity.getPlaylist().name);
        assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());
        // The file appears only once the expanded playlist has been saved.
        host.until("the saved playlist", () -> activity.getFileStreamPath(activity.playlistFilename).exists());
    }

    @Test
    public void tappedItemIsPlayedAndStopped() throws Exception {
        String[] files = activity.getResources().getStringArray(R.array.track_files);
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        // ShadowMediaPlayer needs media info for a data source, here 60000 ms long, before it can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[1]), new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller.setup();
        host.until("the titles", () -> list().getCount() == titles.length);

        list().performItemClick(null, 1, 1);
        host.until("PLAY", () -> started(AudioService.ACTION_PLAY) != null);
        host.until("playing", () -> nowPlaying().startsWith(titles[1]));
        assertEquals(activity.getString(R.string.now_playing, titles[1], activity.getString(R.string.placeholder_playlist_name)), nowPlaying());
        // The track is not cached, so the resolved uri is the item's file itself.
        assertEquals(files[1], started(AudioService.ACTION_PLAY).getStringExtra(AudioService.EXTRA_URI));

        activity.findViewById(R.id.stop).performClick();
        host.until("stopped", () -> nowPlaying().equals(activity.getString(R.string.nothing_playing)));

        list().performItemClick(null, 1, 1);
        host.until("playing again", () -> nowPlaying().startsWith(titles[1]));
        // Replacing item 0 with a video makes the next tap fail in TrackResolver.
        activity.getPlaylist().items.set(0, new AudioItem("Clip", "A video", "http://localhost:8080/clip.mp4", "video/mp4"));
        list().performItemClick(null, 0, 0);
        // Checked with no wait, because TrackResolver answers before resolve returns.
        assertEquals(activity.getString(R.string.not_an_audio_track, "Clip"), nowPlaying());
        activity.findViewById(R.id.stop).performClick();
        host.until("stopped after the failed tap", () -> nowPlaying().equals(activity.getString(R.string.nothing_playing)));
    }

    @Test
    public void nonAudioItemKeepsItsMessage() throws Exception {
        startWith(new AudioItem("Clip", "A video", "http://localhost:8080/clip.mp4", "video/mp4"));

        list().performItemClick(null, 0, 0);

        String message = activity.getString(R.string.not_an_audio_track, "Clip");
        assertEquals(message, activity.getResolveError());
        assertEquals(message, nowPlaying());
        // Runs the services started so far, so any PLAY sent by the tap would be recorded before
        // the check.
        host.runStartedServices();
        assertNull(started(AudioService.ACTION_PLAY));
    }

    @Test
    public void itemInfoOfAnItemNotInTheCacheShowsItsTitle() throws Exception {
        controller.setup();
        String[] titles = activity.getResources().getStringArray(R.array.track_titles);
        host.until("the titles", () -> list().getCount() == titles.length);

        menu(0, 0);

        String info = trackInfoShown();
        // The item is not cached, so only the leading title line is asserted.
        assertTrue(info, info.startsWith(titles[0] + "\n"));
        assertTrue(activity.isTrackInfoReady());
    }

    @Test
    public void cacheMenuDownloadsReadsInfoAndDeletes() throws Exception {
        byte[] audio = new byte[5000];
        // The body is 5000 zero bytes; port 0 lets the system pick a free loopback port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, audio.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(audio);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            // The ?other query gives a second url, which is never downloaded.
            startWith(new AudioItem("Song", "A song", url, "audio/mpeg"),
                    new AudioItem("Other", "Another song", url + "?other", "audio/mpeg"));

            menu(0, 1);
            String path = host.await(CACHE + "DOWNLOADED").getStringExtra("com.cyvinex.skrillexmusichot.extra.TO_PATH");
            assertEquals(audio.length, new File(path).length());
            assertTrue(activity.cache.isCached(url));

            // The tags are registered on the cached file's path, so info read from the cache shows
            // them.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
            menu(0, 0);
            String info = trackInfoShown();
            assertTrue(info, info.startsWith("Song\nAn Artist\nAn Album\n"));
            menu(1, 0);
            String other = trackInfoShown();
            // The second item's info must not carry the first item's tags.
            assertTrue(other, other.startsWith("Other\n") && !other.contains("An Artist"));
            // No progress dialog may be left showing once the info has been read.
            assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(dialog -> dialog instanceof ProgressDialog && dialog.isShowing()));

            // Reading the cached file now throws. TrackInfo.read lets this RuntimeException out,
            // and the activity shows a toast instead of the dialog.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException("unreadable"));
            menu(0, 0);
            String failed = activity.getString(R.string.unable_to_get_track_info);
            host.until("the toast", () -> failed.equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.findViewById(R.id.progress).getVisibility());

            menu(0, 2);
            host.await(CACHE + "DELETED");
            // Deleting removes the file from disk as well as the cache entry.
            assertFalse(new File(path).exists());
            assertFalse(activity.cache.isCached(url));
        } finally {
            // Stops the server with no delay, even when an assertion has failed.
            server.stop(0);
        }
    }
}
