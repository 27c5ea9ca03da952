// Stand-in for the maker's coupon service library (kr.co.sysavan.sscoupon). The entry view is a
// dialog with a code field; the code is checked by the content server stand-in
// (GET <content_server_url>/coupon?code=X answers {"result":"ok","item_id":N} or
// {"result":"fail"}), and redeemed coupons are kept in the "sscoupon" preferences.
package kr.co.sysavan.sscoupon;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CouponRepository {

    public static class Coupon {
        public String code;
        public String itemId;
    }

    private static final String PREFS = "sscoupon";
    private static Application application;
    private static String bookId;

    public static void init(Application app, String bookId, String couponKey) {
        application = app;
        CouponRepository.bookId = bookId;
    }

    public static void show(Activity activity, CouponOptions options) {
        showEntry(activity, options.showTitle, options.listener);
    }

    public static void show(Activity activity, CouponSession session) {
        showEntry(activity, true, session.listener);
    }

    /** The coupons redeemed so far, oldest first. */
    public static List<Coupon> getCoupons() {
        List<Coupon> list = new ArrayList<Coupon>();
        if (application == null) {
            return list;
        }
        try {
            JSONArray saved = new JSONArray(prefsOf(application).getString("coupons", "[]"));
            for (int i = 0; i < saved.length(); i++) {
                Coupon c = new Coupon();
                c.code = saved.getJSONObject(i).getString("code");
                c.itemId = saved.getJSONObject(i).getString("item_id");
                list.add(c);
            }
        } catch (JSONException e) {
            // nothing readable kept
        }
        return list;
    }

    private static void keep(Context context, Coupon coupon) throws JSONException {
        JSONArray saved = new JSONArray(prefsOf(context).getString("coupons", "[]"));
        saved.put(new JSONObject().put("code", coupon.code).put("item_id", coupon.itemId));
        prefsOf(context).edit().putString("coupons", saved.toString()).commit();
    }

    private static android.content.SharedPreferences prefsOf(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void showEntry(final Activity activity, boolean showTitle, final CouponListener listener) {
        final Dialog dialog = new Dialog(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (16 * activity.getResources().getDisplayMetrics().density);
        body.setPadding(pad, pad, pad, pad);
        if (showTitle) {
            dialog.setTitle("Coupon");
        }
        final EditText code = new EditText(activity);
        code.setHint("Coupon code");
        code.setSingleLine(true);
        code.setTag("coupon_code");
        body.addView(code);
        final TextView status = new TextView(activity);
        status.setTag("coupon_status");
        body.addView(status);
        LinearLayout buttons = new LinearLayout(activity);
        final Button apply = new Button(activity);
        apply.setText("Apply");
        apply.setTag("coupon_apply");
        Button close = new Button(activity);
        close.setText("Close");
        close.setTag("coupon_close");
        buttons.addView(apply);
        buttons.addView(close);
        body.addView(buttons);
        dialog.setContentView(body);

        final Handler main = new Handler(Looper.getMainLooper());
        apply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String entered = code.getText().toString().trim();
                if (entered.length() == 0) {
                    return;
                }
                apply.setEnabled(false);
                status.setText("Checking...");
                final Context context = activity.getApplicationContext();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String answer = null;
                        try {
                            answer = check(context, entered);
                        } catch (Exception e) {
                            answer = null;
                        }
                        final String result = answer;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                apply.setEnabled(true);
                                onAnswer(context, entered, result, status, listener);
                            }
                        });
                    }
                }).start();
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onClosed();
                }
            }
        });
        dialog.show();
    }

    private static void onAnswer(Context context, String entered, String answer, TextView status,
                                 CouponListener listener) {
        if (answer == null) {
            status.setText("The coupon service cannot be reached.");
            return;
        }
        try {
            JSONObject json = new JSONObject(answer);
            if ("ok".equals(json.optString("result")) && json.has("item_id")) {
                Coupon coupon = new Coupon();
                coupon.code = entered;
                coupon.itemId = String.valueOf(json.get("item_id"));
                keep(context, coupon);
                status.setText("The coupon has been applied.");
                if (listener != null) {
                    listener.onCouponUsed(null, coupon, answer);
                }
                return;
            }
        } catch (JSONException e) {
            // an unreadable answer refuses the code
        }
        status.setText("This coupon code is not valid.");
    }

    private static String check(Context context, String entered) throws Exception {
        int id = context.getResources().getIdentifier("content_server_url", "string", context.getPackageName());
        String base = context.getString(id);
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        URL url = new URL(base + "/coupon?code=" + URLEncoder.encode(entered, "UTF-8")
                + (bookId != null ? "&book_id=" + URLEncoder.encode(bookId, "UTF-8") : ""));
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        try {
            InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while (in != null && (n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
