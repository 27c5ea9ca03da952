package kr.co.sysavan.bodlebookiap.gift;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Iterator;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One scheduled gift tied to a store item. dayIndex is giftDownload-1, and the arrival time is
 * stored under "day<dayIndex>" in the "gift" preferences. Gifts are ordered by dayIndex.
 */
public class GiftDay implements Comparable {
 	private static final String PREFS_NAME = "gift";

	private StoreItem item;
	private int bookId;
	private int dayIndex;
	
	// we have to keep a reference on app to access sharedpreferences
	private Application app;
		
	private void saveTime(long time) {
		app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
			.putLong("day" + dayIndex, time)
			.commit();
	}
	
	private long getTime() {
		return app.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("day" + dayIndex, 0);
	}
	
	private PendingIntent createPendingIntent() {
		long time = getTime();
		// pendingintent request should be unique, hence requestCode
		int requestCode = (int)(time % Integer.MAX_VALUE);
		
		Intent intent = new Intent(app, GiftNotification.class);			
		// The action also carries the request code, so intents for different days never match and
		// overwrite one another.
		intent.setAction("" + requestCode);
		intent.putExtra("day", dayIndex);
		
		return PendingIntent.getBroadcast(app, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void scheduleAlarm() {
		long time = getTime(); 
		// just in case, make sure that it's in the future
		if (time > System.currentTimeMillis()) {
			AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
			am.set(AlarmManager.RTC_WAKEUP, time, createPendingIntent());
		}
	}

	private void cancelAlarm() {
		AlarmManager am = (AlarmManager)app.getSystemService(Context.ALARM_SERVICE);
		am.cancel(createPendingIntent());
	}
	
	/**
	 * Throws IllegalArgumentException when giftDownload is below 1 or the item includes no book.
	 * Only the first included book id is used.
	 */
	public GiftDay(Application app, StoreItem item) {
		this.app = app;
		
		// create this gift day instance from storeitem
		this.dayIndex = item.giftDownload - 1;
		
		if (dayIndex < 0) {
			throw new IllegalArgumentException();
		}
		
		Iterator<Integer> iter = item.includedBookIds.iterator();
		if (iter.hasNext()) {
			bookId = iter.next();
		}
		else {
			throw new IllegalArgumentException();
		}
		
		// A stored time of 0 means not scheduled yet. Later constructions keep the first arrival
		// time, so restarts don't push the gift back, and the alarm is re-set each time while that
		// time is still ahead.
		if (getTime() == 0) {
			// set arrival date for this gift: dayIndex days from today at 9:30 AM
			
			// this calendar is initialized to current system date
			Calendar calendar = Calendar.getInstance();
			
			// set arrival day for this item
 			calendar.add(Calendar.DAY_OF_YEAR, dayIndex);
			
			// hour
			calendar.set(Calendar.HOUR_OF_DAY, 9);
			
			// set minute
			calendar.set(Calendar.MINUTE, 30);
			
			long time = calendar.getTimeInMillis();
			saveTime(time);
		}
		
		scheduleAlarm();
		
		this.item = item;
	}
		
	public int compareDay(GiftDay other) {
		return dayIndex - other.dayIndex;
	}
	
	/**
	 * Due from the start of the arrival day, not from 9:30. A day-1 gift created at 15:00 becomes
	 * due in the first minute after midnight.
	 */
	public boolean isDue() {
		// create a calendar object based on recorded arrival time
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(getTime());
		
		// move it back to the start of the arrival day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		
		long systemNow = System.currentTimeMillis();
		long giftFirst = cal.getTimeInMillis();
		
		// if the current systime is past the start of the arrival day, this gift is considered due
		return systemNow >= giftFirst;		
	}
	
	public int getBookId() {
		return bookId;
	}
	
	public boolean isOwned() {
		return DataManager.getInstance().isItemBought(item.bookId);
	}

	@Override
	public int compareTo(Object other) {
		return compareDay((GiftDay)other);
	}
	
	// gifts are claimed through this
	public void claim() {
		long systemTime = System.currentTimeMillis();
		long giftTime = getTime();
		long delta = systemTime - giftTime;
		
		// 7200000 ms is 2 hours. Claims made before, or up to two hours after, the 9:30 arrival
		// time log "gift_2h".
		if (delta < 7200000) {
			try {
				JSONObject json = new JSONObject();
				json.put("event", "gift_2h");
				json.put("time", Analytics.getTimestamp());
				Analytics.getInstance().sendEvent(json.toString());
			}
			catch (JSONException ex) {
				// not a big deal so don't throw exception or anything
			}
		}
		
		// make sure that the timer doesn't schedule another broadcast
		cancelAlarm();				
		DataManager.getInstance().onItemBought(item);
	}
}
