/*
 * Describes one playground app parsed from config JSON and answers, at call time, whether it is
 * installed and whether it is a coming-soon entry. parse keeps the Application and the shared
 * installed-package set, so isAvailable can check both the set and the package manager without
 * arguments. equals and hashCode go by package name only, which lets list lookups treat two
 * entries of one package as the same app.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.util.HashSet;

import org.json.JSONObject;

import kr.co.sysavan.bodlebookiap.StoreJson;

/**
 * 놀이터에 소개되는 앱 하나 (배너 또는 타일).
 * Parsed from one entry of the config's playground "banner_list" or a row's "app_list".
 */
public class PlaygroundApp {
    public String appName;
    public String packageName;
    /** URI that starts the app when it is installed */
    public String executeUrl;
    /** store page of the app; market://details?id=packageName when the entry has none */
    public String storeUrl;
    /** bit 0x2: the install state is tracked by InstallChecker */
    public int serviceOptions;
    /** 1 hides the entry */
    public Integer state;
    /** "comingsoon" for an app that is not out yet */
    public String type;
    public StoreJson.WebData image;

    private boolean isNew, isEvent, isBest;
    private Application context;
    private HashSet<String> installedPackages;

    /**
     * Returns null for an entry without a package name or an execute URL.
     * installedPackages holds the packages known to be installed (see isAvailable).
     */
    public static PlaygroundApp parse(Application ctx, JSONObject json, HashSet<String> installedPackages) {
        PlaygroundApp app = new PlaygroundApp();
        app.appName = json.optString("app_name", "");
        app.packageName = json.optString("package_name", null);
        app.executeUrl = json.optString("execute_url", null);
        // Both are needed: the package identifies the app and the execute URL is what opens it.
        if (TextUtils.isEmpty(app.packageName) || TextUtils.isEmpty(app.executeUrl))
            return null;
        // Example: package_name a.b with no store_url gives the market details URI with id a.b.
        app.storeUrl = json.optString("store_url", "market://details?id=" + app.packageName);
        app.serviceOptions = json.optInt("service_options", 0);
        // optInt with a default never leaves state null here.
        app.state = json.optInt("state", 0);
        app.type = json.optString("type", "");
        app.isNew = json.optBoolean("is_new", false);
        app.isEvent = json.optBoolean("is_event", false);
        app.isBest = json.optBoolean("is_best", false);
        // Without an "image" key the field stays null.
        if (json.has("image"))
            app.image = StoreJson.WebData.fromJson(json, "image", "image_checksum", null);
        app.context = ctx;
        app.installedPackages = installedPackages;
        return app;
    }

    static boolean canOpen(Context ctx, String uri) {
        if (ctx == null || uri == null)
            return false;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // True when at least one activity can handle a VIEW intent for the URI; a null context or
        // URI counts as not openable.
        return !ctx.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Installed, so the tile shows the app and a tap opens it: its package is in the installed
     * set, or its execute URL opens an activity now.
     */
    public boolean isAvailable() {
        // The set is the one given to parse and can be stale; canOpen queries the package manager
        // on each call, so an app installed since still counts.
        return (installedPackages != null && installedPackages.contains(packageName))
                || canOpen(context, executeUrl);
    }

    public boolean isComingSoon() {
        return "comingsoon".equalsIgnoreCase(type);
    }

    public boolean isNew() {
        return isNew;
    }

    public boolean isEvent() {
        return isEvent;
    }

    public boolean isBest() {
        return isBest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PlaygroundApp)) return false;
        PlaygroundApp other = (PlaygroundApp) o;
        // TextUtils.equals treats two null package names as equal.
        return TextUtils.equals(packageName, other.packageName);
    }

    @Override
    public int hashCode() {
        return packageName == null ? 0 : packageName.hashCode();
    }
}
