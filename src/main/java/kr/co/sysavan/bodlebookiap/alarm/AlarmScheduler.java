/*
 * Schedules twelve local push notifications, one for 9:00 on the first day of each of the next
 * twelve months, each with a monthly theme message chosen by app mode. Each notification id is a
 * mode base plus the zero-based month, so every month keeps a distinct id.
 */
package kr.co.sysavan.bodlebookiap.alarm;

import android.content.Context;

import java.util.Calendar;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspush.SSLocalPush;

public class AlarmScheduler {

	public static void scheduleAlarms(Context context) {
		// 월별 테마 alarm message resource id
		int[] stringIds = (AppConfig.appMode == AppConfig.AppMode.SongMode) ?
				new int[] {
						R.string.song_monthly_alarm_jan,
						R.string.song_monthly_alarm_feb,
						R.string.song_monthly_alarm_mar,
						R.string.song_monthly_alarm_apr,
						R.string.song_monthly_alarm_may,
						R.string.song_monthly_alarm_jun,
						R.string.song_monthly_alarm_jul,
						R.string.song_monthly_alarm_aug,
						R.string.song_monthly_alarm_sep,
						R.string.song_monthly_alarm_oct,
						R.string.song_monthly_alarm_nov,
						R.string.song_monthly_alarm_dec,
				} : new int[] {
				R.string.story_monthly_alarm_jan,
				R.string.story_monthly_alarm_feb,
				R.string.story_monthly_alarm_mar,
				R.string.story_monthly_alarm_apr,
				R.string.story_monthly_alarm_may,
				R.string.story_monthly_alarm_jun,
				R.string.story_monthly_alarm_jul,
				R.string.story_monthly_alarm_aug,
				R.string.story_monthly_alarm_sep,
				R.string.story_monthly_alarm_oct,
				R.string.story_monthly_alarm_nov,
				R.string.story_monthly_alarm_dec,
		};
		// The time is set to the first of the current month at 9:00. The loop advances one month
		// before each use, so the current month itself is never scheduled.
		Calendar startTime = Calendar.getInstance();
		startTime.set(Calendar.DATE, 1);
		startTime.set(Calendar.HOUR_OF_DAY, 9);
		startTime.set(Calendar.MINUTE, 0);

		int pushType = 6000;

		if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
			pushType = 5000;
		}

		for (int i = 0; i < stringIds.length; i++) {
			startTime.add(Calendar.MONTH, 1);

			// The zero-based month picks both the message and the id. From a March start, the
			// first pass lands on April 1, which is month 3: it gets id 6003 (5003 in song mode)
			// and the April text.
			int month = startTime.get(Calendar.MONTH);

			String msg = context.getString(stringIds[month]);
			SSLocalPush.schedule(
					context,
					pushType + month,
					startTime,
					msg,
					"");
		}
	}
}
