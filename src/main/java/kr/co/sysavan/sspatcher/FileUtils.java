package kr.co.sysavan.sspatcher;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * File helpers of the patcher. Files fetched by NetworkMonitor live in the app's internal files
 * directory (getInternalFile); book data lives in external storage, in the app's own external
 * files directory since Android M (getFileSinceM) and in the shared storage root before it
 * (getFileBeforeM).
 */
public class FileUtils {

    public static boolean writeBytes(File file, byte[] data) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            return true;
        } catch (IOException e) {
            Logger.exception("sspatcher", "write " + file, e);
            return false;
        } finally {
            close(out);
        }
    }

    /**
     * Returns null when the file cannot be read.
     */
    public static String readText(File file) {
        byte[] data = readBytes(file);
        return data == null ? null : new String(data);
    }

    static byte[] readBytes(File file) {
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            return readAll(in);
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }

    public static File getInternalFile(String path) {
        return new File(AppContextHolder.getInstance().getFilesDir(), path);
    }

    /**
     * Returns null when the resource cannot be read.
     */
    public static byte[] readRawResource(int rawResource) {
        InputStream in = null;
        try {
            in = AppContextHolder.getInstance().getContext().getResources().openRawResource(rawResource);
            return readAll(in);
        } catch (Exception e) {
            return null;
        } finally {
            close(in);
        }
    }

    /**
     * "a" + "b" gives "a/b"; an empty part is left out.
     */
    public static String joinPath(String root, String path) {
        if (root == null || root.length() == 0) {
            return path == null ? "" : path;
        }
        if (path == null || path.length() == 0) {
            return root;
        }
        if (root.endsWith("/") || path.startsWith("/")) {
            return root + path;
        }
        return root + "/" + path;
    }

    public static File getFileBeforeM(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    public static File getFileSinceM(String path) {
        return new File(AppContextHolder.getInstance().getExternalFilesDir(null), path);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
