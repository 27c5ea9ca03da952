/*
 * Tests the gift, recommendation, share, coupon, promotion and push flows from a real app start.
 * setUp gives each test its own content server, clears KakaoLinkSender's cached lookup and records
 * every ShadowMediaPlayer that is created, so sound checks can look at the newest one. startApp
 * keeps the MainActivity controller in main; advanceTo uses it to pause and resume while answering
 * the start-up dialog queue until the wanted dialog shows. Alarms are read and fired by hand,
 * notifications are read through Robolectric shadows, and idle then lets the resulting work run.
 */
package kr.co.sysavan.bodlebookiap;

import static kr.co.sysavan.bodlebookiap.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.sysavan.bodlebookiap.f.RecommendDialog;
import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.gift.GiftNotification;
import kr.co.sysavan.bodlebookiap.promotion.EventDialog;
import kr.co.sysavan.bodlebookiap.promotion.PriceDialog;
import kr.co.sysavan.bodlebookiap.promotion.PromotionNotification;
import kr.co.sysavan.bodlebookiap.promotion.SurveyDialog;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftMgr;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspush.LocalPushInfo;
import kr.co.sysavan.sspush.PushManager;
import kr.co.sysavan.sspush.SSLocalPush;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubserver.ContentServer;

/**
 * Daily gifts, recommendations, share gifts, coupons, local and remote push, from the app's start
 * against the stand-ins (content server, billing, push, coupons).
 */
