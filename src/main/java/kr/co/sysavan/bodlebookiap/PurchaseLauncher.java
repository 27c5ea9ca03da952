/*
 * Builds and shows an AlertDialog whose two buttons each post a
 * StoreEventSubscriber.ItemClickEvent on the default EventBus, leaving the purchase flow to
 * whatever handles that event.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.store.StoreItem;

/**
 * The "prefer100" upsell shown before a paid single item is bought: it offers the preferred item
 * (usually a package, whose click opens its preview) with the configured discount text, or goes on
 * with the clicked item, confirmed so that the upsell is not shown again.
 */
public class PurchaseLauncher {

    public static void show(final Context ctx, final StoreItem clickedItem, final StoreItem preferredItem, String discountPercent) {
        // Dismissing the dialog through back or an outside touch posts no event, so neither item
        // is opened.
        new AlertDialog.Builder(ctx)
                .setTitle(preferredItem.getItemName())
                .setMessage(ctx.getString(R.string.prefer100_message, discountPercent))
                .setPositiveButton(R.string.prefer100_package, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Posted unconfirmed, so the preferred item goes through the normal click
                        // handling.
                        EventBus.getDefault().post(new StoreEventSubscriber.ItemClickEvent(ctx, preferredItem));
                    }
                })
                .setNegativeButton(R.string.prefer100_single, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StoreEventSubscriber.ItemClickEvent event = new StoreEventSubscriber.ItemClickEvent(ctx, clickedItem);
                        event.setConfirmed(true);
                        EventBus.getDefault().post(event);
                    }
                })
                .show();
    }
}
