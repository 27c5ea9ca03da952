/*
 * Turns store events posted on EventBus into a free-item confirmation, a package preview,
 * promotion dialogs or a billing purchase. onEvent accepts any StoreEvent and calls its handle
 * method, which calls back into private helpers of the one shared instance. Paid items go through
 * purchaseItem, which may show the preferred-item launcher, a promotion PriceDialog or a
 * subsumed-item warning before downloadItem starts billing. RestoreCallback records items from
 * coupons and restored billing purchases through recordPurchase, then marks the album and store
 * tabs as new and posts a RefreshEvent.
 */
package kr.co.sysavan.bodlebookiap.store;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.EventTypes;
import kr.co.sysavan.bodlebookiap.PackagePreviewActivity;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.PurchaseLauncher;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;
import kr.co.sysavan.bodlebookiap.f.RecommendManager;
import kr.co.sysavan.bodlebookiap.promotion.PriceDialog;
import kr.co.sysavan.bodlebookiap.promotion.PromotionCandidate;
import kr.co.sysavan.bodlebookiap.promotion.SurveyPromotion;
import kr.co.sysavan.sscoupon.CouponRepository;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkMonitor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreEventSubscriber
{
  private static final String TAG = "StoreEventSubscriber";
  /**
   * Created on the first getInstance call and reused for every later event.
   */
  private static StoreEventSubscriber instance;

  private StoreEventSubscriber()
  {
  }

  public static StoreEventSubscriber getInstance()
  {
    if (instance == null)
      instance = new StoreEventSubscriber();
    return instance;
  }

  /**
   * Free items skip billing. Yes sends free_btn_ok, records ownership through recordPurchase,
   * marks the album and store tabs as new and posts a RefreshEvent for the selected tab. No only
   * sends free_btn_cancel.
   */
  private void showFreeItemDialog(final Context context, final StoreItem item) {
    DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // A JSONException while building the analytics event is ignored, so the item is still
        // recorded.
        try {
          JSONObject evtObject = new JSONObject();
          evtObject.put("event", "free_btn_ok");
          evtObject.put("item_name", item.bookId);
          evtObject.put("time", Analytics.getTimestamp());
          Analytics.getInstance().sendEvent(evtObject.toString());
        } catch (JSONException ex) {
          // do nothing.
        }
        recordPurchase(item);
        SelectionState.getInstance().markNew(EventTypes.TAB_ALBUM);
        SelectionState.getInstance().markNew(EventTypes.TAB_STORE);
        EventBus.getDefault().post(new EventTypes.RefreshEvent(context, SelectionState.getInstance().getSelectedIndex()));
      }
    };
    DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        try {
          JSONObject evtObject = new JSONObject();
          evtObject.put("event", "free_btn_cancel");
          evtObject.put("item_name", item.bookId);
          evtObject.put("time", Analytics.getTimestamp());
          Analytics.getInstance().sendEvent(evtObject.toString());
        } catch (JSONException ex) {
          // do nothing.
        }
      }
    };
    String confirmText = context.getString(AppResources.StringIds.store_buy_freeitem);
    String okText = context.getString(AppResources.StringIds.yes);
    String cancelText = context.getString(AppResources.StringIds.no);
    new AlertDialog.Builder(context).setMessage(confirmText).setPositiveButton(okText, onOk).setNegativeButton
            (cancelText, onCancel).show();
  }

  /**
   * Plain click purchase, with no download callback.
   */
  private void purchase(final Context context, final StoreItem item, final boolean confirmed) {
    purchaseItem(context, item, confirmed, null);
  }

  /**
   * Decides what a paid click leads to, in this order: the preferred-item launcher when the item
   * qualifies and the preferred item exists; for the zh language, the first eligible promotion
   * candidate; otherwise a subsumed-item warning or a direct download. The callback only reaches
   * downloadItem, so it never fires when the launcher or a promotion dialog is shown.
   */
  private void purchaseItem(final Context context, final StoreItem item, final boolean
          confirmed, final DownloadCallback callback) {
    final DataManager dataManager = DataManager.getInstance();

    if (isEligibleForPromotion(item, confirmed) && hasPreferredItem()) {
      // hasPreferredItem has already confirmed that this id is set and resolves to an item, so
      // preferLaunchItem is not null here.
      final StoreItem preferLaunchItem = dataManager.getItem(dataManager.getConfigManager().getIntOrDefault("prefer100_prefer_store_item_id", -1));
      final String discountPercent = dataManager.getConfigManager().getStringOrDefault("prefer100_discount_percent", "").trim();
      PurchaseLauncher.show(context, item, preferLaunchItem, discountPercent);
    } else {
      // The do/while(false) lets the language check break out to the subsumed-item step without
      // returning from the method.
      do {
        if (!AppConfig.language.equals("zh"))
          break;

        // promotion dialogs shown only for "zh"
        List<PromotionCandidate> candidates = new ArrayList<PromotionCandidate>();
        // SongMode has a single candidate; other modes have three.
        if (AppConfig.appMode == AppConfig.AppMode.SongMode) {
          candidates.add(new PromotionCandidate(10004, 10000, AppResources.DrawableIds
                  .pkg108_promote_dialog));
        } else {
          candidates.add(new PromotionCandidate(10006, 10002, AppResources.DrawableIds
                  .musical_promote_dialog));
          candidates.add(new PromotionCandidate(10004, 10000, AppResources.DrawableIds
                  .aesop_cn_promote_dialog));
          candidates.add(new PromotionCandidate(10005, 10001, AppResources.DrawableIds
                  .aesop_promote_dialog));
        }

        // Candidates are tried in list order, so the first eligible one wins.
        for (PromotionCandidate candidate : candidates) {
          if (candidate.isEligible(item)) {
            showPromotion(context, candidate, item);
            // Returning skips the subsumed check; the PriceDialog buttons start the download
            // instead.
            return;
          }
        }
      } while (false);

      // A subsumed item needs a Yes on the warning before downloadItem runs; closing the dialog
      // any other way downloads nothing.
      if (dataManager.isSubsumed(item)) {

        DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            downloadItem(item, callback);
          }
        };
        String confirmText = context.getString(AppResources.StringIds.package_item_include_other_item_warning);
        String okText = context.getString(AppResources.StringIds.yes);
        new AlertDialog.Builder(context).setMessage(confirmText).setPositiveButton(okText, onYes).show();
      } else {
        downloadItem(item, callback);
      }
    }
  }

  /**
   * Offers the candidate's package or the clicked item. Each button repeats the subsumed check for
   * its own item. When that item is subsumed, Yes on the warning dismisses the price dialog and
   * queues the download, and declining leaves the price dialog open. Otherwise the button
   * dismisses the dialog and queues the download at once.
   */
  private void showPromotion(final Context context, final PromotionCandidate candidate, final StoreItem item) {
    final PriceDialog dialog = new PriceDialog(context, candidate, item.priceDesc);
    dialog.setPackageBuyListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (DataManager.getInstance().isSubsumed(candidate.getItem())) {
          DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialog.dismiss();
              queueDownload(candidate.getItem());
            }
          };
          String confirmText = context.getString(AppResources.StringIds.package_item_include_other_item_warning);
          String okText = context.getString(AppResources.StringIds.yes);
          new AlertDialog.Builder(context).setMessage(confirmText).setPositiveButton(okText, onYes).show();
        } else {
          dialog.dismiss();
          queueDownload(candidate.getItem());
        }
      }
    });
    dialog.setSingleBuyListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        if (DataManager.getInstance().isSubsumed(item)) {
          DialogInterface.OnClickListener onYes = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
              dialog.dismiss();
              queueDownload(item);
            }
          };
          String confirmText = context.getString(AppResources.StringIds.package_item_include_other_item_warning);
          String okText = context.getString(AppResources.StringIds.yes);
          new AlertDialog.Builder(context).setMessage(confirmText).setPositiveButton(okText, onYes).show();
        } else {
          dialog.dismiss();
          queueDownload(item);
        }
      }
    });
    dialog.show();
  }

  /**
   * Raises the SelectionState level by the number of ids countNewOwnedIds reports for this item,
   * then lets DataManager apply the purchase; for example, level 5 plus 3 new ids gives 8. The
   * count is taken before onItemBought runs, so it is measured against the state before this
   * purchase.
   */
  private void recordPurchase(StoreItem item) {
    DataManager dataManager = DataManager.getInstance();
    int newbies = dataManager.countNewOwnedIds(item);
    int myLevel = SelectionState.getInstance().getLevel();
    SelectionState.getInstance().setLevel(newbies + myLevel);
    SelectionState.getInstance().markNew(EventTypes.TAB_ALBUM);
    dataManager.onItemBought(item);
  }

  /**
   * The callback fires first, before the network check, so it runs even when no purchase is
   * started.
   */
  private void downloadItem(StoreItem item, DownloadCallback callback) {
    if (callback != null)
      callback.onComplete();

    NetworkMonitor.NetworkType nt = NetworkMonitor.getInstance().getNetworkType();
    // With airplane mode or no network, only a toast is shown and billing is not called.
    if (nt == NetworkMonitor.NetworkType.Airplane || nt == NetworkMonitor.NetworkType.None) {
      Prefs.showToast(AppResources.StringIds.network_not_connected);
    } else {
      try {
        // Confirmation stays on unless purchase_confirm is "false" in any letter case; a missing
        // key counts as "true".
        Billing.BillingOptions.confirmPurchase = !("false".equalsIgnoreCase(DataManager.getInstance().getConfigManager().getStringOrDefault
                ("purchase_confirm", "true")));
        // onRestoreComplete requires progress 0 before it shows the survey and reports purchases.
        SelectionState.getInstance().setProgress(0);
        Billing.getInstance().purchase(item.bookAppId);
      } catch (IllegalStateException ex) {
        Logger.error("Store", "", ex);
      }
    }
  }

  /**
   * True only for an unconfirmed click on an item listed in prefer100_include_store_item_ids,
   * while fewer than 3 listed items are owned. Example: with items 11, 12 and 13 listed and 11 and
   * 12 owned, a click on 13 counts 2 owned and qualifies. A confirmed click skips the loop and
   * returns false. A non-numeric entry makes Integer.parseInt throw.
   */
  private boolean isEligibleForPromotion(final StoreItem item, boolean confirmed) {
    boolean containsItem = false;
    int ownedCount = 0;
    if (!confirmed) {
      DataManager dataManager = DataManager.getInstance();
      String[] itemIds = dataManager.getConfigManager().getStringArray("prefer100_include_store_item_ids");
      for (String s : itemIds) {
        int storeItemId = Integer.parseInt(s);
        if (item.bookId == storeItemId)
          containsItem = true;
        StoreItem storeItem = dataManager.getItem(storeItemId);
        if (storeItem != null && storeItem.owned)
          ownedCount++;
      }
    }
    return containsItem && ownedCount < 3;
  }

  /**
   * Package items open a preview screen keyed by bookId instead of starting a purchase.
   */
  private void openPackagePreview(Context context, StoreItem item) {
    PackagePreviewActivity.start(context, item.bookId);
  }

  /**
   * Download without a callback, used by the promotion dialog buttons.
   */
  private void queueDownload(StoreItem item) {
    downloadItem(item, null);
  }

  /**
   * A value of -1 marks the config key as unset; a set id must also resolve to a DataManager item.
   */
  private boolean hasPreferredItem() {
    DataManager dataManager = DataManager.getInstance();
    int preferredId = dataManager.getConfigManager().getIntOrDefault("prefer100_prefer_store_item_id", -1);
    if (preferredId != -1)
      return dataManager.getItem(preferredId) != null;
    return false;
  }

  /**
   * The single subscriber method for all store events; each event class chooses its behavior by
   * overriding handle.
   */
  @Subscribe
  public void onEvent(StoreEvent event) {
    event.handle(this);
  }

  /**
   * Private, so only classes nested here can extend it; their handle methods can reach the
   * subscriber's private helpers because they share the enclosing class.
   */
  private abstract static class StoreEvent {
    protected abstract void handle(StoreEventSubscriber subscriber);
  }

  /**
   * Posted on a store tile click. confirmed starts false and can be set before posting to skip the
   * preferred-item offer.
   */
  public static class ItemClickEvent extends StoreEvent {
    private Context context;
    private StoreItem item;
    private boolean confirmed;

    public ItemClickEvent(Context context, StoreItem item) {
      this.context = context;
      this.item = item;
      confirmed = false;
    }

    @Override
    protected void handle(StoreEventSubscriber subscriber) {
      // free is checked before packageType, so a free package item gets the free dialog, not the
      // preview.
      if (item.free) {
        AnalyticsManager.getInstance().sendStoreEvent("free_item_download", item.bookAppId);
        subscriber.showFreeItemDialog(context, item);
      } else if (item.packageType > 0) {
        AnalyticsManager.getInstance().sendStoreEvent("package_preview", item.bookAppId);
        subscriber.openPackagePreview(context, item);
      } else {
        AnalyticsManager.getInstance().sendStoreEvent("purchase_item", item.bookAppId);
        subscriber.purchase(context, item, confirmed);
      }
    }

    public void setConfirmed(boolean confirmed) {
      this.confirmed = confirmed;
    }
  }

  /**
   * A purchase started from the preview screen. It is always passed as confirmed, so the
   * preferred-item offer is skipped, and its callback reaches downloadItem.
   */
  public static class PreviewPurchaseEvent extends StoreEvent {
    private Context context;
    private StoreItem item;
    private DownloadCallback listener;

    public PreviewPurchaseEvent(Context context, StoreItem item, DownloadCallback callback) {
      this.context = context;
      this.item = item;
      this.listener = callback;
    }

    @Override
    protected void handle(StoreEventSubscriber subscriber) {
      AnalyticsManager.getInstance().sendStoreEvent("preview_item_purchase", item.bookAppId);
      subscriber.purchaseItem(context, item, true, listener);
    }
  }

  /**
   * Records ownership directly, with no dialog, analytics or billing.
   */
  public static class FreeItemEvent extends StoreEvent {
    private StoreItem item;

    public FreeItemEvent(StoreItem item) {
      this.item = item;
    }

    @Override
    protected void handle(StoreEventSubscriber subscriber) {
      subscriber.recordPurchase(item);
    }
  }

  public static class RestoreCallback implements Billing.BillingListener
  {
    private Context context;
    private StoreEventSubscriber subscriber;
    public RestoreCallback(Context context, StoreEventSubscriber subscriber) {
      this.context = context;
      this.subscriber = subscriber;
    }

    /**
     * Collects unowned items from stored coupons and from restored product ids, records each one,
     * and refreshes recommendations. The survey (when valid) and purchase analytics need progress
     * 0 and at least one new item. The tab marks and the RefreshEvent happen every time, even when
     * nothing was found.
     */
    @Override
    public void onRestoreComplete(){
      Set<String> purchased = Billing.getInstance().getPurchasedProductIds();
      ArrayList<StoreItem> items = new ArrayList<StoreItem>();

      //coupon code items
      for (CouponRepository.Coupon coupon : CouponRepository.getCoupons())
        try {
          // If a coupon's itemId is not a number, or any other exception occurs, the error is
          // logged and only that coupon is skipped.
          int itemId = Integer.parseInt(coupon.itemId);
          StoreItem item = DataManager.getInstance().getItem(itemId);
          if (item != null && !item.owned)
            items.add(item);
        } catch (Exception ex) {
          Logger.error("StoreEventSubscriber", "", ex);
        }

      //in app purchases
      for (StoreItem item : DataManager.getInstance().getStoreItems())
        if (purchased.contains(DataManager.productId(item)) && !item.owned)
          items.add(item);
      for (StoreItem item : items)
        subscriber.recordPurchase(item);

      RecommendManager.getInstance().refreshPurchases();

      if (SelectionState.getInstance().getProgress() == 0 && items.size
              () > 0) {
        SurveyPromotion popup = new SurveyPromotion(DataManager.getInstance().getConfigManager());
        if (popup.isValid())
          popup.showSurvey(context);
        AnalyticsManager.getInstance().sendPurchases(items);
      }

      SelectionState.getInstance().markNew(EventTypes.TAB_ALBUM);
      SelectionState.getInstance().markNew(EventTypes.TAB_STORE);
      EventBus.getDefault().post(new EventTypes.RefreshEvent(context, SelectionState.getInstance().getSelectedIndex()));
    }
  }

  /**
   * Called by downloadItem before its network check, whether or not billing then starts.
   */
  public interface DownloadCallback {
    public void onComplete();
  }
}
