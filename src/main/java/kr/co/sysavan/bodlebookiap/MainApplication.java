/*
 * Application start-up in a fixed order: loadSettings fills AppConfig first, so the trackers and
 * AppBootstrap.initialize run with the configured values. loadSettings reads the build's settings
 * resources and the device locale into AppConfig's static fields. onTerminate stops AppBootstrap's
 * services; Android calls it only in emulated processes, never on a real device.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.res.Resources;
import android.content.res.TypedArray;

import java.util.Locale;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;
import kr.co.sysavan.ssiap.Billing;

/**
 * Fills AppConfig from the build's settings (res/values/settings.xml) and the device locale,
 * starts the Google Analytics trackers, then runs AppBootstrap.initialize.
 */
public class MainApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        loadSettings();
        AnalyticsManager.getInstance().initTrackers(this, -1, -1, getString(R.string.cfg_ga_tracking_id));
        AppBootstrap.initialize(this);
    }

    @Override
    public void onTerminate() {
        AppBootstrap.stopServices(this);
        super.onTerminate();
    }

    void loadSettings() {
        Resources res = getResources();
        // valueOf is exact and case-sensitive: a settings string that names no constant throws
        // IllegalArgumentException and stops the app at start-up.
        AppConfig.appMode = AppConfig.AppMode.valueOf(getString(R.string.cfg_app_mode));
        AppConfig.store = Billing.StoreType.valueOf(getString(R.string.cfg_store));
        AppConfig.bookId = getString(R.string.cfg_book_id);
        AppConfig.bookKey = getString(R.string.cfg_book_key);
        AppConfig.userId = getString(R.string.cfg_user_id);
        AppConfig.dataFolder = getString(R.string.cfg_ad_key);
        AppConfig.couponKey = getString(R.string.cfg_coupon_key);
        AppConfig.noticeName = getString(R.string.cfg_notice_name);
        AppConfig.noticeUrl = getString(R.string.cfg_notice_url);
        AppConfig.statsUrl = getString(R.string.cfg_stats_url);
        AppConfig.counterUrl = getString(R.string.cfg_counter_url);
        AppConfig.uiTheme = getString(R.string.cfg_display_mode);
        AppConfig.logEnabled = res.getBoolean(R.bool.cfg_log_enabled);

        // language ("ko", "zh", "ja", "en"...) and lower-case country of the device
        Locale locale = res.getConfiguration().locale;
        AppConfig.language = locale.getLanguage();
        // Lower-cased with Locale.US so the result does not depend on the device's own locale;
        // under Turkish rules, for example, "I" would not become "i".
        AppConfig.country = locale.getCountry().toLowerCase(Locale.US);

        // bundled books: store item ids, raw resources and target file names, index by index
        AppConfig.bundledItemIds = res.getIntArray(R.array.cfg_bundled_item_ids);
        TypedArray raws = res.obtainTypedArray(R.array.cfg_bundled_raw_files);
        AppConfig.bundledRawIds = new int[raws.length()];
        for (int i = 0; i < raws.length(); i++) {
            // The default 0 is stored for an entry that is not a resource reference.
            AppConfig.bundledRawIds[i] = raws.getResourceId(i, 0);
        }
        // Returns the TypedArray to the system; it must not be read after this call, which is why
        // the ids were copied out first.
        raws.recycle();
        AppConfig.bundledFileNames = res.getStringArray(R.array.cfg_bundled_file_names);
    }
}
