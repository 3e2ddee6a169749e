/*
 * Runs one shared set of tests against six playlist services. They differ in class, in action and
 * broadcast prefix, in the names of their status readers and in the four Playlist fields each
 * keeps through save and load. Each parameter row supplies those differences as method references,
 * and the constructor turns the number into the prefix. A test sets the static current playlist,
 * starts the service through TestHost with an explicit intent, and blocks in TestHost.await until
 * the named local broadcast arrives. It then checks the broadcast extras, the status stored in
 * shared preferences and the playlist left current, with extra keys under one prefix common to all
 * six services.
 */
package com.cyvinex.skrillexmusichot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.util.ReflectionHelpers;

/** The six playlist services, each run as Android runs it, their results read from local broadcasts. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.";

    @Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // Each row lists, in constructor order, the number, the service class, the static setter
        // and getter of the current playlist, the status reader, the three busy predicates and a
        // function picking the four Playlist fields that service is expected to carry through a
        // save and a load; readers with different names are compared by behaviour alone.
        return Arrays.asList(
                row("471013", Audio471013_PlaylistManager.class, Audio471013_PlaylistManager::setCurrentPlaylist,
                        Audio471013_PlaylistManager::getCurrentPlaylist, Audio471013_PlaylistManager::getStatus,
                        Audio471013_PlaylistManager::isLoading, Audio471013_PlaylistManager::isSaving,
                        Audio471013_PlaylistManager::isExpanding,
                        p -> Arrays.asList(p.description, p.genre, p.artist, p.category)),
                row("472452", Audio472452_PlaylistManager.class, Audio472452_PlaylistManager::setLastPlaylist,
                        Audio472452_PlaylistManager::getLastPlaylist, Audio472452_PlaylistManager::readStatus,
                        Audio472452_PlaylistManager::isLoading, Audio472452_PlaylistManager::isSaving,
                        Audio472452_PlaylistManager::isExpanding,
                        p -> Arrays.asList(p.author, p.artwork, p.description, p.category)),
                row("472455", Audio472455_PlaylistManager.class, Audio472455_PlaylistManager::setLoadedPlaylist,
                        Audio472455_PlaylistManager::getLoadedPlaylist, Audio472455_PlaylistManager::readStatus,
                        Audio472455_PlaylistManager::isLoadingOrExpanding, Audio472455_PlaylistManager::isSavingOrExpanding,
                        Audio472455_PlaylistManager::isExpanding,
                        p -> Arrays.asList(p.title, p.author, p.description, p.date)),
                row("472457", Audio472457_PlaylistManager.class, Audio472457_PlaylistManager::setCurrentPlaylist,
                        Audio472457_PlaylistManager::getCurrentPlaylist, Audio472457_PlaylistManager::readStatus,
                        Audio472457_PlaylistManager::isLoading, Audio472457_PlaylistManager::isSaving,
                        Audio472457_PlaylistManager::isExpanding,
                        p -> Arrays.asList(p.basePath, p.defaultArtist, p.defaultAlbum, p.defaultTrackType)),
                row("472459", Audio472459_PlaylistManager.class, Audio472459_PlaylistManager::setCurrentPlaylist,
                        Audio472459_PlaylistManager::getCurrentPlaylist, Audio472459_PlaylistManager::getStatus,
                        Audio472459_PlaylistManager::isLoadingOrExpanding, Audio472459_PlaylistManager::isSavingOrExpanding,
                        Audio472459_PlaylistManager::isExpanding,
                        p -> Arrays.<Object>asList(p.maxCacheSize, p.cachePath, p.expansionFactor, p.maxCachedImages)),
                row("472461", Audio472461_PlaylistManager.class, Audio472461_PlaylistManager::setCurrentPlaylist,
                        Audio472461_PlaylistManager::getCurrentPlaylist, Audio472461_PlaylistManager::readStoredStatus,
                        Audio472461_PlaylistManager::isLoadingOrExpanding, Audio472461_PlaylistManager::isSavingOrExpanding,
                        Audio472461_PlaylistManager::isExpanding,
                        p -> Arrays.<Object>asList(p.options, p.mode, p.position, p.extras)));
    }

    private static Object[] row(String number, Class<? extends Service> service, Consumer<Playlist> setter,
            Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isSaving,
            Predicate<ContextWrapper> isExpanding, Function<Playlist, List<Object>> copied) {
        // Packs one row in the order the parameterized runner passes to the constructor; the first
        // element also names the test through the {0} pattern.
        return new Object[] {number, service, setter, getter, status, isLoading, isSaving, isExpanding, copied};
    }

    private final String prefix;
    private final Class<? extends Service> serviceClass;
    private final Consumer<Playlist> setter;
    private final Supplier<Playlist> getter;
    private final Function<ContextWrapper, PlaylistStatus> status;
    private final Predicate<ContextWrapper> isLoading;
    private final Predicate<ContextWrapper> isSaving;
    private final Predicate<ContextWrapper> isExpanding;
    private final Function<Playlist, List<Object>> copied;

    private TestHost host;
    private Application context;

    public PlaylistManagerTest(String number, Class<? extends Service> serviceClass, Consumer<Playlist> setter,
            Supplier<Playlist> getter, Function<ContextWrapper, PlaylistStatus> status,
            Predicate<ContextWrapper> isLoading, Predicate<ContextWrapper> isSaving,
            Predicate<ContextWrapper> isExpanding, Function<Playlist, List<Object>> copied) {
        // For number 471013 the prefix is
        // com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager., to which action., broadcast.
        // or nothing (for the preferences name) is attached.
        this.prefix = "com.cyvinex.skrillexmusichot.Audio" + number + ".PlaylistManager.";
        this.serviceClass = serviceClass;
        this.setter = setter;
        this.getter = getter;
        this.status = status;
        this.isLoading = isLoading;
        this.isSaving = isSaving;
        this.isExpanding = isExpanding;
        this.copied = copied;
    }

    @Before
    public void setUp() {
        // The current playlist is static, so it is cleared before each test to keep one test's
        // playlist from being saved or expanded by the next.
        setter.accept(null);
        List<String> actions = new ArrayList<>();
        // TestHost's receiver records only these five broadcasts under this service's prefix.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(prefix + "broadcast." + name);
        }
        host = new TestHost(actions.toArray(new String[0]));
        context = host.context;
    }

    @After
    public void tearDown() {
        // Destroys the services TestHost created and unregisters its receiver, so the next test
        // starts with new instances.
        host.close();
    }

    private Intent action(String name) {
        // The explicit component lets TestHost find the service class by name when it hands the
        // intent over.
        return new Intent(prefix + "action." + name, null, context, serviceClass);
    }

    /** Starts the service with the intent and waits for the broadcast named. */
    private Intent run(Intent intent, String broadcast) throws Exception {
        // startService only records the intent; await drives TestHost, which passes queued intents
        // to the service and idles the main looper in 10 ms rounds until the broadcast shows up or
        // about ten seconds pass.
        context.startService(intent);
        return host.await(prefix + "broadcast." + broadcast);
    }

    private Intent load(String filename) {
        // The tests expect a max age of 0 to load a just-saved file as FRESH, so 0 does not reject
        // a file by age.
        return action("LOAD").putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "MAX_AGE_MILLISECS", 0L);
    }

    private static Playlist placeholder() {
        // Fills every field that any of the six copied functions reads, each with a distinct
        // value, so a field dropped by save or load changes the compared list.
        Playlist playlist = new Playlist("placeholder-id", "Placeholder");
        playlist.description = "description";
        playlist.genre = "genre";
        playlist.artist = "artist";
        playlist.category = "category";
        playlist.author = "author";
        playlist.artwork = "artwork";
        playlist.title = "title";
        playlist.date = "date";
        playlist.basePath = "basePath";
        playlist.defaultArtist = "defaultArtist";
        playlist.defaultAlbum = "defaultAlbum";
        playlist.defaultTrackType = "audio/ogg";
        playlist.maxCacheSize = 1234L;
        playlist.cachePath = "cachePath";
        playlist.expansionFactor = 1.5f;
        playlist.maxCachedImages = 7;
        playlist.options = 3;
        playlist.mode = 2;
        playlist.position = 5;
        playlist.extras = "extras";
        return playlist;
    }

    private Intent expand(String filename) {
        // Supplies the four resource arrays the tracks are built from and asks for a save to the
        // given file once expanding ends, which produces the second broadcast the expand test
        // awaits.
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    @Test
    public void savedPlaylistLoadsFresh() throws Exception {
        Playlist saved = placeholder();
        setter.accept(saved);
        // The saved broadcast echoes the filename; the playlist is then cleared so the load below
        // must come from the file.
        assertEquals("list.dat", run(action("SAVE").putExtra(EXTRA + "FILENAME", "list.dat"), "PLAYLIST_SAVED")
                .getStringExtra(EXTRA + "FILENAME"));
        setter.accept(null);

        Intent loaded = run(load("list.dat"), "PLAYLIST_LOADED");

        assertEquals("placeholder-id", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A load within the age limit leaves FRESH as the stored status.
        assertEquals(PlaylistStatus.FRESH, status.apply(context));
        assertEquals("Placeholder", getter.get().name);
        // Compares only the four fields this service is expected to keep, in a fixed order.
        assertEquals(copied.apply(saved), copied.apply(getter.get()));
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // A missing file is reported as NOT_FOUND on a PLAYLIST_NOT_LOADED broadcast rather than
        // on ERROR.
        assertEquals("NOT_FOUND", run(load("missing.dat"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));

        // Raw text is not a readable object stream, so loading it fails with ERROR_LOADING.
        try (FileOutputStream out = context.openFileOutput("broken.dat", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals("ERROR_LOADING", run(load("broken.dat"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // This file is a well-formed object stream with a current time in front, so the failure
        // comes from the object being a String rather than a Playlist.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("empty.dat", Context.MODE_PRIVATE))) {
            out.writeLong(System.currentTimeMillis());
            out.writeObject("not a playlist");
        }
        assertEquals("ERROR_LOADING", run(load("empty.dat"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        // After failed loads the loading predicate must be false again.
        assertFalse(isLoading.test(context));

        setter.accept(placeholder());
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.dat"), "PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms limit set next, so it is
        // reported as STALE and STALE is stored as the status.
        Thread.sleep(20);
        Intent stale = load("old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(stale, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.STALE, status.apply(context));

        // An empty filename is expected to yield an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED, with the filename extra sent back as given.
        Intent error = run(load(""), "ERROR");
        assertEquals("ERROR_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals("", error.getStringExtra(EXTRA + "FILENAME"));
    }

    @Test
    public void expandBuildsTracksAndSavesThem() throws Exception {
        Playlist placeholder = placeholder();
        setter.accept(placeholder);

        Intent expanded = run(expand("expanded.dat"), "PLAYLIST_EXPANDED");
        assertEquals("placeholder-id", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // With SAVE_AFTER_EXPANDING the service sends a second broadcast; history keeps both, so
        // their positions show that the expanded broadcast came first.
        Intent saved = host.await(prefix + "broadcast.PLAYLIST_SAVED");
        assertTrue(host.history.indexOf(expanded) < host.history.indexOf(saved));
        // The status left stored is SAVED, from the last step of the job.
        assertEquals(PlaylistStatus.SAVED, status.apply(context));

        String[] files = context.getResources().getStringArray(R.array.track_files);
        String[] titles = context.getResources().getStringArray(R.array.track_titles);
        Playlist current = getter.get();
        // The playlist holds one item per entry of track_files, with title and URL taken from the
        // arrays at the same index; index 1 is also expected to carry the track type audio/mpeg.
        assertEquals(files.length, current.items.size());
        assertEquals(titles[1], current.items.get(1).title);
        assertEquals(files[1], current.items.get(1).url);
        assertEquals("audio/mpeg", current.items.get(1).trackType);
        // The expanded playlist must be the very object that AudioService holds in its static
        // playlist field, read here by reflection.
        assertSame(current, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        setter.accept(null);
        // Reloading the file after clearing the playlist checks that every item and the four
        // copied fields survived the save.
        run(load("expanded.dat"), "PLAYLIST_LOADED");
        Playlist loaded = getter.get();
        assertEquals(files.length, loaded.items.size());
        for (int i = 0; i < files.length; i++) {
            assertEquals(titles[i], loaded.items.get(i).title);
            assertEquals(files[i], loaded.items.get(i).url);
        }
        assertEquals(copied.apply(placeholder), copied.apply(loaded));
    }

    @Test
    public void jobsWithNothingCurrentFail() throws Exception {
        // With no current playlist both EXPAND and SAVE send ERROR with their own status, and the
        // failed save leaves no file behind.
        assertEquals("ERROR_EXPANDING", run(expand("x.dat"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_SAVING",
                run(action("SAVE").putExtra(EXTRA + "FILENAME", "x.dat"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        assertFalse(context.getFileStreamPath("x.dat").exists());
    }

    @Test
    public void cancelBeforeLoadCancelsIt() throws Exception {
        // TestHost hands intents over in start order, so CANCEL reaches the service before LOAD,
        // and the load is then reported and stored as CANCELLED_LOADING.
        context.startService(action("CANCEL"));
        Intent error = run(load("list.dat"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status.apply(context));
    }

    @Test
    public void statusReadersReadTheStoredStatus() {
        // With no status stored yet the reader returns UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, status.apply(context));
        // The preferences file is named by the prefix without its trailing dot, such as
        // com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager, and holds the status name
        // under the STATUS key.
        String prefs = prefix.substring(0, prefix.length() - 1);
        for (PlaylistStatus stored : PlaylistStatus.values()) {
            context.getSharedPreferences(prefs, 0).edit().putString("STATUS", stored.name()).commit();
            // assertSame requires the reader to map each stored name back to its own enum
            // constant.
            assertSame(stored, status.apply(context));
            boolean expanding = stored == PlaylistStatus.EXPANDING;
            assertEquals(expanding, isExpanding.test(context));
            // Whatever a service calls its predicates, EXPANDING counts as both loading and
            // saving; a stored LOADING, for example, gives loading true, saving false and
            // expanding false.
            assertEquals(expanding || stored == PlaylistStatus.LOADING, isLoading.test(context));
            assertEquals(expanding || stored == PlaylistStatus.SAVING, isSaving.test(context));
        }
    }
}
