/*
 * Subclasses supply a load intent whose component and action name their playlist service, plus the
 * playlist itself and the callbacks for resolving and describing tracks. onCreate derives the
 * service's action prefix from that intent, listens for its four broadcasts, binds
 * AudioCacheService and starts the load. A playlist that is not loaded is replaced by a
 * placeholder and expanded from resource arrays. The static playing fields and started are shared
 * by all instances: AudioService updates them through onPlaybackChanged, and only the started
 * activity redraws its controls at once.
 */
package com.cyvinex.skrillexmusichot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * What the six playlist activities share. Each shows the playlist of its own playlist service,
 * plays a tapped item through AudioService, and offers on a long press an item's track info and
 * its download into, or deletion from, the audio cache.
 *
 * Dialog 1 is the long press menu, dialog 2 the track info and dialog 3 the progress shown while
 * it is read.
 */
public abstract class BaseAudioActivity extends Activity {
    private static final String EXTRA = "com.cyvinex.skrillexmusichot.PlaylistManager.extra.";
    private static final String CACHE_FILENAME = "audio_cache";

    /** What AudioService plays, as it last told the activities. */
    private static String playingTitle;
    private static String playingPlaylist;
    /** The started activity, whose controls follow what AudioService plays. */
    private static BaseAudioActivity started;

    /**
     * Built from the runtime class, so each subclass gets its own file; a subclass named
     * PopActivity reads PopActivity.playlist.
     */
    final String playlistFilename = getClass().getSimpleName() + ".playlist";
    /**
     * Null until cacheConnection connects and again after a disconnect, so the menu and track info
     * paths check it first.
     */
    CacheController cache;
    /** The playlist service, and the prefix of its actions and broadcasts. */
    private ComponentName playlistService;
    private String actionPrefix;
    private AudioItem selectedItem;
    private String trackInfoText = "";
    /** False from a tap until its track is resolved, so that a failure shows its error. */
    private boolean trackResolved = true;
    private ArrayAdapter<String> titles;
    private View progress;
    private Dialog progressDialog;
    private TextView nowPlaying;

    abstract Intent createLoadIntent(String filename);

    abstract Playlist getPlaylist();

    abstract void setPlaylist(Playlist playlist);

    abstract TrackResolver.ResultListener createResolveListener(AudioItem item);

    abstract InfoCallback createInfoCallback(AudioItem item);

    /** Run when the item is not in the cache. */
    abstract Runnable createNotCachedCallback(AudioItem item);

    /** Run when the item's track info cannot be read. */
    abstract Runnable createFailedCallback();

    /** The message of the last failure to resolve a track. */
    abstract String getResolveError();

    abstract boolean isTrackInfoReady();

