/*
 * Handles three playground events from the default EventBus: app clicks start an activity, while
 * install scans and new installs only report to AnalyticsManager.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.greenrobot.eventbus.Subscribe;

import kr.co.sysavan.bodlebookiap.PackageInstallReceiver;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;

/**
 * 놀이터 이벤트 처리: opens a tapped app when it is installed, else its store page (and records
 * the package so that its install is tracked), and reports install scans.
 * MainActivity registers the single instance on the default EventBus.
 */
public class PlaygroundEventSubscriber {
    private static final String TAG = "PlaygroundEvent";

    private static PlaygroundEventSubscriber instance;

    public static PlaygroundEventSubscriber getInstance() {
        // Created lazily on first use and kept for the life of the process.
        if (instance == null)
            instance = new PlaygroundEventSubscriber();
        return instance;
    }

    @Subscribe
    public void onEvent(PlaygroundEvents.AppClickEvent ev) {
        final Context ctx = ev.context;
        final PlaygroundApp app = ev.app;
        if (ctx == null || app == null)
            return;

        Intent intent;
        // 설치되어 있으면 실행, 아니면 스토어로
        if (PlaygroundApp.canOpen(ctx, app.executeUrl)) {
            AnalyticsManager.getInstance().sendPlaygroundEvent("execute", ev.source);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.executeUrl));
            // NEW_TASK is needed because the event context may not be an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        } else {
            AnalyticsManager.getInstance().sendPlaygroundEvent("store", ev.source);
            PackageInstallReceiver.addPackageInfo(ctx, app.packageName, app.executeUrl);
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.storeUrl));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d(TAG, "activity not found", e);
        }
    }

    @Subscribe
    public void onEvent(PlaygroundEvents.InstallCheckEvent ev) {
        AnalyticsManager.getInstance().sendPlaygroundEvent("install_check", String.valueOf(ev.installedCount));
    }

    @Subscribe
    public void onEvent(PlaygroundEvents.NewInstallEvent ev) {
        // One analytics event per newly installed app, labelled with its package name.
        for (PlaygroundApp app : ev.apps)
            AnalyticsManager.getInstance().sendPlaygroundEvent("installed", app.packageName);
    }
}
