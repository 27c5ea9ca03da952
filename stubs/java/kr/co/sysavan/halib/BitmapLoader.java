// Stand-in for the maker's bitmap loading helper (kr.co.sysavan.halib), written here from the
// callers: decodes a drawable resource, optionally keeping it in the ImageProvider cache.
package kr.co.sysavan.halib;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BitmapLoader {

    /**
     * @param cache   keep the decoded bitmap in the provider and reuse it on later calls
     * @param lowColor decode with 16-bit colour to save memory on large backgrounds
     */
    public static Drawable loadDrawable(ImageProvider provider, Resources res, int resId,
                                        boolean cache, boolean lowColor) {
        Bitmap bitmap = (cache && provider != null) ? provider.get(resId) : null;
        if (bitmap == null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (lowColor)
                options.inPreferredConfig = Bitmap.Config.RGB_565;
            bitmap = BitmapFactory.decodeResource(res, resId, options);
            if (bitmap == null) // not a bitmap (e.g. an XML drawable): let the framework load it
                return res.getDrawable(resId);
            if (cache && provider != null)
                provider.put(resId, bitmap);
        }
        return new BitmapDrawable(res, bitmap);
    }
}
