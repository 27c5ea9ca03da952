/*
 * Routes the app's analytics hits through one active tracker held by a lazily created singleton.
 * Until initTrackers installs an album tracker, the active tracker is a NullTracker, so every send
 * method quietly discards its hit. Once the album tracker exists it becomes the active one. The
 * screen, event and purchase methods build Google Analytics hit maps and pass them to the active
 * tracker. sendPurchases also sends a JSON summary to a second analytics service.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import android.app.Application;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.util.ArrayList;
import java.util.Collection;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.ssiap.Billing;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {

    private TrackerWrapper tracker;
    /**
     * Indexed by ALBUMS, PLAYGROUND and STORE. A slot stays null when initTrackers got no id for
     * it.
     */
    private TrackerWrapper[] trackers;
    private static AnalyticsManager instance = null;
    public static final int ALBUMS = 0;
    public static final int PLAYGROUND = 1;
    public static final int STORE = 2;

    private AnalyticsManager() {
        this.trackers = new TrackerWrapper[3];

        // Starting with a NullTracker lets send calls made before initTrackers do nothing instead
        // of dereferencing null.
        tracker = new NullTracker();
    }

    public static AnalyticsManager getInstance() {
        // The second null check inside the lock stops two racing threads from each creating an
        // instance.
        if (instance == null) {
            synchronized (AnalyticsManager.class) {
                if (instance == null)
                    instance =
                            new AnalyticsManager();
            }
        }

        return instance;
    }

    /**
     * For example, STORE gives "Main-store". A value outside 0..2 matches no case and sends just
     * "Main-".
     */
    public void sendMainScreen(int viewPosition) {
        StringBuilder builder =
                new StringBuilder("Main-");

        switch (viewPosition) {
            case ALBUMS:
                builder.append("albums");
                break;
            case PLAYGROUND:
                builder.append("playground");
                break;
            case STORE:
                builder.append("store");
                break;
        }

        sendScreen(builder.toString());
    }

    /**
     * A negative id or a null albumId leaves that slot untouched. The constructor is private, so
     * getInstance() here returns this same object.
     */
    public void initTrackers(Application app, int playgroundId, int storeId, String albumId) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(app);

        if (playgroundId >= 0) {
            AnalyticsManager.getInstance().trackers[1] =
                    new TrackerWrapper(analytics.newTracker(playgroundId));
        }

        if (storeId >= 0) {
            AnalyticsManager.getInstance().trackers[2] =
                    new TrackerWrapper(analytics.newTracker(storeId));
        }

        if (albumId != null) {
            AnalyticsManager.getInstance().trackers[0] =
                    new TrackerWrapper(analytics.newTracker(albumId));
        }

        // Only the album tracker is made active. Without an albumId, the earlier tracker (the
        // NullTracker at first) stays in use.
        if (trackers[0] != null) {
            tracker = trackers[0];
        }
    }

public void sendScreen(String title) {
        tracker.sendScreen(title);
        }

public void sendStoreEvent(String action, String label) {
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("Store")
        .setAction(action)
        .setLabel(label)
        .build());
        }

public void sendPurchases(ArrayList<StoreItem> purchased) {
        // Counted once, before the loop. Every item in one batch therefore reports the same first
        // flag and item_num.
        final int before =
        Billing.getInstance().getOwnedItems().size();
final boolean first =
        before == 1;

        for (final StoreItem item : purchased) {
// Commas are dropped as thousands separators, so "1,200" becomes 1200.0. A non-numeric price
// throws NumberFormatException out of the method, and the remaining items are not sent.
final double price =
        Double.parseDouble(item.price.replace(",", ""));
final Product product;
final ProductAction action;
        String storeName = null;
        String category = null;
        String transactionId = null;

        // itemMark 3 maps to Event, 2 to New, and any other value to General.
        if (item.itemMark == 3) {
        category = "Event";
        } else if (item.itemMark == 2) {
        category = "New";
        } else {
        category = "General";
        }

        if (Billing.getInstance().getStoreType() == Billing.StoreType.GoogleStoreV3) {
        storeName = "GoogleStoreV3";
        } else if (Billing.getInstance().getStoreType() == Billing.StoreType.AmazonStore) {
        storeName = "AmazonStore";
        } else if (Billing.getInstance().getStoreType() == Billing.StoreType.SKTStore) {
        storeName = "SKTStore";
        } else {
        // Any other store type is named by its string form after the "ETCStore_" prefix.
        storeName = "ETCStore_" + Billing.getInstance().getStoreType();
        }


        // A transaction id is looked up only on the Google store; elsewhere it stays null. If
        // several purchases share the product id, the last one iterated wins.
        if (Billing.getInstance().getStoreType() == Billing.StoreType.GoogleStoreV3) {
        Collection<Billing.Purchase> purchases = Billing.getInstance().getPurchases();

        if (purchases.size() > 0) {
        for (Billing.Purchase purchase : purchases) {
        if (purchase != null) {
        if (TextUtils.equals(item.bookAppId, purchase.productId)) {
        transactionId = purchase.orderId;
        }
        }
        }
        }
        }

        product = new Product()
        .setId(item.bookAppId)
        .setName(item.getItemName())
        .setCategory(category)
        .setPrice(price)
        .setQuantity(1);

        action = new ProductAction(ProductAction.ACTION_PURCHASE)
        .setTransactionId(transactionId)
        .setTransactionAffiliation(storeName)
        .setTransactionRevenue(price)
        .setTransactionTax(0.0d)
        .setTransactionShipping(0.0d);

// The same product goes in both as an impression in list "ITEM" and as the purchased product.
final HitBuilders.ScreenViewBuilder builder =
        new HitBuilders.ScreenViewBuilder()
        .addImpression(product, "ITEM")
        .addProduct(product)
        .setProductAction(action);

        tracker.send(builder.build());

final double installed =
        DataManager.getInstance().getInstalledTime();
// The install time is in milliseconds and is a double, so the division keeps fractions: 90500 ms
// gives 90.5 seconds.
final double elapsed =
        (System.currentTimeMillis() - installed) / 1000;
        try {
final JSONObject data =
        new JSONObject();
        data.put("event", "purchase_info");
        data.put("first", first);
        data.put("elapsed_time", elapsed);
        data.put("item_num", before);
        // If building the JSON fails, only this extra event is skipped and the loop goes on.
        Analytics.getInstance().sendEvent(data.toString());
        } catch (JSONException ignored) {
        }
        }
        }

public void sendHomeScreen() {
        // No screen name is set here, so the hit carries whatever name the last sendScreen gave
        // the tracker.
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

public void sendAlbumEvent(String action) {
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("MyAlbum")
        .setAction(action)
        .build());
        }

public void sendPlaygroundEvent(String action, String category) {
        tracker.send(new HitBuilders.EventBuilder()
        .setCategory("Playground")
        .setAction(action)
        .setLabel(category)
        .build());
        }
        }
