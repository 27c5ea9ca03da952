/*
 * Groups store items for one row, up to four weight units: SongMode, package and free items weigh
 * 2, other items weigh 1. bindTo hands the items to a row holder and asks it to fill the unused
 * weight with hidden tiles.
 */
package kr.co.sysavan.bodlebookiap.store;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class StoreItemRow implements ViewItem
{
  private static final int MAX_WEIGHT = 4;

  private StoreItem[] items = new StoreItem[MAX_WEIGHT];
  private int itemCount = 0;
  private int weight = 0;

  @Override
  public int getViewType()
  {
    return 3;
  }

  public void addItem(StoreItem item)
  {
    if (itemCount >= items.length || weight >= MAX_WEIGHT)
      return;

    items[itemCount++] = item;
    // Example: outside SongMode, two singles (1 + 1) and one package (2) fill a row at weight 4.
    weight += (AppConfig.appMode == AppConfig.AppMode.SongMode || item.packageType > 0 ||
            item.free) ? 2 : 1;
  }

  public void bindTo(StoreRowAdapter.StoreRowViewHolder holder)
  {
    for (int i = 0; i < itemCount; ++i)
      holder.addItem(items[i]);
    holder.hideRemaining(MAX_WEIGHT - weight);
  }

  public boolean isEmpty()
  {
    return weight == 0;
  }

  public boolean isFull()
  {
    return weight >= MAX_WEIGHT;
  }
}
