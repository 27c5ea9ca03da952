/*
 * Renders StoreItemRow entries as ItemsRowView rows of store tiles and turns tile clicks into
 * ItemClickEvent posts on EventBus. Each row holder keeps two package tiles, four single tiles and
 * four click listeners. bind resets their counters before StoreItemRow.bindTo refills the row
 * through addItem and hideRemaining. Package tiles are used for every item in SongMode and for
 * package items otherwise; single tiles also pad unused weight as invisible, disabled spacers.
 */
package kr.co.sysavan.bodlebookiap.store;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.ClickTracker;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ViewAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;

import org.greenrobot.eventbus.EventBus;

public class StoreRowAdapter implements ViewAdapter
{
  @Override
  public void onViewRecycled(RecyclerView.ViewHolder holder) {}

  @Override
  public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder)
  {
    ((StoreRowViewHolder) holder).bind((StoreItemRow) item);
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                     int viewType)
  {
    return createRowHolder(parent, viewType);
  }

  public StoreRowViewHolder createRowHolder(ViewGroup parent, int viewType) {
    return new StoreRowViewHolder(new ItemsRowView(parent.getContext()));
  }

  protected static class StoreRowViewHolder extends RecyclerView.ViewHolder
  {
    /**
     * Views are created once per holder and reused across binds; the counters record how many of
     * each are taken in the current bind.
     */
    private PackageItemView[] packageViews = new PackageItemView[2];
    private int packageCount = 0;
    private SingleItemView[] singleViews = new SingleItemView[4];
    private int singleCount = 0;
    private ItemClickListener[] clickListeners = new ItemClickListener[4];
    private int listenerCount = 0;
    private ItemsRowView rowView;
    private static int instanceCount = 0;

    public StoreRowViewHolder(View view)
    {
      super(view);
      view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
              RecyclerView.LayoutParams.WRAP_CONTENT));
      rowView = (ItemsRowView) view;

      Context context = view.getContext();
      packageViews[0] = new PackageItemView(context);
      packageViews[1] = new PackageItemView(context);
      singleViews[0] = new SingleItemView(context);
      singleViews[1] = new SingleItemView(context);
      singleViews[2] = new SingleItemView(context);
      singleViews[3] = new SingleItemView(context);

      for (int i = 0; i < clickListeners.length; ++i)
        clickListeners[i] = new ItemClickListener();
    }

    /**
     * Free package tiles show the localized free text instead of priceDesc. Ribbons are shown only
     * for non-empty featureText or discountText and are hidden otherwise, since a reused view may
     * still show a previous item's ribbon.
     */
    private void bindPackageItem(PackageItemView view, StoreItem item)
    {
      if (item.free) {
        view.setPriceText(view.getContext().getString(AppResources.StringIds.free));
      } else {
        view.setPriceText(item.priceDesc);
      }

      view.setStoreImage("file://" + item.getImagePath());
      if (!TextUtils.isEmpty(item.featureText)) {
        view.showPromotionRibbon(true, item.featureText);
      } else {
        view.showPromotionRibbon(false, null);
      }

      if (!TextUtils.isEmpty(item.discountText)) {
        view.showOffRibbon(true, item.discountText);
      } else {
        view.showOffRibbon(false, null);
      }

      // Package and single tiles share the listeners, taken in binding order; a row holds at most
      // four items, matching the four listeners.
      ItemClickListener listener = clickListeners[listenerCount++];
      listener.setItem(item);
      view.setOnClickListener(listener);
      rowView.addItemView(view);
    }

    private void bindSingleItem(SingleItemView view, StoreItem item)
    {
      view.setPriceText(item.priceDesc);
      view.setStoreImage(item.getImagePath());

      ItemClickListener listener = clickListeners[listenerCount++];
      listener.setItem(item);
      view.setOnClickListener(listener);
      // Visibility and the enabled state are restored because hideRemaining may have hidden this
      // view in an earlier bind.
      view.setVisibility(View.VISIBLE);
      view.setEnabled(true);
      rowView.addItemView(view);
    }

    public void addItem(StoreItem item)
    {
      // Example: outside SongMode, a row of one package and two singles uses packageViews[0] and
      // singleViews[0] and singleViews[1].
      if (AppConfig.appMode == AppConfig.AppMode.SongMode || item.packageType > 0)
        bindPackageItem(packageViews[packageCount++], item);
      else
        bindSingleItem(singleViews[singleCount++], item);
    }

    public void bind(StoreItemRow item)
    {
      // Clearing the views and resetting the counters first lets a recycled holder show a
      // different row without stale tiles.
      rowView.clearItemViews();
      packageCount = 0;
      singleCount = 0;
      listenerCount = 0;
      item.bindTo(this);
    }

    /**
     * Adds one invisible, disabled single tile per unused weight unit, taken after the tiles
     * already used; for example, weight 3 adds one spacer.
     */
    public void hideRemaining(int extra)
    {
      for (int i = 0; i < extra; ++i)
      {
        SingleItemView view = singleViews[singleCount++];
        view.setVisibility(View.INVISIBLE);
        view.setEnabled(false);
        rowView.addItemView(view);
      }
    }
  }

  /**
   * setItem rebinds the listener on each bind, so a click posts the item the tile currently shows.
   */
  private static class ItemClickListener implements View.OnClickListener
  {
    private StoreItem item;

    public void setItem(StoreItem item)
    {
      this.item = item;
    }

    @Override
    public void onClick(View clicked)
    {
      ClickTracker.getInstance().trackClick(AppResources.RawIds.mainbutton);
      // StoreEventSubscriber.onEvent receives this and chooses between the free dialog, the
      // preview and the purchase.
      EventBus.getDefault().post(new StoreEventSubscriber.ItemClickEvent(clicked.getContext(), item));
    }
  }
}