    /** Puts the track info fields into dialog 2's text, through setTrackInfoText. */
    abstract void updateTrackInfo();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are matched by suffix because their prefix is the service's own. This
            // branch returns before stopProgress, so the progress stays up until a later broadcast
            // arrives.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                setPlaylist(new Playlist(getString(R.string.placeholder_playlist_id), getString(R.string.placeholder_playlist_name)));
                Intent expand = new Intent(actionPrefix + "action.EXPAND").setComponent(playlistService);
                expand.putExtra(EXTRA + "FILES_RES_ID", R.array.track_files);
                expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles);
                expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions);
                expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
                expand.putExtra(EXTRA + "FILENAME", playlistFilename);
                expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
                startService(expand);
                return;
            }
            if (action.endsWith("broadcast.PLAYLIST_LOADED") || action.endsWith("broadcast.PLAYLIST_EXPANDED")) {
                // The titles are rebuilt in playlist order from whatever getPlaylist returns now,
                // so a list position indexes the same items list that the click handlers use.
                titles.clear();
                for (AudioItem item : getPlaylist().items) {
                    titles.add(item.title);
                }
            }
            // ERROR falls through to here too, hiding the progress but leaving the list as it was.
            stopProgress();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((ServiceBinder<CacheController>) binder).getService();
            // Every activity selects the same cache file, audio_cache.
            cache.selectFile(CACHE_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_activity);
        progress = findViewById(R.id.progress);
        nowPlaying = findViewById(R.id.now_playing);
        titles = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        ListView list = findViewById(R.id.list);
        list.setAdapter(titles);
        list.setOnItemClickListener((parent, view, position, id) -> play(getPlaylist().items.get(position)));
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            selectedItem = getPlaylist().items.get(position);
            showDialog(1);
            return true;
        });
        findViewById(R.id.stop).setOnClickListener(view -> {
            // Clearing the flag keeps a stale resolve error from replacing the stopped state.
            trackResolved = true;
            refreshControls();
            startService(new Intent(AudioService.ACTION_STOP, null, this, AudioService.class));
        });

        Intent load = createLoadIntent(playlistFilename);
        playlistService = load.getComponent();
        // Strips the trailing action.LOAD, so an action p.action.LOAD gives the prefix p., to
        // which the EXPAND action and the broadcast names are added.
        actionPrefix = load.getAction().substring(0, load.getAction().length() - "action.LOAD".length());
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(actionPrefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the load starts, so a broadcast sent for this load
        // finds it in place; the bind below completes later, leaving cache null meanwhile.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        showProgress();
        startService(load);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The latest started activity takes over; onStop clears the field only if it still points
        // here, so when B starts before A stops, A's onStop leaves B in place.
        started = this;
        refreshControls();
    }

    @Override
    protected void onStop() {
        if (started == this) {
            started = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** AudioService tells the activities what it now plays: a title, or null when nothing. */
    static void onPlaybackChanged(String title, String playlistName) {
        // The fields are kept even with no started activity, so the next onStart shows the current
        // state.
        playingTitle = title;
        playingPlaylist = playlistName;
        if (started != null) {
            started.refreshControls();
        }
    }

    private void play(AudioItem item) {
        showProgress();
        // The flag is lowered before resolving, so if the listener reports a failure,
        // refreshControls shows getResolveError instead of the playing title until onTrackResolved
        // or the stop button raises it.
        trackResolved = false;
        new TrackResolver(this, cache).resolve(item, createResolveListener(item));
        stopProgress();
        refreshControls();
    }

    void onTrackResolved(AudioItem item, ResolvedTrack track) {
        trackResolved = true;
        // The resolved uri, not the item's url, is what AudioService plays; the item's title is
        // shown with it.
        startService(new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class)
                .putExtra(AudioService.EXTRA_URI, track.uri)
                .putExtra(AudioService.EXTRA_TITLE, item.title));
    }

    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        showProgress();
        // A missing binding counts as not cached.
        if (cache == null || !cache.isCached(item.url)) {
            createNotCachedCallback(item).run();
            return;
        }
        // The path and callbacks are taken on the UI thread; the worker only reads the file and
        // posts the outcome back with runOnUiThread.
        final String path = cache.getPath(item.url);
        final InfoCallback callback = createInfoCallback(item);
        final Runnable failed = createFailedCallback();
        new Thread(() -> {
            try {
                TrackInfo info = TrackInfo.read(path);
                runOnUiThread(() -> callback.onTrackInfo(info));
            } catch (RuntimeException e) {
                e.printStackTrace();
                runOnUiThread(() -> {
                    stopProgress();
                    failed.run();
                });
            }
        }).start();
    }

    private void onItemMenu(int which) {
        AudioItem item = selectedItem;
        // which is the position in R.array.item_menu: 0 shows track info, 1 downloads and any
        // other deletes; a toast reports an unbound cache or a false result.
        if (which == 0) {
            showTrackInfo(item);
        } else if (which == 1) {
            if (cache == null || !cache.download(item.url)) {
                Toast.makeText(this, R.string.unable_to_download, Toast.LENGTH_LONG).show();
            }
        } else if (cache == null || !cache.deleteItem(item.url)) {
            Toast.makeText(this, R.string.not_in_cache, Toast.LENGTH_LONG).show();
        }
    }

    /** Dialog 2's text: the info fields that are not empty, a line each. Dialog 2 is made anew with it. */
    void setTrackInfoText(String... fields) {
        List<String> lines = new ArrayList<String>();
        // TextUtils.isEmpty skips null and empty fields alike, so the fields Title, empty, null
        // and Album give Title, a newline, then Album.
        for (String field : fields) {
            if (!TextUtils.isEmpty(field)) {
                lines.add(field);
            }
        }
        trackInfoText = TextUtils.join("\n", lines);
        // Removing dialog 2 makes the next showDialog(2) call onCreateDialog again with the new
        // text.
        removeDialog(2);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 1) {
            return new AlertDialog.Builder(this).setItems(R.array.item_menu, (dialog, which) -> onItemMenu(which)).create();
        }
        if (id == 2) {
            // Returning null leaves no dialog 2 to show while isTrackInfoReady is false.
            if (!isTrackInfoReady()) {
                return null;
            }
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.reading_track_info));
            // Kept so stopProgress can dismiss it.
            progressDialog = dialog;
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    private void showProgress() {
        progress.setVisibility(View.VISIBLE);
    }

    void stopProgress() {
        progress.setVisibility(View.GONE);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /** Shows what AudioService plays, or the error of a tap whose track could not be resolved. */
    void refreshControls() {
        String error = getResolveError();
        // A pending tap's error wins over what AudioService plays; otherwise the title is shown
        // with its playlist name when one was given.
        if (!trackResolved && error != null) {
            nowPlaying.setText(error);
        } else if (playingTitle != null) {
            nowPlaying.setText(playingPlaylist != null ? getString(R.string.now_playing, playingTitle, playingPlaylist) : playingTitle);
        } else {
            nowPlaying.setText(R.string.nothing_playing);
        }
    }
}
