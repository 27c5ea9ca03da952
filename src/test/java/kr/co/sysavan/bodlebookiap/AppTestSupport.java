/*
 * Holds the shared setup for the tests. It starts the content server with retries on the port and
 * steps the main looper in short slices. It also launches and destroys activities through their
 * Robolectric controllers and walks the chain from launcher to cover to main screen. FreshStart is
 * the application class for each run: before the app's own onCreate it clears the app's static
 * singletons and the default EventBus. Callers must give launch and destroy the same controller
 * list, and nextStarted and afterCover depend on idle to move time forward.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubserver.ContentServer;

/** The setup the tests share: the content server stand-in, the main looper and the app's start. */
public final class AppTestSupport {
    private AppTestSupport() {
    }

    /**
     * Host's part: each test is a new start of the app, as in a new process (robolectric.properties
     * names it). The tests share one JVM, so the app's singletons (and the default EventBus) left by
     * an earlier test are dropped before the application starts.
     */
    public static class FreshStart extends MainApplication {
        @Override
        public void onCreate() {
            try {
                // the app's class folder: .../kr/co/sysavan/bodlebookiap/DataManager.class
                File root = new File(DataManager.class.getResource("DataManager.class").toURI())
                        .getParentFile().getParentFile().getParentFile().getParentFile().getParentFile();
                dropSingletons(root, root);
                // Clearing EventBus's static default instance makes the next getDefault build a
                // new bus without the earlier test's subscribers.
                Field bus = EventBus.class.getDeclaredField("defaultInstance");
                bus.setAccessible(true);
                bus.set(null, null);
            } catch (Exception e) {
                // Any reflection failure stops the app start instead of running on with stale
                // state.
                throw new RuntimeException(e);
            }
            // Runs only after the clearing, so the app's own start builds new singletons.
            super.onCreate();
        }

        private void dropSingletons(File root, File dir) throws Exception {
            // listFiles returns null for a path it cannot list; such a folder is skipped.
            File[] files = dir.listFiles();
            if (files == null) return;
            for (File f : files) {
                if (f.isDirectory()) {
                    dropSingletons(root, f);
                } else if (f.getName().endsWith(".class")) {
                    String name = root.toURI().relativize(f.toURI()).getPath();
                    // For example, "kr/co/sysavan/bodlebookiap/DataManager.class" loses its
                    // 6-character ".class" and becomes "kr.co.sysavan.bodlebookiap.DataManager".
                    // Nested classes keep their '$', which forName accepts.
                    name = name.substring(0, name.length() - 6).replace('/', '.');
                    // Only the app's own packages are touched; other classes in the folder are
                    // left alone.
                    if (!name.startsWith("kr.co.sysavan.")) continue;
                    // Loads without initializing, so no static initializer runs just because the
                    // class is scanned.
                    Class<?> c = Class.forName(name, false, getClass().getClassLoader());
                    for (Field field : c.getDeclaredFields()) {
                        int m = field.getModifiers();
                        // Clears only static, non-final fields whose type is the class itself,
                        // which is the singleton instance. Finals and fields of other types keep
                        // their values.
                        if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c) {
                            field.setAccessible(true);
                            field.set(null, null);
                        }
                    }
                }
            }
        }
    }

    /** Binds the app's port (18080, as its settings name); waits while another run holds it. */
    static <T> T onPort(Callable<T> bind) throws Exception {
        // Tries up to 601 times, 500 ms apart (about 300 s), then rethrows the last BindException;
        // any other exception propagates at once.
        for (int i = 0; ; i++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (i == 600) throw e;
                Thread.sleep(500);
            }
        }
    }

    static ContentServer startServer() throws Exception {
        return onPort(() -> ContentServer.start(18080));
    }

    /** The status of a GET of url, as its server answers. */
    static int served(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The request is only sent when the response code is read, and disconnect in finally
            // frees the connection even if that read throws.
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    /** Runs the main looper for ms of its time in 50 ms steps, giving the app's threads time between. */
    static void idle(long ms) {
        long done = 0;
        do {
            // For example, idle(120) runs steps of 50, 50 and 20 ms; idle(0) runs a single step of
            // 0 ms.
            long step = Math.min(50, ms - done);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
            done += step;
            try {
                // Real time between steps lets the app's background threads finish and post back
                // to the looper.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (done < ms);
    }

    /** Runs the main looper until the activity starts another one; null after 30 s. */
    static Intent nextStarted(Activity activity) {
        // 300 rounds of 100 ms of looper time gives the 30 s limit.
        for (int i = 0; i < 300; i++) {
            idle(100);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        return null;
    }

    /** Creates and resumes the activity; its controller goes to started. */
    static <T extends Activity> T launch(List<ActivityController<? extends Activity>> started, Class<T> type,
            Intent intent) {
        // setup takes the activity through create, start, postCreate, resume and visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Recorded before returning, so destroy can reach the activity even if the test fails
        // later.
        started.add(c);
        return c.get();
    }

    /** Destroys the started activities not yet destroyed, the last first. */
    static void destroy(List<ActivityController<? extends Activity>> started) {
        // Goes newest first, so an activity is destroyed before the one that started it.
        for (int i = started.size() - 1; i >= 0; i--) {
            // Steps through pause, stop and destroy in lifecycle order.
            if (!started.get(i).get().isDestroyed()) started.get(i).pause().stop().destroy();
        }
    }

    /** Launcher IntroView -> CoverActivity (sync with the server): the intent the cover starts next. */
    static Intent afterCover(List<ActivityController<? extends Activity>> started) {
        Intent next = null;
        // The first launch gets a null intent; after that, each screen is launched with the intent
        // the one before it started.
        for (Class<? extends Activity> type : Arrays.asList(IntroView.class, CoverActivity.class)) {
            next = nextStarted(launch(started, type, next));
            assertNotNull("no next screen after " + type.getSimpleName(), next);
        }
        return next;
    }

    static Intent afterCover() {
        // With a throwaway list, the intro and cover activities are never destroyed by the caller.
        return afterCover(new ArrayList<ActivityController<? extends Activity>>());
    }
}
