/*
 * Runs one content sync at a time from a singleton: start checks the network and fetches the
 * catalogue, onCatalogue stores it through apply and on disk, updates the kept profile and cache
 * version, queues popup images and asks the ParseListener, and downloadNext fetches the entries
 * one by one. Every path ends in finish, which clears the running flag and calls the SyncListener,
 * posting to the main thread when called elsewhere. apply alone rebuilds currentData, versionInfo,
 * patchInfo and popups, so a fetched catalogue and one reloaded from the cache file give the same
 * state. init must come first, since preferences and server URL come from its application.
 */
package kr.co.sysavan.sspatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RelativeLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kr.co.sysavan.sspatcher.popup.PopupView;

/**
 * The patcher: fetches the app's catalogue JSON from the content server, hands it to the
 * ParseListener, downloads the files queued there (skipping ones already fetched with the same
 * checksum), keeps the catalogue as the current data (also on disk, for offline starts), and
 * always ends a sync with SyncListener.onComplete, offline or on failure too. It also gives the
 * version info, popups and profile found in the catalogue, the network type, and opens the market.
 *
 * The server's base URL is the app's string resource "content_server_url"; the catalogue is
 * {base}catalogue?app={bookId}&platform={platform}.
 */
public class NetworkMonitor {
    static final String TAG = "sspatcher";
    /**
     * Internal file name; onCatalogue writes each fetched catalogue here, and refresh reads it
     * back when no catalogue is held.
     */
    static final String CACHE_FILE = "sspatcher_current.json";
    /**
     * Preferences file holding the profile user id, the last cache_version, one checksum per
     * downloaded file under an "i:" or "e:" key, and a popup_shown_ flag per popup id.
     */
    static final String PREFS = "sspatcher";

    /**
     * getNetworkType maps Ethernet to Wifi and every other connected type to ThreeG; None and
     * Airplane make start end the sync at once while autoCheck is on.
     */
    public enum NetworkType {
        None, Airplane, ThreeG, Wifi
    }

    public enum PopupType {
        Image, Text
    }

    /**
     * Called once per fetched catalogue with the raw JSON, the catalogue's session_id (or a random
     * UUID) and the list already holding the popup images; it may add entries, and only a TRUE
     * return lets the downloads run.
     */
    public interface ParseListener {
        Boolean onParse(String json, String sessionId, DownloadList list);
    }

    public interface SyncListener {
        void onComplete();
    }

    public interface CacheClearListener {
        void onClear();
    }

    /**
     * Heard at most once per setPopupListener call, because notifyPopupFinished clears the
     * listener before calling it; popupActivated is true only when the link button of a dialog
     * from createPopupDialog was pressed.
     */
    public interface PopupListener {
        void onFinished(boolean popupActivated);
    }

    /**
     * The files to fetch in this sync. localPath is relative to the internal files directory
     * (internal true) or to the external download directory (internal false).
     */
    public static class DownloadList {
        public static class Entry {
            public final String url;
            public final String checksum;
            public final String localPath;
            public final boolean internal;

            Entry(String url, String checksum, String localPath, boolean internal) {
                this.url = url;
                this.checksum = checksum;
                this.localPath = localPath;
                this.internal = internal;
            }

            public File getFile() {
                return internal ? FileUtils.getInternalFile(localPath) : FileUtils.getFileSinceM(localPath);
            }
        }

        /**
         * Insertion order is the download order; getEntries hands out this same list and
         * downloadNext walks it by index.
         */
        final List<Entry> entries = new ArrayList<Entry>();

        /**
         * A second entry for the same localPath and storage kind is ignored even with another url
         * or checksum, so the first one added wins; a ParseListener cannot replace a popup image
         * queued before it was called.
         */
        public void add(String url, String checksum, String localPath, boolean internal) {
            for (Entry e : entries) {
                if (e.localPath.equals(localPath) && e.internal == internal) {
                    return;
                }
            }
            entries.add(new Entry(url, checksum, localPath, internal));
        }

        public List<Entry> getEntries() {
            return entries;
        }
    }

    public static class Profile {
        public String userId;
    }

    public static class PatchInfo {
        public String key;
        public int cacheVersion;
    }

