/*
 * Turns the fixed SCHEDULE into SharePromotion objects and answers which one runs now. load must
 * run before getActivePromotion or isFinished mean anything: it fills the list, requests a
 * notification for each promotion and widens lastEndTime. isFinished compares the clock with that
 * end, and show opens the EventDialog whose button records the share and opens the share chooser.
 * The single instance keeps the Application from the first getInstance call.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.ShareChooser;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.Logger;

/**
 * 공유 프로모션 진행 관리.<br>
 * The share promotions are the time slots registered in {@link PromotionRegistry} (start time and
 * item of each "promotion_yyyyMMddHHmm_id" key); a slot lasts until the next one of its day. A
 * promotion is offered while its slot is on and it was not shared yet: sharing it marks it,
 * saves its item for {@link PromotionRegistry#refresh()} and opens the share chooser.
 */
public class PromotionManager
{
	private static final String TAG = "PromotionManager";

	/** { start, end, book id } of each slot, "yyyyMMddHHmm". */
	private static final String[][] SCHEDULE = {
		{ "201409060900", "201409061100", "15" },
		{ "201409061100", "201409061300", "45" },
		{ "201409061300", "201409061500", "52" },
		{ "201409061500", "201409061700", "28" },
		{ "201409061700", "201409061900", "100801" },
		{ "201409070900", "201409071100", "37" },
		{ "201409071100", "201409071300", "100501" },
		{ "201409071300", "201409071500", "1701" },
		{ "201409071500", "201409071700", "15" },
		{ "201409071700", "201409071900", "45" },
		{ "201409080900", "201409081100", "52" },
		{ "201409081100", "201409081300", "28" },
		{ "201409081300", "201409081500", "100801" },
		{ "201409081500", "201409081700", "37" },
		{ "201409081700", "201409081900", "100501" },
		{ "201411280900", "201411281200", "100701" },
		{ "201411281200", "201411281500", "31" },
		{ "201411281500", "201411281800", "100601" },
		{ "201411281800", "201411282100", "137" },
		{ "201411290900", "201411291200", "100501" },
		{ "201411291200", "201411291500", "41" },
		{ "201411291500", "201411291800", "100701" },
		{ "201411291800", "201411292100", "31" },
		{ "201411300900", "201411301200", "100601" },
		{ "201411301200", "201411301500", "137" },
		{ "201411301500", "201411301800", "100501" },
		{ "201411301800", "201411302100", "41" },
	};

	private static PromotionManager instance = null;

	private final Application app;
	private final List<SharePromotion> promotions = new ArrayList<SharePromotion>();
	/**
	 * Latest end time of any parsed slot, in epoch milliseconds; 0 until load runs, so isFinished
	 * is true before then.
	 */
	private long lastEndTime = 0;

	private PromotionManager(final Application app)
	{
		this.app = app;
	}

	public static PromotionManager getInstance(final Application app)
	{
		// Later calls return the first instance and ignore their argument.
		if (instance == null)
			instance = new PromotionManager(app);

		return instance;
	}

	/**
	 * 공유할 수 있는 앱이 있을 때만 프로모션을 진행한다.
	 */
	public static boolean isEnabled(final Context context)
	{
		return !context.getPackageManager().queryIntentActivities(shareIntent(context), 0).isEmpty();
	}

	private static Intent shareIntent(final Context context)
	{
		final Intent intent = new Intent(Intent.ACTION_SEND);
		// The same text/plain ACTION_SEND serves as the probe in isEnabled and, with its text
		// replaced, as the intent show shares.
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, context.getString(AppResources.StringIds.app_name));
		return intent;
	}

	/**
	 * Builds the promotions of the schedule whose item is in the catalogue, and sets the
	 * notification of those still to come.
	 */
	public void load()
	{
		promotions.clear();
		final String message = app.getString(AppResources.StringIds.app_name);
		// This builder is used only for its dateFormat, to parse end times; each promotion gets
		// its own builder.
		final SharePromotion.SharePromotionBuilder times = new SharePromotion.SharePromotionBuilder();
		for (final String[] slot : SCHEDULE)
		{
			try
			{
				// Read before the item lookup, so a slot whose book is not in the catalogue still
				// extends lastEndTime, and a bad end time skips the slot through the catch.
				lastEndTime = Math.max(lastEndTime, times.dateFormat.parse(slot[1]).getTime());
				final BookItem product = DataManager.getInstance().getTale(Integer.parseInt(slot[2]));
				if (product == null)
					continue;

				final SharePromotion promotion = new SharePromotion.SharePromotionBuilder()
						.setProduct(product)
						.setStartTime(slot[0])
						.setEndTime(slot[1])
						.putExtra("message", message)
						.build();
				// Every promotion added to the list gets a notification request with the app name
				// as its text.
				promotion.scheduleNotification(app, message, 0);
				promotions.add(promotion);
			} catch (final ParseException e)
			{
				Logger.error(TAG, "bad schedule " + slot[0]);
			}
		}
	}

	/**
	 * @return true when every promotion of the schedule has ended.
	 */
	public boolean isFinished()
	{
		return System.currentTimeMillis() > lastEndTime;
	}

	/**
	 * @return the first promotion running now and not shared yet, or null.
	 */
	public SharePromotion getActivePromotion()
	{
		// Schedule order decides when more than one is active; isActive is SharePromotion's own
		// check.
		for (final SharePromotion promotion : promotions)
		{
			if (promotion.isActive())
				return promotion;
		}
		return null;
	}

	/**
	 * Shows the promotion's {@link EventDialog}; onDismiss runs when it closes.
	 */
	public void show(final Activity activity, final SharePromotion promotion, final DialogInterface.OnDismissListener onDismiss)
	{
		final EventDialog dialog = new EventDialog(activity, new View.OnClickListener() {
			@Override
			public void onClick(final View v)
			{
				// Marking and saving come before the registry refresh, which picks up the saved
				// item, and all three happen before the chooser opens.
				promotion.markClicked();
				promotion.saveItemId();
				PromotionRegistry.getInstance().refresh();

				final Intent intent = shareIntent(activity);
				// EXTRA_TEXT from shareIntent is overwritten with the message load stored, which
				// is also the app name.
				intent.putExtra(Intent.EXTRA_TEXT, promotion.getExtra("message"));
				ShareChooser.showShareChooser(activity, intent, 0, null, null, true, null);
			}
		});
		// Set on the dialog, so onDismiss runs whichever way the dialog is closed.
		dialog.setOnDismissListener(onDismiss);
		dialog.show();
	}
}
