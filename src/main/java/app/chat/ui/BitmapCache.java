package app.chat.ui;

import android.graphics.Bitmap;

import java.util.TreeMap;

/**
 * Full-size pictures by cache key. Sizes are in KiB; callers evict entries themselves to stay
 * within maxSize.
 */
public final class BitmapCache {
    public final TreeMap<String, CacheItem> map = new TreeMap<>();
    public int currentSize;
    public int maxSize = (int) (Runtime.getRuntime().maxMemory() / 8 / 1024);

    public static final class CacheItem {
        public Bitmap bitmap;
        public int size;
    }
}
