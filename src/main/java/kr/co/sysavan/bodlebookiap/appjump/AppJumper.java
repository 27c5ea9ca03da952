/*
 * Builds app-jump buttons from remote config. Each prefix under "appjumpprefixes" that has a
 * downloaded icon yields one AppJumper, holding an icon background, padding and two prompts. A
 * click logs an event, then checks whether any app can open the execute URL. It picks the execute
 * prompt if one can and the install prompt otherwise. It then either shows a confirm dialog or
 * launches the chosen URL at once, registering the package with PackageInstallReceiver before a
 * store trip. Each step reports a JSON "appjump" event.
 */
package kr.co.sysavan.bodlebookiap.appjump;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.bodlebookiap.PackageInstallReceiver;
import kr.co.sysavan.bodlebookiap.RemoteConfig;
import kr.co.sysavan.bodlebookiap.StoreJson;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumBackgroundView;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class AppJumper {

    private static final String TAG = "AppJump";
    private String backgroundUri;
    private int[] iconPadding = new int[4];

    private JumpPrompt installPrompt;
    private JumpPrompt executePrompt;

    /**
     * jump sets chosen and installed, and showInstallDialog and launch read them later, so launch
     * only works after jump.
     */
    private JumpPrompt chosen;
    private boolean installed = false;

    private View.OnClickListener clickListener;

    private AppJumper(String backgroundUri, int[] iconPadding, JumpPrompt installPrompt, JumpPrompt executePrompt) {
        this.backgroundUri = backgroundUri;
        // The copy keeps later changes to the caller's array out of this jumper.
        this.iconPadding = iconPadding.clone();

        this.installPrompt = installPrompt;
        this.executePrompt = executePrompt;
        // Only the execute prompt gets these flags. The install prompt keeps 0, so its intent gets
        // none added.
        this.executePrompt.setFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

        this.clickListener = new View.OnClickListener() {
            public void onClick(View view) {
                track("click");
                jump(view.getContext());
            }
        };
    }

    private String packageId() {
        return TextUtils.isEmpty(installPrompt.url) ?
                "" :
                installPrompt.url.toLowerCase(Locale.US).substring("market://details?id=".length());
    }

    public static List<AppJumper> loadJumps(RemoteConfig config) {
        List<AppJumper> jumps =
                new ArrayList<>();

        final String[] allPrefixes =
                config.getStringArray("appjumpprefixes");
        for (String p : allPrefixes) {
            final StoreJson.WebData wd =
                    config.getFile(p + "_icon");
            // A prefix with no icon file yields no jumper at all, whatever its other keys hold.
            if (wd == null) continue;

            final int[] pad =
                    new int[] {0, 0, 0, 0};
            final String[] padStr =
                    config.getStringArray(p + "_icon_padding");
            // Padding is read only when exactly four values exist; otherwise all four sides stay
            // 0. A value that fails to parse is logged and leaves that side at 0.
            if (padStr.length == 4) {
                for (int i = 0; i < 4; i++) {
                    try {
                        pad[i] = Integer.parseInt(padStr[i]);
                    } catch (Exception e) {
                        Logger.error(TAG, "", e);
                    }
                }
            }

            final JumpPrompt installPrompt =
                    new JumpPrompt(
                            config.getString(p + "_installurl"),
                            config.getString(p + "_install_title"),
                            config.getString(p + "_install_message"),
                            config.getString(p + "_install_yes"),
                            config.getString(p + "_install_no")
                    );

            final JumpPrompt executePrompt =
                    new JumpPrompt(
                            config.getString(p + "_executeurl"),
                            config.getString(p + "_execute_title"),
                            config.getString(p + "_execute_message"),
                            config.getString(p + "_execute_yes"),
                            config.getString(p + "_execute_no")
                    );

            final AppJumper aj =
                    new AppJumper(
                            "file://" + FileUtils.getInternalFile(wd.localPath).getAbsolutePath(),
                            pad,
                            installPrompt,
                            executePrompt
                    );

            jumps.add(aj);
        }

        return jumps;
    }

    private void jump(final Context ctx) {
        checkInstalled(ctx);

        // If the app is installed, the execute prompt is used; otherwise the install prompt.
        chosen = installed ? executePrompt : installPrompt;
        // An empty or null message skips the dialog and launches straight away.
        if (!TextUtils.isEmpty(chosen.message)) {
            showInstallDialog(ctx);
        } else {
            launch(ctx);
        }
    }

    private void track(String event) {
        trackEvent(event, executePrompt.url);
    }

    public static void trackEvent(String name, String executeUrl) {
        try {
            final JSONObject data =
                    new JSONObject();
            data.put("event", "appjump");
            data.put("action", name);
            data.put("executeurl", executeUrl);
            data.put("time", Analytics.getTimestamp());
            Analytics.getInstance().sendEvent(data.toString());
        } catch (JSONException ignored) {
        }
    }

    /**
     * Counts as installed when any activity can view the execute URL, whichever package provides
     * it.
     */
    private void checkInstalled(Context context) {
        final PackageManager pm =
                context.getPackageManager();
        final Intent intent =
                new Intent(Intent.ACTION_VIEW, Uri.parse(executePrompt.url));
        final List<ResolveInfo> resolveInfos =
                pm.queryIntentActivities(intent, 0);

        installed = !resolveInfos.isEmpty();
    }

    private void showInstallDialog(final Context context) {
        final AlertDialog.Builder dialog =
                new AlertDialog.Builder(context);

        dialog.setMessage(chosen.message);
        // The yes label goes on the negative button and triggers the launch. The no label goes on
        // the positive button with no listener, so it only dismisses.
        dialog.setNegativeButton(chosen.yesLabel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                track("dialog_ok");
                launch(context);
            }
        });
        // The title and the no button are optional and are left out when empty.
        if (!TextUtils.isEmpty(chosen.title))
            dialog.setTitle(chosen.title);
        if (!TextUtils.isEmpty(chosen.noLabel))
            dialog.setPositiveButton(chosen.noLabel, null);

        // The "dialog" event is logged before the dialog shows, whichever button is pressed later.
        track("dialog");
        dialog.show();
    }

    private void launch(Context context) {
        // Logs "execute" or "store" depending on which prompt was chosen.
        track(installed ? "execute" : "store");
        try {
            final Intent launch =
                    new Intent(Intent.ACTION_VIEW, Uri.parse(chosen.url));
            if (chosen.requiredFlags != 0)
                launch.addFlags(chosen.requiredFlags

                );
            // Before a store trip, the package id and execute URL are registered with
            // PackageInstallReceiver.
            if(! installed) {
                PackageInstallReceiver.addPackageInfo(context, packageId(), executePrompt.url);
            }
            context.startActivity(launch);
        } catch (NullPointerException e) {
            Log.d("bodlebook", "null pointer exception", e);
        } catch (ActivityNotFoundException ex) {
            Log.d("bodlebook", "activity not found", ex);
        }
    }

    public void applyIconStyle(AlbumBackgroundView iconView) {
        iconView.setIconPadding(iconPadding);
        iconView.setBackgroundUri(backgroundUri);
    }

    public void bindClick(AlbumBackgroundView iconView) {
        iconView.setOnClickListener(clickListener);
    }

    private static class JumpPrompt {
        private String url;
        private String title;
        private String message;
        private String yesLabel;
        private String noLabel;

        /**
         * 0 means no flags are added to the launch intent.
         */
        private int requiredFlags = 0;

        private JumpPrompt(String url, String title, String message, String yesLabel, String noLabel) {
            this.url = url;
            this.title = title;
            this.message = message;
            this.yesLabel = yesLabel;
            this.noLabel = noLabel;
        }

        private void setFlags(int flags) {
            this.requiredFlags = flags;
        }
    }
}
