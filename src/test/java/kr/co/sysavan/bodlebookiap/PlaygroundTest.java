/*
 * Robolectric tests that start the app against the content server, move to the playground tab and
 * check its banner pager, app tiles, store jumps, install tracking and stats logging. Each test
 * goes through startOnPlayground, which launches the main screen after the cover, then posts a tab
 * change on the EventBus. The list helper forces a layout so the RecyclerView binds its rows, and
 * find and tiles walk that view tree. The server is shared by every test in the class, while the
 * controllers list is per test and emptied by tearDown.
 */
package kr.co.sysavan.bodlebookiap;

import static kr.co.sysavan.bodlebookiap.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;
import kr.co.sysavan.sspatcher.Analytics;
import stubserver.ContentServer;

/**
 * Playground tab, from the app's start against the content server stand-in, which
 * serves three banners (the first without an image) and the apps Drawing (new), Puzzle and Piano
 * (best).
 */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundTest {
    /**
     * Started once before the first test and stopped after the last, so every test sees the same
     * served banners and apps.
     */
    private static ContentServer server;
    /**
     * Collects every activity controller a test launches so tearDown can destroy them; JUnit
     * builds a fresh instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @After
    public void tearDown() {
        destroy(controllers);
    }

    /** launcher -> cover (sync with the server) -> main screen, then the playground tab */
    private MainActivity startOnPlayground() throws Exception {
        // Gives every media source a 10000 ms duration and no preparation delay, so players
        // created during start-up can prepare without real media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The controllers list is passed along so the cover and main activities created here are
        // torn down after the test.
        MainActivity activity = launch(controllers, MainActivity.class, afterCover(controllers));
        idle(1000);
        // Index 1 selects the playground tab; the assertion below confirms the selection state
        // took that value.
        EventBus.getDefault().post(new EventTypes.RefreshEvent(activity, 1));
        idle(100);
        assertEquals(1, SelectionState.getInstance().getSelectedIndex());
        return activity;
    }

    /**
     * Robolectric gives the RecyclerView no real window size, so it is measured at exactly 1024 by
     * 6000 and laid out by hand; only then does it bind and attach rows that tree walks and
     * findViewById can see.
     */
    private static View list(MainActivity main) {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.recycler_view);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1024, 6000);
        return rv;
    }

    /**
     * Depth-first, parent before children, in child order, so matches come back in on-screen
     * order; the same out list is filled and returned.
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root))
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static List<PlaygroundItemView> tiles(MainActivity main) {
        List<PlaygroundItemView> tiles = new ArrayList<>();
        // Only clickable item views are kept, so index 0 to 2 map to the Drawing, Puzzle and Piano
        // tiles.
        for (PlaygroundItemView v : find(list(main), PlaygroundItemView.class, new ArrayList<PlaygroundItemView>()))
            if (v.isClickable())
                tiles.add(v);
        return tiles;
    }

    private static String name(View tile) {
        return ((TextView) tile.findViewById(R.id.tv_pg_itemtext)).getText().toString();
    }

    private static boolean shown(View tile, int id) {
        return tile.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the tracked-package string kept in the appjump preferences, with "[]" when nothing is
     * stored; the tests only check it with contains.
     */
    private static String trackedPackages(Activity a) {
        return a.getSharedPreferences("appjump", 0).getString("package_infos", "[]");
    }

    @Test
    public void tabShowsTheServedBannersAndAppTilesWithBadges() throws Exception {
        MainActivity main = startOnPlayground();
        ViewPager pager = (ViewPager) list(main).findViewById(R.id.vp_playground_banner);
        // Three banners are served but one has no image, so only two pages exist.
        assertEquals(2, pager.getAdapter().getCount());
        // the banner without an image has no page: the first page opens the next banner's app
        pager.setCurrentItem(0);
        pager.getChildAt(0).performClick();
        idle(10);
        // getNextStartedActivity removes and returns the most recently started intent.
        assertEquals("market://details?id=com.example.banner", shadowOf(main).getNextStartedActivity().getDataString());

        List<PlaygroundItemView> tiles = tiles(main);
        List<String> names = new ArrayList<>();
        for (PlaygroundItemView t : tiles)
            names.add(name(t));
        assertEquals(Arrays.asList("Drawing", "Puzzle", "Piano"), names);
        // Drawing carries only the new badge, and Piano, the third tile, carries the best badge.
        assertTrue(shown(tiles.get(0), R.id.iv_pg_app_new_btn));
        assertFalse(shown(tiles.get(0), R.id.iv_pg_app_best_btn));
        assertTrue(shown(tiles.get(2), R.id.iv_pg_app_best_btn));
        // none is installed: each shows the download badge
        for (PlaygroundItemView t : tiles)
            assertTrue(shown(t, R.id.iv_pg_appdown_btn));
    }

    @Test
    public void missingAppOpensItsStorePageAndItsInstallIsLogged() throws Exception {
        MainActivity main = startOnPlayground();
        tiles(main).get(0).performClick();           // Drawing
        idle(10);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.example.drawing", store.getDataString());
        // The click records the package as awaiting install before the store opens.
        assertTrue(trackedPackages(main).contains("com.example.drawing"));

        // the store installs it
        main.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.drawing")));
        // Once the package-added broadcast is handled, the package leaves the tracked list.
        idle(10);
        assertFalse(trackedPackages(main).contains("com.example.drawing"));
        // the stats event: posted to the server once the stats client runs, queued before that
        // (on a first start)
        boolean logged = false;
        // Polls up to 50 times, each a 100 ms idle plus a 50 ms sleep, about 7.5 seconds in all,
        // because the stats client runs off the main looper.
        for (int i = 0; i < 50 && !logged; i++) {
            idle(100);
            Thread.sleep(50);
            // Copying the server's posts keeps the scan below from running over a list that may
            // still grow.
            List<String> events = new ArrayList<>(server.getStatsPosts());
            // The queue is copied while holding the Analytics instance's lock.
            synchronized (Analytics.getInstance()) {
                events.addAll(statsQueue());
            }
            for (String e : events)
                logged |= e.contains("\"installed\"") && e.contains("com-example-drawing");
        }
        assertTrue("install not logged", logged);
    }

    @SuppressWarnings("unchecked")
    private static List<String> statsQueue() throws Exception {
        // Reads the private queue field by reflection; the cast to a list of strings is unchecked.
        Field queue = Analytics.class.getDeclaredField("queue");
        queue.setAccessible(true);
        return (List<String>) queue.get(Analytics.getInstance());
    }

    @Test
    public void installedAppShowsAsInstalledAndOpens() throws Exception {
        // Puzzle is on the device: its execute URL opens it
        ResolveInfo puzzle = new ResolveInfo();
        // A ResolveInfo for the Puzzle execute URL makes the package manager resolve it, so the
        // app treats Puzzle as installed.
        puzzle.activityInfo = new ActivityInfo();
        puzzle.activityInfo.packageName = "com.example.puzzle";
        puzzle.activityInfo.name = "com.example.puzzle.Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("com-example-puzzle://open")), puzzle);

        MainActivity main = startOnPlayground();
        // Index 1 holds Puzzle because tiles follow the served order.
        PlaygroundItemView tile = tiles(main).get(1);
        assertEquals("Puzzle", name(tile));
        assertFalse(shown(tile, R.id.iv_pg_appdown_btn));

        tile.performClick();
        idle(10);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com-example-puzzle://open", open.getDataString());
        // Opening an app that is already installed does not add it to the tracked list.
        assertFalse(trackedPackages(main).contains("com.example.puzzle"));
    }
}
