package com.cyvinex.skrillexmusichot;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's items by uri. A cache file holds one item a line: its uri, path,
 * availability and status, separated by tabs.
 */
public class AudioCacheMap {
    /** Told whether the file that an item's new path replaced could be deleted. */
    interface DeleteResultListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    volatile DeleteResultListener deleteListener;
    volatile CacheController.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    AudioCacheMap(DeleteResultListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean contains(String uri) {
        return uri != null && items.containsKey(uri);
    }

    /** The item for this uri, or an empty one when the map has none. */
    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String uri) {
        return items.computeIfAbsent(uri, key -> new CacheItem());
    }

    CacheItem.Status getStatus(String uri) {
        return getItem(uri).status;
    }

    void setStatus(String uri, CacheItem.Status status) {
        itemFor(uri).status = status;
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    boolean isAvailable(String uri) {
        return getItem(uri).available;
    }

    void setAvailable(String uri, boolean available) {
        itemFor(uri).available = available;
    }

    String getPath(String uri) {
        return getItem(uri).path;
    }

    /** Sets the item's path; a file at the path it replaces is deleted. */
    void setPath(String uri, String path) {
        CacheItem item = itemFor(uri);
        String oldPath = item.path;
        item.path = path;
        File oldFile = new File(oldPath);
        if (oldPath.length() > 0 && !oldPath.equals(path) && oldFile.exists()) {
            boolean deleted = oldFile.delete();
            DeleteResultListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleteResult(uri, oldPath, deleted);
            }
        }
    }

    void setProgress(String uri, int progress) {
        itemFor(uri).progress = progress;
    }

    /** The cache folder, under the app's cache folder, which Android gives as java.io.tmpdir. */
    String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A new file name in the cache folder with the extension of the uri's file. */
    String newPath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        return new File(getDirectory(), UUID.randomUUID() + extension).getPath();
    }

    /** Adds the other map's items that this one lacks. */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            items.putIfAbsent(entry.getKey(), entry.getValue());
        }
    }

    static AudioCacheMap read(InputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            String[] fields = line.split("\t", -1);
            if (fields.length != 4) {
                throw new IOException("Not a cache line: " + line);
            }
            CacheItem item = new CacheItem();
            item.path = fields[1];
            item.available = Boolean.parseBoolean(fields[2]);
            try {
                item.status = CacheItem.Status.valueOf(fields[3]);
            } catch (IllegalArgumentException e) {
                throw new IOException("Not a cache status: " + fields[3], e);
            }
            map.items.put(fields[0], item);
        }
        return map;
    }

    void write(OutputStream out) throws IOException {
        Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            writer.write(entry.getKey() + "\t" + item.path + "\t" + item.available + "\t" + item.status.name() + "\n");
        }
        writer.flush();
    }
}