    public static class CurrentData {
        public String json;
    }

    public static class VersionInfo {
        /**
         * -1.0 and an empty message stand for values left out of the catalogue's version_info;
         * forceUpdate is true only when both setForceUpdate(true) and the catalogue's force_update
         * ask for it.
         */
        public double version = -1.0;
        public String message = "";
        public boolean forceUpdate = false;
    }

    public static class ButtonSpec {
        public int x, y, width, height;

        /**
         * Missing coordinates read as 0 through optInt; a null object, meaning the popup entry has
         * no such button, gives no spec and so no touch area in PopupView.
         */
        static ButtonSpec fromJson(JSONObject jo) {
            if (jo == null) {
                return null;
            }
            ButtonSpec b = new ButtonSpec();
            b.x = jo.optInt("x");
            b.y = jo.optInt("y");
            b.width = jo.optInt("width");
            b.height = jo.optInt("height");
            return b;
        }
    }

    public static class PopupLayout {
        /**
         * Text unless the popup entry's type is "image" in any letter case; width and height stay
         * 0 when absent, which PopupView treats as use the bitmap's own size.
         */
        public PopupType type = PopupType.Text;
        public int width;
        public int height;
        public ButtonSpec linkButton;
        public ButtonSpec closeButton;
    }

    /**
     * A popup of the catalogue. An Image popup shows its downloaded image (imagePath); a Text
     * popup is a dialog of title and message.
     */
    public static class Popup {
        public String id;
        public String title = "";
        public String message = "";
        public String linkUrl;
        public String imagePath;
        public boolean repeat;
        public PopupLayout layout = new PopupLayout();

        /**
         * Sets the popup_shown_ flag for this id so getPopup(false) skips the popup later unless
         * it repeats, then passes a shown event to Analytics.
         */
        public void onShown() {
            NetworkMonitor.getInstance().markShown(id);
            Analytics.getInstance().log("popup", "type", "shown", "id", id);
        }

        public void onLinkClicked() {
            Analytics.getInstance().log("popup", "type", "link", "id", id);
        }

        public void onClosed() {
            Analytics.getInstance().log("popup", "type", "close", "id", id);
        }
    }

    private static NetworkMonitor instance;

    /**
     * Null until init; getProfile, refresh, markShown and getNetworkType check for it, while prefs
     * and getServerUrl assume init already ran.
     */
    private Application app;
    private Handler handler;
    private String bookId = "";
    private String bookKey = "";
    private String platform = "";
    /**
     * While true, start gives up at once without a network; while false, the fetch is tried anyway
     * and its failure ends the sync.
     */
    private boolean autoCheck = true;
    /**
     * While false, the catalogue is still parsed, applied and cached, but no file of the
     * DownloadList is fetched.
     */
    private boolean autoSync = true;
    /**
     * Read by apply when it builds VersionInfo, so a change only affects catalogues applied
     * afterwards.
     */
    private boolean forceUpdate = false;
    private boolean showDialog = true;
    /**
     * Set by start and cleared only in finish and init, so a second start during a sync returns
     * without doing anything.
     */
    private boolean running = false;

    private Activity activity;
    private RelativeLayout rootLayout;
    private ParseListener parseListener;
    private SyncListener syncListener;
    private CacheClearListener cacheClearListener;
    private PopupListener popupListener;

    private CurrentData currentData;
    private VersionInfo versionInfo;
    private PatchInfo patchInfo;
    private List<Popup> popups = new ArrayList<Popup>();
    /**
     * Shown by start only when showDialog is on and an activity that is not finishing is set;
     * finish dismisses it and drops the reference.
     */
    private ProgressDialog progress;

    /**
     * Lazily creates the one shared monitor; synchronized so that two first callers cannot create
     * two instances.
     */
    public static synchronized NetworkMonitor getInstance() {
        if (instance == null) {
            instance = new NetworkMonitor();
        }
        return instance;
    }

    /**
     * Binds the monitor to the application; a sync of an earlier application object is
     * forgotten, and the current data is read again from this application's files.
     */
    public synchronized void init(Application app) {
        this.app = app;
        this.handler = new Handler(Looper.getMainLooper());
        AppContextHolder.init(app);
        // Clearing the flag lets start work again even when a sync begun under an earlier
        // application never reached finish.
        running = false;
        currentData = null;
        versionInfo = null;
        patchInfo = null;
        popups = new ArrayList<Popup>();
    }

