// Stand-in for the maker's push library (kr.co.sysavan.sspush). Remote push (GCM/FCM, ADM) is not
// available here: a received message is handed in through handleMessage, which asks the app's
// listener and posts the notification that opens the launch activity.
package kr.co.sysavan.sspush;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class PushManager {

    public interface Listener {
        boolean shouldHandle(Bundle bundle);

        boolean shouldNotify(Bundle bundle);

        boolean onNotify(Bundle bundle);

        Intent getLaunchIntent(Bundle bundle);
    }

    static final String CHANNEL_ID = "sspush";

    private static Application application;
    private static String launchActivityClassName;
    private static PushConfig config;
    private static Listener listener;
    private static int nextNotificationId = 1;

    public static void init(Application app, String launchActivityClassName) {
        application = app;
        PushManager.launchActivityClassName = launchActivityClassName;
    }

    public static void setConfig(PushConfig pushConfig) {
        config = pushConfig;
    }

    public static void setListener(Listener pushListener) {
        listener = pushListener;
    }

    /**
     * A received push message ("title", "message" extras). Returns true when a notification was
     * posted.
     */
    public static boolean handleMessage(Context context, Bundle data) {
        if (listener != null && !listener.shouldHandle(data)) {
            return false;
        }
        if (listener != null && !listener.shouldNotify(data)) {
            return false;
        }
        Intent launch = listener != null ? listener.getLaunchIntent(data) : null;
        if (launch == null) {
            launch = launchIntent(context);
            launch.putExtras(data);
        }
        String title = data.getString("title");
        if (title == null || title.length() == 0) {
            title = config != null && config.appName != null && config.appName.length() > 0
                    ? config.appName : appLabel(context);
        }
        int id = nextNotificationId++;
        notify(context, id, title, data.getString("message"), null, launch);
        if (listener != null) {
            listener.onNotify(data);
        }
        return true;
    }

    /** The activity a notification opens: the launch class given to init, else the launcher. */
    static Intent launchIntent(Context context) {
        Intent intent;
        if (launchActivityClassName != null) {
            intent = new Intent().setClassName(context, launchActivityClassName);
        } else {
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) {
                intent = new Intent();
                intent.setPackage(context.getPackageName());
            }
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    static String appLabel(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    static void notify(Context context, int id, String title, String text, android.graphics.Bitmap picture,
                       Intent launch) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appLabel(context),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = config != null && config.iconRes != 0 ? config.iconRes : context.getApplicationInfo().icon;
        if (icon == 0) {
            icon = android.R.drawable.stat_notify_chat;
        }
        PendingIntent pending = PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setAutoCancel(true)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(text)
                .setContentIntent(pending);
        if (config != null && config.color != 0) {
            builder.setColor(config.color);
        }
        if (picture != null) {
            builder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture).setSummaryText(text));
        }
        nm.notify(id, builder.build());
    }
}
