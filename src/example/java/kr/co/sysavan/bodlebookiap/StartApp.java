/*
 * Robolectric run that starts the app at IntroView and follows it screen by screen. For each
 * screen it idles the main looper until the screen starts another activity or 30 seconds of looper
 * time pass. It then prints the screen's visible text and any newly shown dialogs, and builds the
 * next activity from the started intent. When no further activity is started, the last screen's
 * decor view is drawn into a PNG. The content server is up for the whole walk and is stopped in
 * the finally block even if a screen throws.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;

import stubserver.ContentServer;

/**
 * Starts the app the way its users do, from the launcher activity, with the content server
 * stand-in from stubs/server. Does the host's part only: mounted storage with ample free space,
 * builds each started activity, runs the main looper, prints what each screen and each dialog
 * shown on it show and saves a picture of the last screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = MainApplication.class, qualifiers = "w1024dp-h600dp-land-mdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        // The host's media: every sound and book file plays as one minute of media.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The host's storage: mounted, 4 GB free.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered on the app's own external files folder, so any free-space query on that path
        // sees these block counts instead of the host's real disk.
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                1 << 20, 1 << 20, 1 << 20);
        // Started before the first activity is built so every screen finds it running; the finally
        // block below releases the port whether the walk ends normally or by an exception.
        ContentServer server = ContentServer.start(18080);
        try {
            // setup() drives the activity through create, start and resume, so anything IntroView
            // does in onCreate, such as starting the next activity, is already queued when the
            // loop begins.
            Activity activity = Robolectric.buildActivity(IntroView.class).setup().get();
            // ShadowDialog.getShownDialogs keeps every dialog shown during the test, across
            // screens; this index marks how many were already printed, so each screen lists only
            // the dialogs that appeared while it was current.
            int printed = 0;
            while (true) {
                Intent next = null;
                // At most 300 rounds of 100 ms, giving a screen 30 seconds of looper time; the
                // loop ends early as soon as the screen has started an activity.
                for (int i = 0; i < 300 && next == null; i++) {
                    // Advances the main looper's clock and runs every task that falls due, so
                    // delayed posts and timers fire without real waiting.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                    // The real pause gives background threads wall-clock time to progress between
                    // looper steps; 300 rounds cost at least about 6 seconds per screen.
                    Thread.sleep(20);
                    // Takes the intent out of the shadow's queue, so the same start is never
                    // followed twice.
                    next = shadowOf(activity).getNextStartedActivity();
                }
                System.out.println("== " + activity.getClass().getSimpleName());
                // Printed before the next activity is built, so the output shows the screen as it
                // stood when it started the next one or timed out.
                print(activity.getWindow().getDecorView(), "  ");
                List<Dialog> dialogs = ShadowDialog.getShownDialogs();
                for (; printed < dialogs.size(); printed++) {
                    System.out.println("  -- dialog " + dialogs.get(printed).getClass().getSimpleName());
                    print(dialogs.get(printed).getWindow().getDecorView(), "    ");
                }
                // Ends the walk when the screen started nothing within its 30 seconds, or started
                // an intent without a component (an implicit intent), which has no class to build.
                if (next == null || next.getComponent() == null) {
                    break;
                }
                // asSubclass throws ClassCastException if the named class is not an Activity,
                // which fails the test rather than building a wrong type.
                Class<? extends Activity> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                // Built with the started intent so its extras and action reach the new activity;
                // the previous activity is left as it was, not destroyed.
                activity = Robolectric.buildActivity(type, next).setup().get();
            }
            View root = activity.getWindow().getDecorView();
            // Math.max guards against a decor view that was never laid out: createBitmap throws
            // for a width or height of 0, so the picture is then 1 by 1 pixel.
            Bitmap picture = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // Relative to the working directory; the target folder must already exist, otherwise
            // FileOutputStream throws FileNotFoundException and the test fails.
            try (FileOutputStream out = new FileOutputStream("target/last-screen.png")) {
                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: target/last-screen.png");
        } finally {
            server.stop();
        }
    }

    /**
     * Walks a view tree depth-first, printing the text of every non-empty TextView, Buttons and
     * other TextView subclasses included. Children get the same indent as their parent, so each
     * screen prints as one flat list in drawing order.
     */
    private static void print(View view, String indent) {
        // An invisible or gone view hides its whole subtree, so its children are skipped as well.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }
}