    public void setAppInfo(String bookId, String bookKey, String platform) {
        this.bookId = bookId;
        this.bookKey = bookKey;
        this.platform = platform;
    }

    public void setAutoCheck(boolean autoCheck) {
        this.autoCheck = autoCheck;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public void setForceUpdate(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public void setShowDialog(boolean showDialog) {
        this.showDialog = showDialog;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void setRootLayout(RelativeLayout rootLayout) {
        this.rootLayout = rootLayout;
    }

    public void setParseListener(ParseListener listener) {
        this.parseListener = listener;
    }

    public void setSyncListener(SyncListener listener) {
        this.syncListener = listener;
    }

    public void setCacheClearListener(CacheClearListener listener) {
        this.cacheClearListener = listener;
    }

    public void setPopupListener(PopupListener listener) {
        this.popupListener = listener;
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * The user profile given by the last catalogue, kept across starts; null before any.
     */
    public Profile getProfile() {
        // Without init there are no preferences to read, so no profile is returned.
        if (app == null) {
            return null;
        }
        // Written by onCatalogue only when a catalogue's profile object has user_id, so a later
        // catalogue without it keeps the earlier id.
        String userId = prefs().getString("profile_user_id", null);
        if (userId == null) {
            return null;
        }
        Profile p = new Profile();
        p.userId = userId;
        return p;
    }

    public PatchInfo getPatchInfo() {
        return patchInfo;
    }

    public VersionInfo getVersionInfo() {
        return versionInfo;
    }

    /**
     * Loads the catalogue kept on disk when none is held yet.
     */
    public synchronized void refresh() {
        // Only fills an empty state: once a catalogue is held the file is not read again, and when
        // readText returns null the state stays empty.
        if (currentData == null && app != null) {
            String json = FileUtils.readText(FileUtils.getInternalFile(CACHE_FILE));
            if (json != null) {
                apply(json);
            }
        }
    }

    /**
     * The current catalogue; its json is "{}" before any was fetched or kept.
     */
    public synchronized CurrentData getCurrentData() {
        refresh();
        // The placeholder is not stored, so currentData stays null and the next call tries the
        // cache file again.
        if (currentData == null) {
            CurrentData empty = new CurrentData();
            empty.json = "{}";
            return empty;
        }
        return currentData;
    }

    public NetworkType getNetworkType() {
        // Falls back to the activity's application context before init; with neither there is
        // nothing to query, so None is returned.
        Context ctx = app != null ? app : (activity != null ? activity.getApplicationContext() : null);
        if (ctx == null) {
            return NetworkType.None;
        }
        // Airplane mode is checked first, so it wins even while a network shows as connected, such
        // as Wi-Fi switched back on in airplane mode.
        if (Settings.Global.getInt(ctx.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0) {
            return NetworkType.Airplane;
        }
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NetworkType.None;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NetworkType.Wifi;
        }
        return NetworkType.ThreeG;
    }

    String getServerUrl() {
        // The resource is looked up by name at run time; an app without content_server_url gets an
        // empty base, which the slash rule below turns into "/".
        int id = app.getResources().getIdentifier("content_server_url", "string", app.getPackageName());
        String base = id != 0 ? app.getString(id) : "";
        // Makes the base end in exactly one slash so paths can be appended directly: a base ending
        // in "/api" becomes "/api/", one already ending in "/" is kept.
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base;
    }

    String getCatalogueUrl() {
        // Both query values are percent-encoded by Uri.encode, so a bookId of "a b" is sent as
        // "a%20b".
        return getServerUrl() + "catalogue?app=" + Uri.encode(bookId) + "&platform=" + Uri.encode(platform);
    }

    /**
     * Starts one sync. SyncListener.onComplete follows on the main thread in every case.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        // The dialog is indeterminate and not cancelable, so it stays up until finish dismisses
        // it.
        if (showDialog && activity != null && !activity.isFinishing()) {
            progress = ProgressDialog.show(activity, "", activity.getText(PatcherIds.StringIds.sspatcher_patcher_updating_now), true, false);
        }
        NetworkType type = getNetworkType();
        if (autoCheck && (type == NetworkType.None || type == NetworkType.Airplane)) {
            Logger.warn(TAG, "no network: " + type);
            finish();
            return;
        }
        final DownloadTask task = new DownloadTask(getCatalogueUrl());
        task.setListener(new DownloadTask.CompleteListener() {
            // On success the response body becomes the catalogue; on any failure finish still
            // calls the SyncListener, after loading the cached catalogue if none was held.
            public void onComplete(int responseCode, Boolean success, Boolean errorOccurred) {
                if (success) {
                    onCatalogue(task.getResultString());
                } else {
                    Logger.warn(TAG, "catalogue not fetched: " + responseCode);
                    finish();
                }
            }
        });
        task.execute();
    }

    private void onCatalogue(String json) {
        JSONObject root;
        try {
            // Parsed first so that a malformed body ends the sync before it can replace the held
            // catalogue or the cache file.
            root = new JSONObject(json);
        } catch (JSONException e) {
            Logger.exception(TAG, "bad catalogue", e);
            finish();
            return;
        }
        // Taken under the monitor lock so the synchronized refresh and getCurrentData never see
        // the fields half rebuilt.
        synchronized (this) {
            apply(json);
        }
        // Kept for refresh to reload on a later start with no successful fetch; getBytes uses the
        // platform default charset, which is UTF-8 on Android.
        FileUtils.writeBytes(FileUtils.getInternalFile(CACHE_FILE), json.getBytes());

        JSONObject profile = root.optJSONObject("profile");
        if (profile != null && profile.has("user_id")) {
            prefs().edit().putString("profile_user_id", profile.optString("user_id")).apply();
        }
        // Runs the CacheClearListener only when the catalogue's cache_version is above the stored
        // one, then stores it: stored 3 and catalogue 4 clears once, and a later 4 does not;
        // without a listener the stored number is not advanced.
        if (patchInfo != null && cacheClearListener != null
                && patchInfo.cacheVersion > prefs().getInt("cache_version", 0)) {
            cacheClearListener.onClear();
            prefs().edit().putInt("cache_version", patchInfo.cacheVersion).apply();
        }

        DownloadList list = new DownloadList();
        // Each popup entry with an image object queues its url and checksum to the internal file
        // sspatcher_popup_<id>.png, the same path apply gives that popup as imagePath.
        JSONArray popupList = popupsJson(root);
        for (int i = 0; popupList != null && i < popupList.length(); i++) {
            JSONObject image = popupList.optJSONObject(i).optJSONObject("image");
            if (image != null) {
                list.add(image.optString("url"), image.optString("checksum"), popupImageName(popupList.optJSONObject(i)), true);
            }
        }
        Boolean accepted = Boolean.TRUE;
        if (parseListener != null) {
            // Uses the catalogue's session_id when present, otherwise a new random UUID for this
            // sync.
            String sessionId = root.optString("session_id", UUID.randomUUID().toString());
            accepted = parseListener.onParse(json, sessionId, list);
        }
        // A null or FALSE answer from the ParseListener, or autoSync off, skips every download;
        // without a listener the list counts as accepted.
        if (autoSync && accepted != null && accepted) {
            downloadNext(list.entries, 0);
        } else {
            finish();
        }
    }

    private static JSONArray popupsJson(JSONObject root) {
        return root.optJSONArray("popups");
    }

    /**
     * A popup entry without an id maps to "sspatcher_popup_.png".
     */
    private static String popupImageName(JSONObject popup) {
        return "sspatcher_popup_" + popup.optString("id") + ".png";
    }

    /**
     * Reads version info, patch info and popups of a catalogue and keeps it as the current data.
     */
    private void apply(String json) {
        // currentData takes the string before parsing, so even after a JSONException the json is
        // held, with only the info and popups read before the error filled in.
        CurrentData data = new CurrentData();
        data.json = json;
        currentData = data;
        versionInfo = null;
        patchInfo = null;
        popups = new ArrayList<Popup>();
        try {
            JSONObject root = new JSONObject(json);
            JSONObject vi = root.optJSONObject("version_info");
            if (vi != null) {
                VersionInfo v = new VersionInfo();
                v.version = vi.optDouble("version", -1.0);
                v.message = vi.optString("message", "");
                v.forceUpdate = forceUpdate && vi.optBoolean("force_update", false);
                versionInfo = v;
            }
            JSONObject pi = root.optJSONObject("patch_info");
            if (pi != null) {
                PatchInfo p = new PatchInfo();
                p.key = pi.optString("key", "");
                p.cacheVersion = pi.optInt("cache_version", 0);
                patchInfo = p;
            }
            JSONArray list = popupsJson(root);
            for (int i = 0; list != null && i < list.length(); i++) {
                // getJSONObject throws on an element that is not an object, which ends the loop
                // and keeps the popups read before it.
                JSONObject jo = list.getJSONObject(i);
                Popup p = new Popup();
                p.id = jo.optString("id");
                p.title = jo.optString("title", "");
                p.message = jo.optString("message", "");
                // Null rather than empty when link_url is absent; createPopupDialog checks for
                // both.
                p.linkUrl = jo.optString("link_url", null);
                p.repeat = jo.optBoolean("repeat", false);
                p.layout.type = "image".equalsIgnoreCase(jo.optString("type")) ? PopupType.Image : PopupType.Text;
                p.layout.width = jo.optInt("width");
                p.layout.height = jo.optInt("height");
                p.layout.linkButton = ButtonSpec.fromJson(jo.optJSONObject("link_button"));
                p.layout.closeButton = ButtonSpec.fromJson(jo.optJSONObject("close_button"));
                // Set whenever the entry has an image key, even before the file has been
                // downloaded; PopupView.create returns null while the file cannot be decoded.
                if (jo.has("image")) {
                    p.imagePath = FileUtils.getInternalFile(popupImageName(jo)).getAbsolutePath();
                }
                popups.add(p);
            }
        } catch (JSONException e) {
            Logger.exception(TAG, "catalogue", e);
        }
    }

    /**
     * Handles one entry per call and continues from the completion callback, so downloads run
     * strictly one after another and finish runs once, after the last index.
     */
    private void downloadNext(final List<DownloadList.Entry> entries, final int index) {
        if (index >= entries.size()) {
            finish();
            return;
        }
        final DownloadList.Entry entry = entries.get(index);
        final File file = entry.getFile();
        // The key tells internal from external files, such as "i:sspatcher_popup_7.png", matching
        // the duplicate rule of DownloadList.add.
        final String key = (entry.internal ? "i:" : "e:") + entry.localPath;
        // Skipped only when the file exists and the stored checksum equals the entry's, so a
        // changed checksum or a deleted file makes it download again.
        if (file.exists() && entry.checksum.equals(prefs().getString(key, null))) {
            downloadNext(entries, index + 1);
            return;
        }
        final DownloadTask task = new DownloadTask(entry.url);
        task.setListener(new DownloadTask.CompleteListener() {
            public void onComplete(int responseCode, Boolean success, Boolean errorOccurred) {
                byte[] data = task.getResult();
                // The checksum is stored only after the data was verified and written; any failure
                // is logged and the next entry still runs, so that file is tried again at the next
                // sync.
                if (success && data != null && checksumMatches(entry.checksum, data)
                        && FileUtils.writeBytes(file, data)) {
                    prefs().edit().putString(key, entry.checksum).apply();
                } else {
                    Logger.warn(TAG, "file not downloaded: " + entry.url + " (" + responseCode + ")");
                }
                downloadNext(entries, index + 1);
            }
        });
        task.execute();
    }

    /**
     * A 32-digit hex checksum is the MD5 of the file; any other checksum is only a version tag.
     */
    static boolean checksumMatches(String checksum, byte[] data) {
        // Returns true without hashing, so a checksum like "v2" accepts any data and only serves
        // as the skip key in downloadNext.
        if (checksum == null || !checksum.matches("[0-9a-fA-F]{32}")) {
            return true;
        }
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(data);
            // Padded to 32 digits because BigInteger drops leading zeros: a digest starting with
            // byte 0x0a would otherwise print only 31 digits.
            return String.format("%032x", new BigInteger(1, md5)).equalsIgnoreCase(checksum);
        } catch (Exception e) {
            // A failure to get or run the MD5 digest counts as a mismatch, so the file is not
            // written.
            return false;
        }
    }

    private void finish() {
        // Cleared first so the SyncListener may call start again from onComplete.
        running = false;
        if (progress != null) {
            // Any exception from dismiss is ignored so that the SyncListener is still called.
            try {
                progress.dismiss();
            } catch (Exception ignored) {
            }
            progress = null;
        }
        Runnable done = new Runnable() {
            public void run() {
                // Loads the cached catalogue when none was applied, as on an offline start, before
                // the listener reads getCurrentData.
                refresh();
                SyncListener listener = syncListener;
                if (listener != null) {
                    listener.onComplete();
                }
            }
        };
        // Runs at once on the main thread or before init, when there is no handler; from a
        // download thread it is posted to the main looper.
        if (handler == null || Looper.myLooper() == Looper.getMainLooper()) {
            done.run();
        } else {
            handler.post(done);
        }
    }

    void markShown(String id) {
        // Does nothing before init or for a null id.
        if (app != null && id != null) {
            prefs().edit().putBoolean("popup_shown_" + id, true).apply();
        }
    }

    /**
     * The first popup of the catalogue; unless includeShown, one already shown is skipped (a
     * repeating popup never is).
     */
    public Popup getPopup(boolean includeShown) {
        for (Popup p : popups) {
            // includeShown, repeat or a missing application each return the popup at once;
            // otherwise the popup_shown_<id> flag set by onShown decides, so popups are tried in
            // catalogue order.
            if (includeShown || p.repeat || app == null || !prefs().getBoolean("popup_shown_" + p.id, false)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Prefers the activity, then the root layout's context, then the application.
     */
    private Context popupContext() {
        if (activity != null) {
            return activity;
        }
        return rootLayout != null ? rootLayout.getContext() : app;
    }

    /**
     * Null when the popup has no image on disk.
     */
    public PopupView createPopupView(Popup popup) {
        return PopupView.create(popupContext(), popup);
    }

    /**
     * A dialog of the popup's title and message; its link button opens linkUrl. The PopupListener
     * hears whether the link was taken.
     */
    public Dialog createPopupDialog(final Popup popup) {
        final Context ctx = popupContext();
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx)
                .setTitle(popup.title.length() > 0 ? popup.title : ctx.getString(PatcherIds.StringIds.sspatcher_notice_dlg_title))
                .setMessage(popup.message)
                .setCancelable(false);
        // With a link the dialog has a confirm button that opens it and a cancel button; without
        // one, a single confirm that only closes.
        if (popup.linkUrl != null && popup.linkUrl.length() > 0) {
            builder.setPositiveButton(PatcherIds.StringIds.sspatcher_dlg_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    popup.onLinkClicked();
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(popup.linkUrl));
                        // NEW_TASK lets the view intent start even when ctx is the application
                        // rather than an activity.
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        Logger.warn(TAG, "no activity for " + popup.linkUrl);
                    }
                    notifyPopupFinished(true);
                }
            });
            builder.setNegativeButton(PatcherIds.StringIds.sspatcher_dlg_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    popup.onClosed();
                    notifyPopupFinished(false);
                }
            });
        } else {
            builder.setPositiveButton(PatcherIds.StringIds.sspatcher_dlg_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    popup.onClosed();
                    notifyPopupFinished(false);
                }
            });
        }
        return builder.create();
    }

    /**
     * The listener is cleared before it is called, so each one fires at most once and a listener
     * set inside onFinished is kept.
     */
    private void notifyPopupFinished(boolean activated) {
        PopupListener listener = popupListener;
        popupListener = null;
        if (listener != null) {
            listener.onFinished(activated);
        }
    }

    /**
     * Opens this app's page in the market app.
     */
    public void openMarket() {
        // The market: scheme opens only with a market app installed; without one the failure is
        // logged and nothing opens.
        Context ctx = activity != null ? activity : app;
        if (ctx == null) {
            return;
        }
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            ctx.startActivity(i);
        } catch (ActivityNotFoundException e) {
            Logger.warn(TAG, "no market app");
        }
    }
}
