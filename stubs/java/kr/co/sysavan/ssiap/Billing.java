// Stand-in for the maker's billing library (kr.co.sysavan.ssiap.Billing), its wrapper over the
// app stores' in-app billing. No store can be reached here, so it answers unpaid: a restore finds
// no purchased item, a purchase fails, prices come back as not loaded. Only a test's own call
// (setStorePurchaseForTest) may put a purchase on the store side. Written from the app's calls.
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Billing {

    public enum StoreType { GoogleStoreV3, SKTStore, SamsungStore, NStore, AmazonStore }

    public enum PurchaseResult { SUCCESS, SUCCESS_BUT_NO_PURCHASED_ITEM, FAILED }

    public interface PurchaseListener {
        boolean onPurchaseResult(PurchaseResult result);
    }

    public interface BillingListener {
        void onRestoreComplete();
    }

    public interface PriceListener {
        void onSyncFinished(boolean success, Map<String, ItemPrice> priceBySku);
    }

    public static class ItemPrice {
        public String priceDesc;
    }

    public static class Purchase {
        public String productId;
        public String orderId;

        Purchase(String productId, String orderId) {
            this.productId = productId;
            this.orderId = orderId;
        }
    }

    public static class Settings {
        public String purchaseKey;
        public String verifyKey;
        public String restoreKey;
        public boolean debugLog;
        public String sessionId;
    }

    public static final Settings settings = new Settings();

    public static class BillingOptions {
        public static boolean confirmPurchase = true;
    }

    public static class ProgressDialogText {
        public static String message;
    }

    private static Billing instance;

    /** SKUs the store side holds as bought (with order ids); only setStorePurchaseForTest adds. */
    private final Map<String, String> storePurchases = new LinkedHashMap<String, String>();

    private StoreType storeType;
    private Activity activity;
    private BillingListener restoreCallback;
    private boolean restored;
    private ProgressDialog progress;
    private final Set<String> restoredSkus = new LinkedHashSet<String>();
    private final List<Purchase> purchases = new ArrayList<Purchase>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static synchronized Billing getInstance() {
        if (instance == null) {
            instance = new Billing();
        }
        return instance;
    }

    public static void init(Application app, StoreType type) {
        getInstance().storeType = type;
    }

    public static void release() {
        getInstance().dismissProgress();
        getInstance().activity = null;
        getInstance().restoreCallback = null;
    }

    /** Test hook: the store side reports this SKU as bought (with an order id). */
    public static synchronized void setStorePurchaseForTest(String sku, String orderId) {
        getInstance().storePurchases.put(sku, orderId);
    }

    public void init(Activity activity) {
        this.activity = activity;
    }

    public StoreType getStoreType() {
        return storeType;
    }

    public void setRestoreCallback(BillingListener callback) {
        this.restoreCallback = callback;
    }

    public boolean isRestored() {
        return restored;
    }

    /** Asks the store for the bought items; results go to the listener and the restore callback. */
    public void restore(final PurchaseListener listener) {
        showProgress();
        handler.post(new Runnable() {
            @Override
            public void run() {
                PurchaseResult result;
                synchronized (Billing.class) {
                    restoredSkus.clear();
                    purchases.clear();
                    for (Map.Entry<String, String> e : storePurchases.entrySet()) {
                        if (BillingManager.getInstance().findBySku(e.getKey()) != null) {
                            restoredSkus.add(e.getKey());
                            purchases.add(new Purchase(e.getKey(), e.getValue()));
                        }
                    }
                }
                restored = true;
                result = restoredSkus.isEmpty() ? PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM : PurchaseResult.SUCCESS;
                if (restoreCallback != null) {
                    restoreCallback.onRestoreComplete();
                }
                if (listener != null) {
                    listener.onPurchaseResult(result);
                }
            }
        });
    }

    public void purchase(String sku) {
        purchase(sku, null, null);
    }

    /** Buys one SKU. No store is reachable, so unless the store side already holds it, it fails. */
    public void purchase(final String sku, final PurchaseListener listener, Object extra) {
        final BillingManager.Product product = BillingManager.getInstance().findBySku(sku);
        final String orderId;
        synchronized (Billing.class) {
            orderId = product == null ? null : storePurchases.get(sku);
        }
        if (orderId == null) {
            showMessage("Purchase could not be completed: the store is not available.", new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onPurchaseResult(PurchaseResult.FAILED);
                    }
                }
            });
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                restoredSkus.add(sku);
                purchases.add(new Purchase(sku, orderId));
                if (restoreCallback != null) {
                    restoreCallback.onRestoreComplete();
                }
                if (listener != null) {
                    listener.onPurchaseResult(PurchaseResult.SUCCESS);
                }
            }
        });
    }

    /** Store prices can't be fetched here: the listener hears "not loaded" with an empty map. */
    public void loadPrices(Activity activity, List<String> skus, final PriceListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSyncFinished(false, new HashMap<String, ItemPrice>());
            }
        });
    }

    /** SKUs found by the last restore or bought since. */
    public Set<String> getRestoredProductIds() {
        return new LinkedHashSet<String>(restoredSkus);
    }

    /** The same purchases under the product ids they were registered with. */
    public Set<String> getPurchasedProductIds() {
        Set<String> ids = new LinkedHashSet<String>();
        for (String sku : restoredSkus) {
            BillingManager.Product p = BillingManager.getInstance().findBySku(sku);
            if (p != null) {
                ids.add(p.productId);
            }
        }
        return ids;
    }

    public Collection<Purchase> getPurchases() {
        return new ArrayList<Purchase>(purchases);
    }

    public Collection<String> getOwnedItems() {
        return getRestoredProductIds();
    }

    public void showMessage(String message, final Runnable onDismiss) {
        if (activity == null || activity.isFinishing()) {
            if (onDismiss != null) {
                handler.post(onDismiss);
            }
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onDismiss != null) {
                            onDismiss.run();
                        }
                    }
                })
                .show();
    }

    public void dismissProgress() {
        if (progress != null) {
            if (progress.isShowing()) {
                progress.dismiss();
            }
            progress = null;
        }
    }

    private void showProgress() {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dismissProgress();
        progress = new ProgressDialog(activity);
        progress.setMessage(ProgressDialogText.message);
        progress.setCancelable(false);
        progress.show();
    }
}
