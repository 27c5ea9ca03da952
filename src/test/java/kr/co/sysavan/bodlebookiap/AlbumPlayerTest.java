/*
 * Drives the album tab and the video player end to end under Robolectric. Each test starts the app
 * through the launcher and cover screens against a local content server, then works the main
 * screen's RecyclerView by searching its laid-out child views, posting EventBus events and
 * answering dialogs. All helpers share the per-test list of activity controllers, which tearDown
 * destroys newest first. The player tests must first take book 102 with startOnAlbumTab and fetch
 * it with download102, and only then can openPlayer pick up the started MovieActivity intent. Time
 * passes only through idle, which steps the main looper while the app's background threads run.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AddSongsButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumBackgroundView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.PlaySelectedButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.SelectSongsButton;
import kr.co.sysavan.sspatcher.FileHelper;
import stubserver.ContentServer;

/**
 * Album tab and player, from the app's start against the content server stand-in.
 * Owned books: 101 (bundled, copied at start) and 102 (free store item 2, taken after the start
 * and fetched on a tap).
 */
@RunWith(RobolectricTestRunner.class)
public class AlbumPlayerTest {
    /**
     * Shared by every test in the class: started once before the first test and stopped after the
     * last.
     */
    private static ContentServer server;
    /**
     * Every activity launched through launch is recorded here so tearDown can destroy it; JUnit
     * makes a new instance per test, so the list starts empty each time.
     */
    private final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The port helper retries while another run still holds the port, so this can block for a
        // while.
        server = AppTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** host's part: media the shadow player can play, and mounted storage with free space */
    @Before
    public void host() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every data source reports 10000 ms of media and no preparation delay. That is why the
        // seek bar's maximum is 10 and why play-all needs idle(15000) per book.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Gives the app's external files folder blocks that are all free, so a free-space check
        // before the download passes.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                100000, 100000, 100000);
    }

    @After
    public void tearDown() {
        // Activities that already destroyed themselves, such as a player that finished, are
        // skipped.
        destroy(controllers);
    }

    /** launcher -> cover (sync with the server) -> main screen */
    private MainActivity startApp() throws Exception {
        // afterCover launches the intro and cover screens and returns the intent the cover starts;
        // that intent opens MainActivity, and all three controllers land in the list.
        MainActivity main = launch(controllers, MainActivity.class, afterCover(controllers));
        // Lets the main looper run the start-up work queued by the new main screen.
        idle(1000);
        return main;
    }

    private static RecyclerView list(MainActivity main) {
        RecyclerView rv = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Measures and lays out at 1024x6000 on every call so the RecyclerView binds a tall enough
        // range of rows. Without a layout it has no children, and every search below would come
        // back empty.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1024, 6000);
        return rv;
    }

    /**
     * Depth-first in child order, so matches come out top to bottom. Only visible matches are
     * added, but the walk still descends into hidden groups, so a visible child under a hidden
     * parent is collected.
     */
    private static <V extends View> List<V> find(View root, Class<V> type, List<V> out) {
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE)
            out.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                find(((ViewGroup) root).getChildAt(i), type, out);
        return out;
    }

    private static <V extends View> V first(MainActivity main, Class<V> type) {
        // get(0) throws when nothing matches, so a bare call to first works as an assertion that
        // the view is shown.
        return find(list(main), type, new ArrayList<V>()).get(0);
    }

    /** the album cells that hold a book (fillers are disabled), top to bottom */
    private static List<AlbumItemView> bookCells(MainActivity main) {
        List<AlbumItemView> cells = new ArrayList<>();
        for (AlbumItemView v : find(list(main), AlbumItemView.class, new ArrayList<AlbumItemView>()))
            if (v.isEnabled())
                cells.add(v);
        return cells;
    }

    private static List<Integer> rowTypes(MainActivity main) {
        // From the assertions below, type 0 is the tab bar, type 1 a row of album cells and type 2
        // the separator between selected and unselected books.
        ItemSink sink = (ItemSink) list(main).getAdapter();
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < sink.getItemCount(); i++)
            types.add(sink.getItemViewType(i));
        return types;
    }

    private static void confirm(Dialog dialog) {
        // The dialog may be either the support or the framework AlertDialog; any other kind fails
        // with a ClassCastException.
        if (dialog instanceof android.support.v7.app.AlertDialog)
            ((android.support.v7.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button's click posts before the caller inspects the result.
        idle(10);
    }

    /** the app starts with the bundled book 101; the free store item 2 (book 102) is taken */
    private MainActivity startOnAlbumTab() throws Exception {
        MainActivity main = startApp();
        // Acts as a store tap on item 2 with main as the context. The app answers with a
        // confirmation dialog, and the refresh after it rebuilds the album with the new book.
        EventBus.getDefault().post(new StoreEventSubscriber.ItemClickEvent(main, DataManager.getInstance().getItem(2)));
        confirm(ShadowDialog.getLatestDialog());
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, 0));
        idle(100);
        return main;
    }

    private MovieActivity openPlayer(MainActivity main) {
        // getNextStartedActivity consumes the intent, so a second call returns null until
        // something else starts.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(MovieActivity.class.getName(), intent.getComponent().getClassName());
        MovieActivity movie = launch(controllers, MovieActivity.class, intent);
        // the surface comes up: the player's own callback first, as Android calls them in order
        SurfaceView sv = (SurfaceView) movie.findViewById(R.id.sv_movie);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(sv).getFakeSurfaceHolder();
        movie.getVideoPlayer().surfaceCreated(holder);
        // Iterates over a copy so a callback that adds or removes callbacks during surfaceCreated
        // cannot break the loop.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks()))
            if (cb != movie.getVideoPlayer())
                cb.surfaceCreated(holder);
        idle(50);
        return movie;
    }

    private static DataSource bookFile(int bookId) {
        // Resolves the book's local file the same way the app does, so comparing it with the
        // shadow player's data source shows which book is loaded.
        return DataSource.toDataSource(FileHelper.getInstance().resolvePath(AppConfig.dataFolder,
                DataManager.getInstance().getTale(bookId).dataInfo.localPath));
    }

    private static MediaPlayer player(MovieActivity movie) {
        return movie.getVideoPlayer().getPlayer();
    }

    private static void click(Activity a, int id) {
        // performClick returns true only when a click listener ran, so a view without a handler
        // fails here.
        assertTrue(a.findViewById(id).performClick());
    }

    private void download102(MainActivity main) throws Exception {
        // 101 is on disk, 102 is owned but not yet fetched: a tap on it starts its download
        List<AlbumItemView> cells = bookCells(main);
        assertEquals(2, cells.size());
        assertFalse(DataManager.getInstance().getTale(102).isDataDownloaded());
        cells.get(1).performClick();
        // the emulator's network is mobile data: the download waits for the user's consent
        confirm(ShadowDialog.getLatestDialog());
        assertNotNull("no download of 102", DownloadManager.getInstance().getTask(102));
        // Polls for up to 300 rounds of 100 ms of looper time. The sleeps give the background
        // download thread real time to write the file.
        for (int i = 0; i < 300 && !DataManager.getInstance().getTale(102).isDataDownloaded(); i++) {
            idle(100);
            Thread.sleep(20);
        }
        assertTrue("book 102 not downloaded", DataManager.getInstance().getTale(102).isDataDownloaded());
    }

    @Test
    public void albumTabShowsButtonsAndBooksAndAddSongsGoesToStore() throws Exception {
        MainActivity main = startOnAlbumTab();
        // The test reads index 0 as the album tab and index 2, after Add Songs, as the store.
        assertEquals(0, SelectionState.getInstance().getSelectedIndex());
        first(main, PlaySelectedButton.class);
        first(main, SelectSongsButton.class);
        // the app-jump card the config lists (aj1)
        assertEquals(1, find(list(main), AlbumBackgroundView.class, new ArrayList<AlbumBackgroundView>()).size());
        assertEquals(2, bookCells(main).size());
        // tab bar, then two rows of cells; every owned book is selected, so no separator
        assertEquals(Arrays.asList(0, 1, 1), rowTypes(main));

        first(main, AddSongsButton.class).performClick();
        idle(100);
        assertEquals(2, SelectionState.getInstance().getSelectedIndex());
        // After the switch no album cell rows remain in the adapter.
        assertFalse(rowTypes(main).contains(1));
    }

    @Test
    public void selectModeTogglesBooksAndKeepsTheSelection() throws Exception {
        MainActivity main = startOnAlbumTab();
        SelectSongsButton select = first(main, SelectSongsButton.class);
        // performLongClick returns true only when handled; the long click is what enters select
        // mode.
        assertTrue(select.performLongClick());
        assertTrue(SelectionState.getInstance().isSelectMode());

        AlbumItemView book101 = bookCells(main).get(0);
        book101.performClick();                     // out
        assertFalse(MyAlbumSelection.contains(101));
        book101.performClick();                     // in again
        assertTrue(MyAlbumSelection.contains(101));
        book101.performClick();                     // out
        first(main, SelectSongsButton.class).performClick();   // done
        idle(100);

        assertFalse(SelectionState.getInstance().isSelectMode());
        // The selection is saved in the MyAlbumInfo preferences (mode 0 is private) as the list's
        // string form.
        assertEquals("[102]", main.getSharedPreferences("MyAlbumInfo", 0).getString("selected_song", null));
        // selected books, a separator, then the rest
        assertEquals(Arrays.asList(0, 1, 1, 2, 1), rowTypes(main));
        // Reloading from the preferences proves the selection was persisted, not just held in
        // memory.
        MyAlbumSelection.load();
        assertEquals(Arrays.asList(102), MyAlbumSelection.getSortedIds());

        // the only selected book is not on disk yet: play-all has nothing to play
        int plays = Prefs.getInt("data_play_count", 0);
        first(main, PlaySelectedButton.class).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(plays, Prefs.getInt("data_play_count", 0));
    }

    /** The stats client posts from the start after the sync that saved the catalogue's profile. */
    @Test
    public void playTapIsPostedToTheStatsServerFromTheNextStart() throws Exception {
        startApp();
        // Ends the first run so only the second start is left to post statistics.
        destroy(controllers);
        assertTrue(server.getStatsPosts().isEmpty());
        // The application is FreshStart, so onCreate first clears the app's singletons and the
        // default EventBus.
        RuntimeEnvironment.getApplication().onCreate();     // the next start, as in a new process
        MainActivity main = startApp();
        EventBus.getDefault().post(new EventTypes.RefreshEvent(main, 0));
        idle(100);
        first(main, PlaySelectedButton.class).performClick();
        String post = "";
        // Polls for up to 100 steps of 100 ms; joining all posts into one string lets the failure
        // message show everything that was received.
        for (int i = 0; i < 100 && !post.contains("\"play_all_btn\""); i++) {
            idle(100);
            post = String.join("\n", server.getStatsPosts());
        }
        assertTrue(post, post.contains("\"event\":\"play_all_btn\""));
        assertTrue(post, post.contains("\"user_id\":\"sample-user-1\""));
    }

    @Test
    public void downloadedBookPlaysWithItsOverlay() throws Exception {
        MainActivity main = startOnAlbumTab();
        download102(main);

        // Cells are in top-to-bottom order, so index 0 is book 101.
        bookCells(main).get(0).performClick();      // book 101
        MovieActivity movie = openPlayer(main);
        assertEquals(bookFile(101), shadowOf(player(movie)).getDataSource());
        assertTrue(player(movie).isPlaying());

        // once it runs, its translation is offered and the book waits under it
        idle(300);
        assertEquals(MovieActivity.PlayState.Pause, movie.getPlayState());
        click(movie, R.id.btn_translation_show);
        assertEquals("Text of book 101", ((TextView) movie.findViewById(R.id.tv_book_text)).getText().toString());
        click(movie, R.id.iv_close);
        click(movie, R.id.btn_translation_play);
        assertTrue(player(movie).isPlaying());

        // play / pause
        click(movie, R.id.iv_play_pause);
        assertFalse(player(movie).isPlaying());
        assertEquals(MovieActivity.PlayState.Pause, movie.getPlayState());
        click(movie, R.id.iv_play_pause);
        assertTrue(player(movie).isPlaying());

        // seek: the bar counts seconds
        SeekBar seek = (SeekBar) movie.findViewById(R.id.sb_current_playpos);
        // 10000 ms of media divided into seconds gives 10.
        assertEquals(10, seek.getMax());
        SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
        l.onStartTrackingTouch(seek);
        seek.setProgress(6);
        l.onStopTrackingTouch(seek);
        // idle(0) still runs one step: step = min(50, 0 - 0) = 0, idleFor(0) runs the tasks
        // already due, and the loop ends because 0 < 0 is false.
        idle(0);
        // Progress 6 on a seconds bar becomes 6 × 1000 = 6000 ms in the player.
        assertEquals(6000, player(movie).getCurrentPosition());

        // next and previous (quick taps count once)
        click(movie, R.id.iv_next);
        // The second quick tap must not move past 102; idle(600) lets the delayed switch of books
        // run.
        click(movie, R.id.iv_next);
        idle(600);
        assertEquals(bookFile(102), shadowOf(player(movie)).getDataSource());
        click(movie, R.id.iv_prev);
        idle(600);
        assertEquals(bookFile(101), shadowOf(player(movie)).getDataSource());

        // child lock: the bar gives way to the slider until it is dragged to the end
        click(movie, R.id.iv_screen_lock);
        assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_control_locked).getVisibility());
        assertEquals(View.GONE, movie.findViewById(R.id.rl_navi_control).getVisibility());
        assertTrue(Prefs.getBoolean("screen_locked", false));
        View knob = movie.findViewById(R.id.iv_lock);
        long t = SystemClock.uptimeMillis();
        // Scaled to screen pixels, 250 design px falls short of the slide's end, so this drag must
        // leave the lock on.
        int halfway = (int) (250 * AppConfig.scale2048);     // the slide runs 40..546 design px
        // The arguments are down time, event time, action, x, y and meta state; x is the only
        // value that changes between the drags.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, halfway, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, halfway, 10, 0));
        assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_control_locked).getVisibility());
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        // x = 5000 lies past the end of the slide on any scale, so the drag completes and unlocks.
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5000, 10, 0));
        assertEquals(View.GONE, movie.findViewById(R.id.rl_control_locked).getVisibility());
        assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_navi_control).getVisibility());
        // locked again, a tap on the knob without a slide keeps it locked
        click(movie, R.id.iv_screen_lock);
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 10, 0));
        knob.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 0, 10, 0));
        assertEquals(View.VISIBLE, movie.findViewById(R.id.rl_control_locked).getVisibility());

        // home leaves the player
        click(movie, R.id.iv_home);
        assertTrue(movie.isFinishing());
    }

    @Test
    public void playAllPlaysTheSelectionInTheMenusOrder() throws Exception {
        MainActivity main = startOnAlbumTab();
        download102(main);
        int plays = Prefs.getInt("data_play_count", 0);
        // Switches the options menu to play in order, so play-all follows the selection's order.
        OptionMenuView.setPlayAllMode(main, OptionMenuView.PlayAllMode.PlayAllInOrder);

        first(main, PlaySelectedButton.class).performClick();
        MovieActivity movie = openPlayer(main);
        // One play-all adds exactly one to the play counter.
        assertEquals(plays + 1, Prefs.getInt("data_play_count", 0));
        assertEquals(bookFile(101), shadowOf(player(movie)).getDataSource());
        // the translation offered in play-all closes itself after 4 s and the book goes on to its
        // end (10 s)
        idle(15000);
        assertEquals(bookFile(102), shadowOf(player(movie)).getDataSource());
        idle(15000);
        assertTrue("the player stays after the last book", movie.isFinishing());
    }
}
