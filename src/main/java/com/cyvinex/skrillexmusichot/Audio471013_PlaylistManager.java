/*
 * Runs playlist load, expand and save requests one at a time on IntentService's worker thread and
 * reports each outcome as a local broadcast. Every status change is written to SharedPreferences,
 * so static helpers can read the state from any component with a context. LOAD reads a stored
 * playlist subject to a maximum age. EXPAND builds a fuller playlist from the current one plus
 * resource string arrays and can then save it. SAVE writes the current playlist. On success, LOAD
 * and EXPAND replace the static current playlist that EXPAND and SAVE read. CANCEL is acted on in
 * onStartCommand on the main thread, through volatile fields that the worker checks after each
 * step.
 */
package com.cyvinex.skrillexmusichot;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. Nothing resets it,
     * so it stays true for the life of this instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
     * it.
     */
    private volatile PlaylistStatus status;
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    /**
     * A maximum age of 0 accepts a stored playlist of any age. Without the extra, onHandleIntent
     * applies a one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.LOAD", null, context, Audio471013_PlaylistManager.class);
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, failed, cancelled or unreadable. A failed
     * load is reported as ERROR_LOADING, and a cancelled one leaves the status as LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // A new store for each load. It is kept in a field so that onStartCommand and onDestroy
        // can cancel it while it runs.
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from the start of the
                // request.
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // a maximum age of zero or less accepts a playlist of any age
                    final long age = currentTimeMillis - this.loader.timestamp;
                    // Example: a maxAge of 86400000 and a timestamp 1000 ms before the request
                    // give an age of 1000, which is FRESH. A timestamp later than the request
                    // gives a negative age, which is STALE unless maxAge is 0 or less.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        final Playlist playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent checks for cancellation, so
                        // it can receive a playlist that is then reported as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                if (!this.loader.isCancelled()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    /**
     * Reads the status persisted by setStatus and defaults to UNKNOWN when none is stored. The
     * stored string must be a PlaylistStatus name, or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    /**
     * Every action and broadcast name used here begins with this prefix.
     */
    public static String getActionPrefix() {
        return "com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null or empty filename, or no playlist, gives ERROR_SAVING and an error broadcast
        // whose filename extra is omitted when null.
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        // Replacing the loader field lets a CANCEL reach the store being saved. onDestroy leaves
        // it alone while the status is SAVING.
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, filename);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", filename);
            // PLAYLIST_SAVED is sent only after save returns without an IOException.
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so getStatus callers see the new value as soon as this returns.
     * Because it runs on the worker thread, the main thread is not blocked.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * Reports the current status field, so setStatus must be called first to name the right
     * failure. It needs broadcastManager, which onCreate sets.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio471013_PlaylistManager.currentPlaylist;
    }
    
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        // An expansion also counts as loading.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled; every broadcast in this class depends on it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A pending or running loader is told to cancel through its command field, except while
        // saving, so a save in progress is not cut short.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME");
                // Without the extra the maximum age is 86,400,000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked only after loading returns, and it overrides the result:
                // even a loaded playlist is dropped. The expander check also matches an expander
                // left by an earlier EXPAND on this instance.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent loaded = new Intent();
                        loaded.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only when the load succeeded and was not
                        // cancelled.
                        Audio471013_PlaylistManager.currentPlaylist = playlist;
                        loaded.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", filename);
                        loaded.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        this.broadcastManager.sendBroadcast(loaded);
                    }
                    return;
                }
                final Intent notLoaded = new Intent();
                notLoaded.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                notLoaded.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS", this.status.name());
                notLoaded.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", filename);
                this.broadcastManager.sendBroadcast(notLoaded);
            }
            else if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
                // Builds a new playlist from the current one's id, name and metadata plus four
                // parallel string arrays named by resource ids in the extras.
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio471013_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each id must name a string array resource. getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, which includes
                    // the default 0.
                    final int filesResId = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off. A null filename with the flag set still
                    // reaches savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            // Kept in a field so that CANCEL can stop it. The metadata is copied
                            // onto it before expand runs.
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                this.expander.description = currentPlaylist.description;
                                this.expander.genre = currentPlaylist.genre;
                                this.expander.artist = currentPlaylist.artist;
                                this.expander.category = currentPlaylist.category;
                                playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }
                    else {
                        playlist = null;
                    }
                    // A cancelled expansion is reported as CANCELLED_EXPANDING even if build
                    // returned a playlist, and nothing is saved.
                    if (this.expander != null && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }
                    if (playlist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist. currentPlaylist is
                        // replaced with it just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            final Intent expanded = new Intent();
                            expanded.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio471013_PlaylistManager.currentPlaylist = playlist;
                            expanded.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expanded);
                        }
                        // Saving comes after the EXPANDED broadcast, so the status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            this.savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves the shared current playlist; if none is set, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(Audio471013_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while an earlier
        // intent may still be running in onHandleIntent. That is why CANCEL sets the volatile
        // fields here rather than waiting in the queue.
        if (intent != null && "com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.command = Playlist.PlaylistStore.PlaylistStoreCommand.CANCEL;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        // The super call still queues the intent for onHandleIntent, where CANCEL does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
