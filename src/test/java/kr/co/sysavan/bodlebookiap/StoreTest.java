/*
 * Starts the app, through the cover's sync, up to MainActivity against the local content server,
 * then drives the store, album, billing, restore and download flows by clicking visible text and
 * pressing dialog buttons. Each test begins with external storage mounted, 1 GiB reported free and
 * a fresh server; tearDown takes the main screen through pause, stop and destroy, then stops the
 * server. Helpers walk the view tree for visible views of a type or with an exact text, climb from
 * a label to its clickable tile, and check the latest dialog's message. Ownership is read from
 * DataManager and from the Prefs keys bought_item_<storeItemId>. Book data is read from the files
 * song_data_<bookId>.npk under AppConfig.dataFolder.
 */
package kr.co.sysavan.bodlebookiap;

import static kr.co.sysavan.bodlebookiap.AppTestSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowSurfaceView;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.bodlebookiap.widget.store.PackagePreviewView;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;
import kr.co.sysavan.halib.SSImgProgressBar;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspatcher.FileHelper;
import stubserver.ContentServer;

/**
 * Store tab, billing stand-in, package preview and book downloads, from the app's start against
 * the content server stand-in (stubs/server, port 18080 as the app's settings name).
 */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The server's book data files: downloads are compared byte for byte with these, and
     * DATA/../img reaches the book images.
     */
    private static final File DATA = new File("stubs/server/data/files/bodlebook/song/data");
    private ContentServer server;
    /**
     * Stays null until startApp runs; only then does tearDown shut the main screen down.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Every test starts mounted; the failed-download test unmounts storage partway through and
        // mounts it again later.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 1 GiB is enough that no download trips the free-space check unless a test lowers it.
        freeSpace(1L << 30);
        server = startServer();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    private static void freeSpace(long bytes) {
        File dir = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
        // The stats count 4096-byte blocks, and the division drops any remainder: 1 GiB gives
        // 262144 free and available blocks and 262145 in total. The int cast limits this to about
        // 8 TiB.
        ShadowStatFs.registerStats(dir, (int) (bytes / 4096) + 1, (int) (bytes / 4096), (int) (bytes / 4096));
    }

    private MainActivity startApp() throws Exception {
        return startApp(false);
    }

    /** Launcher activity, then each started activity, until the main screen. */
    private MainActivity startApp(boolean unmountedAtMain) throws Exception {
        // Storage is unmounted only after the cover's sync, so the sync itself still sees it
        // mounted and only the main screen's downloads find it gone.
        Intent next = afterCover();
        if (unmountedAtMain) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        // Gives the main screen's startup work three seconds before a test starts clicking.
        idle(3000);
        return controller.get();
    }

    private static <T extends View> List<T> views(View root, Class<T> type, List<T> out) {
        // Only VISIBLE views are collected, but the walk still descends into hidden groups; the
        // order is depth-first with parents first, so get(0) is the first view in layout order.
        if (type.isInstance(root) && root.getVisibility() == View.VISIBLE) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) views(((ViewGroup) root).getChildAt(i), type, out);
        }
        return out;
    }

    private static List<TextView> texts(View root, String text) {
        List<TextView> found = new ArrayList<TextView>();
        for (TextView v : views(root, TextView.class, new ArrayList<TextView>())) {
            // contentEquals compares characters only, so a Spanned price such as "$5.97\n$4.99"
            // matches the plain string despite its spans.
            if (text.contentEquals(v.getText())) found.add(v);
        }
        return found;
    }

    /** Clicks the first shown view with this text, or the tile that holds it. */
    private static void click(Activity a, String text) throws Exception {
        List<TextView> found = texts(a.getWindow().getDecorView(), text);
        assertFalse("nothing shows " + text, found.isEmpty());
        View v = found.get(0);
        while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle(500);
    }

    private static AlertDialog dialog(String message) {
        // Only android.app.AlertDialog is seen here; support-library dialogs are read through
        // ShadowDialog instead, as in the mobile-network test.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("no dialog", d);
        assertEquals(message, shadowOf(d).getMessage().toString());
        return d;
    }

    private static void press(AlertDialog d, int which) throws Exception {
        d.getButton(which).performClick();
        idle(1000);
    }

    private static File bookFile(int bookId) {
        // For example, book 102 lands as song_data_102.npk.
        return new File(FileHelper.getInstance().resolvePath(AppConfig.dataFolder, "song_data_" + bookId + ".npk"));
    }

    private static boolean owned(int storeItemId) {
        return DataManager.getInstance().getItem(storeItemId).owned;
    }

    /** Leaving the app and coming back on the album tab restarts the owned books' downloads. */
    private void resumeOnAlbum(MainActivity main) throws Exception {
        // The album tab must be showing before the pause and resume, and idle(4000) gives the
        // restarted downloads time to finish.
        click(main, "My Album");
        controller.pause().resume();
        idle(4000);
    }

    @Test
    public void storeTabShowsPackageAndSingleTilesWithPrices() throws Exception {
        // a story build shows single items as single tiles (a song build shows every item as a
        // package tile)
        AppConfig.appMode = AppConfig.AppMode.StoryMode;
        // the free tale is owned already (the share-gift card names a song, not a tale)
        Prefs.putBoolean("bought_item_2", true);
        MainActivity main = startApp();
        click(main, "Store");

        View root = main.getWindow().getDecorView();
        List<PackageItemView> packages = views(root, PackageItemView.class, new ArrayList<PackageItemView>());
        List<SingleItemView> singles = views(root, SingleItemView.class, new ArrayList<SingleItemView>());
        assertEquals(1, packages.size());
        // the price markup renders: the old price struck through, the new one below
        List<TextView> price = texts(packages.get(0), "$5.97\n$4.99");
        assertEquals(1, price.size());
        // Exactly one strikethrough span overlaps characters 0 to 5, the old price "$5.97".
        assertEquals(1, ((Spanned) price.get(0).getText()).getSpans(0, 5, StrikethroughSpan.class).length);
        // 4.99 against 5.97 is 0.98 off, about 16.4%, which shows as 16%.
        assertEquals(1, texts(packages.get(0), "16% off").size());
        // the paid tale and the two gift-day items
        assertEquals(3, singles.size());
        // Only the paid tale shows $1.99 anywhere in the window.
        assertEquals(1, texts(root, "$1.99").size());
    }

    @Test
    public void freeItemConfirmedIsOwnedDownloadedWithProgressAndInAlbum() throws Exception {
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "Free");
        // Confirming the free item grants store item 2 with no billing step at all.
        press(dialog(main.getString(R.string.store_buy_freeitem)), DialogInterface.BUTTON_POSITIVE);
        // Ownership is held both in memory and in Prefs.
        assertTrue(owned(2));
        assertTrue(Prefs.getBoolean("bought_item_2", false));

        resumeOnAlbum(main);
        File file = bookFile(102);
        // 4214 bytes is the size of 102.npk on the server.
        assertEquals(4214, file.length());
        assertArrayEquals(Files.readAllBytes(new File(DATA, "102.npk").toPath()), Files.readAllBytes(file.toPath()));
        BookItem book = DataManager.getInstance().getTale(102);
        assertTrue(book.isDataDownloaded());
        // its cover, missing until the album showed it, was fetched too
        assertEquals(new File(DATA, "../img/102.png").length(), new File(book.getImagePath()).length());

        // its album cell followed the download to the end
        int complete = 0;
        for (AlbumItemView cell : views(main.getWindow().getDecorView(), AlbumItemView.class, new ArrayList<AlbumItemView>())) {
            SSImgProgressBar bar = cell.findViewById(R.id.pb_download);
            if (bar.getProgress() == 100) complete++;
        }
        // Exactly one visible album cell's bar reached 100.
        assertEquals(1, complete);
    }

    @Test
    public void paidItemGoesToBillingAndIsNotGranted() throws Exception {
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "$1.99");
        // the prefer100 upsell comes first for this item; the user keeps the single item
        press(dialog(main.getString(R.string.prefer100_message, "16%")), DialogInterface.BUTTON_NEGATIVE);

        // the billing stand-in answers unpaid
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        // Matched by a substring of the refusal message.
        assertTrue(shadowOf(refusal).getMessage().toString().contains("could not be completed"));
        press(refusal, DialogInterface.BUTTON_POSITIVE);
        assertFalse(owned(3));
        assertFalse(Prefs.getBoolean("bought_item_3", false));
        // Book 103 belongs to store item 3, as the restore test shows; a refused purchase must not
        // add it to the owned books.
        assertFalse(DataManager.getInstance().getSortedOwnedIds().contains(103));
    }

    @Test
    public void upsellOffersThePackagePreview() throws Exception {
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "$1.99");
        press(dialog(main.getString(R.string.prefer100_message, "16%")), DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PackagePreviewActivity.class.getName(), next.getComponent().getClassName());
        // Accepting the upsell opens store item 4, the package, in PackagePreviewActivity.
        assertEquals(4, next.getIntExtra("store_item_id", 0));
    }

    @Test
    public void packageOpensPreviewWithItsBooks() throws Exception {
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "$5.97\n$4.99");
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PackagePreviewActivity.class.getName(), next.getComponent().getClassName());

        PackagePreviewActivity preview = Robolectric.buildActivity(PackagePreviewActivity.class, next).setup().get();
        View root = preview.getWindow().getDecorView();
        TextView like = root.findViewById(R.id.like_count);
        // Polls up to 100 rounds of 100 ms until like_count is shown.
        for (int i = 0; i < 100 && !like.isShown(); i++) idle(100);
        // "1,234" is the grouped like count passed as the format's argument.
        assertEquals(preview.getString(R.string.like_count_string_format, "1,234"), like.getText().toString());
        assertEquals(1, texts(root, "Song package").size());
        assertEquals("$5.97\n$4.99", ((TextView) root.findViewById(R.id.price)).getText().toString());
        RecyclerView strip = root.findViewById(R.id.package_preview_recycler_view);
        // The package's strip holds three books.
        assertEquals(3, strip.getAdapter().getItemCount());
        // the first book's preview video, beside its data file on the server
        Field video = PackagePreviewView.class.getDeclaredField("pendingVideoUrl");
        video.setAccessible(true);
        String url = (String) video.get(views(root, PackagePreviewView.class, new ArrayList<PackagePreviewView>()).get(0));
        assertEquals(server.getBaseUrl() + "bodlebook/song/data/103.mp4", url);
        // served must report status 200, so the URL names a file the server really has.
        assertEquals(200, served(url));
    }

    @Test
    public void restoreFromTheMenuReportsNoHistory() throws Exception {
        MainActivity main = startApp();
        main.findViewById(R.id.btn_restore).performClick();
        idle(1000);
        // With no purchases in the store, the restore must end in the "no history" message.
        dialog(main.getString(R.string.restore_all_success_but_nohistory));
    }

    @Test
    public void restoreRecordsWhatTheStoreHoldsAsBought() throws Exception {
        MainActivity main = startApp();
        // A store purchase of song_item_3 is registered before the restore, which then records
        // store item 3 and its book 103 as owned.
        Billing.setStorePurchaseForTest("song_item_3", "order-1");
        main.findViewById(R.id.btn_restore).performClick();
        idle(1000);
        dialog(main.getString(R.string.restore_all_success));
        assertTrue(owned(3));
        assertTrue(DataManager.getInstance().getSortedOwnedIds().contains(103));
    }

    @Test
    public void downloadOnAMobileNetworkIsConfirmedFirst() throws Exception {
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "Free");
        press(dialog(main.getString(R.string.store_buy_freeitem)), DialogInterface.BUTTON_POSITIVE);
        ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network becomes mobile only after buying, so only the album download meets the
        // mobile-network check.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));

        // tapping the owned book's album cell asks before downloading on a mobile network
        click(main, "My Album");
        AlbumItemView pending = null;
        for (AlbumItemView cell : views(main.getWindow().getDecorView(), AlbumItemView.class, new ArrayList<AlbumItemView>())) {
            // A cell with rl_download shown belongs to an owned book not yet downloaded; if there
            // are several, the last one found wins.
            if (cell.findViewById(R.id.rl_download).isShown()) pending = cell;
        }
        assertNotNull(pending);
        pending.performClick();
        idle(500);
        // Nothing may be downloaded before the user confirms.
        assertFalse(bookFile(102).exists());
        // The dialog is a support-library AlertDialog, which ShadowAlertDialog does not return, so
        // it is read through ShadowDialog and its message view.
        android.support.v7.app.AlertDialog ask = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.threeg_download_alert), ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(3000);
        assertEquals(4214, bookFile(102).length());
    }

    @Test
    public void failedDownloadIsReportedAndResumedDownloadsCompleteOneAfterAnother() throws Exception {
        // owned from an earlier session: the free song (book 102, half downloaded) and a gift (104)
        Prefs.putBoolean("bought_item_2", true);
        // Item 6 is the gift whose book is 104.
        Prefs.putBoolean("bought_item_6", true);
        byte[] served = Files.readAllBytes(new File(DATA, "102.npk").toPath());
        File partial = bookFile(102);
        partial.getParentFile().mkdirs();
        // Only 2000 of the 4214 bytes are written, so a resumed download still has 2214 bytes to
        // fetch.
        try (FileOutputStream out = new FileOutputStream(partial)) {
            out.write(served, 0, 2000);
        }

        MainActivity main = startApp(true);
        // 104's file came whole from a run stopped before it could report it; the server refuses
        // a range from its end
        Files.write(bookFile(104).toPath(), Files.readAllBytes(new File(DATA, "104.npk").toPath()));
        resumeOnAlbum(main);
        // the download fails (no storage to write to): the failure stops the chain, shows on the
        // cell and keeps the partial file
        assertNull(DownloadManager.getInstance().getCurrentItem());
        assertEquals(2000, partial.length());
        assertFalse(DataManager.getInstance().getTale(102).isDataDownloaded());

        // Once storage is mounted again, 102 goes on from byte 2000 to a byte-equal copy, and 104
        // stays at 4214 bytes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        resumeOnAlbum(main);
        assertArrayEquals(served, Files.readAllBytes(partial.toPath()));
        assertEquals(4214, bookFile(104).length());
        assertTrue(DataManager.getInstance().getTale(102).isDataDownloaded());
        assertTrue(DataManager.getInstance().getTale(104).isDataDownloaded());
    }

    @Test
    public void deniedStoragePermissionStartsNoDownload() throws Exception {
        MainActivity main = startApp();
        BookItem book = DataManager.getInstance().getTale(103);
        // Posting this event on the default EventBus makes MainActivity ask for storage
        // permission; the denial is then fed back by hand.
        EventBus.getDefault().post(new MainActivity.StoragePermissionRequest(book));
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The denied book must not become the current download; a null current item also passes.
        assertNotSame(book, DownloadManager.getInstance().getCurrentItem());
    }

    @Test
    public void aHostWithoutRangesOrLengthsStillGivesTheWholeBook() throws Exception {
        // it answers a resumed download with the whole file, chunked
        server.setFileHost(false, false);
        Prefs.putBoolean("bought_item_2", true);
        byte[] served = Files.readAllBytes(new File(DATA, "102.npk").toPath());
        File partial = bookFile(102);
        partial.getParentFile().mkdirs();
        // Keeps only the first 2000 served bytes as the partial file.
        Files.write(partial.toPath(), Arrays.copyOf(served, 2000));

        resumeOnAlbum(startApp());
        // A match means the whole body replaced the partial file; appending it would leave 6214
        // bytes, not 4214.
        assertArrayEquals(served, Files.readAllBytes(partial.toPath()));
        assertTrue(DataManager.getInstance().getTale(102).isDataDownloaded());
    }

    @Test
    public void previewVideoGoesOnWhereItStoppedWhenTheScreenComesBack() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = startApp();
        click(main, "Store");
        click(main, "$5.97\n$4.99");
        ActivityController<PackagePreviewActivity> preview = Robolectric.buildActivity(PackagePreviewActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SurfaceView surface = preview.get().findViewById(R.id.movie);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Iterates over a copy so callbacks that add or remove callbacks cannot break the loop;
        // surfaceCreated is called by hand so the preview can start playing.
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        // Three seconds of playback before the screen leaves.
        idle(3000);

        // the screen goes to the background and its surface with it, then both come back
        preview.pause();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceDestroyed(holder);
        preview.stop().restart().start().resume();
        for (SurfaceHolder.Callback cb : new ArrayList<>(holder.getCallbacks())) cb.surfaceCreated(holder);
        idle(100);
        PackagePreviewView view = views(preview.get().getWindow().getDecorView(), PackagePreviewView.class,
                new ArrayList<PackagePreviewView>()).get(0);
        // A position of at least 3000 ms shows playback went on from where it stopped rather than
        // from 0.
        assertTrue(view.getPlayPosition() >= 3000);

        // its views' state is saved with the screen's own
        Bundle saved = new Bundle();
        preview.saveInstanceState(saved);
        // Activity saves its window's view states under this key, so its presence shows the view
        // hierarchy was saved.
        assertNotNull(saved.getBundle("android:viewHierarchyState"));
        preview.pause().stop().destroy();
    }

    @Test
    public void downloadNeedsTheBookSizePlus32MiBOfFreeSpace() throws Exception {
        startApp();
        BookItem book = DataManager.getInstance().getTale(103);
        long margin = 32L * 1024 * 1024;
        // With 4096-byte blocks, 4214 + 33554432 + 4096 = 33562742 bytes gives 8194 blocks =
        // 33562624 ≥ 33558646 needed; minus 4096 gives 8192 blocks = 33554432, which is too
        // little.
        freeSpace(4214 + margin + 4096);
        assertTrue(DownloadManager.getInstance().hasEnoughStorage(book));
        freeSpace(4214 + margin - 4096);
        assertFalse(DownloadManager.getInstance().hasEnoughStorage(book));
        // When there is not enough space, startDownload returns false and creates no file.
        assertFalse(DownloadManager.getInstance().startDownload(book));
        assertFalse(bookFile(103).exists());
    }
}
