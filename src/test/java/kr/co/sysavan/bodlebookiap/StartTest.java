/*
 * Drives the app's launch under Robolectric: IntroView must hand off to CoverActivity, and the
 * cover's sync with a local ContentServer must end by starting MainActivity. Most tests check what
 * the sync leaves behind: files in internal storage, DataManager's books and store items, and
 * config values. Others check that the cover still reaches the main screen when the server drops
 * connections, phone permissions are refused, or the catalogue lacks keys or has a bad checksum.
 * Shared static state is put back after each test: the server is stopped, the stubserver.data
 * property is cleared and AppConfig.store is restored. The last test runs DownloadTask on its own,
 * without the activities.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.DownloadTask;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.ssiap.Billing;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubserver.ContentServer;

/**
 * The start chain: launcher IntroView -> CoverActivity -> patch sync with the content server
 * stand-in -> MainActivity, and the rules the sync rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Set only by the tests that start a server; the offline test leaves it null, hence the null
     * check before stopping.
     */
    private ContentServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
        // Only the bad-checksum test sets this property, pointing its server at a temporary
        // catalogue folder; clearing it keeps later servers from reading that edited catalogue.
        System.clearProperty("stubserver.data");
    }

    /** IntroView -> CoverActivity; returns the cover, created and resumed. */
    private static CoverActivity openCover() {
        // setup() runs create, start and resume; by then IntroView must already have started the
        // cover and be finishing.
        Activity intro = Robolectric.buildActivity(IntroView.class).setup().get();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(CoverActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        // The cover is built from the very intent IntroView sent, so any extras reach it just as
        // they would on a device launch.
        return Robolectric.buildActivity(CoverActivity.class, next).setup().get();
    }

    /**
     * The sync stores files under flat names in internal storage: the server's song/store/4.png is
     * compared below with song_store_4.png.
     */
    private static File internal(String name) {
        return FileUtils.getInternalFile(name);
    }

    @Test
    public void launcherSyncsWithServerAndOpensMainScreen() throws Exception {
        server = startServer();
        CoverActivity cover = openCover();
        // The label begins with the store type; GoogleStoreV3 is the value the SKT test puts back
        // in AppConfig.store.
        assertEquals("GoogleStoreV3 v47.0", ((TextView) cover.findViewById(R.id.tv_version)).getText().toString());

        // A null intent here means the sync never handed over to the main screen.
        Intent next = nextStarted(cover);
        assertNotNull("cover never left", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        ImageView coverImage = (ImageView) cover.findViewById(R.id.iv_cover);
        // At most 50 rounds of idle(100), about five seconds; the loop stops as soon as a drawable
        // appears.
        for (int i = 0; i < 50 && coverImage.getDrawable() == null; i++) {   // image loader's threads
            idle(100);
        }
        assertNotNull(coverImage.getDrawable());
        // The first request the server logged must be the catalogue fetch carrying the app's
        // package name, so the catalogue comes before any file.
        assertTrue(server.getRequests().get(0).startsWith("GET /catalogue?app=kr.co.sysavan.bodlebookiap"));

        // files of the catalogue landed where the app reads them, with their served sizes
        File dataFiles = new File("stubs/server/data/files/bodlebook");
        // Equal byte lengths show the whole served file was written, not just created.
        assertEquals(new File(dataFiles, "song/store/4.png").length(), internal("song_store_4.png").length());
        assertTrue(internal("song_store_4p2.png").isFile());          // preview element
        assertTrue(internal("song_img_105.png").isFile());            // book of gift day 1
        assertTrue(internal("playground_app3.png").isFile());         // category row app
        assertTrue(internal("playground_tab2.png").isFile());         // category tab image
        assertTrue(internal("jump_aj1.png").isFile());                // config "file" value
        assertTrue(internal("recommend_r4n.png").isFile());           // recommend notify image
        assertTrue(internal("sspatcher_popup_welcome.png").isFile()); // patcher popup
        // Other books' images are fetched later, when the album shows them (see StoreTest's
        // free-item test).
        assertFalse(internal("song_img_102.png").isFile());           // not a gift book: left to the album

        // DataManager holds the served books and store items
        DataManager dm = DataManager.getInstance();
        assertEquals(10, dm.getStoreItems().size());
        // Item 1 is owned and free without any purchase, while item 3 is a paid item.
        StoreItem bundled = dm.getItem(1);
        assertTrue(bundled.owned && bundled.free);
        assertFalse(dm.getItem(3).free);
        assertNotNull(dm.getTale(105));
        // the bundled book was copied out of the raw resources and counts as in the album
        File copied = new File(FileHelper.getInstance().resolvePath(AppConfig.dataFolder, "song_data_101.npk"));
        assertEquals(new File(dataFiles, "song/data/101.npk").length(), copied.length());
        assertTrue(dm.getTale(101).isDataDownloaded());
        // The default of -1 makes a missing key fail the check instead of passing by chance.
        assertEquals(2, dm.getConfigManager().getIntOrDefault("sg1_gift_store_item_id", -1));
    }

    @Test
    public void offlineTheCoverStillOpensMainScreen() throws Exception {
        // the server's port is held by a dead server that drops every connection
        final java.net.ServerSocket socket = onPort(
                () -> new java.net.ServerSocket(18080, 50, java.net.InetAddress.getLoopbackAddress()));
        // Accepts each connection and closes it at once; once the socket is closed, accept throws,
        // the exception is ignored and the isClosed check ends the loop.
        Thread dropper = new Thread(() -> {
            while (!socket.isClosed()) {
                try {
                    socket.accept().close();
                } catch (java.io.IOException ignored) {
                }
            }
        });
        // A daemon thread blocked in accept cannot keep the JVM alive after the test.
        dropper.setDaemon(true);
        dropper.start();
        try {
            CoverActivity cover = openCover();
            Intent next = nextStarted(cover);
            assertNotNull("cover never left", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
            // No catalogue file arrived, yet the cover still moved on to MainActivity.
            assertFalse(internal("song_store_4.png").exists());
        } finally {
            // Closing the socket ends the dropper thread and frees port 18080 for later tests.
            socket.close();
        }
    }

    @Test
    public void deniedPhonePermissionsOnTheSktStoreStillOpenMainScreen() throws Exception {
        server = startServer();
        // AppConfig.store is static, so the finally block puts back GoogleStoreV3, which the
        // version label check in the first test expects.
        AppConfig.store = Billing.StoreType.SKTStore;
        try {
            CoverActivity cover = openCover();
            // Waits up to 300 rounds of 100 ms for the SKT store's dialog; its positive button is
            // what leads to the permission request read below.
            for (int i = 0; i < 300 && ShadowDialog.getLatestDialog() == null; i++) {
                idle(100);
            }
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle(100);
            ShadowActivity.PermissionsRequest asked = shadowOf(cover).getLastRequestedPermission();
            // Both requested permissions come back denied, and the cover must still go on to the
            // main screen.
            cover.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
            assertEquals(MainActivity.class.getName(), nextStarted(cover).getComponent().getClassName());
        } finally {
            AppConfig.store = Billing.StoreType.GoogleStoreV3;
        }
    }

    @Test
    public void absentKeysAndBadChecksumsDoNotStopTheSync() throws Exception {
        // a catalogue whose categories lack row_list and one file with a wrong checksum
        File dir = Files.createTempDirectory("catalogue").toFile();
        JSONObject cat = new JSONObject(new String(Files.readAllBytes(
                new File("stubs/server/data/catalogue.json").toPath()), StandardCharsets.UTF_8));
        JSONArray categories = cat.getJSONObject("playground").getJSONArray("category_list");
        for (int i = 0; i < categories.length(); i++) {
            categories.getJSONObject(i).remove("row_list");
        }
        // The fourth store_list entry, whose image would land as song_store_4.png.
        cat.getJSONArray("store_list").getJSONObject(3).getJSONObject("store_img")
                .put("checksum", "0123456789abcdef0123456789abcdef");
        cat.getJSONArray("store_list").getJSONObject(4).put("giftdownload", 7);
        Files.write(new File(dir, "catalogue.json").toPath(), cat.toString().getBytes(StandardCharsets.UTF_8));
        // A symbolic link places the original files folder beside the edited catalogue, so file
        // URLs still resolve without copying; the filesystem must allow symlinks.
        Files.createSymbolicLink(new File(dir, "files").toPath(), new File("stubs/server/data/files").getAbsoluteFile().toPath());
        // This must be set before startServer so the new server serves the edited folder.
        System.setProperty("stubserver.data", dir.getPath());
        server = startServer();

        CoverActivity cover = openCover();
        assertNotNull("cover never left", nextStarted(cover));
        assertTrue(internal("playground_tab1.png").isFile());
        assertTrue(internal("jump_aj1.png").isFile());        // queued after the categories
        assertTrue(internal("recommend_r4.png").isFile());
        assertFalse(internal("song_store_4.png").exists());   // checksum did not match
        // The bad checksum costs only its own file; a neighbouring store image still lands.
        assertTrue(internal("song_store_3.png").isFile());
    }

    @Test
    public void downloadTaskReadsGzipAndRetriesOnce() throws Exception {
        server = startServer();
        final DownloadTask ok = new DownloadTask(server.getBaseUrl() + "catalogue?app=x");
        final DownloadTask missing = new DownloadTask(server.getBaseUrl() + "nothing/here.png");
        // An array lets the lambdas write the codes; 0 means the listener never ran.
        final int[] codes = {0, 0};
        ok.setListener((code, success, error) -> codes[0] = code);
        missing.setListener((code, success, error) -> codes[1] = code);
        // With Runnable::run as the executor, the background work runs on this thread before the
        // call returns; idling the main looper then delivers the results to the listeners.
        ok.executeOnExecutor(Runnable::run);
        missing.executeOnExecutor(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(200, codes[0]);
        JSONObject cat = new JSONObject(ok.getResultString());
        // The body parses as the catalogue JSON, and its file URLs point at this server's base
        // URL.
        assertTrue(cat.getJSONArray("song_list").getJSONObject(0).getJSONObject("book_img")
                .getString("url").startsWith(server.getBaseUrl()));
        assertEquals(404, codes[1]);
        // A failed download leaves no result.
        assertNull(missing.getResult());
        long tries = server.getRequests().stream().filter(r -> r.contains("/nothing/here.png")).count();
        // Exactly two requests reach the missing file: the first try and one retry after the 404,
        // and no more.
        assertEquals(2, tries);
    }
}
