/*
 * Runs the app's main screen: a vertical RecyclerView whose content is switched between tabs by an
 * EventTypes controller, plus a one-at-a-time queue of startup and resume dialogs. onCreate and
 * onResume call check methods that append Runnables to pendingActions. runPendingAction runs the
 * head only while dialogShowing is false; each action shows something and sets the flag, and its
 * dismiss, cancel or close callback clears the flag and calls runPendingAction again, so dialogs
 * appear in queue order. firstTab is written by several of those checks before onCreate hands it
 * to selectTab. The activity also forwards storage permission requests from EventBus, opens a
 * store preview from a deep link, ties downloads to tab 0 across pause and resume, and exits on a
 * double back press.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import kr.co.sysavan.bodlebookiap.alarm.AlarmScheduler;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.ui.PlaybackLauncher;
import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.gift.GiftDay;
import kr.co.sysavan.bodlebookiap.playground.InstallChecker;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundEventSubscriber;
import kr.co.sysavan.bodlebookiap.promotion.PromotionManager;
import kr.co.sysavan.bodlebookiap.promotion.PromotionRegistry;
import kr.co.sysavan.bodlebookiap.promotion.SharePromotion;
import kr.co.sysavan.bodlebookiap.f.RecommendManager;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftMgr;
import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponRepository;
import kr.co.sysavan.sscoupon.CouponSession;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import kr.co.sysavan.sspatcher.popup.PopupView;
import kr.co.sysavan.view.MaskedView;

public class MainActivity extends Activity {

    private static final String logTag = "MainActivity";
    /**
     * Code returned by uriMatcher for authority "main" with path "store/preview"; onNewIntent
     * switches on it.
     */
    private static final int storePreviewCode = 1;

    /**
     * Built with NO_MATCH as the root code, so any URI other than the registered one matches to
     * NO_MATCH; the static block registers the one route once, at class load.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        uriMatcher.addURI("main", "store/preview", storePreviewCode);
    }

    /**
     * Created in onCreate and shared with tabController and the scroll listener; it is null before
     * that, which is why refreshAdapter checks it.
     */
    private ItemSink adapter;
    private RecyclerView recyclerView;
    /**
     * FIFO queue of deferred UI steps, most of which show one dialog and set dialogShowing. Only
     * runPendingAction removes entries, one per call, so every dialog's close path must call
     * runPendingAction or the queue stops where it is.
     */
    private ArrayList<Runnable> pendingActions = new ArrayList<Runnable>();
    /**
     * Lets onResume tell the first resume after creation apart from later ones when it picks which
     * recommend popup to queue.
     */
    private boolean firstResume = true;
    /**
     * True for the 3 seconds after a first back press; a second back press inside that window
     * exits the app.
     */
    private boolean exitPending = false;
    /**
     * Set when onKeyDown consumes BACK or MENU and cleared in onKeyUp; while set, further key-down
     * events (such as auto-repeat from a held key) go straight to super, so holding a key neither
     * toggles the menu repeatedly nor skips the exit warning.
     */
    private boolean keyHandled = false;
    private View scrollTopButton;
    private OptionMenuView menuPanel;
    /**
     * Tab controller built in onCreate around the adapter; later calls to selectTab switch the
     * list content, and onDestroy unregisters it from EventBus.
     */
    private EventTypes tabController;

    /**
     * Stops checkPromotions, which runs on every resume, from queuing the same promotion again
     * while one is already queued or on screen; the promotion's dismiss listener clears it.
     */
    private boolean promotionShown = false;

    /**
     * Full-screen layer holding an image popup and its mask; null whenever no image popup is
     * shown.
     */
    private RelativeLayout overlayLayout;

    /**
     * Start tab for onCreate's selectTab; -1 means not chosen yet. The gift, share-gift and
     * openStoreFirst paths write 0, and initFirstStartTab fills the value only while it is still
     * -1.
     */
    private int firstTab = -1;
    /**
     * Created during construction on the UI thread, so Runnables posted to it run on the main
     * thread.
     */
    private Handler handler = new Handler();
    private PackageInstallReceiver packageInstallReceiver;

    /**
     * Tab to refresh on the next onResume instead of restarting downloads; -1 means none. Set when
     * a store preview is opened from a deep link.
     */
    private int pendingTab = -1;
    /**
     * Gate for the pending queue: while true, runPendingAction does nothing. Set by each queued
     * step that shows UI and cleared by that UI's close callbacks.
     */
    private boolean dialogShowing = false;

    /**
     * EventBus event asking for the write-storage permission before a book is downloaded. onEvent
     * passes it to requestPermission, which parks the book in pendingItem so
     * onRequestPermissionsResult can start its download once the permission is granted.
     */
    public static class StoragePermissionRequest {
        private BookItem item;

        public StoragePermissionRequest(BookItem item) {
            this.item = item;
        }

        /**
         * Request code 0 is the code onRequestPermissionsResult checks; a second request before
         * the result arrives overwrites pendingItem, so only the latest book is downloaded.
         */
        private void requestPermission(MainActivity activity) {
            activity.pendingItem = item;
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        Log.d(logTag, "onRequestPermissionsResult() called with: requestCode = [" + requestCode + "], permissions = [" + Arrays.toString(permissions) + "], grantResults = [" + Arrays.toString(grantResults) + "]");
        // Only request code 0 with the first result granted starts the download; a denial or an
        // empty result array does nothing, and the book stays in pendingItem.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            DownloadManager.getInstance().startDownload(pendingItem);
            // Redraws the list so the row of the book that started downloading shows its new
            // state.
            refreshAdapter();
        }
    }

    /**
     * Wires the scroll-to-top button: it starts hidden, a click jumps the list to position 0, and
     * the adapter's scroll callback shows it once the list is past position 5.
     */
    private void bindScrollButton(ItemSink adapter) {
        View scrollButton = findViewById(R.id.iv_scroll_to_top);
        scrollButton.setVisibility(View.INVISIBLE);
        scrollButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                recyclerView.getLayoutManager().scrollToPosition(0);
            }
        });
        adapter.setOnScrollListener(new ItemSink.OnScrollListener() {
            @Override
            public void onScrolled(int position, int nRingIndex) {
                // Example: position 6 while the button is hidden shows it with a fade; position 7
                // while it is visible is skipped, so the fade does not restart on every scroll;
                // position 3 hides it without animation.
                boolean top = (position > 5);
                boolean topVisible = (scrollTopButton.getVisibility() == View.VISIBLE);
                if (!top || !topVisible) {
                    setScrollTopVisible(top);
                }
            }
        });
    }

    private BookItem pendingItem;

    /**
     * Shows an image-type popup as an in-layout overlay rather than a dialog. The link and close
     * buttons are wired first, then the overlay, a dim mask and the popup are added to the root
     * layout and focused so the back key reaches the overlay. If no view can be built, the failure
     * is logged and the queue moves on so later dialogs still appear.
     */
    private void showPatcherPopup(final NetworkMonitor.Popup popup) {
        PopupView popupView = NetworkMonitor.getInstance().createPopupView(popup);
        if (popupView != null) {

            if (popup.layout.linkButton != null) {
                final String url = popup.linkUrl;
                popupView.setButtonListener(popup.layout.linkButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The link button clears the overlay and dialogShowing but does not call
                        // runPendingAction; the queue continues from the runPendingAction call at
                        // the end of onResume when the user comes back from the opened link.
                        popup.onLinkClicked();

                        removeOverlay();
                        dialogShowing = false;

                        try {
                            // NEW_TASK plus SINGLE_TOP opens the link in its own task; any
                            // exception, such as no app handling the URI, is only printed.
                            Intent i = new Intent("android.intent.action.VIEW", Uri.parse(url));
                            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                            startActivity(i);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            if (popup.layout.closeButton != null) {
                popupView.setButtonListener(popup.layout.closeButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        popup.onClosed();

                        removeOverlay();

                        dialogShowing = false;
                        runPendingAction();
                    }
                });
            }

            overlayLayout = new RelativeLayout(MainActivity.this);
            // The back key is handled here because the overlay is a plain view and not a dialog;
            // it only receives keys while focused, which the requestFocus call at the end of this
            // branch ensures.
            overlayLayout.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {

                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                        popup.onClosed();

                        removeOverlay();

                        dialogShowing = false;
                        runPendingAction();

                        return true;
                    }
                    return false;
                }
            });

            RelativeLayout rl = (RelativeLayout) findViewById(R.id.test_activity);
            rl.addView(overlayLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


            // Set before onShown so that a queue advance triggered during that callback cannot
            // show a second dialog over the overlay.
            dialogShowing = true;

            popup.onShown();

            // add gray mask
            View maskView = new View(MainActivity.this);
            // Alpha 166 of 255 gives roughly 65% black over the screen behind the popup.
            maskView.setBackgroundColor(Color.argb(166, 0, 0, 0));
            overlayLayout.addView(maskView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));


            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupView.getLayoutParams();

            // A popup whose layout width equals its height is wrapped by MaskedView and added
            // without extra params; any other shape keeps its own params and is centred in the
            // overlay.
            if (params.width == params.height) {

                MaskedView maskedView = new MaskedView(MainActivity.this);

                View contentView = maskedView.wrap(popupView);

                overlayLayout.addView(contentView);
            }
            else {

                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                overlayLayout.addView(popupView, params);
            }

            // Making the overlay focusable in touch mode is what lets requestFocus succeed, so its
            // key listener receives the back key.
            overlayLayout.setFocusableInTouchMode(true);
            overlayLayout.setFocusable(true);
            // swallow clicks on the overlay
            overlayLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });

            overlayLayout.requestFocus();
        }
        else {
            Analytics.getInstance().log("err", "type", "popup_fail", "msg1", popup.id);
            runPendingAction();
        }
    }

    private void showShareGiftDialog(boolean showMessage) {
        // Continues only when claimShareGifts reports that gifts were claimed; rebuildOwnedIds
        // refreshes owned ids so the album tab lists the new items.
        if (ShareGiftMgr.claimShareGifts(this)) {
            DataManager.getInstance().rebuildOwnedIds();

            final AlertDialog dlg = new AlertDialog.Builder(this)
                    .setMessage(R.string.sharegiftsuccess)
                    .setPositiveButton(R.string.confirm, showMessage ? dismissClickListener : null)
                    .setOnCancelListener(showMessage ? cancelListener : null)
                    .create();
            // From onCreate (true), the dialog is queued and the album tab is preselected. From
            // onResume (false), it shows at once and switches the live tab to 0. That dialog has
            // no listeners, so it neither sets dialogShowing nor advances the queue.
            if (showMessage) {

                enqueueAction(new Runnable() {
                    @Override
                    public void run() {
                        dlg.show();
                        dialogShowing = true;
                    }
                });

                firstTab = 0;

            } else {
                // Flags tab 0 as new before switching the live tab to it, so the album shows the
                // gift that was just claimed.
                SelectionState.getInstance().markNew(0);

                tabController.selectTab(this, 0);

                dlg.show();
            }
        }
    }

    /**
     * Showing fades the button in over 500 ms; hiding is immediate.
     */
    private void setScrollTopVisible(boolean visible) {
        scrollTopButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        if (visible) {
            AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
            animation.setDuration(500);
            scrollTopButton.startAnimation(animation);
        }
    }

    /**
     * If billing has not restored purchases yet, queues a step that starts restorePurchases(true)
     * after 1.5 s. That step shows no dialog and leaves dialogShowing false; the restore's done
     * callback calls runPendingAction to continue the queue. If purchases are already restored,
     * tabs 0 and 2 are flagged new and the current tab is refreshed at once.
     */
    private void checkPurchases() {

        if (!Billing.getInstance().isRestored()) {

            enqueueAction(new Runnable() {
                @Override
                public void run() {

                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            restorePurchases(true);
                        }
                    }, 1500);
                }
            });
        }
        else {

            SelectionState.getInstance().markNew(0);
            SelectionState.getInstance().markNew(2);

            EventBus.getDefault().post(new EventTypes.RefreshEvent(this, SelectionState.getInstance().getSelectedIndex()));
        }
    }

    private void showReviewDialog() {
        // markReviewed is called when the dialog is queued, not when it is shown, so the dialog is
        // queued once for each time shouldShowReview becomes true.
        if (DataManager.getInstance().shouldShowReview()) {
            DataManager.getInstance().markReviewed();

            enqueueAction(new Runnable() {
                @Override
                public void run() {

                    Analytics.getInstance().log("show_review_dlg");
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("")
                            .setMessage(R.string.review_dlg_msg)
                            .setPositiveButton(R.string.review_dlg_rate, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    Analytics.getInstance().log("show_review_dlg_yes");
                                    NetworkMonitor.getInstance().openMarket();
                                    // The rate button clears dialogShowing without advancing the
                                    // queue; the next onResume's runPendingAction carries on after
                                    // the market screen returns.
                                    dialogShowing = false;
                                }
                            })
                            .setNegativeButton(R.string.review_dlg_later, dismissClickListener)
                            .setOnCancelListener(cancelListener);

                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialogShowing = true;
                }
            });
        }
    }

    private void showGiftDelivered() {
        // Runs only when gifts were claimed; firstTab is forced to 0 so the album tab opens on the
        // new items, overriding any tab chosen earlier in onCreate.
        if (ShareGiftMgr.claimKakaoGifts(this)) {
            DataManager.getInstance().rebuildOwnedIds();

            enqueueAction(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage("카톡 선물이 지급되었습니다.")
                            .setPositiveButton(R.string.confirm, dismissClickListener)
                            .setOnCancelListener(cancelListener).show();
                    dialogShowing = true;
                }
            });

            firstTab = 0;
        }
    }

    /**
     * Consumes the pending coupon session from AppConfig.coupon. The session is taken and the
     * field nulled inside the queued step, so each coupon is shown once even if this method runs
     * again before the step runs. Its listener posts a tab 0 refresh on close only when
     * onCouponUsed granted a store item, then advances the queue.
     */
    private void showCouponDialog() {
        if (AppConfig.coupon != null) {

            enqueueAction(new Runnable() {
                @Override
                public void run() {

                    CouponSession coupon = AppConfig.coupon;
                    AppConfig.coupon = null;

                    coupon.setListener(new CouponListener() {

                        boolean giftAdded = false;

                        @Override
                        public void onClosed() {
                            if (giftAdded) {
                                EventBus.getDefault().post(new EventTypes.RefreshEvent(MainActivity.this, 0));
                            }

                            dialogShowing = false;
                            runPendingAction();
                        }

                        @Override
                        public boolean onUrlLoading(SSCouponWebView view, String scheme, String uri) {
                            return false;
                        }

                        @Override
                        public boolean onCouponUsed(SSCouponWebView view, CouponRepository.Coupon coupon, String result) {

                            // The coupon's itemId is parsed as a store item id; an id with no
                            // matching store item is only logged and no gift is added.
                            int storeItemId = Integer.parseInt(coupon.itemId);
                            StoreItem item = DataManager.getInstance().getItem(storeItemId);
                            if (item != null) {
                                Logger.info(logTag, "added coupongift " + item.bookId);

                                EventBus.getDefault().post(new StoreEventSubscriber.FreeItemEvent(item));

                                giftAdded = true;

                            } else {
                                Log.e(logTag, "Error! Invalid Store Item id");
                            }

                            return false;
                        }
                    });

                    CouponRepository.show(MainActivity.this, coupon);


                    dialogShowing = true;
                }
            });

            // Posted right away, when the coupon is queued, not when it is shown, so tab 0
            // refreshes before the coupon web view appears.
            EventBus.getDefault().post(new EventTypes.RefreshEvent(this, 0));
        }
    }

    private void checkPromotions() {
        // Runs on every resume: the registry is refreshed first so showPromotionDialog sees the
        // current promotion list.
        PromotionRegistry.getInstance().refresh();

        showPromotionDialog();
    }

    /**
     * Works with no overlay present and leaves overlayLayout null in every case, which is what
     * marks that no image popup is up.
     */
    private void removeOverlay() {
        RelativeLayout rl = (RelativeLayout)findViewById(R.id.test_activity);
        if (overlayLayout != null) {
            overlayLayout.setVisibility(View.GONE);
            overlayLayout.removeAllViews();
            rl.removeView(overlayLayout);
        }
        overlayLayout = null;
    }

    /**
     * Shared by dialog buttons: clears the gate and shows the next queued item. cancelListener and
     * dismissListener below do the same for back-cancels and for any dismissal.
     */
    private DialogInterface.OnClickListener dismissClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            dialogShowing = false;
            runPendingAction();
        }
    };
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            dialogShowing = false;
            runPendingAction();
        }
    };

    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            runPendingAction();
        }
    };

    /**
     * After the gift dialog closes, zh and ja builds check whether any gift day is still unowned;
     * if so a follow-up note is shown whose dismissal advances the queue, and otherwise the queue
     * advances at once.
     */
    private DialogInterface.OnDismissListener giftDismissListener = new DialogInterface.OnDismissListener() {
        public void onDismiss(DialogInterface dialog) {
            dialogShowing = false;
            if (AppConfig.language.equals("zh") || AppConfig.language.equals("ja")) {

                boolean allDrawn = true;
                for (GiftDay giftItem : DataManager.getInstance().gifts) {
                    if (!giftItem.isOwned()) {
                        allDrawn = false;
                        break;
                    }
                }

                if (allDrawn) {
                    runPendingAction();
                }
                else {

                    // The null positive-button listener still dismisses the note, so
                    // dismissListener fires and the queue continues.
                    AlertDialog info_gift = new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.more_gift_tomorrow))
                            .setPositiveButton(getString(R.string.more_gift_tomorrow_yes), null)
                            .create();

                    info_gift.setOnDismissListener(dismissListener);
                    info_gift.show();
                    dialogShowing = true;
                }
            }
            else {
                runPendingAction();
            }
        }
    };

    /**
     * Not queued itself; it is called from inside the patcher step, so it must set dialogShowing
     * itself and relies on its listeners to advance the queue.
     */
    private void showNoticeDialog() {
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(getString(R.string.app_name))
                .setMessage(AppConfig.noticeText)
                .setPositiveButton(R.string.sspatcher_dlg_confirm, dismissClickListener).setOnCancelListener(cancelListener).show();
        dialogShowing = true;
    }

    /**
     * Attaches the network monitor at once but defers the popup decision to a queued step: an
     * image popup becomes an overlay, any other popup type becomes the monitor's own dialog, and
     * with no popup a non-empty notice text is shown; with neither, the step advances the queue so
     * the next item is not blocked.
     */
    private void checkPatcherPopups() {

        NetworkMonitor.getInstance().attach(this);

        enqueueAction(new Runnable() {
            @Override
            public void run() {

                final NetworkMonitor.Popup popup = NetworkMonitor.getInstance().getPopup(false);
                if (popup != null) {

                    if (popup.layout.type == NetworkMonitor.PopupType.Image) {
                        showPatcherPopup(popup);
                    }
                    else {
                        NetworkMonitor.getInstance().setPopupListener(new NetworkMonitor.PopupListener() {
                            @Override
                            public void onFinished(boolean popupActivated) {
                                // An activated popup left the app; the queue goes on when it
                                // resumes.
                                dialogShowing = false;
                                if (!popupActivated) {
                                    runPendingAction();
                                }
                            }
                        });

                        NetworkMonitor.getInstance().createPopupDialog(popup).show();

                        dialogShowing = true;

                        popup.onShown();
                    }
                }
                else {
                    // check text
                    if (AppConfig.noticeText != null && AppConfig.noticeText.length() > 0) {
                        showNoticeDialog();
                    } else {
                        runPendingAction();
                    }

                }
            }
        });
    }

    private void showPromotionDialog() {
        // Promotions are shown only for the ko language in SongMode with the Google store.
        if (AppConfig.language.equals("ko")) {

            if (AppConfig.appMode == AppConfig.AppMode.SongMode && AppConfig.store == Billing.StoreType.GoogleStoreV3) {

                final PromotionManager promotionManager = PromotionManager.getInstance(getApplication());

                // load runs only when promotions are enabled for this context; isFinished then
                // skips everything once all promotion events are over.
                if (PromotionManager.isEnabled(MainActivity.this)) {
                    promotionManager.load();

                    if (!promotionManager.isFinished()) { // check if all promotion events have finished
                        final SharePromotion showPromotion = promotionManager.getActivePromotion();
                        if (showPromotion != null) {

                            // Guards against queuing the same promotion twice across resumes;
                            // reset in the dismiss listener below.
                            if (!promotionShown) {

                                promotionShown = true;

                                enqueueAction(new Runnable() {
                                    @Override
                                    public void run() {

                                        promotionManager.show(MainActivity.this, showPromotion, new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                promotionShown = false;
                                                dialogShowing = false;
                                                runPendingAction();
                                            }
                                        });

                                        dialogShowing = true;
                                    }
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    // Queues an update notice when a newer version is announced; a forced update closes the app.
    // returns false if no version info is available
    private boolean showUpdateNotice() {
        final NetworkMonitor.VersionInfo versionInfo = NetworkMonitor.getInstance().getVersionInfo();
        if (versionInfo == null) {
            return false;
        }

        // Queues nothing unless the announced version is above -1.0, above AppConfig.appVersion
        // and comes with a non-empty message; in every non-null case the method still returns
        // true, and onCreate ignores the result.
        if (versionInfo.version > -1.0 && versionInfo.version > AppConfig.appVersion && versionInfo.message.length() > 0) {

            final String message = versionInfo.message;

            // Forced update: both confirming and cancelling end the app, so this dialog never
            // advances the queue.
            if (versionInfo.forceUpdate == true) {
                enqueueAction(new Runnable() {
                    @Override
                    public void run() {

                        final DialogInterface.OnClickListener exitClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                NetworkMonitor.getInstance().openMarket();

                                // moveTaskToBack, then finish, then killProcess ends the whole
                                // process, not just this screen.
                                moveTaskToBack(true);
                                finish();
                                android.os.Process.killProcess(android.os.Process.myPid());
                            }
                        };

                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(message)
                                .setCancelable(true)
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        moveTaskToBack(true);
                                        finish();
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                })
                                .setPositiveButton(R.string.confirm, exitClick).show();

                        dialogShowing = true;
                    }
                });
            }
            else {

                enqueueAction(new Runnable() {
                    @Override
                    public void run() {

                        // Confirm opens the market and clears the gate without advancing the
                        // queue; cancel and back advance it through the shared listeners.
                        final DialogInterface.OnClickListener confirmClick = new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                NetworkMonitor.getInstance().openMarket();
                                dialogShowing = false;
                            }
                        };

                        new AlertDialog.Builder(MainActivity.this)
                                .setMessage(message)
                                .setPositiveButton(R.string.confirm, confirmClick)
                                .setNegativeButton(R.string.cancel, dismissClickListener)
                                .setOnCancelListener(cancelListener).show();

                        dialogShowing = true;
                    }
                });
            }
        }

        return true;
    }

    /**
     * Picks the start tab only when firstTab is still -1, by user class. No purchases of either
     * count uses the first-user weights; any purchase counted in second uses the paid-user
     * weights; otherwise a free user gets the free-user weights only after enough time since
     * install, else tab 2. A weighted result of 1 becomes 2 while comingSoonBanner is set.
     */
    private void initFirstStartTab() {

        Logger.info(logTag, "initFirstStartTab()");
        if (firstTab == -1) {

            // set default value
            firstTab = 2;

            if (DataManager.getInstance().purchaseCounts.first + DataManager.getInstance().purchaseCounts.second == 0) {
                // First user - 처음시작시 어떤탭으로 할지 정함. 퍼센트 이용.

                Logger.info(logTag, "initFirstStartTab( 1 )");
                firstTab = pickWeightedTab("firstuser_firsttab_rate");
            }
            // Paid User - 유료 구매자
            else if (DataManager.getInstance().purchaseCounts.second > 0) {

                Logger.info(logTag, "initFirstStartTab( 2 )");
                firstTab = pickWeightedTab("paiduser_firsttab_rate");
            }
            // Free User - 무료 구매자
            else {
                long installedGap = (System.currentTimeMillis() - DataManager.getInstance().getInstalledTime()); // msec
                // Missing config gives 0 hours, which makes the threshold 0, so any positive time
                // since install takes the weighted branch.
                long durationHours = DataManager.getInstance().getConfigManager().getIntOrDefault("freeuser_firsttab_store_duration_hours", 0); // hours

                // msec            60s 60min *1000
                long durationGap = durationHours * 60 * 60 * 1000;
                // durationHours is a long, so the products stay in long range. Example: 24 hours
                // gives durationGap 86,400,000 ms; with hasPurchased the threshold becomes
                // 86,400,000 * 120 / 86,400 = 120,000 ms (2 minutes); without it the threshold
                // stays 24 hours.
                if (installedGap > (AppConfig.hasPurchased ? durationGap * 60 * 2 / (24 * 60 * 60) : durationGap)) {

                    // Free user from installed time

                    Logger.info(logTag, "initFirstStartTab( 3 )");
                    firstTab = pickWeightedTab("freeuser_firsttab_rate");
                }
                else {

                    Logger.info(logTag, "initFirstStartTab( 4 )");
                    firstTab = 2;
                }
            }

            // Tab 1 is replaced by tab 2 whenever comingSoonBanner is non-null, whichever branch
            // picked it.
            if (firstTab == 1 && DataManager.getInstance().comingSoonBanner != null) { // coming soon
                firstTab = 2;
            }
        }
    }

    private void initPurchaseManagers() {
        DataManager.getInstance().registerStoreProducts();

        Billing.getInstance().setRestoreCallback(new StoreEventSubscriber.RestoreCallback(this, StoreEventSubscriber.getInstance()));
        Billing.getInstance().init(this);
    }

    private void checkExternalStorage() {
        if (!FileHelper.getInstance().isExternalStorageMounted()) {

            enqueueAction(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.external_storage_not_installed))
                            .setPositiveButton(R.string.confirm, dismissClickListener)
                            .setOnCancelListener(cancelListener).show();
                    dialogShowing = true;
                }
            });
        }
        else if (FileHelper.getInstance().getExternalFreeSpace() < 32 * 1024 * 1024) {
            // less than 32MB left on external storage: show an alert

            enqueueAction(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.external_storage_exceed))
                            .setPositiveButton(R.string.confirm, dismissClickListener)
                            .setOnCancelListener(cancelListener).show();
                    dialogShowing = true;
                }
            });
        }
    }

    // count0     - pick album tab (0) with count0
    // count1     - pick playground tab (1) with count1
    // otherwise  - pick store tab (2) with rest
    int pickWeightedTab(String query) {

        String[] arrFirstTabRate = DataManager.getInstance().getConfigManager().getStringArray(query);
        if (arrFirstTabRate != null) {

            final int[] arrFirstTabAccumulative = { 0, 0, 0};

            // parse
            for (int i = 0; i < arrFirstTabRate.length; ++i) {
                try {
                    arrFirstTabAccumulative[i] = Integer.parseInt(arrFirstTabRate[i]);
                }
                catch (Exception e) {
                    Logger.error(logTag, "", e);
                }
            }

            // accumulate
            for (int i = 1; i < arrFirstTabAccumulative.length; ++i) {
                // Turns the weights into running totals. Example: "30","20","50" becomes 30, 50,
                // 100.
                arrFirstTabAccumulative[i] += arrFirstTabAccumulative[i - 1];
            }

            // A total of 0 would make nextInt throw; forcing it to 1 makes the draw 0, which lands
            // in no band below and returns tab 2.
            if (arrFirstTabAccumulative[2] == 0) // 물먹이기용 코드 임
            {
                arrFirstTabAccumulative[2] = 1;
            }

            // 분포 확인
            Random r = new Random();
            // Draw in [0, total). With totals 30, 50, 100: 0–29 returns 0, 30–49 returns 1, 50–99
            // falls through the loop and returns 2.
            int nFirstTabPos = r.nextInt(arrFirstTabAccumulative[2]);

            // find range
            for (int i = 0; i < arrFirstTabAccumulative.length - 1; ++i) {

                if (nFirstTabPos < arrFirstTabAccumulative[i]) {
                    switch (i) {
                        case 0: return 0;
                        case 1: return 1;
                    }
                    break;
                }
            }
        }

        return 2;
    }


    /**
     * Null-safe, so it can run from a permission result before onCreate has built the adapter.
     */
    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only appends; nothing runs until runPendingAction is called, which happens at the end of
     * onResume and from dialog close callbacks. Synchronized on the activity, like
     * runPendingAction.
     */
    protected synchronized void enqueueAction(Runnable action) {
        pendingActions.add(action);
    }

    public void setMenuOpen(boolean open) {
        // Scrolls the list to the top before opening or closing the menu panel.
        recyclerView.getLayoutManager().scrollToPosition(0);
        menuPanel.setMenuOpen(open);
    }

    void showGiftDialog() {
        // Queues the gift dialog only when GiftDialog reports a pending gift.
        if (GiftDialog.hasPendingGift()) {

            // Set before the tab is selected in onCreate, so a pending gift opens on the album
            // tab.
            firstTab = 0;

            enqueueAction(new Runnable() {
                @Override
                public void run() {

                    GiftDialog dialog = new GiftDialog(MainActivity.this);
                    // giftDismissListener decides whether a follow-up note is needed before the
                    // queue continues.
                    dialog.setOnDismissListener(giftDismissListener);

                    dialog.show();
                    dialogShowing = true;

                    SelectionState.getInstance().markNew(0);
                    // Flags tab 0 as new and switches to it under the dialog, so the album is
                    // showing when the gift dialog closes.
                    tabController.selectTab(dialog.getContext(), 0);
                }
            });
        }
    }

    /**
     * Restores purchases through Billing. readyToStart true is the startup path: a "getting ready"
     * progress text and a silent finish. false is a user-requested restore: it switches to the
     * store tab 2, shows the history-check text and, on success, a result message. Every path
     * except a failed user-requested restore ends in doneRunnable, which dismisses progress, flags
     * tabs 0 and 2 new, refreshes the current tab and advances the queue.
     */
    public void restorePurchases(final boolean readyToStart) {

        if (readyToStart) {
            Billing.ProgressDialogText.message = getString(R.string.info_ready_to_start);
        }
        else {
            tabController.selectTab(this, 2);
            Billing.ProgressDialogText.message = getString(R.string.ssiap_check_bought_history);
        }

        SelectionState.getInstance().setProgress(1);

        Billing.getInstance().restore(new Billing.PurchaseListener() {

            // Returns the success message only if some restored product contains a book that
            // isUnlockedByPurchase still reports locked; a null or empty set, or products whose
            // books are all already unlocked, give the no-history message.
            private String restoreMessage(Set<String> productIds) {

                if (productIds != null && productIds.size() > 0) {
                    DataManager dm = DataManager.getInstance();
                    for (String pid : productIds) {
                        StoreItem item = dm.getItemByProductId(pid);
                        if (item != null) {

                            int nCount = item.includedBookIds.size();

                            // a restored product unlocks a book that was still locked
                            for (int i = 0; i < nCount; ++i) {
                                BookItem book = dm.getTale(item.includedBookIds.get(i));
                                if (!dm.isUnlockedByPurchase(book)) {
                                    return getString(R.string.restore_all_success);
                                }
                            }
                        }
                    }
                }

                return getString(R.string.restore_all_success_but_nohistory);
            }

            @Override
            public boolean onPurchaseResult(Billing.PurchaseResult purchases) {

                // Returned to Billing; true only for a failed user-requested restore.
                boolean showProgress = false;
                Runnable doneRunnable = new Runnable() {
                    public void run() {

                        Billing.getInstance().dismissProgress();

                        SelectionState.getInstance().markNew(0);
                        SelectionState.getInstance().markNew(2);
                        EventBus.getDefault().post(new EventTypes.RefreshEvent(MainActivity.this, SelectionState.getInstance().getSelectedIndex()));

                        runPendingAction();
                    }
                };

                if (purchases == Billing.PurchaseResult.SUCCESS ||
                        purchases == Billing.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    if (readyToStart) {
                        // runOnUiThread runs doneRunnable on the UI thread whatever thread
                        // delivers the purchase result.
                        runOnUiThread(doneRunnable);
                    } else {
                        Billing.getInstance().showMessage(restoreMessage(Billing.getInstance().getRestoredProductIds()), doneRunnable);
                    }
                }
                else {

                    if (readyToStart) {
                        runOnUiThread(doneRunnable);
                    }
                    else {
                        // A failed user-requested restore refreshes the tabs and advances the
                        // queue directly, without dismissProgress, and returns true.
                        SelectionState.getInstance().markNew(0);
                        SelectionState.getInstance().markNew(2);
                        EventBus.getDefault().post(new EventTypes.RefreshEvent(MainActivity.this, SelectionState.getInstance().getSelectedIndex()));
                        showProgress = true;

                        runPendingAction();
                    }
                }

                return showProgress;
            }
        });
    }

    public void checkNetwork() {
        NetworkMonitor.NetworkType networkType = Prefs.getNetworkType();
        // Queues a "not connected" alert when the stored network type is None or Airplane; any
        // other type queues nothing.
        if (networkType == NetworkMonitor.NetworkType.None || networkType == NetworkMonitor.NetworkType.Airplane) {
            enqueueAction(new Runnable() {
                @Override
                public void run() {
                    new AlertDialog.Builder(MainActivity.this)
                            .setMessage(getString(R.string.network_not_connected))
                            .setPositiveButton(getString(R.string.confirm), dismissClickListener)
                            .setOnCancelListener(cancelListener).show();
                    dialogShowing = true;
                }
            });
        }
    }

    /**
     * Runs at most one step per call, and only when none is on screen. The step is removed before
     * it runs, so a step that throws is not retried. A step that shows nothing must call this
     * again itself, or rely on another callback to, or the queue stalls.
     */
    protected synchronized void runPendingAction() {
        if (!pendingActions.isEmpty() && !dialogShowing) {
            Runnable action = pendingActions.remove(0);
            action.run();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = true;
        try {
            // only the first pointer is dispatched
            if (Build.VERSION.SDK_INT < 8 || ev.getPointerId(ev.getActionIndex()) == 0) {
                ret = super.dispatchTouchEvent(ev);
            }
        } catch (Exception e) {
            Logger.error(logTag, "", e);
        }

        return ret;
    }

    public void downloadStoreItems() {
        Prefs.getNetworkType();

        // Nothing happens when downloads are disabled. Otherwise the current download is cancelled
        // first and, 500 ms later, the download manager is activated and resumes the next item if
        // it is idle.
        if (AppConfig.downloadEnabled) {

            BookItem currentItem = DownloadManager.getInstance().getCurrentItem();
            if (currentItem != null) {
                DownloadManager.getInstance().cancelDownload(currentItem);
            }

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                    DownloadManager.getInstance().setActive(true);
                    if (DownloadManager.getInstance().getCurrentItem() == null &&
                            DownloadManager.getInstance().resumeNext()) {

                        BookItem next = DownloadManager.getInstance().findNextPending();
                        // The toast appears only if a next pending item was found and has enough
                        // storage.
                        if (DownloadManager.getInstance().hasEnoughStorage(next)) {
                            Prefs.showToast(R.string.download_data);
                        }
                    }
                }
            }, 500);
        }
    }

    /**
     * Cancels the running download, if any; onPause calls it when leaving tab 0.
     */
    public void clearCurrentItem() {
        BookItem currentItem = DownloadManager.getInstance().getCurrentItem();
        if (currentItem != null)
            DownloadManager.getInstance().cancelDownload(currentItem);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-initialises Prefs with the application context after a configuration change.
        kr.co.sysavan.bodlebookiap.Prefs.init(getApplication());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On recreation, data is refreshed and the album selection rebuilt from the sorted owned
        // ids before any view reads them.
        if (savedInstanceState != null) {
            DataManager.getInstance().refresh();
            MyAlbumSelection.init(this.getApplicationContext(), DataManager.getInstance().getSortedOwnedIds());
        }

        setContentView(R.layout.activity_main);

        Prefs.init(getApplication());

        // The queue is filled in call order, so the network alert comes first, then the storage
        // alert and the update notice; initPurchaseManagers only starts billing. Nothing is shown
        // until onResume calls runPendingAction.
        checkNetwork();
        checkExternalStorage();
        initPurchaseManagers();
        showUpdateNotice();

        EventBus evtBus = EventBus.getDefault();
        PlaybackLauncher playbackLauncher = PlaybackLauncher.getInstance();
        StoreEventSubscriber storeEventSubscriber = StoreEventSubscriber.getInstance();
        PlaygroundEventSubscriber playgroundEvent = PlaygroundEventSubscriber.getInstance();
        // The subscribers are singletons that outlive this activity, so they are registered only
        // if not already registered, since EventBus rejects a second registration of the same
        // subscriber; this activity is a new instance each time and is registered unconditionally.
        if (!evtBus.isRegistered(playbackLauncher)) {
            evtBus.register(playbackLauncher);
        }
        if (!evtBus.isRegistered(storeEventSubscriber)) {
            evtBus.register(storeEventSubscriber);
        }
        if (!evtBus.isRegistered(playgroundEvent)) {
            evtBus.register(playgroundEvent);
        }
        evtBus.register(this);

        // 설치 추적: PACKAGE_ADDED no longer reaches receivers declared in the manifest.
        packageInstallReceiver = new PackageInstallReceiver();
        IntentFilter installFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addDataScheme("package");
        // Registered at runtime with the package scheme so install events arrive while the
        // activity lives; onDestroy unregisters it.
        registerReceiver(packageInstallReceiver, installFilter);

        // The purchase check is skipped while the tutorial is to be shown.
        if (!AppConfig.showTutorial) {
            checkPurchases();
        }

        // Preselects tab 0 only when openStoreFirst is set and nothing has chosen a tab yet.
        if (AppConfig.openStoreFirst && firstTab == -1) {
            firstTab = 0;
        }

        showGiftDialog();
        // Runs after showGiftDialog so a pending gift's tab 0 is kept; initFirstStartTab only
        // assigns when firstTab is still -1.
        initFirstStartTab();

        // The Kakao gift return link (config <p>_aos_executeurl) opens this activity.
        ShareGiftMgr.recordKakaoGiftToken(this);
        showGiftDelivered();
        showShareGiftDialog(true);
        showCouponDialog();
        // firstTab is already set by the first call, so this call only fills an unset tab. The
        // gift calls in between can still force the album tab (0) before selectTab reads it.
        initFirstStartTab();

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // Vertical list with overscroll disabled; the adapter is filled through tabController.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        adapter = new ItemSink();

        tabController = new EventTypes(adapter,
                this,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setMenuOpen(true);
                    }
                });

        // Reads firstTab once; later changes to firstTab have no effect on the tab shown.
        tabController.selectTab(this, firstTab);

        // A null item animator turns off change animations when the tab content is swapped.
        recyclerView.setItemAnimator(null);
        recyclerView.setAdapter(adapter);

        BackgroundMusicPlayer.getInstance().play(MainActivity.this);

        DataManager.getInstance().scheduleLocalPush();

        if (AppConfig.language.equals("zh")) {
            AlarmScheduler.scheduleAlarms(this);
        }

        // Must be assigned before bindScrollButton, because the scroll listener reads this field.
        scrollTopButton = findViewById(R.id.iv_scroll_to_top);
        bindScrollButton(adapter);

        menuPanel = (OptionMenuView) findViewById(R.id.rl_menu_panel);
        View menuBack = findViewById(R.id.iv_btn_menu_back);
        menuBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMenuOpen(false);
            }
        });
        // initViews runs after the back button is wired; LayoutScaler then scales the panel by
        // AppConfig.scale at the end of onCreate.
        menuPanel.initViews(this);

        // Called last in onCreate, so its queued step runs after every earlier startup dialog.
        checkPatcherPopups();

        LayoutScaler.scaleView(AppConfig.scale, menuPanel, true);

    }

    @Subscribe
    public void onEvent(StoragePermissionRequest storagePermissionRequest) {
        storagePermissionRequest.requestPermission(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyHandled) {
            return super.onKeyDown(keyCode, event);
        }

        // Back closes the open menu; otherwise the first press shows an exit toast and arms
        // exitPending for 3 seconds, and a second press inside that window stops music and kills
        // the process.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (menuPanel.isMenuOpen()) {
                setMenuOpen(false);
                keyHandled = true;
                return true;
            } else if (!exitPending) {
                exitPending = true;
                String message = getResources().getString(R.string.exit_program);
                kr.co.sysavan.bodlebookiap.Prefs.showToast(message);
                // Interval equal to the total time, so only onFinish matters: it clears
                // exitPending after 3 seconds.
                new CountDownTimer(3000, 3000) {
                    public void onTick(long millisUntilFinished) {
                    }
                    public void onFinish() {
                        exitPending = false;
                    }
                }.start();
            } else {
                BackgroundMusicPlayer.getInstance().release();

                moveTaskToBack(true);
                finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }
            keyHandled = true;
            return true;
        }

        // Menu toggles the panel and scrolls the list to the top through setMenuOpen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            setMenuOpen(!menuPanel.isMenuOpen());

            keyHandled = true;
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Re-arms onKeyDown for the next press.
        keyHandled = false;
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void onNewIntent(Intent intent) {
        Logger.debug(logTag, "onNewIntent()");
        // singleTask: the Kakao gift return link reaches a running main screen here
        setIntent(intent);
        // Records the gift token from the new intent and claims any delivered gifts before the
        // deep link is handled.
        ShareGiftMgr.recordKakaoGiftToken(this);
        showGiftDelivered();
        Uri data = intent.getData();
        // An intent without data maps to NO_MATCH and opens nothing.
        switch (data == null ? UriMatcher.NO_MATCH : uriMatcher.match(data)){

            case storePreviewCode:
            {
                // A missing or non-numeric item_id opens nothing. pendingTab makes onResume
                // refresh tab 2 when returning from the preview.
                int item_id;
                try {
                    item_id = Integer.parseInt(data.getQueryParameter("item_id"));
                } catch (NumberFormatException e) {
                    break;
                }
                StoreItem item = DataManager.getInstance().getItem(item_id);
                if (item != null) {
                    pendingTab = 2;

                    PackagePreviewActivity.start(this, item.bookId);
                }
            }
            break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the install receiver, the tab controller and this activity; the singleton
        // subscribers registered in onCreate stay registered.
        unregisterReceiver(packageInstallReceiver);
        EventBus.getDefault().unregister(tabController);
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // TtsTimer.report is also called from onResume, so it runs on both sides of every pause.
        TtsTimer.report();

        // Downloads run only while the album tab is selected. They are cancelled here and
        // restarted from onResume via downloadStoreItems.
        if (SelectionState.getInstance().getSelectedIndex() == 0) {
            clearCurrentItem();
        }

        // Hands the root layout to NetworkMonitor while the activity is paused.
        NetworkMonitor.getInstance().setRootLayout((RelativeLayout) findViewById(R.id.rl_main));

        BackgroundMusicPlayer.getInstance().pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fullscreen flags are reapplied on every resume and again on focus changes below.
        Prefs.applyFullscreen(getWindow().getDecorView());
        TtsTimer.report();
        checkPromotions();

        InstallChecker.update(this);

        // A pending preview return refreshes that tab instead of restarting downloads; otherwise
        // downloads restart only while tab 0 is selected, mirroring the cancel in onPause.
        if (pendingTab >= 0) {
            EventBus.getDefault().post(new EventTypes.RefreshEvent(this, pendingTab));
            pendingTab = -1;
        }
        else if (SelectionState.getInstance().getSelectedIndex() == 0) {
            downloadStoreItems();
        }

        // RecommendManager adds its popups to this local list; each is then wrapped so that it
        // sets dialogShowing once it runs from the queue.
        ArrayList<Runnable> popups = new ArrayList<Runnable>();
        if (firstResume) {
            firstResume = false;

            // The first resume queues the active-user popup; later resumes queue the first-week
            // popup. Each is queued so that it sets dialogShowing when it shows.
            RecommendManager.getInstance().enqueueActivePopup(this, dismissListener, popups);
        }
        else {
            RecommendManager.getInstance().enqueueFirstWeekPopup(this, dismissListener, popups);
        }
        for (final Runnable popup : popups) {
            enqueueAction(new Runnable() {
                @Override
                public void run() {
                    popup.run();
                    dialogShowing = true;
                }
            });
        }

        // The review dialog and share gifts are checked on every resume; share gifts claimed here
        // show at once and switch to tab 0.
        showReviewDialog();
        showShareGiftDialog(false);

        BackgroundMusicPlayer.getInstance().resume();


        // Starts or resumes the queue; does nothing if a dialog or overlay is still on screen.
        runPendingAction();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Reapplies fullscreen whenever focus changes, since a dialog or other window taking focus
        // can change the system UI.
        Prefs.applyFullscreen(getWindow().getDecorView());
    }
}
