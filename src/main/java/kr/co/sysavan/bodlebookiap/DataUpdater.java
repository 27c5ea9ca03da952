/*
 * Moves book data downloaded under older Android versions from the legacy shared-storage folder
 * into the folder the app now resolves through FileHelper. needsUpdate is the cheap check a caller
 * makes first; update then moves the files on TaskExecutors' executor and runs the caller's
 * callback on that thread. Moving tries a rename first and falls back to a byte copy. A source
 * file is deleted only once its destination exists, so a failed move leaves it in place for a
 * later run.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.TaskExecutors;

/**
 * One-time local data update after an app update: book data downloaded before Android M lives in
 * the shared storage folder (FileUtils.getFileBeforeM); since M the app reads it from its own
 * external files folder (FileHelper.resolvePath). The files found in the old folder are moved to
 * the new one.
 */
public class DataUpdater {
    static final String TAG = "DataUpdater";

    /**
     * The old location, computed from the same AppConfig.dataFolder as currentDir, so both sides
     * always name the same data folder.
     */
    static File legacyDir() {
        return FileUtils.getFileBeforeM(AppConfig.dataFolder);
    }

    /**
     * Resolved with an empty file name, so the result names the folder itself; needsUpdate
     * compares its absolute path with legacyDir's.
     */
    static File currentDir() {
        return new File(FileHelper.getInstance().resolvePath(AppConfig.dataFolder, ""));
    }

    /**
     * Returns true only on API 23 or later, with a non-empty data folder, when the legacy folder
     * lists at least one entry and is not the same path as the current folder. listFiles returns
     * null for a missing or unreadable folder, which counts as nothing to move.
     */
    public static boolean needsUpdate(Context context) {
        if (Build.VERSION.SDK_INT < 23 || AppConfig.dataFolder.length() == 0) {
            return false;
        }
        File legacy = legacyDir();
        File[] files = legacy.listFiles();
        return files != null && files.length > 0 && !legacy.getAbsolutePath().equals(currentDir().getAbsolutePath());
    }

    /**
     * Moves the files on a background thread; done runs on that thread when finished.
     */
    public static void update(Activity activity, final Runnable done) {
        TaskExecutors.getExecutor().execute(new Runnable() {
            public void run() {
                try {
                    File target = currentDir();
                    // Creates the target and any missing parents; the result is ignored, and if
                    // creation fails the moves below fail and the sources are kept.
                    target.mkdirs();
                    File[] files = legacyDir().listFiles();
                    // A missing or unreadable legacy folder gives null, and then nothing is moved
                    // but done still runs.
                    if (files != null) {
                        for (File f : files) {
                            File dest = new File(target, f.getName());
                            // Only plain files at the top level are moved; subfolders are left as
                            // they are. Tried in order: if the destination already exists, the
                            // legacy copy is dropped without overwriting it; otherwise a rename,
                            // and if that fails (for example across file systems), a byte copy.
                            // The source is deleted only when one of the three succeeded.
                            if (f.isFile() && (dest.exists() || f.renameTo(dest) || copy(f, dest))) {
                                f.delete();
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception ends the loop early; files not reached stay in the legacy
                    // folder.
                    Logger.error(TAG, "update", e);
                }
                // Runs after the try/catch, so the callback fires whether the move succeeded or
                // not, always on the executor thread; a caller that touches views has to post back
                // to the main thread itself.
                done.run();
            }
        });
    }

    /**
     * Copies in 10 KB chunks. Returns true when the whole file was written; on an IOException the
     * partial destination is deleted and false is returned, so the caller keeps the source. Errors
     * while closing the streams are ignored.
     */
    private static boolean copy(File from, File to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);
            byte[] buf = new byte[10240];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return true;
        } catch (IOException e) {
            to.delete();
            return false;
        } finally {
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
        }
    }
}
