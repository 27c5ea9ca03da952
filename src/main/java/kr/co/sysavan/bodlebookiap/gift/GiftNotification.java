/*
 * Receives the gift alarms that GiftDay schedules with a "day" extra. It picks an image and a
 * message by app mode, language and day, then posts a big-picture notification that opens
 * IntroView. It also plays a push sound when the ringer is in normal mode. onReceive chooses the
 * resources, and showNotification builds and posts the notification.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.IntroView;
import kr.co.sysavan.bodlebookiap.Prefs;

public class GiftNotification extends BroadcastReceiver {
	/**
	 * Every gift notification uses this single id, so a new one replaces any gift notification
	 * still showing.
	 */
	private static final int NOTIFICATION_ID = 200;

	private void showNotification(Context ctx, String contentText, int resImgId) {
		Resources res = ctx.getResources();
		// The day's image is decoded in full and shown as the big picture when the notification is
		// expanded.
		Bitmap bitmap = BitmapFactory.decodeResource(res, resImgId);
		
		NotificationManager nm = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// Android 8+ shows a notification only on a channel.
		if (Build.VERSION.SDK_INT >= 26 && nm.getNotificationChannel("gift") == null) {
			nm.createNotificationChannel(new NotificationChannel("gift", ctx.getString(AppResources.StringIds.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Auto-cancel removes the notification once it is tapped, and DEFAULT_ALL asks for the
		// default sound, vibration and lights.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "gift")
			.setAutoCancel(true)		
			.setColor(res.getColor(AppResources.ColorIds.pinkfong_notification_background_color))
			.setSmallIcon(AppResources.DrawableIds.pinkfong_notification_icon)
			.setContentTitle(ctx.getString(AppResources.StringIds.app_name))
			.setContentText(contentText)
			.setStyle(new NotificationCompat.BigPictureStyle()
					.bigPicture(bitmap)
					.setBigContentTitle(ctx.getString(AppResources.StringIds.app_name))
					.setSummaryText(contentText))
			.setDefaults(Notification.DEFAULT_ALL)
			.setTicker(contentText);
			
		// produce destination Intent
		Intent destIntent = new Intent(ctx, IntroView.class);
		// NEW_TASK is needed to start an activity from a receiver's context. CLEAR_TOP together
		// with SINGLE_TOP brings an existing IntroView to the front instead of stacking a new one.
		destIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		int requestCode = 0;
		// The request code is fixed and CANCEL_CURRENT is set, so each notification replaces the
		// previous pending intent for IntroView instead of reusing it.
		PendingIntent pendIntent = PendingIntent.getActivity(
			ctx,
			requestCode,
			destIntent,
			PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		
		builder.setContentIntent(pendIntent);
			
		nm.notify(NOTIFICATION_ID, builder.build());
	}
	
	@Override
	public void onReceive(Context ctx, Intent intent) {
		// Intents without a "day" extra are ignored, and so is day 0, whose gift is due at once.
		int dayIndex = intent.getIntExtra("day", -1);
		if(dayIndex >= 1) {
			Prefs.init(ctx);
			
			int[] resImgResIds = null;
			int[] resTextResIds = null;
			
			// Each mode has its own image and message tables, and both are indexed below by
			// dayIndex - 1.
			if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
				resImgResIds = new int[] { 
						AppResources.DrawableIds.gift_noti_day1_song,
						AppResources.DrawableIds.gift_noti_day2_song
			    };
				
				// The "zh" language selects a different message per day. Otherwise both days
				// share one message.
				if (AppConfig.language.equals("zh")) {
					resTextResIds = new int[] {
							AppResources.StringIds.gift_day2_alarm_msg_song,
							AppResources.StringIds.gift_day3_alarm_msg_song
					};
				}
				else {
					resTextResIds = new int[] {
							AppResources.StringIds.giftpushmsg_song,
							AppResources.StringIds.giftpushmsg_song
					};					
				}
			}
			else {
				resImgResIds = new int[] { 
							AppResources.DrawableIds.gift_noti_day1_story,
							AppResources.DrawableIds.gift_noti_day2_story
						};
				
				if (AppConfig.language.equals("zh")) {
					resTextResIds = new int[] {
							AppResources.StringIds.gift_day2_alarm_msg_story,
							AppResources.StringIds.gift_day3_alarm_msg_story
					};
				}
				else {
					resTextResIds = new int[] {
							AppResources.StringIds.giftpushmsg_story,
							AppResources.StringIds.giftpushmsg_story
					};				
				}
			}
			
			// "day" is GiftDay's 0-based index: day 1 (the second gift) picks the first image and
			// message, day 2 the second. Both tables hold two entries.
			String contentText = ctx.getString(resTextResIds[dayIndex - 1]);
			showNotification(ctx, contentText, resImgResIds[dayIndex - 1]);			
			AudioManager am = (AudioManager)ctx.getSystemService(Context.AUDIO_SERVICE);

			// The sound plays only in normal ringer mode, not in silent or vibrate mode.
			if (am.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
				MediaPlayer mp = MediaPlayer.create(ctx, AppResources.RawIds.push_sound);
				// The receiver keeps no reference to the player, so the player releases itself
				// when playback completes.
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {					
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			}
		}
	}
}
