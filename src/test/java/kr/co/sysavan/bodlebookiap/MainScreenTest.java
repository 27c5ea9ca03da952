/*
 * Robolectric tests of the main screen that open MainActivity with the intent returned by
 * afterCover, then check it through the RecyclerView's ItemSink adapter, tab-bar labels found by
 * their text, key presses, EventBus refresh events and the shadows of MediaPlayer, SoundPool,
 * dialogs and toasts. Most tests call startMain first, which fills the shared fields server,
 * controller, main, list and sink in that order. stopServer then stops the server after each test.
 * The singletons SelectionState, DataManager, Prefs and NetworkMonitor are read and changed in
 * place. showing and walkQueue drive the start-up dialog queue and fail as soon as two dialogs
 * show at once.
 */
package kr.co.sysavan.bodlebookiap;

import static kr.co.sysavan.bodlebookiap.AppTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import kr.co.sysavan.ClickTracker;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.sspatcher.NetworkMonitor;
import stubserver.ContentServer;

/**
 * The main screen as the app opens it (IntroView -> CoverActivity synced with the content server
 * stand-in -> MainActivity): the tab bar and tabs, the refresh event, the scroll-to-top button,
 * the option menu, exit, the theme music, the theme look and click sounds, the store deep link
 * and the start-up dialog queue.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Stays null when a test throws before starting the server, which is why stopServer checks it.
     */
    private ContentServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private RecyclerView list;
    private ItemSink sink;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the app from its launcher; airplane mode, when asked, is switched on after the sync. */
    private void startMain(boolean airplane) throws Exception {
        server = startServer();
        // Every data source gets a 60000 ms duration and no preparation delay, so the shadow
        // MediaPlayer can prepare the theme music without failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        Intent next = afterCover();
        if (airplane) {
            // The setting is written before buildActivity, so the activity sees no network from
            // its first lifecycle call, while the sync in afterCover has already run online.
            Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 1);
        }
        // setup() runs create, start, post-create, resume and makes the activity visible; main and
        // list can only be read after it.
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle(10);
        list = main.findViewById(R.id.recycler_view);
        // The adapter is cast to ItemSink because rowTypes reads view types from it directly.
        sink = (ItemSink) list.getAdapter();
    }

    /**
     * Reads every adapter position, not only the laid-out children, so off-screen rows are counted
     * too; index 0 is the tab bar in every list these tests build.
     */
    private List<Integer> rowTypes() {
        List<Integer> types = new ArrayList<Integer>();
        for (int i = 0; i < sink.getItemCount(); i++) {
            types.add(sink.getItemViewType(i));
        }
        return types;
    }

    private TabRowView tabBar() {
        // Measure and layout are forced with the list's current size so that a list just rebuilt
        // by a click has children; child 0 is the tab bar only while the list sits at its top.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return (TabRowView) list.getChildAt(0);
    }

    /**
     * Depth-first search for the first TextView whose text equals the label exactly; it returns
     * null when no view matches, so callers that chain isSelected or performClick throw
     * NullPointerException on a missing label.
     */
    private static TextView find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Calls the activity's key handlers directly, down then up, so whichever of the two the
     * activity acts on receives the key.
     */
    private void key(int keyCode) {
        main.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        main.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }

    @Test
    public void mainScreenShowsTabBarThenFirstTabRows() throws Exception {
        startMain(false);
        // the daily gift waiting in the queue opens the album tab first
        assertEquals(0, SelectionState.getInstance().getSelectedIndex());
        List<Integer> types = rowTypes();
        assertEquals(TabRowView.VIEW_TYPE, (int) types.get(0));
        assertTrue(types.size() > 1);
        // After the tab bar, the album tab builds only rows of view types 1 and 2.
        for (int type : types.subList(1, types.size())) {
            assertTrue("album row type " + type, type == 1 || type == 2);
        }
        TabRowView bar = tabBar();
        // The tab bar marks the selected tab by the selected state of its label view.
        assertTrue(find(bar, main.getString(R.string.main_tab_album)).isSelected());
        assertFalse(find(bar, main.getString(R.string.main_tab_store)).isSelected());
    }

    @Test
    public void firstTabIsDrawnByTheConfigWeights() throws Exception {
        startMain(false);
        // "40,20,40": every tab is drawn, nothing else
        Set<Integer> drawn = new HashSet<Integer>();
        // With weights 40,20,40 the rarest tab is missed in all 300 draws with a chance of
        // 0.8^300, about 1e-29, so the set of three tabs is reached in practice every run.
        for (int i = 0; i < 300; i++) {
            drawn.add(main.pickWeightedTab("firstuser_firsttab_rate"));
        }
        assertEquals(new HashSet<Integer>(java.util.Arrays.asList(0, 1, 2)), drawn);
        // no such weights: the store
        assertEquals(2, main.pickWeightedTab("no_such_firsttab_rate"));
    }

    @Test
    public void tabBarButtonsSwitchTabsAndRebuildTheList() throws Exception {
        startMain(false);
        // The store is flagged as new before the click, so the hasNew check below shows that
        // selecting the tab clears the flag.
        SelectionState.getInstance().markNew(2);
        find(tabBar(), main.getString(R.string.main_tab_store)).performClick();
        assertEquals(2, SelectionState.getInstance().getSelectedIndex());
        assertFalse(SelectionState.getInstance().hasNew(2));
        List<Integer> types = rowTypes();
        assertEquals(TabRowView.VIEW_TYPE, (int) types.get(0));
        assertTrue(types.size() > 1);
        for (int type : types.subList(1, types.size())) {
            // Store rows use view types 3 and 8 only.
            assertTrue("store row type " + type, type == 3 || type == 8);
        }
        assertTrue(find(tabBar(), main.getString(R.string.main_tab_store)).isSelected());

        find(tabBar(), main.getString(R.string.main_tab_playground)).performClick();
        assertEquals(1, SelectionState.getInstance().getSelectedIndex());
        // The playground tab, index 1, holds the tab bar and a single row of type 5.
        assertEquals(java.util.Arrays.asList(TabRowView.VIEW_TYPE, 5), rowTypes());
    }

    @Test
    public void refreshEventRebuildsTheNamedTabFromTheData() throws Exception {
        startMain(false);
        // A refresh that names index 2 also selects the store tab, as the next check shows.
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, 2));
        assertEquals(2, SelectionState.getInstance().getSelectedIndex());
        int rows = sink.getItemCount();
        assertTrue(rows > 2);

        // all but one of the store's items become owned: the list keeps its rows until refreshed
        boolean first = true;
        // The first unowned item that is not KIND_TWO keeps owned false (owned = !true), and every
        // later such item becomes owned, so exactly one buyable item is left.
        for (StoreItem item : DataManager.getInstance().getStoreItems()) {
            if (!item.owned && item.itemState != StoreItem.ItemKind.KIND_TWO) {
                item.owned = !first;
                first = false;
            }
        }
        // Changing item fields alone leaves the adapter's rows as they were; only the refresh
        // below rebuilds them.
        assertEquals(rows, sink.getItemCount());
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, 2));
        // With one buyable item left, the store shrinks to the tab bar and a single type 3 row.
        assertEquals(java.util.Arrays.asList(TabRowView.VIEW_TYPE, 3), rowTypes());

        // a refresh before any tab was chosen (-1) names no list
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, -1));
        // Two rows remain, the same as before this refresh, so a refresh for -1 rebuilds nothing.
        assertEquals(2, sink.getItemCount());
    }

    @Test
    public void scrollToTopButtonAppearsPastRowFive() throws Exception {
        startMain(false);
        // a store of many items: many rows
        JSONObject catalogue = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/catalogue.json").toPath()), StandardCharsets.UTF_8));
        // The catalogue file is read relative to the working directory; store_list entry 2 serves
        // as the template for the copies.
        JSONObject paid = catalogue.getJSONArray("store_list").getJSONObject(2);
        for (int i = 0; i < 40; i++) {
            // The 40 copies are added to DataManager's list in place; the refresh after the loop
            // is what puts them on screen.
            DataManager.getInstance().getStoreItems().add(new StoreItem(paid));
        }
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, 2));
        idle(100);
        View button = main.findViewById(R.id.iv_scroll_to_top);
        // At the top of the list the button is hidden.
        assertEquals(View.INVISIBLE, button.getVisibility());

        // Position 12 lies well past row five; the idle lets the scroll listener update the
        // button.
        list.scrollToPosition(12);
        idle(100);
        assertEquals(View.VISIBLE, button.getVisibility());

        // Clicking scrolls the list back to the top, which hides the button again.
        button.performClick();
        idle(100);
        assertEquals(View.INVISIBLE, button.getVisibility());
    }

    @Test
    public void menuKeyAndMenuButtonSlideTheOptionMenu() throws Exception {
        startMain(false);
        OptionMenuView menu = main.findViewById(R.id.rl_menu_panel);
        assertFalse(menu.isMenuOpen());

        key(KeyEvent.KEYCODE_MENU);
        assertTrue(menu.isMenuOpen());
        assertEquals(View.VISIBLE, menu.getVisibility());
        // the menu's controls are wired: play-all order
        main.findViewById(R.id.btn_radio_playall_inorder).performClick();
        // getPlayAllMode reads the mode through the activity, so the click stored the choice
        // rather than only changing the button.
        assertEquals(OptionMenuView.PlayAllMode.PlayAllInOrder, OptionMenuView.getPlayAllMode(main));
        assertTrue(main.findViewById(R.id.btn_radio_playall_inorder).isSelected());

        key(KeyEvent.KEYCODE_BACK);          // BACK closes an open menu first
        assertFalse(menu.isMenuOpen());
        // Not finishing shows that BACK was used to close the menu and never reached the exit
        // path.
        assertFalse(main.isFinishing());

        // The menu button sits in the tab bar and opens the same panel as the MENU key.
        find(tabBar(), main.getString(R.string.main_menu_button)).performClick();
        assertTrue(menu.isMenuOpen());
        main.findViewById(R.id.iv_btn_menu_back).performClick();
        assertFalse(menu.isMenuOpen());
        // The close slides the panel out; computeScroll and idle are repeated at most 30 times,
        // about 600 ms of idle, so an animation that never ends fails the assertion below rather
        // than hanging.
        for (int i = 0; i < 30 && menu.getVisibility() == View.VISIBLE; i++) {
            menu.computeScroll();
            idle(20);
        }
        assertEquals(View.INVISIBLE, menu.getVisibility());
    }

    @Test
    public void doubleBackWithinThreeSecondsExits() throws Exception {
        startMain(false);
        // The first BACK only shows the exit toast.
        key(KeyEvent.KEYCODE_BACK);
        assertEquals(main.getString(R.string.exit_program), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        idle(3100);                          // too late: the first press is forgotten
        key(KeyEvent.KEYCODE_BACK);
        assertFalse(main.isFinishing());

        // This press comes within three seconds of the previous one, so the app exits.
        key(KeyEvent.KEYCODE_BACK);
        assertTrue(main.isFinishing());
        // Exiting finishes the activity and also kills the app's own process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void themeMusicLoopsWhileTheScreenIsShown() throws Exception {
        startMain(false);
        idle(100);
        // The private field player is read by reflection; renaming it in BackgroundMusicPlayer
        // breaks these tests.
        java.lang.reflect.Field field = BackgroundMusicPlayer.class.getDeclaredField("player");
        field.setAccessible(true);
        android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(BackgroundMusicPlayer.getInstance());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());

        // Pausing the activity stops the music and resuming starts it again.
        controller.pause();
        assertFalse(player.isPlaying());
        controller.resume();
        assertTrue(player.isPlaying());
    }

    @Test
    public void halloweenThemeDressesTheScreenAndTapsPlayClickSounds() throws Exception {
        Prefs.putString("ui_theme", "halloween");        // kept by the last sync for this start
        ImageLoader.getInstance().clearDiskCache();      // the loader outlives an earlier test's app
        // Raw resource file descriptors become "raw@" plus their start offset, so the player's
        // data source can be matched against R.raw.bgm3 below.
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // The finally block resets DataSource so the transform cannot reach later tests.
        try {
            startMain(false);
            // The wait gives the image loader time to write the themed images to its disk cache.
            idle(500);
            // cover, top background, rows and music all of the halloween set
            DiskCache images = ImageLoader.getInstance().getDiskCache();
            assertTrue(images.get("drawable://" + R.drawable.cover_song_halloween).exists());
            assertFalse(images.get("drawable://" + R.drawable.cover_song).exists());
            assertTrue(images.get("drawable://" + R.drawable.my_bg_top_halloween).exists());
            View row = list.getChildAt(1);
            assertTrue(row instanceof ItemsRowView);
            // The first row after the tab bar takes the halloween background colour as a plain
            // ColorDrawable.
            assertEquals(main.getColor(R.color.background_color_halloween),
                    ((ColorDrawable) row.getBackground()).getColor());
            java.lang.reflect.Field field = BackgroundMusicPlayer.class.getDeclaredField("player");
            field.setAccessible(true);
            android.media.MediaPlayer player = (android.media.MediaPlayer) field.get(BackgroundMusicPlayer.getInstance());
            assertTrue(player.isPlaying());
            // The expected data source is built the same way as the transform above, from bgm3's
            // start offset.
            assertEquals(DataSource.toDataSource("raw@" + main.getResources().openRawResourceFd(R.raw.bgm3).getStartOffset()),
                    shadowOf(player).getDataSource());
            // the sync kept the catalogue's theme for the next start
            assertEquals("normal", Prefs.getString("ui_theme", null));
        } finally {
            DataSource.reset();
        }

        // taps play the sounds registered at the app's start
        java.lang.reflect.Field field = ClickTracker.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        ShadowSoundPool sounds = shadowOf((SoundPool) field.get(ClickTracker.getInstance()));
        // Clearing drops the sounds played during start-up, so only the taps below count.
        sounds.clearPlayed();
        key(KeyEvent.KEYCODE_MENU);
        assertTrue(sounds.wasResourcePlayed(R.raw.mainbutton));
        // The MENU key plays mainbutton and not balloon.
        assertFalse(sounds.wasResourcePlayed(R.raw.balloon));
        main.findViewById(R.id.btn_radio_playall_random).performClick();
        assertTrue(sounds.wasResourcePlayed(R.raw.balloon));
        find(tabBar(), main.getString(R.string.main_tab_playground)).performClick();
        // Entering the playground tab has its own sound.
        assertTrue(sounds.wasResourcePlayed(R.raw.enter_playground));
    }

    @Test
    public void storeDeepLinkOpensPackagePreviewAndStoreOnReturn() throws Exception {
        startMain(false);
        // The loop keeps the last item with packageType above zero; if the catalogue had none, pkg
        // stays null and building the link throws.
        StoreItem pkg = null;
        for (StoreItem item : DataManager.getInstance().getStoreItems()) {
            if (item.packageType > 0) {
                pkg = item;
            }
        }
        Intent link = new Intent(Intent.ACTION_VIEW,
                Uri.parse("sysavan-bodlebookiap://main/store/preview?item_id=" + pkg.bookId));
        // The manifest's intent filter routes this link to MainActivity.
        assertEquals(MainActivity.class.getName(),
                main.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        // newIntent hands the link to the running activity, which starts the preview rather than
        // showing it itself.
        controller.newIntent(link);
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(PackagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        // The preview gets the item's bookId under "store_item_id"; -1 here would mean the extra
        // is missing.
        assertEquals(pkg.bookId, preview.getIntExtra("store_item_id", -1));

        controller.pause().resume();         // back from the preview: the store tab
        assertEquals(2, SelectionState.getInstance().getSelectedIndex());

        // other links and a plain relaunch start nothing
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("sysavan-bodlebookiap://main/other")));
        controller.newIntent(new Intent(main, MainActivity.class));
        // getNextStartedActivity removes what it returns, so the preview taken above no longer
        // counts and null shows that neither intent started anything.
        assertNull(shadowOf(main).getNextStartedActivity());

        controller.pause().stop().destroy();
        // Destroying the activity unregisters it from EventBus.
        assertFalse(EventBus.getDefault().isRegistered(main));
    }

    /** What the queue shows now: the open dialogs' texts, and "popup" for the server popup. */
    private List<String> showing() {
        // AlertDialogs are listed by message and other dialogs by their class's simple name;
        // dialogs already closed are skipped.
        List<String> shown = new ArrayList<String>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                shown.add(d instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) d).getMessage())
                        : d.getClass().getSimpleName());
            }
        }
        // The server popup is a view added to the activity's root, so more than one child in it
        // means the popup is showing.
        if (((ViewGroup) main.findViewById(R.id.test_activity)).getChildCount() > 1) {
            shown.add("popup");
        }
        return shown;
    }

    private List<String> walkQueue() {
        // Closes each dialog without leaving the app.
        return walkQueue(null);
    }

    /**
     * Closes what the queue shows, step by step; returns each step's single dialog. The dialog
     * showing leaveAt is confirmed instead, which leaves the app, and the user comes back.
     */
    private List<String> walkQueue(String leaveAt) {
        List<String> steps = new ArrayList<String>();
        // At most 10 steps, so a queue that never empties still ends the loop.
        for (int step = 0; step < 10; step++) {
            idle(2000);                      // the silent restore waits 1.5 s
            List<String> shown = showing();
            // The queue's rule is that dialogs show one at a time.
            assertTrue("more than one at once: " + shown, shown.size() <= 1);
            if (shown.isEmpty()) {
                break;
            }
            steps.add(shown.get(0));
            // The popup is a view, not a dialog, so the walk ends there; it comes last in the
            // queue.
            if (shown.get(0).equals("popup")) {
                break;
            }
            // With one dialog showing, the latest shown dialog is that one.
            Dialog open = ShadowDialog.getLatestDialog();
            if (open instanceof AlertDialog) {
                AlertDialog alert = (AlertDialog) open;
                View cancel = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                if (shown.get(0).equals(leaveAt)) {
                    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                    idle(500);
                    // Pausing and resuming stands in for the user coming back to the app after
                    // confirming.
                    controller.pause().resume();
                } else {
                    (cancel != null && cancel.getVisibility() == View.VISIBLE ? cancel
                            : alert.getButton(DialogInterface.BUTTON_POSITIVE)).performClick();
                }
            } else {
                // Dialogs that are not alerts, such as GiftDialog, are dismissed directly.
                open.dismiss();
            }
        }
        return steps;
    }

    @Test
    public void startUpDialogsShowOneAfterAnother() throws Exception {
        startMain(false);
        List<String> steps = walkQueue();
        // The update alert is found by its message text.
        int update = steps.indexOf("A new version is available.");
        assertTrue(steps.toString(), update >= 0);
        assertTrue(steps.toString(), steps.indexOf("GiftDialog") > update);
        assertEquals(steps.toString(), "popup", steps.get(steps.size() - 1));
        // Online, the not-connected alert never shows.
        assertFalse(steps.contains(main.getString(R.string.network_not_connected)));
    }

    /** Confirming the update, the popup's link or the review's rate leaves the app; the queue goes on on return. */
    @Test
    public void queueGoesOnWhenTheUserComesBack() throws Exception {
        startMain(false);
        // Confirming the update and returning lets the queue go on to the gift and then the popup.
        List<String> steps = walkQueue("A new version is available.");
        assertTrue(steps.toString(), steps.indexOf("GiftDialog") > steps.indexOf("A new version is available."));
        assertEquals(steps.toString(), "popup", steps.get(steps.size() - 1));

        // the second play's review prompt waits for the return from the popup's link
        DataManager.getInstance().incrementPlayCount();
        DataManager.getInstance().incrementPlayCount();
        ViewGroup root = main.findViewById(R.id.test_activity);
        ((ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(1)).getChildAt(1).performClick();
        // Returning from the link is what lets the review prompt for the second play show.
        controller.pause().resume();
        for (int i = 0; i < 3; i++) {          // the fifth play's recommendation waits for the return from rating
            DataManager.getInstance().incrementPlayCount();
        }
        steps = walkQueue(main.getString(R.string.review_dlg_msg));
        // The review prompt comes first; confirming it as rate leaves the app, and the
        // recommendation shows after the return.
        assertEquals(steps.toString(), main.getString(R.string.review_dlg_msg), steps.get(0));
        assertTrue(steps.toString(), steps.contains("RecommendDialog"));
    }

    /** A forced update keeps its turn in the queue: after a pause and resume nothing shows over it. */
    @Test
    public void forcedUpdateNoticeStaysAloneOnResume() throws Exception {
        // External storage is reported mounted, with 100000 total, free and available blocks
        // registered for the app's external files directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 100000, 100000);
        server = startServer();
        Intent next = afterCover();
        // forceUpdate is set after the sync and before the activity is built, so the screen starts
        // with a forced update.
        NetworkMonitor.getInstance().getVersionInfo().forceUpdate = true;     // the catalogue's force_update
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        idle(2000);
        // Only the update notice shows, before and after the pause and resume.
        assertEquals(Arrays.asList("A new version is available."), showing());
        controller.pause().resume();
        idle(2000);
        assertEquals(Arrays.asList("A new version is available."), showing());
    }

    @Test
    public void withoutNetworkTheNotConnectedAlertComesFirst() throws Exception {
        // Airplane mode is on for the main screen, after the sync.
        startMain(true);
        List<String> steps = walkQueue();
        assertEquals(steps.toString(), main.getString(R.string.network_not_connected), steps.get(0));
        // Without network the update alert still follows in the queue.
        assertTrue(steps.toString(), steps.contains("A new version is available."));
    }
}
