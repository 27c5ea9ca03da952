package kr.co.sysavan.bodlebookiap.promotion;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 공유를 통해서 분양 가능한 아이템 관련 기능을 구현한다.<br>
 * {@link BookItem} 객체를 파라미터로 받아서, 해당 객체를 소유할 수 있도록 해준다.
 * 
 *
 */
public class SharePromotion
{
	/**
	 * 공유를 통해서 획득한 아이템 리스트를 저장해 놓을 프리퍼런스 이름.
	 */
	public static final String ITEM_IDS_KEY = "item_ids_from_promotion";

	/**
	 * 공유 프로모션 이벤트 전송시, event 값
	 */
	private static final String EVENT_NAME = "share_promotion";

	private static String keyPrefix = "promotion";

	private BookItem product;

	private Map<String, String> extras = new HashMap<String, String>();

	/**
	 * the millisecond time when this promotion begins.
	 */
	private long startTime;

	/**
	 * the millisecond time when this promotion ends.
	 */
	private long endTime;

	/**
	 * If the prefs key for this product and start time is already set, the product is marked owned
	 * as soon as the promotion is built.
	 */
	private SharePromotion(final SharePromotionBuilder builder)
	{
		this.product = builder.product;
		this.startTime = builder.startTime;
		this.endTime = builder.endTime;
		this.extras = builder.extras;

		if (product != null && isShown())
		{
			// DataManager에서도 소유 처리하고 있음.
			DataManager.getInstance().addOwnedId(product.bookId);
		}
	}

	private void logShareEvent(final String action, final int bookId) {
		try {
			final JSONObject json = new JSONObject();
			json.put("event", EVENT_NAME);
			json.put("action", action);
			json.put("time", Analytics.getTimestamp());
			json.put("item_id", String.valueOf(bookId));
			final Analytics analytics = Analytics.getInstance();
			analytics.sendEvent(json.toString());
		} catch(final JSONException e) {
			// JSON 오류는 무시한다
		}
	}

	public static void logShareAction(final String action) {
		try {
			final JSONObject json = new JSONObject();
			json.put("event", EVENT_NAME);
			json.put("action", action);
			json.put("time", Analytics.getTimestamp());
			final Analytics analytics = Analytics.getInstance();
			analytics.sendEvent(json.toString());
		} catch(final JSONException e) {
			// JSON 오류는 무시한다
		}
	}

	/**
	 * 공유 클릭 여부를 Prefs에 저장하는 키 반환 메소드
	 */
	private String getPrefKey()
	{
		// Gives "promotion_<startTime as yyyyMMddHHmm>_<bookId>", the form PromotionRegistry reads;
		// the product must be set or this throws.
		return this.keyPrefix + "_" + new SimpleDateFormat("yyyyMMddHHmm").format(this.startTime) + "_" + this.product.bookId;
	}

	/**
	 * 프로모션 성공적으로 적용되었는지 검사한다.
	 */
	private boolean isShown()
	{
		final String key = getPrefKey();
		return Prefs.getBoolean(key, false);
	}

	/**
	 * @return extra value. if that was not added , return null.
	 */
	public String getExtra(final String name)
	{
		return this.extras.get(name);
	}

	public void scheduleNotification(final Context context, final String message, final int imgResId)
	{
		// A start time at or before now schedules nothing.
		if(startTime <= System.currentTimeMillis()) {
			return;
		}
		// The millisecond start time is reduced modulo Integer.MAX_VALUE to fit an int request
		// code; e.g. 3,000,000,000 becomes 852,516,353.
		final int requestCode = (int) (this.startTime % Integer.MAX_VALUE);
		final Intent intent = new Intent(context, PromotionNotification.class);

		// The action and request code both come from the start time, so promotions with different
		// start times get separate alarms, while one with the same start time updates the earlier
		// alarm's extras.
		intent.setAction("" + requestCode);
		intent.putExtra("message", message);
		intent.putExtra("imgResId", imgResId);

		final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

		final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.set(AlarmManager.RTC_WAKEUP, this.startTime, pendingIntent);
	}

	/**
	 * @return if now is within the promotion period and this promotion is not
	 *         shown yet, return true. not , return false.
	 */
	public boolean isActive()
	{
		final long now = System.currentTimeMillis();
		// Both ends of the period are inclusive. If an end time was never set it stays 0, so this
		// is false.
		final boolean result = startTime <= now && now <= endTime && isShown() == false;
		return result;
	}

	public void markClicked()
	{
		Prefs.putBoolean(getPrefKey(), Boolean.valueOf(true));
		logShareEvent("clicked_share", product.bookId);
	}

	/**
	 * Add the item id of this product to preference "item_ids_from_promotion"
	 * in order to be deployed to {@link DataManager}.
	 */
	public void saveItemId()
	{
		// Appends the book ID to the comma list only if absent; e.g. "31,32" plus 33 gives
		// "31,32,33", and adding 31 again leaves it unchanged.
		final String previousIds = Prefs.getString(SharePromotion.ITEM_IDS_KEY, "");
		if (!"".equals(previousIds)) {
			final String[] bits = previousIds.split(",");
			for (final String eachBit : bits) {
				if (eachBit.equals(String.valueOf(this.product.bookId))) {
					return;
				}
			}
			Prefs.putString(SharePromotion.ITEM_IDS_KEY, previousIds + "," + this.product.bookId);
		} else {
			Prefs.putString(SharePromotion.ITEM_IDS_KEY, String.valueOf(this.product.bookId));
		}
	}

	/**
	 * {@link SharePromotion.SharePromotionBuilder} SharePromotion에 포함될 각종
	 * 파라미터를 설정하기 위한 클래스. {@link BookItem} 객체를 이용한 클라이언트 주도 프로모션도 사용할
	 * 수 있다.
	 */
	public static class SharePromotionBuilder
	{
		private BookItem product;
		private Map<String, String> extras = new HashMap<String, String>();
		private long startTime;
		private long endTime;

		/**
		 * Parses "yyyyMMddHHmm" in the device's default time zone; an unparseable string throws
		 * ParseException from the setters.
		 */
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmm");

		public SharePromotionBuilder setStartTime(final String startTime) throws ParseException
		{
			this.startTime = dateFormat.parse(startTime).getTime();
			return this;
		}

		public SharePromotionBuilder putExtra(final String name, final String value)
		{
			try
			{
				this.extras.put(name, value);
			} catch (final NullPointerException e)
			{
			}
			return this;
		}

		public SharePromotionBuilder setProduct(final BookItem product)
		{
			this.product = product;
			return this;
		}

		public SharePromotion build()
		{
			return new SharePromotion(this);
		}

		public SharePromotionBuilder setEndTime(final String endTime) throws ParseException
		{
			this.endTime = dateFormat.parse(endTime).getTime();
			return this;
		}
	}

	/**
	 * Requires a product; a null product throws here.
	 */
	public String toString()
	{
		final StringBuilder sb = new StringBuilder();
		sb.append("AlbumItem: ");
		sb.append(this.product.bookId);
		sb.append(", ");
		sb.append("startTime: ");
		sb.append(this.startTime);
		sb.append(", ");
		sb.append("endTime: ");
		sb.append(this.endTime);
		return sb.toString();
	}
}
