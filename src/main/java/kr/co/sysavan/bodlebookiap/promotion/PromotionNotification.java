/*
 * Handles a broadcast that carries a "message" text and an "imgResId" image resource.
 * SharePromotion.scheduleNotification sets an alarm that delivers exactly these extras. The
 * receiver posts a big-picture notification on the "promotion" channel, and tapping it opens
 * IntroView. It then plays a sound, but only when the ringer is in normal mode.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.IntroView;

/**
 * 프로모션 Notification
 *
 */
public class PromotionNotification extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final String message = intent.getStringExtra("message");
		final int imgResId = intent.getIntExtra("imgResId", 0);
		final Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), imgResId);
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8+ shows a notification only on a channel.
		if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("promotion") == null) {
			// The channel is created only when it is missing. A channel that already exists keeps
			// its current settings, so changing the name or importance here does not affect it.
			manager.createNotificationChannel(new NotificationChannel("promotion", context.getString(AppResources.StringIds.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		final NotificationCompat.Builder builder =
				new NotificationCompat.Builder(context, "promotion").setAutoCancel(true).setSmallIcon(AppResources.DrawableIds.pinkfong_notification_icon)
						.setColor(context.getResources().getColor(AppResources.ColorIds.pinkfong_notification_background_color))
						.setContentTitle(context.getString(AppResources.StringIds.app_name)).setContentText(message).setStyle(
								new NotificationCompat.BigPictureStyle().bigPicture(bitmap).setBigContentTitle(context.getString(AppResources.StringIds.app_name)).setSummaryText(
										message)).setDefaults(Notification.DEFAULT_ALL).setTicker(message);

		final Intent notificationIntent = new Intent(context, IntroView.class);
		// NEW_TASK is needed because the activity is started from a receiver context. CLEAR_TOP
		// together with SINGLE_TOP brings an existing IntroView forward instead of stacking a new
		// one.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Request code 0 and an intent with no extras mean every notification shares one
		// PendingIntent, and FLAG_UPDATE_CURRENT updates it in place.
		final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(contentIntent);

		// The fixed id 100 makes each new promotion notification replace the one before it instead
		// of adding another.
		manager.notify(100, builder.build());

		final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		// 사용자 설정 상태가 소리일 때만
		if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
			// The player is held nowhere else. Its completion listener releases it once the sound
			// ends.
			final MediaPlayer player = MediaPlayer.create(context, AppResources.RawIds.push_sound);
			player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(final MediaPlayer player) {
					player.release();
				}
			});
			player.start();
		}
	}
}
