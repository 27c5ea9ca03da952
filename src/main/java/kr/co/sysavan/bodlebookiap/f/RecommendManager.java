/*
 * Schedules the recommendation popups and their local notifications from a store item list. setup
 * must run first. It fixes the install time, derives a Friday-midnight week start, parses and
 * sorts the items, and gives each item a week number once per install. It then builds one weekend
 * TimeWindows per item and picks the slot containing the current time. The enqueue methods add at
 * most one popup task to a caller's list, and cancelLocalPushes and scheduleLocalPushes rebuild
 * notifications whenever a popup is shown or purchases change.
 */
package kr.co.sysavan.bodlebookiap.f;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendManager {
    private static final String TAG = "RecommendManager";
    private static final String KEY_INSTALLED_TIME = "recommend_installed_time";
    private static final String KEY_INITIAL_SCHEDULE_DONE = "recommend_initial_schedule_done";

    /**
     * A notification id is the store id plus 4000, e.g. store item 12 uses 4012; cancel and
     * schedule use the same formula, so they address the same notification.
     */
    private final int NOTIFICATION_ID_OFFSET = 4000;

    private static RecommendManager instance;
    private Application application;
    private long installedTime = 0;
    /**
     * Static and set only by computeWeekStart; buildTimeWindows reads it.
     */
    private static long weekStartMillis;
    private ArrayList<RecommendItem> items = new ArrayList<>();
    private ArrayList<TimeWindows> schedules = new ArrayList<>();
    /**
     * Index into schedules of the slot that was active when setup ran, or -1 if none was.
     */
    private int activeSlotIndex = -1;

    private RecommendManager() {
    }

    /**
     * Created lazily on first call; the fields stay empty until setApplication and setup run.
     */
    public static RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    private void parseItems(JSONArray jStoreItemlist) {
        try {
            ArrayList<JSONObject> jArrayList = new ArrayList<>();
            for (int i = 0; i < jStoreItemlist.length(); i++) {
                jArrayList.add(jStoreItemlist.getJSONObject(i));
            }
            // Items are ordered by their recommend_type strings compared lexicographically, so
            // "10" sorts before "2"; this order becomes the week order in scheduleInitialWeeks.
            Collections.sort(jArrayList, new Comparator<JSONObject>() {
                @Override
                public int compare(JSONObject lhs, JSONObject rhs) {
                    return lhs.optString("recommend_type").compareTo(rhs.optString("recommend_type"));
                }
            });

            // An item that fails to parse is skipped, and its error is only logged.
            items.clear();
            for (JSONObject jObj : jArrayList) {
                try {
                    String storeItemId = jObj.getString("storelist_item_id");
                    String imageUrl = DataManager.stripStorePrefix(jObj.getJSONObject("image").getString("url"));
                    String message = jObj.optString("notify_message");
                    String notifyImageUrl = null;
                    // The notification image is used only when it is present with a positive size;
                    // otherwise notifyImageUrl stays null.
                    if (jObj.optJSONObject("notify_image") != null) {
                        if (jObj.getJSONObject("notify_image").getInt("size") > 0) {
                            notifyImageUrl = DataManager.stripStorePrefix(jObj.getJSONObject("notify_image").getString("url"));
                        }
                    }
                    RecommendItem item = new RecommendItem(storeItemId, imageUrl, message, notifyImageUrl);
                    items.add(item);
                } catch (JSONException e) {
                    Logger.error(TAG, e.toString());
                }
            }
        } catch (Exception e) {
            // This catch covers failures while reading the array itself, such as a non-object
            // element; in that case items is not cleared and keeps its previous contents.
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Runs once per install because the done flag is persisted, so later setups keep the weeks as
     * adjusted by advanceWeek. The week equals the sorted index, e.g. three items get 0, 1 and 2.
     * Items already owned at that moment are marked purchased so they are not recommended.
     */
    private void scheduleInitialWeeks() {
        Boolean alreadyDone = false;
        if (Prefs.getBoolean(KEY_INITIAL_SCHEDULE_DONE, false)) {
            alreadyDone = true;
        }

        if (!alreadyDone) {
            for (int idx = 0; idx < items.size(); idx++) {
                RecommendItem item = items.get(idx);
                item.setScheduledWeek(idx);

                int itemId = Integer.parseInt(item.getStoreItemId());
                if (DataManager.getInstance().getItem(itemId).owned) {
                    item.markPurchased();
                }
            }

            Prefs.putBoolean(KEY_INITIAL_SCHEDULE_DONE, true);
        }
    }

    /**
     * Called only from setup, so the active slot reflects the time setup ran, not the time of
     * later calls.
     */
    private void updateActiveSlot() {
        Calendar calNow = Calendar.getInstance();
        long nowMillis = calNow.getTimeInMillis();
        // The first matching slot wins. If none matches, activeSlotIndex is -1.
        activeSlotIndex = -1;
        for (int i = 0; i < schedules.size(); i++) {
            TimeWindows windows = schedules.get(i);
            if (windows.isInFirstWindow(nowMillis) || windows.isInSecondWindow(nowMillis)) {
                activeSlotIndex = i;
                break;
            }
        }
    }

    private void loadInstalledTime() {
        this.installedTime = Prefs.getLong(KEY_INSTALLED_TIME, 0L);
        // 0 means no stored time, so the first run records the current time and later runs reuse
        // it.
        if (this.installedTime == 0) {
            this.installedTime = System.currentTimeMillis();
            Prefs.putLong(KEY_INSTALLED_TIME, this.installedTime);

            // Print installed date/time
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(this.installedTime);
            Logger.info(TAG, "installedTime: " + cal.getTime());
        }
    }

    private void computeWeekStart() {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(this.installedTime);
        // Calendar numbers Sunday as 1 through Saturday as 7, so the check below matches Friday
        // (6) and Saturday (7).
        int dow = cal.get(Calendar.DAY_OF_WEEK);

        // Installed on Friday or Saturday: begin with the following week
        if (Calendar.FRIDAY <= dow && dow <= Calendar.SATURDAY) {
            cal.add(Calendar.DAY_OF_YEAR, 7); // day offset
        }

        // Midnight of that week's Friday
        cal.set(Calendar.HOUR_OF_DAY, 0); // set hour as 0
        cal.set(Calendar.MINUTE, 0); // set minutes as 0
        // Setting DAY_OF_WEEK moves within the calendar week of the default locale. With
        // Sunday-first weeks, a Wednesday install gives that week's Friday. A Saturday install is
        // first moved to the next Saturday and then back to the Friday before it, six days after
        // install. Seconds and milliseconds are not reset and keep the install time's values.
        cal.set(Calendar.DAY_OF_WEEK, Calendar.FRIDAY);

        weekStartMillis = cal.getTimeInMillis();
        Logger.info(TAG, "mStartDayOfWeeklyRecommend: " + cal.getTime());
    }

    /**
     * Builds one TimeWindows per item, in item order; slot idx starts idx weeks after
     * weekStartMillis.
     */
    private void buildTimeWindows() {
        this.schedules.clear();
        Calendar cal = Calendar.getInstance();
        for (int idx = 0; idx < this.items.size(); idx++) {
            TimeWindows windows = new TimeWindows();
            cal.setTimeInMillis(weekStartMillis);
            // Example: with weekStartMillis at a Friday 00:00, slot 1 covers the following Friday.
            cal.add(Calendar.DATE, idx * 7);

            // inclusive
            cal.set(Calendar.HOUR_OF_DAY, 0);
            long start1 = cal.getTimeInMillis();
            Logger.info(TAG, "Time Slot 1 Start: " + cal.getTime());

            // non-inclusive
            cal.set(Calendar.HOUR_OF_DAY, 19);
            cal.set(Calendar.MINUTE, 30);
            long end1 = cal.getTimeInMillis();
            Logger.info(TAG, "Time Slot 1 End: " + cal.getTime());
            windows.setFirstWindow(start1, end1);

            // inclusive
            cal.add(Calendar.MINUTE, 1);
            long start2 = cal.getTimeInMillis();
            Logger.info(TAG, "Time Slot 2 Start: " + cal.getTime());

            // non-inclusive
            cal.add(Calendar.HOUR_OF_DAY, 52);
            // 52 hours after Friday 19:31 is Sunday 23:31, and setting the minute to 59 makes the
            // exclusive end Sunday 23:59.
            cal.set(Calendar.MINUTE, 59);
            long end2 = cal.getTimeInMillis();
            Logger.info(TAG, "Time Slot 2 End: " + cal.getTime());
            windows.setSecondWindow(start2, end2);

            this.schedules.add(windows);
        }
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Needs setup to have run. Enqueues at most one popup: the first unpurchased item whose week
     * equals activeSlotIndex + 1. The dialog is created now but shown only when the caller runs
     * the task, which also installs dismissListener.
     */
    public void enqueueActivePopup(final Context context, final DialogInterface.OnDismissListener dismissListener, ArrayList<Runnable> popupTasks) {
        if (activeSlotIndex < 0) {
            return;
        }
        int dialogType=0;
        for (int i = 0; i < items.size(); i++) {
            RecommendItem item = items.get(i);
            if (item.isPurchased()) {
                continue;
            }
            if (item.getScheduledWeek() == activeSlotIndex + 1) {
                final TimeWindows windows = schedules.get(activeSlotIndex);
                // Skip if the popup was already shown in the current window
                Calendar cal = Calendar.getInstance();
                long currentTime = cal.getTimeInMillis();
                long pushedTime = item.getFiredTime();
                // getFiredTime is shared across items, so a popup shown earlier in the same window
                // of this slot suppresses another one.
                if (windows.isInFirstWindow(currentTime) && windows.isInFirstWindow(pushedTime) ||
                        windows.isInSecondWindow(currentTime) && windows.isInSecondWindow(pushedTime)) {
                    return;
                }
                // dialogType stays 0 if the current time is outside both windows of the slot.
                if (windows.isInFirstWindow(currentTime)) {
                    dialogType = 1;
                } else if (windows.isInSecondWindow(currentTime)) {
                    dialogType = 2;
                }
                final Dialog dialog = item.createDialog(context, dialogType);
                popupTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setOnDismissListener(dismissListener);
                        dialog.show();
                    }
                });
                Logger.info(TAG, "Popup "+ item.getStoreItemId()+ " is enqueued");
                return;
            }
        }
    }

    /**
     * Order matters: the week start needs the install time, the weeks need parsed items, the
     * windows need the week start and items, and the active slot and pushes need the windows.
     */
    public void setup(JSONArray jStoreItemlist) {
        loadInstalledTime();
        computeWeekStart();
        parseItems(jStoreItemlist);
        scheduleInitialWeeks();
        buildTimeWindows();
        updateActiveSlot();

        cancelLocalPushes();
        scheduleLocalPushes();
    }

    public Application getApplication() {
        return application;
    }


    public void enqueueFirstWeekPopup(final Context context, final DialogInterface.OnDismissListener dismissListener, ArrayList<Runnable> popupTasks) {

        int currentPlayCount = DataManager.getInstance().getPlayCount();
        // Triggers only at exactly 5 plays. The first week-0 item that is unpurchased and never
        // shown gets a type-0 dialog. Besides the first sorted item, items moved up by advanceWeek
        // can also reach week 0.
        if (currentPlayCount == 5) {
            RecommendItem item = null;
            boolean itemFound = false;
            for (int i = 0; i < items.size(); i++) {
                item = items.get(i);
                if (item.getScheduledWeek() == 0 && !item.isPurchased() && !item.isShown()) {
                    itemFound = true;
                    break;
                }
            }
            if (itemFound) {
                final Dialog dialog = item.createDialog(context, 0);
                popupTasks.add(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setOnDismissListener(dismissListener);
                        dialog.show();
                    }
                });
                Logger.info(TAG, "Popup " + item.getStoreItemId() + " is enqueued");

            }
        }
    }

    public long getWeekStartMillis() {
        return weekStartMillis;
    }

    public void cancelLocalPushes() {
        // Cancels by id for every item, purchased or not, using the same id formula as
        // scheduleLocalPushes.
        for (RecommendItem item : items) {
            int pushId = Integer.parseInt(item.getStoreItemId()) + NOTIFICATION_ID_OFFSET;
            SSLocalPush.cancelPush(application, pushId);
        }
    }

    /**
     * Only unpurchased items with week > 0 get a push. It fires at the start of the second window
     * of slot week - 1; e.g. week 2 notifies at Friday 19:31 of slot 1. Times already passed are
     * skipped. Needs setApplication and setup to have run.
     */
    public void scheduleLocalPushes() {
        for (int i = 0; i < items.size(); i++) {
            RecommendItem item = items.get(i);
            if (item.getScheduledWeek() > 0 && !item.isPurchased()) {
                long nowInMillis = Calendar.getInstance().getTimeInMillis();
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(schedules.get(item.getScheduledWeek()-1).getSecondStart());
                if (nowInMillis < cal.getTimeInMillis()) {
                    int pushId = Integer.parseInt(item.getStoreItemId()) + NOTIFICATION_ID_OFFSET;
                    LocalPushItem recPush = new LocalPushItem(pushId, cal, item.getMessage(), "",
                            FileHelper.getInstance().getInternalPath(item.getNotifyImageUrl()), false);
                    SSLocalPush.schedulePush(application, recPush);
                    Logger.info(TAG, "Recommend Notification: " + cal);
                }
            }
        }
    }

    // Marks newly purchased items and moves later items up when needed
    public void refreshPurchases() {
        // Compares DataManager ownership with the stored purchased flag, so each purchase is
        // handled only once.
        for (int idx = 0; idx < items.size(); idx++) {
            RecommendItem recItem = items.get(idx);
            int itemId = Integer.parseInt(recItem.getStoreItemId());
            boolean isItemPurchased = DataManager.getInstance().getItem(itemId).owned;
            if (isItemPurchased && !recItem.isPurchased()) {
                Logger.info(TAG, "새로 구입됨: " + itemId);
                // 한번 구입되면 다시는 추천되지 않도록
                recItem.markPurchased();

                // 노출되지 않은 아이템이면 뒤의 아이템들을 한주씩 앞당긴다.
                if (!recItem.isShown()) {
                    Logger.info(TAG, "스케줄 조정");
                    // Example: with weeks 0, 1 and 2, if the week-1 item is bought before being
                    // shown, the next item moves from week 2 to 1 and takes the freed slot. Later
                    // items move even if they are purchased themselves.
                    for (int i = idx + 1; i < items.size(); i++) {
                        items.get(i).advanceWeek();
                    }
                }
            }
        }
        // Pushes are rebuilt after all moves, so notification times follow the new weeks.
        cancelLocalPushes();
        scheduleLocalPushes();
    }
}
