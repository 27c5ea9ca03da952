// Stand-in for the maker's shared bitmap cache (kr.co.sysavan.halib), written here from the
// callers: one instance that keeps decoded bitmaps by resource id.
package kr.co.sysavan.halib;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageProvider {
    private static ImageProvider instance;

    private final LruCache<Integer, Bitmap> cache;

    private ImageProvider() {
        int kb = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        cache = new LruCache<Integer, Bitmap>(kb) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized ImageProvider getInstance() {
        if (instance == null)
            instance = new ImageProvider();
        return instance;
    }

    Bitmap get(int resId) {
        return cache.get(resId);
    }

    void put(int resId, Bitmap bitmap) {
        cache.put(resId, bitmap);
    }
}
