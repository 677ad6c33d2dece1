package com.ZALBEBEX.Tanyajawab.kesehatan.DrZaidulAkbar;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache's items by uri. It holds at most capacity items: adding one more drops the
 * oldest, deletes that item's cached file and tells the delete listener. The service, its loader,
 * saver and updater and the screens' background sync all use a map, so its methods are
 * synchronized.
 *
 * The cache file (read and written through the app's file storage) holds the item count, then for
 * each item its uri, path, size, state name and cached flag, in DataOutputStream form.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String uri, String path, boolean success);
    }

    /**
     * A map that stays empty: with capacity 0 each item added is dropped at once.
     */
    public static final AudioCacheMap EMPTY=new AudioCacheMap(0, null);

    public CacheStatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
        this.deleteListener=deleteListener;
        items=new LinkedHashMap<String, CacheItem>() {
            @Override protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size()<=capacity) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String uri, CacheItem item) {
        if (!item.available || item.path.length()<=0) return;
        final String path=item.path;
        new FileDeleteTask((success)->{
            if (deleteListener!=null) deleteListener.onDeleted(uri, path, success);
        }).execute(path);
    }

    // The item of uri, added to the map if it is not there yet.
    private CacheItem itemOf(String uri) {
        CacheItem item=items.get(uri);
        if (item==null) {
            item=new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    public synchronized boolean isItemKnown(String uri) {
        return items.containsKey(uri);
    }

    public synchronized boolean isItemCached(String uri) {
        return getItem(uri).available;
    }

    /**
     * Returns CacheItem.empty() for a uri the map does not know.
     */
    public synchronized CacheItem getItem(String uri) {
        CacheItem item=items.get(uri);
        return item!=null ? item : CacheItem.empty();
    }

    public synchronized void setItemSize(String uri, int size) {
        itemOf(uri).size=size;
    }

    public synchronized void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState status) {
        setItemSize(uri, size);
        setItemStatus(uri, status);
    }

    public synchronized CacheItem.CacheState getItemStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * The status listener hears of each state that differs from the one before.
     */
    public synchronized void setItemStatus(String uri, CacheItem.CacheState status) {
        CacheItem item=itemOf(uri);
        if (item.state==status) return;
        item.state=status;
        if (statusListener!=null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setItemCached(String uri, boolean cached) {
        itemOf(uri).available=cached;
    }

    /**
     * Returns "" for a uri the map does not know.
     */
    public synchronized String getItemPath(String uri) {
        return getItem(uri).path;
    }

    public synchronized void setItemPath(String uri, String path) {
        itemOf(uri).path=path;
    }

    /**
     * The path a download of uri is written to: a name made from the uri in the cache directory.
     */
    public String getItemTempPath(String uri) {
        return new File(getCacheDirectory(), Integer.toHexString(uri.hashCode())).getPath();
    }

    public String getCacheDirectory() {
        return new File(AudioApplication.context.getCacheDir(), "audio").getPath();
    }

    /**
     * The other map's items join this one's and replace those of the same uri.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized (other) {
            items.putAll(other.items);
        }
    }

    synchronized void read(Context context, String filename) throws IOException {
        try (DataInputStream in=new DataInputStream(
                new BufferedInputStream(context.openFileInput(filename)))) {
            for (int count=in.readInt(); count>0; count--) {
                String uri=in.readUTF();
                CacheItem item=new CacheItem();
                item.path=in.readUTF();
                item.size=in.readInt();
                item.state=CacheItem.CacheState.valueOf(in.readUTF());
                item.available=in.readBoolean();
                items.put(uri, item);
            }
        }
    }

    synchronized void write(Context context, String filename) throws IOException {
        try (DataOutputStream out=new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item=entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.path);
                out.writeInt(item.size);
                out.writeUTF(item.state.name());
                out.writeBoolean(item.available);
            }
        }
    }
}