@RunWith(RobolectricTestRunner.class)
public class GiftPromoTest {
    /**
     * Started in setUp and stopped in tearDown, so each test has its own server on the same port.
     */
    private ContentServer server;
    /**
     * Controller of the main screen from the last startApp; it is null until startApp runs, and
     * advanceTo, overlay and the tests pause and resume it.
     */
    private ActivityController<MainActivity> main;
    /**
     * Filled by the create listener in creation order, so the last element is the newest player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        // Every sound reports 500 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // startServer waits for the port, so it relies on the previous test's server having been
        // stopped in tearDown.
        server = startServer();
        newProcess();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        newProcess();
    }

    /** KakaoTalk is looked up once a process (KakaoLinkSender): each test is a new process. */
    private static void newProcess() throws Exception {
        // The static field is set to null through reflection so the next lookup runs again and
        // sees the resolve infos this test registers.
        java.lang.reflect.Field cached = KakaoLinkSender.class.getDeclaredField("available");
        cached.setAccessible(true);
        cached.set(null, null);
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Launcher IntroView -> cover (sync) -> MainActivity. */
    private MainActivity startApp() throws Exception {
        // Uses afterCover with a throwaway list, so only main's controller is kept.
        main = Robolectric.buildActivity(MainActivity.class, afterCover()).setup();
        idle(1000);
        return main.get();
    }

    /** Answers the start-up dialogs before the wanted one (later/cancel), resuming when the queue waits. */
    private <T extends Dialog> T advanceTo(Class<T> wanted) throws Exception {
        // Gives up after 12 rounds, each followed by 300 ms of looper time.
        for (int i = 0; i < 12; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            // getLatestDialog also returns dialogs that were already dismissed, so a match must
            // still be showing.
            if (wanted.isInstance(d) && d.isShowing()) {
                return wanted.cast(d);
            }
            if (d instanceof AlertDialog && d.isShowing()) {
                // Prefers the negative button to decline an offer; a missing or hidden negative
                // falls back to the positive, as on single-button notices.
                Button b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_NEGATIVE);
                if (b == null || b.getVisibility() != View.VISIBLE) {
                    b = ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE);
                }
                b.performClick();
            } else if (d != null && d.isShowing()) {
                d.dismiss();
            } else if (overlay() != null) {
                // the server's image popup: closed with BACK
                overlay().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
            } else {
                // With nothing on screen, a pause and resume gives the app's resume-time queue a
                // chance to show its next popup.
                main.pause().resume();
            }
            idle(300);
        }
        throw new AssertionError("no " + wanted.getSimpleName() + " shown");
    }

    private View overlay() throws Exception {
        // Reads the private overlay field through reflection; null means no image popup is
        // attached.
        java.lang.reflect.Field f = MainActivity.class.getDeclaredField("overlayLayout");
        f.setAccessible(true);
        return (View) f.get(main.get());
    }

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static String target(PendingIntent pending) {
        // Gives the class the pending intent targets; it throws if the saved intent has no
        // component.
        return shadowOf(pending).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void dueGiftIsClaimedByGiftDialogAndNextGiftNotifiesAt0930() throws Exception {
        startApp();
        DataManager dm = DataManager.getInstance();
        // Stopping at the dialog without clicking shows that the claim already happened when the
        // dialog appeared.
        advanceTo(GiftDialog.class);
        // the day-1 gift (item 5, book 105) is claimed into the album; day 2 (item 6) waits
        assertTrue(dm.getItem(5).owned);
        assertTrue(dm.isItemBought(5));
        assertFalse(dm.gifts.get(1).isDue());

        ShadowAlarmManager.ScheduledAlarm dayTwo = null;
        // When several gift alarms are scheduled, the last one listed is kept.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (target(a.operation).equals(GiftNotification.class.getName())) {
                dayTwo = a;
            }
        }
        assertNotNull("no gift alarm", dayTwo);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(dayTwo.triggerAtTime);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        // Only the day of the year is compared with tomorrow; the hour and minute checks pin
        // 09:30.
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        // Index 1 of the gifts, the second day, travels in the alarm's "day" extra.
        assertEquals(1, shadowOf(dayTwo.operation).getSavedIntent().getIntExtra("day", -1));

        // Firing sends the pending intent; idle then lets the receiver post the notification and
        // start the sound.
        alarms().fireAlarm(dayTwo);
        idle(200);
        Notification posted = shadowOf(notifications()).getNotification(200);
        assertNotNull(posted);
        assertEquals(app().getString(R.string.giftpushmsg_song), shadowOf(posted).getContentText().toString());
        assertEquals(IntroView.class.getName(), target(posted.contentIntent));
        // The newest media player is the notification's sound, and it is playing.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    @Test
    public void giftAlarmOfTheFirstDayPostsNothing() {
        // day 0 is given at once by the gift dialog: its 09:30 alarm (before 09:30) shows nothing
        Intent day0 = new Intent(app(), GiftNotification.class).putExtra("day", 0);
        // Calls the receiver directly, with no app start, for day 0.
        new GiftNotification().onReceive(app(), day0);
        assertNull(shadowOf(notifications()).getNotification(200));
    }

    @Test
    public void recommendationPopupAtFifthPlayBuysThroughBilling() throws Exception {
        startApp();
        advanceTo(GiftDialog.class).dismiss();
        // week 0's popup comes on a resume at the fifth play
        for (int i = 0; i < 5; i++) {
            // Counts plays directly instead of playing five books.
            DataManager.getInstance().incrementPlayCount();
        }
        // The popup's play-count check runs on resume, so this pause and resume triggers it.
        main.pause().resume();
        RecommendDialog popup = advanceTo(RecommendDialog.class);
        // the banner's buy and close buttons lie on the (landscape) screen
        for (int id : new int[] {R.id.recommend_popup_buy_button, R.id.recommend_popup_close_button}) {
            android.widget.RelativeLayout.LayoutParams lp =
                    (android.widget.RelativeLayout.LayoutParams) popup.findViewById(id).getLayoutParams();
            // The longer screen side is taken as the width and the shorter as the height, so the
            // check holds whatever the orientation.
            assertTrue(lp.leftMargin + lp.width <= Math.max(AppConfig.screenWidth, AppConfig.screenHeight));
            assertTrue(lp.topMargin + lp.height <= Math.min(AppConfig.screenWidth, AppConfig.screenHeight));
        }
        // the price box is half the scaled buy button high, as its text
        assertEquals(popup.findViewById(R.id.recommend_popup_buy_button).getLayoutParams().height / 2,
                popup.findViewById(R.id.recommend_popup_price_layout).getLayoutParams().height);
        popup.findViewById(R.id.recommend_popup_buy_button).performClick();
        idle(300);
        // the billing stand-in answers unpaid: its message, then the popup closes unbought
        AlertDialog billing = null;
        // Scans every shown dialog, because the billing message may not be the latest one.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage())
                    .startsWith("Purchase could not be completed")) {
                billing = (AlertDialog) d;
            }
        }
        assertNotNull("no billing answer", billing);
        billing.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(300);
        assertFalse(popup.isShowing());
        assertFalse(DataManager.getInstance().isItemBought(4));
    }

    @Test
    public void shareGiftSharesTextThroughChooserAndIsGrantedOnReturn() throws Exception {
        // Registers one app for plain-text SEND so the share has a target to open.
        ResolveInfo share = new ResolveInfo();
        share.activityInfo = new ActivityInfo();
        share.activityInfo.packageName = "com.example.talk";
        share.activityInfo.name = "com.example.talk.Share";
        share.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        share.activityInfo.applicationInfo.packageName = "com.example.talk";
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), share);

        MainActivity activity = startApp();
        advanceTo(GiftDialog.class).dismiss();
        List<ShareGiftMgr.ShareGiftItem> cards = ShareGiftMgr.listGiftItems(activity);
        assertEquals(1, cards.size());
        // The single card is for store item 2.
        assertEquals(2, cards.get(0).storeItemId);

        ShareGiftMgr.showShareDialog(activity, cards.get(0));   // the album card's tap
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Share with a friend to get a gift", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.example.talk.Share", sent.getComponent().getClassName());
        assertEquals("Look at this app", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(DataManager.getInstance().isItemBought(2));

        // The grant comes on the resume after sharing, not when the share intent is sent.
        main.pause().resume();   // back from the share
        idle(300);
        assertTrue(DataManager.getInstance().isItemBought(2));
        assertEquals(activity.getString(R.string.sharegiftsuccess),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // Once item 2 is granted, its card is no longer listed.
        assertTrue(ShareGiftMgr.listGiftItems(activity).isEmpty());
    }

    @Test
    public void rankedChooserOpensTheFirstListedAppWithoutAList() {
        // A bare Activity is enough; the chooser needs no app start.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        for (String pkg : new String[] {"com.example.mail", "com.example.talk"}) {
            ResolveInfo ri = new ResolveInfo();
            ri.activityInfo = new ActivityInfo();
            ri.activityInfo.packageName = pkg;
            ri.activityInfo.name = pkg + ".Send";
            ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
            ri.activityInfo.applicationInfo.packageName = pkg;
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_SEND).setType("text/plain"), ri);
        }
        final String[] chosen = new String[1];
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        // "com.example.t" begins com.example.talk but not com.example.mail. The callback receives
        // the package that is opened directly, with no list shown.
        ShareChooser.showShareChooser(activity, send, 0, null, new String[] {"com.example.t"}, false,
                (c, intent, code, pkg) -> chosen[0] = pkg);
        assertEquals("com.example.talk", chosen[0]);

        // unlisted apps (rank 999) are offered in a list
        chosen[0] = null;
        send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        ShareChooser.showShareChooser(activity, send, 0, null, new String[] {"org.other"}, false,
                (c, intent, code, pkg) -> chosen[0] = pkg);
        // Neither package starts with "org.other", so the callback never runs and a list dialog
        // shows instead.
        assertNull(chosen[0]);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void menuCouponGrantsAValidCodeAndRefusesAnInvalidOne() throws Exception {
        MainActivity activity = startApp();
        advanceTo(GiftDialog.class).dismiss();
        idle(300);
        activity.findViewById(R.id.btn_coupon).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        View body = entry.getWindow().getDecorView();
        // The coupon dialog's fields are found by view tag inside its decor view.
        EditText code = (EditText) body.findViewWithTag("coupon_code");
        TextView status = (TextView) body.findViewWithTag("coupon_status");

        code.setText("NOT-A-CODE");
        body.findViewWithTag("coupon_apply").performClick();
        // 1500 ms of looper time lets the coupon request go to the server and the status text
        // update.
        idle(1500);
        assertEquals("This coupon code is not valid.", status.getText().toString());

        assertFalse(DataManager.getInstance().isItemBought(2));
        code.setText("WELCOME2");
        body.findViewWithTag("coupon_apply").performClick();
        idle(1500);
        assertTrue(DataManager.getInstance().isItemBought(2));
        // The server logs the exact request line, including the app's book id.
        assertTrue(server.getRequests().contains("GET /coupon?code=WELCOME2&book_id=" + AppConfig.bookId));
        // The granted coupon is stored first in the repository, with item id "2".
        assertEquals("2", kr.co.sysavan.sscoupon.CouponRepository.getCoupons().get(0).itemId);
    }

    @Test
    @Config(qualifiers = "zh")
    public void noVisitRemindersAndMonthlyAlarmsAreScheduledAndPostedWhenDue() throws Exception {
        startApp();
        List<Integer> ids = new ArrayList<Integer>();
        for (LocalPushInfo p : SSLocalPush.getScheduledPushes(app())) {
            ids.add(p.getData().getInt("id"));
        }
        assertTrue(ids.contains(2000) && ids.contains(2001));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        // The id is 5000 plus next month's zero-based Calendar index; for example, in December
        // next month is January (0), which gives 5000.
        int monthly = 5000 + next.get(Calendar.MONTH);
        assertTrue(ids.toString(), ids.contains(monthly));
        for (int m = 0; m < 12; m++) {
            assertTrue(ids.contains(5000 + m));
        }

        ShadowAlarmManager.ScheduledAlarm reminder = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (shadowOf(a.operation).getSavedIntent().getIntExtra("sslocalpush_id", -1) == 2000) {
                reminder = a;
            }
        }
        // Integer division truncates, so a trigger just under seven full days away gives 6, which
        // the check allows.
        long days = (reminder.triggerAtTime - System.currentTimeMillis()) / (24 * 3600 * 1000L);
        assertTrue("7 days: " + days, days == 6 || days == 7);
        alarms().fireAlarm(reminder);
        idle(200);
        // The notification is posted under the same id as the push, 2000.
        Notification posted = shadowOf(notifications()).getNotification(2000);
        assertEquals(app().getString(R.string.no_visit_7days_song), shadowOf(posted).getContentText().toString());
        assertEquals(IntroView.class.getName(), target(posted.contentIntent));
    }

    @Test
    public void pushedMessagePlaysTheSoundAndPostsItsNotification() {
        Bundle message = new Bundle();
        message.putString("message", "New songs are here");
        // handleMessage returns true when it handled the bundle; no app start is needed.
        assertTrue(PushManager.handleMessage(app(), message));
        List<Notification> all = shadowOf(notifications()).getAllNotifications();
        assertEquals(1, all.size());
        assertEquals("New songs are here", shadowOf(all.get(0)).getContentText().toString());
        assertEquals(IntroView.class.getName(), target(all.get(0).contentIntent));
        assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
    }

    /**
     * Same registration as in the share tests, but for any intent, including ones with a data URI.
     */
    private static void addTarget(Intent intent, String pkg) {
        ResolveInfo ri = new ResolveInfo();
        ri.activityInfo = new ActivityInfo();
        ri.activityInfo.packageName = pkg;
        ri.activityInfo.name = pkg + ".Send";
        ri.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        ri.activityInfo.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).addResolveInfoForIntent(intent, ri);
    }

    /** The shown view with this text (or the tile holding it) is clicked. */
    private static void click(View root, String text) {
        View v = find(root, text);
        assertNotNull("nothing shows " + text, v);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(500);
    }

    private static View find(View v, String text) {
        // Unlike the album test's search, a hidden view cuts off its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares the characters, so styled or spanned text still matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    /**
     * A ko device during the share slot of song 31 (2014-11-28 12:00-15:00): instrumented, the
     * promotion classes read Robolectric's clock, set here.
     */
    @Test
    @Config(qualifiers = "ko", instrumentedPackages = "kr.co.sysavan.bodlebookiap.promotion")
    public void sharePromotionDialogSharesGrantsItsSongAndNotifiesTheNextSlot() throws Exception {
        Calendar slot = Calendar.getInstance();
        slot.set(2014, Calendar.NOVEMBER, 28, 13, 0, 0);
        // Robolectric's SystemClock sets its clock here, one hour into the slot;
        // setCurrentTimeMillis returns true when the time was accepted.
        assertTrue(android.os.SystemClock.setCurrentTimeMillis(slot.getTimeInMillis()));
        addTarget(new Intent(Intent.ACTION_SEND).setType("text/plain"), "com.example.talk");
        startApp();
        EventDialog promo = advanceTo(EventDialog.class);
        assertFalse(DataManager.getInstance().isItemBought(7));
        promo.findViewById(R.id.btn_event_dialog_share_button).performClick();
        idle(300);
        // shared: the song's store item is granted and the chooser lists the share targets
        assertFalse(promo.isShowing());
        assertTrue(DataManager.getInstance().isItemBought(7));
        // The flag, keyed by slot and song, is set once the share button is clicked.
        assertTrue(Prefs.getBoolean("promotion_201411281200_31", false));
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // the later slot of the song (11-29 18:00) was set as a notification
        ShadowAlarmManager.ScheduledAlarm next = null;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
            if (target(a.operation).equals(PromotionNotification.class.getName())) next = a;
        }
        assertNotNull("no promotion alarm", next);
        slot.set(2014, Calendar.NOVEMBER, 29, 18, 0, 0);
        // The Calendar keeps the milliseconds from getInstance, since set does not clear them, so
        // both times are compared in whole seconds.
        assertEquals(slot.getTimeInMillis() / 1000, next.triggerAtTime / 1000);
        alarms().fireAlarm(next);
        idle(200);
        // The promotion notification is posted under id 100.
        Notification posted = shadowOf(notifications()).getNotification(100);
        assertNotNull(posted);
        assertEquals(IntroView.class.getName(), target(posted.contentIntent));
    }

    @Test
    public void promotionSharedEarlierIsGrantedOnResume() throws Exception {
        // as SharePromotion.markClicked keeps it for the slot of song 31
        Prefs.putBoolean("promotion_201411281200_31", true);
        startApp();
        assertTrue(DataManager.getInstance().getItem(7).owned);
        // Song 31 is now among the owned ids.
        assertTrue(DataManager.getInstance().getSortedOwnedIds().contains(31));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void zhPaidSongOffersThePackagePriceAndBuysThroughBilling() throws Exception {
        MainActivity activity = startApp();
        advanceTo(GiftDialog.class).dismiss();
        idle(300);
        Dialog more = ShadowDialog.getLatestDialog();
        // A further start-up notice may follow the gift; if one shows, it is accepted so the store
        // tab can be clicked.
        if (more instanceof AlertDialog && more.isShowing()) ((AlertDialog) more).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        View root = activity.getWindow().getDecorView();
        // The store tab is found by its label, then the song by its price text.
        click(root, activity.getString(R.string.main_tab_store));
        click(root, "$1.99");
        // the prefer100 upsell first; keeping the single song brings the zh package offer
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(300);
        PriceDialog offer = (PriceDialog) ShadowDialog.getLatestDialog();
        // The three prices are read from the offer dialog's text views.
        assertEquals("$14.99", text(offer, R.id.tv_price_before));
        assertEquals("$9.99", text(offer, R.id.tv_price_after));
        assertEquals("$1.99", text(offer, R.id.tv_price_single));
        offer.findViewById(R.id.btn_buy_pkg108).performClick();
        idle(300);
        assertFalse(offer.isShowing());
        // the billing stand-in answers unpaid
        assertTrue(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())
                .startsWith("Purchase could not be completed"));
        // Item 10000 stays unowned after the unpaid answer.
        assertFalse(DataManager.getInstance().getItem(10000).owned);
    }

    /** Billing's restore callback also ends a purchase; a menu restore (progress 1) shows no survey. */
    @Test
    public void purchaseRecordedByTheRestoreCallbackOpensTheSurvey() throws Exception {
        MainActivity activity = startApp();
        advanceTo(GiftDialog.class).dismiss();
        idle(300);
        View root = activity.getWindow().getDecorView();
        click(root, activity.getString(R.string.main_tab_store));
        click(root, "$1.99");
        // Sets a purchase for Billing to report, so its restore callback records song_item_3.
        Billing.setStorePurchaseForTest("song_item_3", "order-1");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(500);
        // Item 3 is owned through the restore path alone.
        assertTrue(DataManager.getInstance().getItem(3).owned);
        SurveyDialog survey = (SurveyDialog) ShadowDialog.getLatestDialog();
        assertTrue(survey.isShowing());
        // The survey's WebView is the first child of the dialog's content frame.
        android.webkit.WebView page = (android.webkit.WebView)
                ((android.view.ViewGroup) survey.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/survey.html", shadowOf(page).getLastLoadedUrl());
        // Also checks that the loaded page is really served by the test server.
        assertEquals(200, served(shadowOf(page).getLastLoadedUrl()));
    }

    @Test
    public void kakaoInviteSendsATokenAndItsReturnLinkGrantsTheGift() throws Exception {
        // Registers an app for the kakaolink URI so the app finds a target for the invite.
        addTarget(new Intent(Intent.ACTION_SEND, android.net.Uri.parse("kakaolink://sendurl")), "com.kakao.talk");
        MainActivity activity = startApp();
        advanceTo(GiftDialog.class).dismiss();
        // with KakaoTalk the invite's gift item is off the store and its card comes first
        assertEquals(2, DataManager.getInstance().getItem(8).itemState);
        ShareGiftMgr.ShareGiftItem card = ShareGiftMgr.listGiftItems(activity).get(0);
        assertEquals(ShareGiftMgr.ShareType.KakaoLink, card.type);
        ShareGiftMgr.showShareDialog(activity, card);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Invite a friend on KakaoTalk to get a gift", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(200);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        android.net.Uri link = sent.getData();
        assertEquals("kakaolink", link.getScheme());
        assertEquals("Come and sing with me", link.getQueryParameter("msg"));
        String execute = new org.json.JSONObject(link.getQueryParameter("metainfo"))
                .getJSONArray("metainfo").getJSONObject(0).getString("executeurl");
        assertTrue(execute, execute.startsWith("sysavan-bodlebookiap://main?kakaogifttoken="));
        assertFalse(DataManager.getInstance().isItemBought(8));

        // the link in the chat opens the running main screen
        Intent back = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(execute));
        back.addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes the browsable return link to MainActivity.
        assertEquals(MainActivity.class.getName(),
                app().getPackageManager().resolveActivity(back, 0).activityInfo.name);
        // A link delivered to the running screen arrives as pause, newIntent, resume, the same
        // order Android uses.
        main.pause();
        main.newIntent(back);
        main.resume();
        idle(300);
        // The grant happens on that resume, before any dialog is answered.
        assertTrue(DataManager.getInstance().isItemBought(8));
        // after the server's image popup (closed with BACK), the queue tells of the gift
        overlay().dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        idle(300);
        boolean told = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // Any showing AlertDialog with exactly this message passes; |= keeps the result true
            // once one matches.
            told |= d.isShowing() && d instanceof AlertDialog
                    && "카톡 선물이 지급되었습니다.".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
        }
        assertTrue(told);
    }
}
