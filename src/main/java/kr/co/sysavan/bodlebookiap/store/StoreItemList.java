/*
 * Builds the store screen's list of view items: an optional AdMessage first, then StoreItemRow
 * entries packed in order from DataManager's store items. index is a cursor that takeRow advances
 * during one build; refresh clears the items and resets index before rebuilding. bind copies the
 * built items into an ItemSink and notifies the insertion.
 */
package kr.co.sysavan.bodlebookiap.store;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.ssiap.BillingManager;
import kr.co.sysavan.bodlebookiap.widget.ItemProvider;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;

// Store item list for RecyclerView.
public class StoreItemList implements ItemProvider
{
  private List<ViewItem> items = new ArrayList<ViewItem>();
  private int index = 0;

  public StoreItemList(Context context)
  {
    refresh(context);
  }

  private StoreItemRow takeRow(List<StoreItem> storeItems, int itemLength)
  {
    StoreItemRow row = new StoreItemRow();

    // Consumes items until the row is full or the list ends. Hidden (KIND_TWO) and owned items are
    // consumed but not added, so a row can come back empty.
    while (!row.isFull() && index < itemLength)
    {
      StoreItem nextItem = storeItems.get(index++);
      if (nextItem.itemState != StoreItem.ItemKind.KIND_TWO && !nextItem.owned)
        row.addItem(nextItem);
    }

    return row;
  }

  // build rows from the store items
  private void buildItems(Context context)
  {
    // On tablets, the ad message is added only when BillingManager has no products.
    if (AppConfig.tablet && BillingManager.getInstance().getProductList().size() == 0)
      items.add(new AdMessage(context.getResources().getString(AppResources.StringIds.ad_message), 0));

    List<StoreItem> storeItems = DataManager.getInstance().getStoreItems();
    final int length = storeItems.size();
    while (index < length)
    {
      StoreItemRow row = takeRow(storeItems, length);
      if (!row.isEmpty())
        items.add(row);
    }
  }

  // refresh items
  @Override
  public void refresh(Context context)
  {
    items.clear();
    index = 0;
    buildItems(context);
  }

  @Override
  public void bind(ItemSink sink)
  {
    if (items == null || sink == null)
      return;

    for (ViewItem item : items)
      sink.addItem(item);
    sink.notifyRangeInserted(1, items.size());
  }
}
