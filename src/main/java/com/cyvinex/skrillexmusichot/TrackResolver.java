package com.cyvinex.skrillexmusichot;

import android.content.Context;

/**
 * Finds where an item's track can be played from: its file in the audio cache, else its url when
 * the network is up and the item is an audio track. It answers before resolve returns.
 */
class TrackResolver {
    interface ResultListener {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    static final int ERROR_OFFLINE = -1;
    static final int ERROR_NOT_AUDIO = -3;

    private final Context context;
    private final CacheController cache;

    /** The cache may be null while it is not bound yet. */
    TrackResolver(Context context, CacheController cache) {
        this.context = context;
        this.cache = cache;
    }

    void resolve(AudioItem item, ResultListener listener) {
        if (cache != null && cache.isCached(item.url)) {
            listener.onResolved(new ResolvedTrack(cache.getPath(item.url)));
        } else if (item.trackType == null || !item.trackType.startsWith("audio/")) {
            listener.onError(context.getString(R.string.not_an_audio_track, item.title), ERROR_NOT_AUDIO);
        } else if (!NetworkUtils.isConnected()) {
            listener.onError(context.getString(R.string.offline_not_cached, item.title), ERROR_OFFLINE);
        } else {
            listener.onResolved(new ResolvedTrack(item.url));
        }
    }
}
