// Stand-in for the maker's push library (kr.co.sysavan.sspush): the settings a push message is
// shown with. No push server is reached; PushManager.handleMessage hands a message in.
package kr.co.sysavan.sspush;

import android.content.Context;

public class PushConfig {
    public String appName = "";
    public final String bookId;
    public final boolean amazon;
    public int iconRes;
    public int color;

    private PushConfig(Context context, String bookId, boolean amazon) {
        this.bookId = bookId;
        this.amazon = amazon;
        this.iconRes = context.getApplicationInfo().icon;
    }

    public static PushConfig create(Context context, String bookId, int iconRes, int color) {
        PushConfig config = new PushConfig(context, bookId, false);
        config.setNotificationIcon(iconRes, color);
        return config;
    }

    public static PushConfig createForAmazon(Context context, String bookId) {
        return new PushConfig(context, bookId, true);
    }

    public void setNotificationIcon(int iconRes, int color) {
        this.iconRes = iconRes;
        this.color = color;
    }
}
