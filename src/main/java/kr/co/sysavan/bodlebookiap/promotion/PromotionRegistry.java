/*
 * Holds a lazily created single instance whose refresh gathers item ids unlocked through
 * promotions and marks them owned in DataManager. The ids come from two sources. The first is a
 * fixed table of preference keys whose true flag means the promotion was clicked, and it is
 * scanned only on the first refresh of the instance. The second is the comma-separated list that
 * SharePromotion.saveItemId stores under ITEM_IDS_KEY, read on every refresh. After adding the
 * ids, refresh passes each purchasable item to DataManager.onItemBought.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.Analytics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 등록되어 있는 모든 프로모션 리스트를 관리한다.<br>
 * 모든 프로모션은 상수로서 상품 코드와 함께 모두 등록되어 있어야 한다.
 */
public class PromotionRegistry
{
	private static PromotionRegistry instance = null;

	private boolean initialized = false;

	public static PromotionRegistry getInstance()
	{
		if (instance == null)
			instance = new PromotionRegistry();

		return instance;
	}

	// Singleton limitation
	private PromotionRegistry()
	{
	}

	/**
	 * Sends one "add_prv_promo_item" analytics event with the number of ids found. A count of 0
	 * sends nothing, and a JSONException silently drops the event.
	 */
	private static void logAddedPromotions(final int promotionIdCount)
	{
		// 이벤트 대상 아닌 사용자 - 이벤트 필드 전송 안 함
		if(promotionIdCount == 0) {
			return;
		}
		try {
			final JSONObject json = new JSONObject();
			json.put("event", "add_prv_promo_item");
			json.put("prvs_item_cnt", promotionIdCount);
			json.put("time", Analytics.getTimestamp());
			final Analytics analytics = Analytics.getInstance();
			analytics.sendEvent(json.toString());
		} catch(final JSONException e) {
			// JSON 오류는 무시한다
		}
	}

	/**
	 * Parses the list written by SharePromotion.saveItemId. An empty string gives an empty set,
	 * and repeats collapse, so "31,35,31" gives {31, 35}. A piece that is not an integer makes
	 * Integer.parseInt throw NumberFormatException out of refresh.
	 */
	private static Set<Integer> readSavedItemIds()
	{
		final Set<Integer> itemIds = new HashSet<Integer>();
		{
			final String itemIdsFromPromotionString = Prefs.getString(SharePromotion.ITEM_IDS_KEY, "");

			if (itemIdsFromPromotionString.length() > 0)
			{
				final String[] bits = itemIdsFromPromotionString.split(",");

				for (final String eachBit : bits)
					itemIds.add(Integer.parseInt(eachBit));
			}
		}

		return itemIds;
	}

	/**
	 * 등록된 프로모션 중 Prefs에 설정되어 있는 프로모션의 아이템 ID를 모은다.
	 */
	private static Set<Integer> collectActivePromotionIds()
	{
		// The "promotion_" keys have the form SharePromotion.getPrefKey writes: prefix, start
		// time, then book id, with the trailing number equal to the mapped id. Several keys map to
		// the same id, and the result is a set, so an id clicked in two promotions counts once.
		final HashMap<String, Integer> items = new HashMap<String, Integer>();
		items.put("promotion_201409060900_15", 15);
		items.put("promotion_201409061100_45", 45);
		items.put("promotion_201409061300_52", 52);
		items.put("promotion_201409061500_28", 28);
		items.put("promotion_201409061700_100801", 100801);
		items.put("promotion_201409070900_37", 37);
		items.put("promotion_201409071100_100501", 100501);
		items.put("promotion_201409071300_1701", 1701);
		items.put("promotion_201409071500_15", 15);
		items.put("promotion_201409071700_45", 45);
		items.put("promotion_201409080900_52", 52);
		items.put("promotion_201409081100_28", 28);
		items.put("promotion_201409081300_100801", 100801);
		items.put("promotion_201409081500_37", 37);
		items.put("promotion_201409081700_100501", 100501);

		items.put("promotion_201411280900_100701", 100701);
		items.put("promotion_201411281200_31", 31);
		items.put("promotion_201411281500_100601", 100601);
		items.put("promotion_201411281800_137", 137);
		items.put("promotion_201411290900_100501", 100501);
		items.put("promotion_201411291200_41", 41);
		items.put("promotion_201411291500_100701", 100701);
		items.put("promotion_201411291800_31", 31);
		items.put("promotion_201411300900_100601", 100601);
		items.put("promotion_201411301200_137", 137);
		items.put("promotion_201411301500_100501", 100501);
		items.put("promotion_201411301800_41", 41);

		items.put("share_item_clicked_31", 31);
		items.put("share_item_clicked_32", 32);
		items.put("share_item_clicked_33", 33);
		items.put("share_item_clicked_34", 34);
		items.put("share_item_clicked_35", 35);
		items.put("share_item_clicked_36", 36);
		items.put("share_item_clicked_37", 37);
		items.put("share_item_clicked_38", 38);


		// Only keys stored as true contribute. A key that was never written reads as false.
		final Set<Integer> itemIds = new HashSet<Integer>();
		for (final String key : items.keySet())
		{
			final boolean isClicked = Prefs.getBoolean(key, false);
			if (isClicked)
			{
				itemIds.add(items.get(key));
			}
		}

		return itemIds;
	}

	/**
	 * 프로모션으로 얻은 아이템 ID를 DataManager에 소유 처리하고, 구매 가능 아이템을 갱신한다.
	 */
	public void refresh()
	{
		// 현재 프로모션 처리.
		final Set<Integer> ownedIdsFromPromotion = new HashSet<Integer>();

		// The flag lives in the singleton, so the table scan and its analytics event happen at
		// most once for as long as the instance exists.
		if (initialized == false)
		{
			// 최초 1회에만 실행
			initialized = true;

			{
				final Set<Integer> itemIds = collectActivePromotionIds();
				ownedIdsFromPromotion.addAll(itemIds);
				// The logged count covers only the distinct ids from the table. It is taken before
				// the saved ids are merged in.
				logAddedPromotions(ownedIdsFromPromotion.size());
			}
		}

		// 저장된 프로모션 아이템
		ownedIdsFromPromotion.addAll(readSavedItemIds());

		final DataManager dataManager = DataManager.getInstance();
		// Because the saved ids are merged on every call, ids stored by saveItemId after the first
		// refresh still reach DataManager on the next one.
		dataManager.addOwnedIds(ownedIdsFromPromotion);

		// This loop runs after addOwnedIds, so DataManager already holds the promotion ids when
		// each purchasable item is passed to onItemBought.
		for (final StoreItem storeItem : dataManager.getPurchasableItems())
		{
			dataManager.onItemBought(storeItem);
		}
	}

}
