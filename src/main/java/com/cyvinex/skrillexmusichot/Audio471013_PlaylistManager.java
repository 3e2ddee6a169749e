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

/**
 * An IntentService that runs LOAD, EXPAND and SAVE one at a time on its worker thread. CANCEL is
 * caught in onStartCommand on the main thread. The status is persisted in shared preferences so
 * that other components can read it through the static getters.
 */
public class Audio471013_PlaylistManager extends IntentService
{
    /**
     * This is static so that activities and the service share one playlist. Successful loads and
     * expansions replace it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * These are volatile because onStartCommand and onDestroy write them on the main thread while
     * onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistStore loader;
    private volatile PlaylistStatus status;
    
    public Audio471013_PlaylistManager() {
        super("Audio471013_PlaylistManager");
        this.status = PlaylistStatus.UNKNOWN;
    }
    
    static Intent createLoadIntent(final Context context, final String playlistFilename) {
        final Intent intent = new Intent("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.LOAD", null, context, (Class)Audio471013_PlaylistManager.class);
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", (String)playlistFilename);
        // A maximum age of 0 makes loadPlaylist accept a stored playlist however old it is.
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the playlist is stale, missing, failed, cancelled or unreadable. A failed
     * load is reported as ERROR_LOADING, and a cancelled one leaves the status as LOADING.
     */
    private Playlist loadPlaylist(final String s, final long n) {
        this.loader = new Playlist.PlaylistStore();
        if (this.loader != null) {
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, s);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    // a maximum age of zero or less accepts a playlist of any age
                    final long n2 = currentTimeMillis - this.loader.timestamp;
                    if (n <= 0L || (n2 >= 0L && n2 <= n)) {
                        final Playlist playlist = this.loader.getPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sets currentPlaylist and
                        // broadcasts.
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
            catch (FileNotFoundException ex) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }
    
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager", 0);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getActionPrefix() {
        return "com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.";
    }
    
    static void setCurrentPlaylist(final Playlist playlist) {
        Audio471013_PlaylistManager.currentPlaylist = playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String s) {
        // A null or empty filename is reported as ERROR_SAVING and nothing is written.
        if (playlist == null || s == null || "".equals(s)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
            return;
        }
        this.setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistStore(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, s);
            this.setStatus(PlaylistStatus.SAVED);
            final Intent intent = new Intent();
            intent.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", s);
            this.broadcastManager.sendBroadcast(intent);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(s, null);
        }
    }
    
    /**
     * The field and the stored preference are updated together. commit writes synchronously, so
     * getStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager", 0);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The ERROR broadcast always carries the current status. The filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(final String s, final String s2) {
        final Intent intent = new Intent();
        intent.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS", this.status.name());
        if (s != null) {
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", s);
        }
        if (s2 != null) {
            intent.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", s2);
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
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance((Context)this);
    }
    
    @Override
    public void onDestroy() {
        // A running load is cancelled, but not while status is SAVING, so destroying the service
        // does not interrupt a save.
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
                final String stringExtra = intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent. createLoadIntent always passes 0.
                final long longExtra = intent.getLongExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                PlaylistStatus status = PlaylistStatus.ERROR_LOADING;
                if (stringExtra == null || "".equals(stringExtra)) {
                    this.setStatus(status);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                final Playlist loadPlaylist = this.loadPlaylist(stringExtra, longExtra);
                // Cancellation is checked after loading returns and overrides any playlist that
                // was loaded.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(stringExtra, null);
                    return;
                }
                if (loadPlaylist != null) {
                    if (loadPlaylist != null) {
                        final Intent intent2 = new Intent();
                        intent2.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // currentPlaylist is set before the broadcast so that receivers calling
                        // getCurrentPlaylist get the new playlist.
                        Audio471013_PlaylistManager.currentPlaylist = loadPlaylist;
                        intent2.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", loadPlaylist.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                    return;
                }
                final Intent intent3 = new Intent();
                intent3.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                intent3.addCategory("android.intent.category.DEFAULT");
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                intent3.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.STATUS", this.status.name());
                intent3.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME", stringExtra);
                this.broadcastManager.sendBroadcast(intent3);
            }
            else if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                final Playlist currentPlaylist = Audio471013_PlaylistManager.currentPlaylist;
                int n = 0;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Each id defaults to 0 when absent, and getStringArray throws
                    // Resources.NotFoundException for an id that does not exist, so callers must
                    // pass all four.
                    final int intExtra = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int intExtra2 = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int intExtra3 = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int intExtra4 = intent.getIntExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String stringExtra2 = intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a filename that is not empty. A
                    // null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean equals = "".equals(stringExtra2);
                    int n2 = 0;
                    if (!equals) {
                        final boolean booleanExtra = intent.getBooleanExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                        n2 = n;
                        if (booleanExtra) {
                            n2 = 1;
                        }
                    }
                    Playlist playlist;
                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                        playlist = null;
                    }
                    else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            this.expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (this.expander != null) {
                                final String[] stringArray = resources.getStringArray(intExtra);
                                final String[] stringArray2 = resources.getStringArray(intExtra2);
                                final String[] stringArray3 = resources.getStringArray(intExtra3);
                                final String[] stringArray4 = resources.getStringArray(intExtra4);
                                final Playlist.PlaylistExpander expander = this.expander;
                                expander.description = currentPlaylist.description;
                                expander.genre = currentPlaylist.genre;
                                expander.artist = currentPlaylist.artist;
                                expander.category = currentPlaylist.category;
                                playlist = this.expander.expand(stringArray, stringArray2, stringArray3, stringArray4).build();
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
                    // Cancellation during expansion overrides any built playlist.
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
                            final Intent intent4 = new Intent();
                            intent4.setAction("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent4.addCategory("android.intent.category.DEFAULT");
                            Audio471013_PlaylistManager.currentPlaylist = playlist;
                            intent4.putExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent4);
                        }
                        if (n2 != 0) {
                            this.savePlaylist(playlist, stringExtra2);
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
                // savePlaylist sets SAVING again itself, or ERROR_SAVING for a missing playlist or
                // filename.
                this.setStatus(PlaylistStatus.SAVING);
                this.savePlaylist(Audio471013_PlaylistManager.currentPlaylist, intent.getStringExtra("com.cyvinex.skrillexmusichot.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.cyvinex.skrillexmusichot.Audio471013.PlaylistManager.action.CANCEL".equals(action)) {}
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int n, final int n2) {
        // CANCEL is handled here because queued intents run serially, so the running load or
        // expand must be flagged from the main thread. The intent is still queued, and its branch
        // in onHandleIntent does nothing.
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
        return super.onStartCommand(intent, n, n2);
    }
}
