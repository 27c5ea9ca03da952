/*
 * Runs one-time app startup. It loads preferences, requires appMode to be set, measures the screen
 * and writes size and scale values into AppConfig, then reads the app version and label. Billing,
 * push, file folders, download and data managers, the network monitor, analytics, click tracking,
 * coupons, recommendations and the image loader are then set up from AppConfig values. The order
 * matters: appName must be read before setupPush copies it, and bookKey, bookId and store must
 * already be set by the caller. stopServices undoes only the billing part.
 */
package kr.co.sysavan.bodlebookiap;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import kr.co.sysavan.ClickTracker;
import kr.co.sysavan.bodlebookiap.f.RecommendManager;
import kr.co.sysavan.sscoupon.CouponRepository;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.sspush.PushConfig;
import kr.co.sysavan.sspush.PushManager;

public class AppBootstrap {

    @SuppressLint("NewApi")
    public static void initialize(Application app) {
        // Prefs is initialized before any other step; Prefs.load runs later, after the screen
        // values are written.
        Prefs.init(app);

        // check appMode is not default.
        if (AppConfig.appMode == AppConfig.AppMode.NotDefine) {
            // The caller must set AppConfig.appMode before initialize; with the default NotDefine
            // startup stops here, before any service is configured.
            throw new IllegalStateException("AppMode must be defined.");
        }

        // init screen size related values.
        WindowManager wm = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        // API 19+ reads the full display size including system bars; API 13 to 18 uses getSize,
        // which excludes system decoration areas; older systems fall back to the deprecated width
        // and height getters.
        if (Build.VERSION.SDK_INT >= 19) {
            display.getRealSize(size);
        }
        else if (Build.VERSION.SDK_INT >= 13) {
            display.getSize(size);
        }
        else {
            size.x = display.getWidth();
            size.y = display.getHeight();
        }
        
        AppConfig.screenWidth = size.x;
        AppConfig.screenHeight  = size.y;
        // The device kind string from Analytics is compared against the literal, so a null kind
        // simply gives false.
        AppConfig.tablet = "tablet".equals(Analytics.getDeviceKind(app));
        // Max and min make the scales independent of orientation. For 1920x1080: scale
        // 1920/1024=1.875, fitScale=min(1.875, 1080/768=1.406)=1.406, scale960=2.0,
        // fitScale960=min(2.0, 1080/640=1.6875)=1.6875, scale2048=0.9375.
        float scaleX = (float) Math.max(size.x, size.y) / AppConfig.SCREEN_WIDTH_1024;
        float scaleY = (float) Math.min(size.x, size.y) / AppConfig.SCREEN_WIDTH_768;
        float landScale = (float) Math.max(size.x, size.y) / AppConfig.SCREEN_WIDTH_960;
        float portScale = (float) Math.min(size.x, size.y) / AppConfig.SCREEN_WIDTH_640;
        float scale2048 = (float) Math.max(size.x, size.y) / 2048;
        AppConfig.scale = scaleX;
        AppConfig.scale960 = landScale;
        AppConfig.fitScale = Math.min(scaleX, scaleY);
        AppConfig.fitScale960 = Math.min(landScale, portScale);
        AppConfig.scale2048 = scale2048;

        // set app version, name.
        Prefs.load(app);

        try {
            // versionName must parse as a number, e.g. "47" gives 47.0; a non-numeric name or
            // missing package info ends in an IllegalStateException and startup halts.
            AppConfig.appVersion = Double.parseDouble(
                    app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
            AppConfig.appName = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
            Log.i("BodleBookIap", "Application Name=" + AppConfig.appName + " Version=" + AppConfig.appVersion);
        }
        catch (Exception e) {
            throw new IllegalStateException();
        }

        // The same bookKey serves as purchase, verify and restore key; all settings are filled
        // before Billing.init reads them with the store type.
        Billing.settings.purchaseKey = AppConfig.bookKey;
        Billing.settings.verifyKey = AppConfig.bookKey;
        Billing.settings.restoreKey = AppConfig.bookKey;
        Billing.settings.debugLog = false;
        Billing.settings.sessionId = AppConfig.sessionId;
        Billing.init(app, AppConfig.store);

        // setup push
        AppBootstrap.setupPush(app);

        // create base directories
        FileHelper.getInstance().init(app);
        // FileHelper is initialized before the data folder is created under it.
        FileHelper.getInstance().makeDirs(AppConfig.dataFolder);

        DownloadManager.getInstance().setApplication(app);

        // init application data
        DataManager.getInstance().setApplication(app);
        // The paid table is loaded only after the manager has the application.
        DataManager.getInstance().loadPaidTable();

        // init NetworkMonitor
        NetworkMonitor netmon = NetworkMonitor.getInstance();
        netmon.init(app);
        netmon.setAppInfo(AppConfig.bookId, AppConfig.bookKey, "galtab");
        netmon.setAutoCheck(true);
        netmon.setAutoSync(true);

        // init Analytics
        Analytics analytics = Analytics.getInstance();
        analytics.setServerUrl(AppConfig.statsUrl);
        // Analytics gets a user id and is started only when the network monitor already has a
        // profile; otherwise it is left configured but not started.
        if (NetworkMonitor.getInstance().getProfile() != null) {
            analytics.setUserId(NetworkMonitor.getInstance().getProfile().userId);
            analytics.start();
        }
        
        // init ClickTracker
        ClickTracker.getInstance().init(app);
        // Each raw sound id is registered with itself as both arguments.
        ClickTracker.getInstance().register(AppResources.RawIds.mainbutton, AppResources.RawIds.mainbutton);
        ClickTracker.getInstance().register(AppResources.RawIds.balloon, AppResources.RawIds.balloon);
        ClickTracker.getInstance().register(AppResources.RawIds.enter_playground, AppResources.RawIds.enter_playground);
        
        CouponRepository.init(app, AppConfig.bookId, AppConfig.couponKey);

        RecommendManager.getInstance().setApplication(app);
        
        setupImageLoader(app);
    }

    public static void stopServices(Application app) {
        // Only billing is released; the other services set up in initialize remain as they are.
        Billing.release();
    }

    private static void setupPush(final Application app) {
        // The intro screen's class name is handed to PushManager along with the application.
        PushManager.init(app, IntroView.class.getName());
        
        PushConfig pushEnv = null;
        // For the Amazon store the icon and color are set after creation; other stores pass them
        // to create directly.
        if (AppConfig.store == Billing.StoreType.AmazonStore) {
            pushEnv = PushConfig.createForAmazon(app.getApplicationContext(), AppConfig.bookId);
            pushEnv.setNotificationIcon(AppResources.DrawableIds.pinkfong_notification_icon, app.getResources().getColor(AppResources.ColorIds.pinkfong_notification_background_color));
        } else {
            pushEnv = PushConfig.create(app.getApplicationContext(), AppConfig.bookId, AppResources.DrawableIds.pinkfong_notification_icon, app.getResources().getColor(AppResources.ColorIds.pinkfong_notification_background_color));
        }
        pushEnv.appName = AppConfig.appName;
        PushManager.setConfig(pushEnv);

        PushManager.setListener(new PushManager.Listener() {
            @Override
            public boolean shouldHandle(Bundle bundle) {
                // Every push bundle is handled and shown as a notification.
                return true;
            }

            @Override
            public boolean shouldNotify(Bundle bundle) {
                return true;
            }

            @Override
            public boolean onNotify(Bundle bundle) {
                // The push sound plays only in normal ringer mode, not silent or vibrate; each
                // player releases itself when the sound finishes.
                final AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
                if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    MediaPlayer player = MediaPlayer.create(app, AppResources.RawIds.push_sound);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();
                }
                return true;
            }

            @Override
            public Intent getLaunchIntent(Bundle bundle) {
                // No launch intent is supplied for any bundle.
                return null;
            }
        });
    }

    private static void setupImageLoader(Application app) {
        // Disk caching and EXACTLY scaling become the defaults for every image load; the loader
        // must be initialized here before any image is displayed.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(app)
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

}
