/*
 * Holds the app's catalog and purchase state in one lazily created shared instance, built from a
 * JSON document that NetworkMonitor supplies. reload parses that document once, or again when
 * forced, and fills tales, store items, gifts, owned book ids, playground banners and categories,
 * translations and recommendations. Ownership is kept in two places: a per-book flag in Prefs and
 * the owned field of each StoreItem, which rebuildOwnedIds folds into a set of owned book ids. The
 * Application context must be set before anything that reads assets, preferences or strings, and
 * store products are registered with BillingManager separately from reload.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.gift.GiftDay;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundApp;
import kr.co.sysavan.bodlebookiap.playground.Category;
import kr.co.sysavan.bodlebookiap.f.RecommendManager;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftMgr;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.ssiap.BillingManager;
import kr.co.sysavan.sspush.LocalPushInfo;
import kr.co.sysavan.sspush.SSLocalPush;

import com.opencsv.CSVReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager
{
	public static class AlbumConstants
	{
		public static final String ALBUM_ADD_COUNT = "album_add_cnt";

	}

	static final String TAG = "DataManager";
	private final String dataPlayCountKey = "data_play_count";

	/**
	 * Store items keyed by bookId, filled only by loadStoreItems; getItem reads it.
	 */
	private Map<Integer, StoreItem> itemsById = new HashMap<Integer, StoreItem>();
	private ArrayList<StoreItem> storeItems = new ArrayList<StoreItem>();
	private Map<Integer, BookItem> talesById = new HashMap<Integer, BookItem>();

	/**
	 * Rows of the bundled tab-separated table, keyed by the column chosen in loadPaidTable; only
	 * filled for the SKT store.
	 */
	private Map<String, StoreJson.ItemInfo> paidItemsByProductId = new HashMap<String, StoreJson.ItemInfo>();

	/**
	 * Union of includedBookIds over every owned store item, rebuilt by rebuildOwnedIds and
	 * extendable by addOwnedId or addOwnedIds.
	 */
	private Set<Integer> ownedIds = new HashSet<>();

	public PlaygroundApp comingSoonBanner = null;

	private static DataManager instance = null;

	private RemoteConfig configManager = new RemoteConfig();

	public ArrayList<PlaygroundApp> banners = new ArrayList<PlaygroundApp>();
	public ArrayList<Category> categories = new ArrayList<Category>();

	public HashMap<Integer, StoreJson.StringPair> translations = new HashMap<Integer, StoreJson.StringPair>();

	public ArrayList<GiftDay> gifts = new ArrayList<GiftDay>();

	public StoreJson.IntPair purchaseCounts = new StoreJson.IntPair();

	/**
	 * Book ids included in free store items; getPurchasableItems removes them from a paid item's
	 * ids before checking coverage.
	 */
	private HashSet<Integer> paidIds = new HashSet<Integer>();

	private Application context = null;

	/**
	 * Parsed config document; null until the first successful parse in reload, and every loader
	 * does nothing while it is null.
	 */
	private JSONObject configJson = null;

	/**
	 * Builds "<userId>_<storeCode>_<bookId>", e.g. book 12 on the Google store gives
	 * "<userId>_googlemarket_12". A null item gives an empty string, and a store type with no case
	 * throws.
	 */
	public static String productId(StoreItem item)
	{
		String result = "";
		if (item != null)
		{
			String storeCode = "";
			switch (AppConfig.store)
			{
				case GoogleStoreV3:
					storeCode = "googlemarket";
					break;
				case SKTStore:
					storeCode = "tstore";
					break;
				case SamsungStore:
					storeCode = "ssapps";
					break;
				case NStore:
					storeCode = "nstore";
					break;

				case AmazonStore:
					storeCode = "amazon";
					break;

				default:
					throw new IllegalStateException("Not defined");
			}
			result = String.format("%s_%s_%d", AppConfig.userId, storeCode, item.bookId);
		}
		return result;
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards; the public
	 * constructor can still make separate instances.
	 */
	public static DataManager getInstance()
	{
		if (instance == null)
		{
			instance = new DataManager();
		}

		return instance;
	}

	/**
	 * Keeps what follows the userId and one separator character, with slashes turned into
	 * underscores, e.g. "base/<userId>/a/b" becomes "a_b". A url without the userId comes back
	 * unchanged.
	 */
	public static String stripStorePrefix(String url)
	{
		String userId = AppConfig.userId;
		int index = url.indexOf(userId);
		if (index != -1) {
			url = url.substring(index + userId.length() + 1);
			return url.replace("/", "_");
		}
		return url;
	}

	/**
	 * Writes the same "bought_item_<id>" flag that isItemBought reads, so the purchase survives
	 * restarts, then adds the item's books to the album selection and saves it.
	 */
	private void markBought(StoreItem item) {
		Prefs.putBoolean(String.format("bought_item_%d", item.bookId), true);
		item.owned = true;
		MyAlbumSelection.addAll(item.includedBookIds);
		MyAlbumSelection.save();
	}

	private void loadConfig()
	{
		if (configJson != null)
		{
			try
			{
				JSONArray jsonArray = configJson.getJSONArray("config");
				configManager.load(jsonArray);
			}
			catch (Exception e)
			{
				Logger.error(TAG, "", e);
			}
		}
	}

	private void loadStoreItems()
	{
		// Runs only while the list is empty, so later reloads, even forced ones, keep the items
		// from the first load.
		if (storeItems.isEmpty() && configJson != null) {
			try {
				JSONArray storeList =
						configJson.optJSONArray(AppConfig.appMode == AppConfig.AppMode.SongMode ? "store_list" : "tale_store_list");
				if (storeList != null) {
					int size = storeList.length();
					for (int i = 0; i < size; i++) {
						JSONObject object = storeList.getJSONObject(i);
						StoreItem item = new StoreItem(object);
						// An item already marked owned by its JSON stays owned; otherwise the
						// saved purchase flag decides.
						if (!item.owned) {
							item.owned = isItemBought(item.bookId);
						}

						if (item.free) {
							paidIds.addAll(item.includedBookIds);
						}

						storeItems.add(item);
						if (!storeItems.contains(item.bookId) || item.itemState == 1)
						{
							itemsById.put(item.bookId, item);
						}

						// The 0.0001 margin lets equal versions pass: condVersion 2.0 with app 2.0
						// gives 1.9999, not greater, while 2.1 gives 2.0999 and the item is set to
						// state 2.
						if (item.condVersion - 0.0001 > AppConfig.appVersion) {
							item.itemState = 2; // item needs a newer app version
						}
					}
				}

				ShareGiftMgr.resetKakaoGifts(context);

				purchaseCounts = new StoreJson.IntPair();

				// first counts free, downloadable, owned items; second counts paid owned items
				// that are not gift downloads.
				for (StoreItem storeItem: storeItems) {
					if (storeItem.downloadable && storeItem.free &&
							storeItem.owned) {
						purchaseCounts.first += 1;

					} else if (!storeItem.free && storeItem.owned &&
							storeItem.giftDownload == 0) {
						purchaseCounts.second += 1;
					}
				}
			} catch (JSONException e) {
				Logger.error(TAG, "", e);
			}
		}

	}

	private void loadRecommendations()
	{
		if (configJson != null)
		{
			RecommendManager.getInstance(). setup(configJson.optJSONArray("recommend"));
		}
	}

	public synchronized StoreItem getItem(int id)
	{
		return itemsById.get(id);
	}

	/**
	 * Returns the first item whose bookAppId equals productId, or null when none does; productId
	 * must not match a null bookAppId.
	 */
	public synchronized StoreItem getItemByProductId(String productId)
	{
		StoreItem retval = null;

		for (StoreItem item: storeItems)
		{
			if (item.bookAppId.equals(productId))
			{
				retval = item;
				break;
			}
		}

		return retval;
	}

	public DataManager()
	{

	}

	public void setApplication(Application context)
	{
		this.context = context;
	}

	public void addOwnedIds(Set<Integer> ids)
	{
		ownedIds.addAll(ids);
	}

	/**
	 * If parsing throws, configJson keeps its earlier value, so a failed forced refresh still
	 * reloads from the old document, and a failed first parse loads nothing.
	 */
	public void reload(boolean force)
	{
		try
		{
			NetworkMonitor.getInstance().refresh();

			if (configJson == null || force)
			{
				configJson = new JSONObject(NetworkMonitor.getInstance().getCurrentData().json);
			}
		}
		catch (JSONException ignored)
		{
		}

		if (configJson != null)
		{
			// Store items must load before gifts and owned ids, since both are derived from
			// storeItems and each item's owned flag.
			loadConfig();
			loadTales();
			loadStoreItems();
			loadGifts();
			rebuildOwnedIds();
			loadPlayground();
			loadTranslations();
			loadRecommendations();
		}
	}

	/**
	 * The local file counts only when its size equals the expected size; a larger file is deleted
	 * and false is returned, and a smaller one is left in place.
	 */
	public boolean isUnlockedByPurchase(BookItem item)
	{
		String path = item.dataInfo.localPath;
		if (FileHelper.getInstance().fileExists(AppConfig.dataFolder, path))
		{
			int fileSize = FileHelper.getInstance().getFileSize(AppConfig.dataFolder, path);
			if (fileSize > item.dataInfo.size)
			{
				FileHelper.getInstance().deleteFile(AppConfig.dataFolder, path);
			}

			if (fileSize == item.dataInfo.size)
			{
				return true;
			}
		}

		return false;
	}

	synchronized public BookItem getTale(int bookId)
	{
		return talesById.get(bookId);
	}

	/**
	 * Reads the bundled table only for the SKT store and replaces any earlier contents. The key
	 * column is 1, or 2 when logging is enabled; rows with fewer than five fields are skipped, and
	 * any error ends parsing and keeps the rows read so far.
	 */
	public void loadPaidTable()
	{
		if (AppConfig.store == Billing.StoreType.SKTStore)
		{
			boolean first = true;

			paidItemsByProductId.clear();

			int idx = 1;
			if (AppConfig.logEnabled)
			{
				idx = 2;
			}

			try
			{
				InputStream is = context.getAssets().open("paid_item_table.mp3");
				InputStreamReader reader = new InputStreamReader(is);
				CSVReader parser = new CSVReader(reader, '\t');
				String[] values;
				while ((values = parser.readNext()) != null)
				{
					// the first row is the table header
					if (first)
					{
						first = false;
						continue;
					}

					if (values.length >= 5)
					{
						StoreJson.ItemInfo info = new StoreJson.ItemInfo();
						info.url = values[0];
						info.title = values[idx];
						info.description = values[3];
						info.imageUrl = values[4];
						paidItemsByProductId.put(info.title, info);
					}
				}
				parser.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * After the bought item is recorded, every unowned item whose books are now all owned is also
	 * marked bought. Owned ids are rebuilt again at the end so the set includes those items too.
	 */
	public void onItemBought(StoreItem afterBought)
	{
		markBought(afterBought);

		rebuildOwnedIds();

		DataManager dm = DataManager.getInstance();
		ArrayList<StoreItem> items = dm.getPurchasableItems();
		for (StoreItem item : items)
		{
			markBought(item);
		}
		rebuildOwnedIds();
	}

	/**
	 * Size of the union minus the current size, e.g. owned {1,2} and item {2,3} give {1,2,3} and a
	 * result of 1.
	 */
	public int countNewOwnedIds(StoreItem item)
	{
		Set<Integer> updatedIds = new HashSet<>();
		updatedIds.addAll(ownedIds);
		updatedIds.addAll(item.includedBookIds);
		return updatedIds.size() - ownedIds.size();
	}

	/**
	 * Returns the internal list itself, so a caller's changes alter the manager's catalog.
	 */
	synchronized public ArrayList<StoreItem> getStoreItems()
	{
		return storeItems;
	}

	public void addOwnedId(int id)
	{
		ownedIds.add(id);
	}

	public Map<Integer, BookItem> getTales()
	{
		return talesById;
	}

	public boolean isItemBought(int bookId)
	{
		return Prefs.getBoolean(String.format("bought_item_%d", bookId), false);
	}

	/**
	 * True when some other owned paid item's books are all among this item's books, e.g. this item
	 * {1,2,3} and an owned paid {1,2}.
	 */
	public boolean isSubsumed(StoreItem item)
	{
		boolean result = false;

		for (StoreItem anItem : storeItems)
		{
			if (anItem.bookId != item.bookId && !anItem.free && anItem.owned )
			{
				if(item.includedBookIds.containsAll(anItem.includedBookIds))
				{
					result = true;
					break;
				}
			}
		}

		return result;
	}

	public ArrayList<Integer> getSortedOwnedIds() {
		ArrayList<Integer> ownedBookIds = new ArrayList<>(ownedIds);
		Collections.sort(ownedBookIds);
		return ownedBookIds;
	}

	/**
	 * packageType is matched as a bit mask, e.g. mask 4 matches an item of type 6 (6 & 4 = 4).
	 * Only items with state 1 and mark 2 count, and at least one must exist, so no matches gives
	 * false.
	 */
	public boolean isSeriesComplete(int packageType)
	{
		boolean result;
		int owned = 0;
		int total = 0;

		for (StoreItem item: storeItems)
		{
			if ((item.packageType & packageType) > 0 && item.itemState == 1 && item.itemMark == 2)
			{
				++total;
				if (item.owned)
				{
					++owned;
				}
			}
		}

		result = total >= 1 && total == owned;

		return result;
	}

	public RemoteConfig getConfigManager()
	{
		return configManager;
	}

	/**
	 * Clears the map even when there is no config; a parse error stops the loop and keeps the
	 * tales read before it.
	 */
	public void loadTales()
	{
		talesById.clear();

		if (configJson != null)
		{
			try
			{
				String key = "tale_list";
				if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
					key = "song_list";
				}
				JSONArray jsonTales = configJson.optJSONArray(key);
				if (jsonTales != null)
				{
					int size = jsonTales.length();
					for (int i = 0; i < size; i++)
					{
						JSONObject object = jsonTales.getJSONObject(i);
						BookItem item = new BookItem(object);
						talesById.put(item.bookId, item);
					}
				}
			}
			catch (JSONException e)
			{
				Logger.error(TAG, "", e);
			}
		}
	}

	/**
	 * Clears first, so ids added by addOwnedId or addOwnedIds that no owned item includes are
	 * dropped.
	 */
	public void rebuildOwnedIds() {
		ownedIds.clear();
		for (StoreItem item : storeItems) {
			if (item.owned) {
				ownedIds.addAll(item.includedBookIds);
			}
		}
	}

	public void refresh() {
		reload(false);
	}

	/**
	 * True when every state-1 item is owned, including when there are none.
	 */
	public boolean isAllRequiredBought()
	{
		boolean result = true;

		for (StoreItem item: storeItems)
		{
			if (item.itemState == 1 && !item.owned)
			{
				result = false;
				break;
			}
		}

		return result;
	}

	/**
	 * Returns unowned items whose books are already all owned. For a paid item, books from free
	 * items are ignored first, so a paid item made only of free books, with the empty set left,
	 * always qualifies.
	 */
	public ArrayList<StoreItem> getPurchasableItems()
	{
		ArrayList<StoreItem> retval = new ArrayList<StoreItem>();

		for (StoreItem item: storeItems)
		{
			if (!item.owned)
			{
				Set<Integer> uniqueIds = new HashSet<Integer>(item.includedBookIds);

				if (!item.free)
				{
					uniqueIds.removeAll(paidIds);
				}

				if (ownedIds.containsAll(uniqueIds))
				{
					retval.add(item);
				}
			}
		}

		return retval;
	}

	public void loadPlayground()
	{
		banners.clear();
		categories.clear();

		if (configJson != null)
		{
			// Installed packages are read once and passed to each parse call.
			HashSet<String> installedPackages = Prefs.getInstalledPackages(context);
			try
			{
				JSONArray array;
				JSONObject object = configJson.optJSONObject("playground");

				if (object != null)
				{
					if ((array = object.optJSONArray("banner_list")) != null)
					{
						for (int i = 0; i < array.length(); i++)
						{
							PlaygroundApp banner = PlaygroundApp.parse(context, array.getJSONObject(i), installedPackages);
							// Banners that fail to parse or have state 1 are left out. The last
							// "comingsoon" banner wins, and comingSoonBanner is not cleared when a
							// reload has none.
							if (banner != null && banner.state.intValue() != 1)
							{
								banners.add(banner);
								if ("comingsoon".equalsIgnoreCase(banner.type))
								{
									comingSoonBanner = banner;
								}
							}
						}
					}

					if ((array = object.optJSONArray("category_list")) != null)
					{
						for (int i = 0; i < array.length(); i++)
						{
							JSONObject json = array.getJSONObject(i);

							Category category = new Category();

							category.tabImage = StoreJson.WebData.fromJson(json, "tab_image", "tab_image_checksum", null);

							categories.add(category);

							JSONArray rows;
							if ((rows = json.optJSONArray("row_list")) != null)
							{
								for (int j = 0; j < rows.length(); j++)
								{
									Category.Row row = new Category.Row();
									JSONObject jsonRow;

									jsonRow = rows.getJSONObject(j);

									JSONArray apps = jsonRow.optJSONArray("app_list");

									// max_col defaults to the number of entries in app_list, or 0
									// when that list is absent; apps that fail to parse are not
									// added, so the count can differ.
									row.maxCol = jsonRow.optInt("max_col", apps == null ? 0 : apps.length());

									if (apps != null)
									{
										for (int k = 0; k < apps.length(); k++)
										{
											PlaygroundApp app = PlaygroundApp.parse(context,
													apps.getJSONObject(k), installedPackages);
											if (app != null)
											{
												row.apps.add(app);
											}

										}
									}

									category.rows.add(row);
								}
							}
						}
					}
				}
			}
			catch (JSONException e)
			{
				Logger.error(TAG, "", e);
			}
		}
	}

	public void loadTranslations()
	{
		translations.clear();

		if (configJson != null)
		{
			try
			{
				JSONArray array = configJson.optJSONArray("translation_list");

				if (array != null)
				{
					for (int i = 0; i < array.length(); i++)
					{
						JSONObject json = array.getJSONObject(i);

						// A missing key throws and ends the loop, so entries after a bad one are
						// not loaded.
						int bookId = json.getInt("book_id");
						String text = json.getString("book_text");
						String title = json.getString("book_title");

						StoreJson.StringPair pair = new StoreJson.StringPair();
						pair.second = title;
						pair.first = text;
						translations.put(bookId, pair);
					}
				}
			}
			catch (JSONException e)
			{
				Logger.error(TAG, "", e);
			}
		}
	}

	/**
	 * Built only while the list is empty, from items with a positive giftDownload, then sorted by
	 * GiftDay's own ordering.
	 */
	public void loadGifts()
	{
		if (gifts.isEmpty())
		{
			gifts.clear();

			for (StoreItem item : storeItems)
			{
				if (item.giftDownload > 0)
				{
					gifts.add(new GiftDay(context, item));
				}
			}

			Collections.sort(gifts);
		}
	}

	public void scheduleLocalPush()
	{
		for (Object p : SSLocalPush.getScheduledPushes(context))
		{
			Log.i("SSLocalPush", "before " + ((LocalPushInfo) p).getData().toString());
		}

		Random rand = new Random();
		int[] texts;
		if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
			texts = new int[]{
					AppResources.StringIds.no_visit_7days_song,
					AppResources.StringIds.no_visit_14days_song,
			};
		} else {
			texts = new int[]{
					AppResources.StringIds.no_visit_7days_story,
					AppResources.StringIds.no_visit_14days_story,
			};

		}

		// Schedules two reminders with ids 2000 and 2001, for 7 and 14 days from now at 10:00,
		// each moved by a random offset of -30 to +29 minutes. The same ids are reused on each
		// call.
		for (int i = 0; i < 2; ++i)
		{
			Calendar target = Calendar.getInstance();

			target.setTimeInMillis(System.currentTimeMillis());

			target.add(Calendar.DAY_OF_YEAR, 7 * (1 + i));
			target.set(Calendar.HOUR_OF_DAY, 10);
			target.set(Calendar.MINUTE, 0);
			target.add(Calendar.MINUTE, rand.nextInt(60) - 30);
			String text = context.getString(texts[i % texts.length]);
			SSLocalPush.schedule(context, i + 2000, target, text, "");
		}

		for (Object p : SSLocalPush.getScheduledPushes(context))
		{
			Log.i("SSLocalPush", "after " + ((LocalPushInfo) p).getData().toString());
		}
	}

	public long getInstalledTime()
	{
		SharedPreferences prefs = context.getSharedPreferences("infos", Context.MODE_PRIVATE);

		long saved = prefs.getLong("installedtime", 0);

		// 0 stands for no saved time, so the first call records the current time and later calls
		// return that value.
		if (saved == 0)
		{
			saved = System.currentTimeMillis();

			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("installedtime", saved);
			editor.commit();
		}

		return saved;
	}

	/**
	 * Clears the product list and parses the config again from NetworkMonitor, independent of
	 * configJson, so it also works before reload.
	 */
	public void registerStoreProducts()
	{
		BillingManager.getInstance().clearProducts();

		try
		{
			NetworkMonitor.getInstance().refresh();

			JSONObject config = new JSONObject(NetworkMonitor.getInstance().getCurrentData().json);

			String key = "tale_store_list";
			if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
				key = "store_list";
			}
			JSONArray array = config.optJSONArray(key);

			BillingManager.Product item;
			if (array != null)
			{
				int size = array.length();
				for (int i = 0; i < size; i++)
				{
					JSONObject object = array.getJSONObject(i);
					String price = object.getString("book_price");

					// Items whose price is "0" are not registered; each other one is registered
					// with a product id from a temporary StoreItem that carries only its bookId.
					if (!price.equals("0"))
					{
						StoreItem storeItem = new StoreItem(0);
						storeItem.bookId = object.getInt("book_id");
						String bookAppId = object.optString(AppConfig.bookAppIdKey);
						if (bookAppId == null) {
							bookAppId = object.getString("book_app_id");
						}

						item = new BillingManager.Product(bookAppId, productId(storeItem),
								object.getString("item_name"), String.valueOf(price),
								BillingManager.ProductType.SINGLE_PERMANENCY_ITEM);

						BillingManager.getInstance().addProduct(item);

						if (AppConfig.logEnabled) {
							String bookLower = bookAppId.toLowerCase();
							if (bookLower.contains("include_paid_item")) {
								BillingManager.getInstance().addIncludedPaidItem(bookLower);
							}

						}
					}
				}

			}

		}
		catch (JSONException e)
		{
			Logger.debug("sspatcher", e.toString());
		}
	}

	public boolean shouldShowReview()
	{
		SharedPreferences prefs = context.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);

		// True only while the play count is exactly 2, so once it is incremented past 2 the review
		// prompt is no longer offered.
		return (getPlayCount() == 2 && !prefs.getBoolean("wasreviewed", false));
	}

	public void markReviewed()
	{
		SharedPreferences prefs = context.getSharedPreferences("reviewdlg", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("wasreviewed", true);
		editor.commit();
	}

	public int getPlayCount()
	{
		return Prefs.getInt(dataPlayCountKey, 0);
	}

	public void incrementPlayCount()
	{
		// Reads and writes in two steps, so concurrent calls can lose an increment.
		int count = getPlayCount() + 1;
		Prefs.putInt(dataPlayCountKey, count);

		Logger.debug(TAG, "play count is now " + count);
	}
}
