/*
 * Pairs a promoted store item with a background image id and the displayed "before" price, which
 * is taken from a second item. It also decides whether a given store item should lead to this
 * promotion. Both items are looked up in DataManager at construction. A lookup that returns null
 * for the price item throws right away.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.store.StoreItem;

public class PromotionCandidate
{
	private String priceBefore;
	private StoreItem item;
	private int imageId;

	/**
	 * The price before is the priceDesc of a different item (priceBeforeItemId), not of the
	 * promoted item.
	 */
	public PromotionCandidate(final int priceBeforeItemId, final int itemId, final int imageId) {
		this.priceBefore = DataManager.getInstance().getItem(priceBeforeItemId).priceDesc;
		this.item = DataManager.getInstance().getItem(itemId);
		this.imageId = imageId;
	}

	public String getPriceBefore() {
		return priceBefore;
	}

	/**
	 * Rejects a candidate that is the same book, and rejects everything once the promoted item is
	 * owned.
	 */
	public boolean isEligible(final StoreItem candidateItem) {
		if (candidateItem.bookId == item.bookId || item.owned) {
			return false;
		}

		boolean hasCommonItem = false;
		for (int includedBookId : candidateItem.includedBookIds) {
			if (item.includedBookIds.contains(includedBookId)) {
				hasCommonItem = true;
			}
		}

		// At least one included book id must be shared between the candidate and the promoted
		// item.
		if (hasCommonItem == false) {
			return false;
		}

		// Commas are stripped before parsing, so "12,000" against "9,900" compares 12000 >= 9900
		// and rejects. The candidate must cost strictly less than the promoted item.
		if (Double.parseDouble(candidateItem.price.replace(",", "")) >= Double.parseDouble(item.price.replace(",", ""))) {
			return false;
		}

		// Counts owned, non-free store items that have itemState bit 0 set and share at least one
		// book with the promoted item. The break keeps each item to one count. With 3 or more, the
		// promotion is skipped.
		int actualOwnedCount = 0;
		for (final StoreItem item : DataManager.getInstance().getStoreItems()) {
			if ((item.itemState & 1) == 1 && !item.free && item.owned) {
				for (int includedBookId : item.includedBookIds) {
					if (this.item.includedBookIds.contains(includedBookId)) {
						actualOwnedCount++;
						break;
					}
				}
			}
		}

		final boolean properCondition = actualOwnedCount < 3;
		return properCondition;
	}

	public String getPriceAfter() {
		return item.priceDesc;
	}

	public StoreItem getItem() {
		return item;
	}

	public int getImageId() {
		return imageId;
	}
}
