// Stand-in for the maker's push library (kr.co.sysavan.sspush): receives the alarm of a local push
// set by SSLocalPush and posts its notification, which opens the app.
package kr.co.sysavan.sspush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.json.JSONObject;

public class LocalPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int id = intent.getIntExtra(SSLocalPush.EXTRA_ID, -1);
        JSONObject data = SSLocalPush.take(context, id);
        if (data == null) {
            return;
        }
        String message = data.optString("message");
        String title = data.optString("title");
        if (title.length() == 0) {
            title = PushManager.appLabel(context);
        }
        String image = data.optString("image");
        Bitmap picture = image.length() > 0 ? BitmapFactory.decodeFile(image) : null;
        PushManager.notify(context, id, title, message, picture, PushManager.launchIntent(context));
    }
}
