/*
 * Detects which playground apps are installed and announces changes on the EventBus. update
 * gathers every banner and row app from DataManager into one set and hands it to updateAppState.
 * For apps with service option bit 2, updateAppState stores a 1/0 installed flag per package in
 * "playgroundstatus" preferences and collects those that move from 0 to 1. The first check ever
 * posts an InstallCheckEvent. Newly installed apps post a NewInstallEvent, mark the playground tab
 * new, and refresh it when it is selected.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.EventTypes;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.sspatcher.Logger;

public class InstallChecker
{
    private static final String TAG = "InstallChecker";

    private static final String PREFS_NAME =
        "playgroundstatus";

    private static final String FIRST_CHECK_KEY =
        "first_install_check";


    /**
     * Keeps the apps whose package appears in the Prefs installed list, or whose execute URL
     * resolves to some activity.
     */
    private static Set<PlaygroundApp>
    filterInstalled(Set<PlaygroundApp> src, Context ctx)
    {
        final Set<PlaygroundApp>
            result = new HashSet<PlaygroundApp>();

        final HashSet<String>
            installedPackages = Prefs.getInstalledPackages(ctx);

        // 설치된 패키지 목록이나 실행 URI 로 설치 여부 검사
        for(PlaygroundApp app : src) {
            if(installedPackages.contains(app.packageName) ||
                    canResolveUri(app.executeUrl, ctx)) { //installed
                result.add(app);
            }
        }

        return result;
    }

    public static void update(Context ctx) {
        Logger.debug(TAG, "update");

        // 내가 가진 모든 App 을 가져옴!

        final Set<PlaygroundApp>
            allAppItemSet = new HashSet();

        // As a set, an app present both as a banner and in a row counts once, by PlaygroundApp's
        // equality.
        allAppItemSet.addAll(DataManager.getInstance().banners);

        for(Category category : DataManager.getInstance().categories) {
            for(Category.Row row : category.rows) {
                allAppItemSet.addAll(row.apps);
            }
        }

        updateAppState(ctx, allAppItemSet);
    }

    private static void updateAppState(Context context, Set<PlaygroundApp> allApps) {
        Logger.debug(TAG, "updateAppState");
        Logger.debug(TAG, "allAppItemSet size: " + allApps.size());

        final SharedPreferences
            prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        Set<PlaygroundApp>
            currentlyInstalled = filterInstalled(allApps, context);
        List<PlaygroundApp>
            newInstalled = new LinkedList();

        // 얘는 이전에 설치 됬었는지유무 정보를 갖고 있음!

        for(PlaygroundApp app : allApps)
        {
            // Only apps with the bit of value 2 set are tracked. Others are never stored or
            // reported as new.
            if((app.serviceOptions & 2) > 0)
            {
                // -1 means no package name or nothing stored yet for that package.
                final int oldState =
                    app.packageName != null &&
                    app.packageName.length() > 0 ? prefs.getInt(app.packageName, -1) : -1;

                final boolean newState =
                    currentlyInstalled.contains(app);
                prefs.edit().putInt(app.packageName, newState ? 1 : 0).apply();

                // Only a stored 0 followed by installed counts as new. An app seen for the first
                // time (-1) only stores its state, so being installed on first sight is never
                // reported as new.
                if(oldState == 0 && newState) {
                    Logger.debug(TAG, "newly installed app found");
                    // 설치됨
                    newInstalled.add(app);
                }
            }
        }

        final EventBus
            bus = EventBus.getDefault();
        // Defaults to true and is cleared straight away, so the InstallCheckEvent posts only on
        // the first check.
        final boolean
            firstCheck = prefs.getBoolean(FIRST_CHECK_KEY, true);
        if(firstCheck) {

            Logger.debug(TAG, "first time to check installs");

            prefs.edit().putBoolean(FIRST_CHECK_KEY, false).apply();
            bus.post(
                new PlaygroundEvents.InstallCheckEvent(
                    currentlyInstalled.size(),
                    isPinkfongTvAvailable(context, currentlyInstalled)
                )
            );
        }

        if(newInstalled.size() > 0) {

            Logger.debug(TAG, "new app install detected");

            // pinkfongtv 가 추가가 되어 있는지 확인
            bus.post(
                new PlaygroundEvents.NewInstallEvent(
                    newInstalled,
                    currentlyInstalled.size(),
                    isPinkfongTvAvailable(context, currentlyInstalled)
                ));

            // The playground tab is marked seen. A refresh is posted only when it is the selected tab.
            final SelectionState selectionState =
                    SelectionState.getInstance();

            // 일단 플레이그라운드는 새로운 것을 본 상태로 마킹해주고..
            selectionState.markNew(EventTypes.TAB_PLAYGROUND);
            // 플레이그라운드가 선택되어 있는 상태면 새로고침 때려주고.

            // 선택되어 있지 않은 상태면 그냥 저대로 둠! ㅎㅎ
            if(selectionState.getSelectedIndex() == EventTypes.TAB_PLAYGROUND)
                EventBus.getDefault()
                        .post(
                                new EventTypes.RefreshEvent(context,
                                        EventTypes.TAB_PLAYGROUND));
        }
    }

    /**
     * True when any activity handles ACTION_VIEW for the URI.
     */
    private static boolean canResolveUri(String uri, Context context) {
        final PackageManager pm =
                context.getPackageManager();
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        final List<ResolveInfo> resolveInfos =
                pm.queryIntentActivities(intent, 0);

        return !resolveInfos.isEmpty();
    }

    /**
     * First matches two known package names case-insensitively among installed apps, then falls
     * back to resolving either URI scheme.
     */
    private static boolean isPinkfongTvAvailable(Context context, Set<PlaygroundApp> currentlyInstalled) {
        for(PlaygroundApp app : currentlyInstalled) {
            if(app.packageName == null) continue;
            final String pkgLow = app.packageName.toLowerCase();
            if("kr.co.sysavan.pinkfongtv.ko_android_googlemarket".equals(pkgLow) ||
                    "kr.co.sysavan.pinkfongtv_android_googlemarket".equals(pkgLow))
                return true;
        }

        return canResolveUri("sysavan-pinkfongtv-ko://api", context) ||
                canResolveUri("sysavan-pinkfongtv://api", context);
    }
}
