/*
 * Holds one recommendation's store id, banner path, notification message and notification image
 * path. Its per-item state is kept in Prefs under keys suffixed with the store id: scheduled week,
 * show count, shown flag and purchased flag. The last-shown time is the exception, stored under a
 * single key shared by all items.
 */
package kr.co.sysavan.bodlebookiap.f;

import android.app.Dialog;
import android.content.Context;

import kr.co.sysavan.bodlebookiap.Prefs;

public class RecommendItem {
    private static final String KEY_PURCHASED = "recommend_purchased";
    private static final String KEY_SCHEDULED_WEEK = "recommend_scheduled_week";
    private static final String KEY_SHOW_COUNT = "recommend_show_count";
    /**
     * Not suffixed with the store id, so it holds the time any item was last shown.
     */
    private static final String KEY_FIRED_TIME = "recommend_fired_time";

    private String storeItemId;
    private String imageUrl;
    private String message;
    private String notifyImageUrl;

    public RecommendItem(String storeItemId, String imageUrl, String message, String notifyImageUrl) {
        this.storeItemId = storeItemId;
        this.imageUrl = imageUrl;
        this.message = message;
        this.notifyImageUrl = notifyImageUrl;
    }

    private void incrementShowCount() {
        // Reads the stored count, 0 when none exists, and writes it back plus one.
        Prefs.putInt(KEY_SHOW_COUNT + storeItemId, getShowCount() + 1);
    }

    /**
     * The dialog is built but not shown; the caller decides when to show it.
     */
    public Dialog createDialog(Context context, int type) {
        return new RecommendDialog(context, type, this);
    }

    public String getStoreItemId() {
        return storeItemId;
    }

    public void setScheduledWeek(int week) {
        Prefs.putInt(KEY_SCHEDULED_WEEK + storeItemId, week);
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getNotifyImageUrl() {
        return notifyImageUrl;
    }

    /**
     * Called from RecommendDialog.onCreate; the shown key has the form "recommend_<id>_shown",
     * unlike the prefix-plus-id keys above.
     */
    public void markShown() {
        incrementShowCount();
        Prefs.putLong(KEY_FIRED_TIME, System.currentTimeMillis());
        Prefs.putBoolean("recommend_" + storeItemId + "_shown", true);
    }

    public boolean isShown() {
        return Prefs.getBoolean("recommend_" + storeItemId + "_shown", false);
    }

    public int getShowCount() {
        return Prefs.getInt(KEY_SHOW_COUNT + storeItemId, 0);
    }

    public long getFiredTime() {
        return Prefs.getLong(KEY_FIRED_TIME, 0L);
    }

    public void markPurchased() {
        Prefs.putBoolean(KEY_PURCHASED + storeItemId, true);
    }

    public boolean isPurchased() {
        return Prefs.getBoolean(KEY_PURCHASED + storeItemId, false);
    }

    public int getScheduledWeek() {
        // -1 means no week has been assigned. RecommendManager assigns 0 to the first item in
        // sorted order, which is the first-week popup, and week n > 0 maps to time slot n - 1.
        return Prefs.getInt(KEY_SCHEDULED_WEEK + storeItemId, -1);
    }

    // moves this item one week earlier in the schedule
    public void advanceWeek() {
        // Example: week 3 becomes 2.
        int scheduledWeek = getScheduledWeek();
        int newWeek = scheduledWeek - 1;
        setScheduledWeek(newWeek);
    }
}
