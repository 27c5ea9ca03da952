package kr.co.sysavan.sspatcher;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

/**
 * Holds the application context for the patcher classes. The instance exists from the start, so
 * holders taken before init (FileHelper) see the context once init has run.
 */
public class AppContextHolder {
    private static final AppContextHolder instance = new AppContextHolder();

    private Context context;

    private AppContextHolder() {
    }

    public static AppContextHolder getInstance() {
        return instance;
    }

    public static void init(Application app) {
        instance.context = app.getApplicationContext();
    }

    public Context getContext() {
        if (context == null) {
            throw new IllegalStateException("AppContextHolder.init was not called");
        }
        return context;
    }

    public FileInputStream openFileInput(String name) throws FileNotFoundException {
        return getContext().openFileInput(name);
    }

    public File getExternalFilesDir(String type) {
        return getContext().getExternalFilesDir(type);
    }

    public File getFilesDir() {
        return getContext().getFilesDir();
    }
}
