/*
 * Drives the app under Robolectric against a stub content server started for each test: tests
 * build the launch intent with afterCover, open activities, click views and check started intents,
 * preference flags, shown texts, the sent Google Analytics hits and the events queued in the
 * patcher's Analytics. queuedStats reads that queue by reflection, also checking it targets
 * AppConfig.statsUrl, and lastStats picks the newest event of a name. tearDown stops the server
 * and puts billing back on GoogleStoreV3, since one test switches to NStore.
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
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspagree.AgreeDialog;
import kr.co.sysavan.sspagree.SSSimpleAgree;
import kr.co.sysavan.sspatcher.Analytics;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ContentServer;

/**
 * The agreement screens (NStore start, AgreeDialog), the notice page from the menu, the
 * Google Analytics hits of the start, the store and a purchase, and the play-time intervals.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreeAnalyticsTest {
    private ContentServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Restores the default store because the NStore test changes AppConfig and Billing, which
        // decide where afterCover leads in later tests.
        AppConfig.store = Billing.StoreType.GoogleStoreV3;
        Billing.init(RuntimeEnvironment.getApplication(), AppConfig.store);
    }

    private static MainActivity startApp() throws Exception {
        // setup() takes the activity to the resumed state; idle(500) then gives the start-up work
        // time to run before the test looks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, afterCover()).setup().get();
        idle(500);
        return main;
    }

    private static String raw(int id) throws Exception {
        // Read as UTF-8 so the expected text compares exactly with what the screens show.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stats events waiting for the stats server (the sspatcher client keeps them queued). */
    @SuppressWarnings("unchecked")
    private static java.util.List<String> queuedStats() throws Exception {
        // Both fields are read by reflection from the Analytics singleton.
        java.lang.reflect.Field url = Analytics.class.getDeclaredField("serverUrl");
        java.lang.reflect.Field queue = Analytics.class.getDeclaredField("queue");
        url.setAccessible(true);
        queue.setAccessible(true);
        assertEquals(AppConfig.statsUrl, url.get(Analytics.getInstance()));
        return (java.util.List<String>) queue.get(Analytics.getInstance());
    }

    @Test
    public void nstoreStartShowsTheAgreementUntilAgreed() throws Exception {
        // Switched before afterCover so that the start leads to the agreement screen instead of
        // the main screen.
        AppConfig.store = Billing.StoreType.NStore;
        Billing.init(RuntimeEnvironment.getApplication(), Billing.StoreType.NStore);

        Intent first = afterCover();
        assertEquals(SSSimpleAgree.class.getName(), first.getComponent().getClassName());
        SSSimpleAgree agree = Robolectric.buildActivity(SSSimpleAgree.class, first).setup().get();
        assertEquals(raw(R.raw.simple_service), ((TextView) agree.findViewById(R.id.tv_service)).getText().toString());
        assertEquals(raw(R.raw.simple_privacy), ((TextView) agree.findViewById(R.id.tv_privacy)).getText().toString());
        // The agreement flag stays false until the agree button is pressed.
        assertFalse(Prefs.getBoolean(AppConfig.EULA_KEY, false));

        agree.findViewById(R.id.btn_agree).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(agree).getNextStartedActivity().getComponent().getClassName());
        assertTrue(agree.isFinishing());
        assertTrue(Prefs.getBoolean(AppConfig.EULA_KEY, false));

        // the next start goes straight to the main screen
        assertEquals(MainActivity.class.getName(), afterCover().getComponent().getClassName());
    }

    @Test
    public void agreeDialogShowsBothTextsAndNeedsBothBoxes() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout parent = new FrameLayout(host);
        host.setContentView(parent);
        AgreeDialog dialog = new AgreeDialog(host, parent);
        // A one-slot array lets the lambda record the answer; null means the listener was never
        // called.
        final Boolean[] result = {null};
        dialog.setListener(agree -> result[0] = agree);

        assertEquals(raw(R.raw.service), ((TextView) parent.findViewById(R.id.service_text)).getText().toString());
        assertEquals(raw(R.raw.privacy), ((TextView) parent.findViewById(R.id.privacy_text)).getText().toString());

        ((CheckBox) parent.findViewById(R.id.check_service_policy)).performClick();
        // performClick runs the click handler even on a disabled view, so this checks that the
        // dialog itself refuses, shows the toast and leaves the listener uncalled.
        assertFalse(parent.findViewById(R.id.button_ok).isEnabled());
        parent.findViewById(R.id.button_ok).performClick();
        assertNull(result[0]);
        assertEquals("모든 약관의 동의하여야합니다.", ShadowToast.getTextOfLatestToast());

        ((CheckBox) parent.findViewById(R.id.check_privacy_policy)).performClick();
        assertTrue(parent.findViewById(R.id.button_ok).isEnabled());
        parent.findViewById(R.id.button_ok).performClick();
        assertEquals(Boolean.TRUE, result[0]);
        // Agreeing removes the dialog's views from the parent.
        assertEquals(0, parent.getChildCount());
    }

    @Test
    public void parentsButtonOpensTheNoticePage() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btn_parents).performClick();
        // The menu tap must leave a go_notice event as the newest queued stats entry.
        java.util.List<String> stats = queuedStats();
        assertTrue(stats.get(stats.size() - 1).contains("\"event\":\"go_notice\""));
        Intent notice = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(AppConfig.getNoticeUrl(), notice.getStringExtra("url"));

        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, notice).setup().get();
        // The first child of the content view is taken to be the WebView that loaded the page.
        WebView page = (WebView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(AppConfig.getNoticeUrl(), shadowOf(page).getLastLoadedUrl());
        // The notice URL must point at the stub server, and served must report 200 for it.
        assertEquals(server.getBaseUrl() + "notices/bodlebook.html", AppConfig.getNoticeUrl());
        assertEquals(200, served(AppConfig.getNoticeUrl()));
    }

    @Test
    public void coverScreenAndStoreTapReachTheTracker() throws Exception {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // The hit count before the start limits the search to hits sent by this start; the last
        // Cover screenview found is kept.
        int before = ga.getSentHits().size();
        MainActivity main = startApp();

        Map<String, String> cover = null;
        for (Map<String, String> hit : ga.getSentHits().subList(before, ga.getSentHits().size())) {
            if ("screenview".equals(hit.get("&t")) && "Cover".equals(hit.get("&cd"))) {
                cover = hit;
            }
        }
        assertNotNull("no Cover screen hit", cover);
        // The hit must carry the tracking id from the app's cfg_ga_tracking_id resource.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.cfg_ga_tracking_id), cover.get("&tid"));

        // a tap on a paid store tile
        EventBus.getDefault().post(new StoreEventSubscriber.ItemClickEvent(main, DataManager.getInstance().getItem(3)));
        // Read right after posting, without idling, so the Store event for item 3 must already be
        // the newest hit.
        Map<String, String> tap = ga.getSentHits().get(ga.getSentHits().size() - 1);
        assertEquals("Store", tap.get("&ec"));
        assertEquals("purchase_item", tap.get("&ea"));
        assertEquals("song_item_3", tap.get("&el"));
    }

    /** The last queued stats event named event. */
    private static JSONObject lastStats(String event) throws Exception {
        java.util.List<String> stats = queuedStats();
        // Walks from the newest end, so the latest event of that name is returned; when none
        // exists the test fails, listing the whole queue.
        for (int i = stats.size() - 1; i >= 0; i--) {
            JSONObject json = new JSONObject(stats.get(i));
            if (event.equals(json.optString("event"))) return json;
        }
        throw new AssertionError("no " + event + " event in " + stats);
    }

    @Test
    public void timeAwayFromTheMainScreenIsSentAsAPlayTimeInterval() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, afterCover()).setup();
        idle(500);
        long before = System.currentTimeMillis();
        main.pause();
        Thread.sleep(2300);                  // the app's timer reads the wall clock
        main.resume();
        long away = System.currentTimeMillis() - before;
        // whole seconds, truncated: at least the 2.3 s slept, at most the time measured around it
        long stime = lastStats("tts").getLong("stime");
        // With away measured as 2350 ms the upper bound is 2, so stime must then be exactly 2.
        assertTrue(stime + " s for " + away + " ms", stime >= 2 && stime <= away / 1000);
    }

    @Test
    public void aPurchaseReachesTheTrackerAndTheStatsService() throws Exception {
        GoogleAnalytics ga = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        MainActivity main = startApp();
        // The fake purchase is registered before the tap so the store flow completes with order id
        // order-1.
        Billing.setStorePurchaseForTest("song_item_3", "order-1");
        int before = ga.getSentHits().size();
        EventBus.getDefault().post(new StoreEventSubscriber.ItemClickEvent(main, DataManager.getInstance().getItem(3)));
        idle(500);
        // the upsell dialog: the single item
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(500);

        Map<String, String> bought = null;
        for (Map<String, String> hit : ga.getSentHits().subList(before, ga.getSentHits().size())) {
            if ("purchase".equals(hit.get("&pa"))) {
                // A second purchase hit fails the test, so the purchase must be sent exactly once.
                assertNull("one purchase hit", bought);
                bought = hit;
            }
        }
        assertNotNull("no purchase hit", bought);
        assertEquals("song_item_3", bought.get("&pr1id"));
        assertEquals("General", bought.get("&pr1ca"));
        // &ti carries the order id, &ta the store name and &tr the revenue as a string.
        assertEquals("order-1", bought.get("&ti"));
        assertEquals("GoogleStoreV3", bought.get("&ta"));
        assertEquals("1.99", bought.get("&tr"));
        JSONObject info = lastStats("purchase_info");
        // The stats event must mark this as a first purchase of one item.
        assertTrue(info.getBoolean("first"));
        assertEquals(1, info.getInt("item_num"));
    }
}
