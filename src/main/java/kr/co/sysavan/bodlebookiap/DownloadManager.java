/*
 * Downloads book data files one at a time through DownloadTask and reports each book's progress to
 * the listener registered for its bookId. startDownload checks free space, reuses or creates a
 * DownloadEntry in tasks, makes this manager the task's progress listener and runs it on the
 * shared executor. onProgress turns the task's reports into listener statuses, and after an
 * accepted download calls resumeNext, which asks DataManager for the next owned book still missing
 * its data. The tasks table, currentItem, the active flag and the listeners map are shared by
 * every method. setApplication must come before any storage check, since free space and the toast
 * text are both read through the application.
 */
package kr.co.sysavan.bodlebookiap;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Build;
import android.os.StatFs;

import java.io.File;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.TaskExecutors;

/**
 * Runs one book download at a time. currentItem is the book in flight. While active is true, each
 * accepted download chains to the next owned book not yet downloaded.
 */
public class DownloadManager implements DownloadTask.ProgressListener {
    final private static String TAG = "DownloadManager";
    @SuppressLint("StaticFieldLeak")
    private static DownloadManager instance = null;

    public interface DownloadListener {
        public enum DownloadStatus {
            Downloading,
            DownloadOk,
            DownloadButInvalid
        }
        public void onDownloadStatus(BookItem item, DownloadStatus status, int percentage);
    }

    /**
     * One entry per bookId. Entries stay after they finish so startDownload can inspect them, and
     * a finished or cancelled one is replaced there.
     */
    private Hashtable<Integer, DownloadEntry> tasks = null;
    private BookItem currentItem = null;
    private boolean active = false;
    private Application application = null;
    /**
     * Keyed by bookId. addListener keeps each listener under at most one key.
     */
    private Map<Integer, DownloadListener> listeners = new ConcurrentHashMap<Integer, DownloadListener>();

    /**
     * Created on the first call. The constructor is public, so other instances can still be made
     * directly.
     */
    public static DownloadManager getInstance() {
        if(instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    public DownloadManager() {
        tasks = new Hashtable<Integer, DownloadEntry>();
    }

    /**
     * Resolves the path under AppConfig.dataFolder the same way downloads resolve it. A missing
     * file is ignored.
     */
    private void deleteFile(String path) {
        File f = new File(resolveDownloadPath(AppConfig.dataFolder, path));
        if(f.exists()) {
            f.delete();
        }
    }

    /**
     * The "#" test runs on the already joined string, so it depends on what joinPath produces from
     * root and path.
     */
    private String resolveDownloadPath(String root, String path) {
        String specialPath = "#";
        String localPath = FileUtils.joinPath(root, path);
        // a leading "#" marks a path that is used as it is
        if(localPath.startsWith(specialPath)) {
            return localPath.substring(specialPath.length());
        } else {
            // Below API 23 the path resolves through the legacy storage location; API 23 and above
            // use getFileSinceM.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                File outFile = FileUtils.getFileBeforeM(localPath);
                return outFile.getAbsolutePath();
            } else{
                File outFile = FileUtils.getFileSinceM(localPath);
                return outFile.getAbsolutePath();
            }
        }
    }

    /**
     * Reads currentItem.bookId, so currentItem must be non-null. A status for a book with no
     * registered listener is dropped.
     */
    private void notifyListener(DownloadListener.DownloadStatus status, int percentage) {
        DownloadListener l = listeners.get(currentItem.bookId);
        if(l != null) {
            l.onDownloadStatus(currentItem, status, percentage);
        }
    }

    /**
     * Returns 0 when the external files directory is unavailable, which makes hasEnoughStorage
     * refuse any size.
     */
    private long getAvailableStorage() {
        File rootDir = application.getExternalFilesDir(null);
        long avail = 0;
        if(rootDir == null) {
            avail = 0;
        } else {
            StatFs stat = new StatFs(rootDir.getAbsolutePath());
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN_MR2) {
                //noinspection deprecation
                avail = (long)stat.getAvailableBlocks() * stat.getBlockSize();
            } else {
                avail = stat.getAvailableBytes();
            }
        }
        return avail;
    }

    public DownloadEntry getTask(Integer bookId) {
        return tasks.get(bookId);
    }

    public void setApplication(Application application) {
        this.application = application;
    }

    /**
     * Removes every key that maps to l. ConcurrentHashMap allows removal while its keySet is being
     * iterated.
     */
    public void removeListener(DownloadListener l) {
        if(l != null) {
            for (Integer key : listeners.keySet()) {
                if (listeners.get(key) == l) {
                    listeners.remove(key);
                }
            }
        }
    }

    /**
     * Moves l from the book it watched before to item.bookId. Any other listener already under
     * item.bookId is replaced.
     */
    public void addListener(DownloadListener l, BookItem item) {
        Integer prevKey = null;
        for(Integer key : listeners.keySet()) {
            if(l == listeners.get(key)) {
                prevKey = key;
            }
        }
        if(prevKey != null) {
            listeners.remove(prevKey);
        }

        listeners.put(item.bookId, l);
    }

    /**
     * Receives the four values DownloadTask.onProgressUpdate unpacks. Done_GetfileSize and other
     * states fall through without effect.
     */
    @Override
    public void onProgress(DownloadTask task, String taskId, DownloadTask.DownloadState state, long currBytes, long totalBytes, String relativePath) {
        if(state == DownloadTask.DownloadState.Done) {
            // A Done report is acted on only when byte counts match, a path came with it (the
            // download succeeded) and a book is current.
            if(currBytes == totalBytes && relativePath != null && currentItem != null) {
                // Acceptance needs the task's relative path to equal the book's localPath,
                // ignoring case.
                if(relativePath.equalsIgnoreCase(currentItem.dataInfo.localPath)) {
                    // 정상적으로 다 받아짐.
                    currentItem.setDataDownloaded(true);
                    notifyListener(DownloadListener.DownloadStatus.DownloadOk, 100);

                    try {
                        JSONObject json = new JSONObject();
                        json.put("event", "download_complete");
                        json.put("item_name", currentItem.dataInfo.url);
                        json.put("item_is_valid", "valid");
                        json.put("time", Analytics.getTimestamp());
                        Analytics.getInstance().sendEvent(json.toString());
                    } catch(JSONException ignore) {
                        Logger.debug(TAG, "json exception");
                    }

                    // Chains to the next pending book only while active is still true.
                    resumeNext();
                } else {
                    currentItem.setDataDownloaded(false);
                    // No next download is started from this branch.
                    deleteFile(currentItem.dataInfo.localPath);

                    try {
                        JSONObject json = new JSONObject();
                        json.put("event", "download_complete");
                        json.put("item_name", currentItem.dataInfo.url);
                        json.put("item_is_valid", "invalid");
                        json.put("time", Analytics.getTimestamp());
                        Analytics.getInstance().sendEvent(json.toString());
                    } catch(JSONException ignore) {
                        Logger.debug(TAG, "json exception");
                    }

                    notifyListener(DownloadListener.DownloadStatus.DownloadButInvalid, 0);
                }
            } else if(currentItem != null && taskId.equals(String.valueOf(currentItem.bookId))) {
                // A failed download (no path) is reported and stops the chain; the partial file
                // stays for a resumed attempt.
                notifyListener(DownloadListener.DownloadStatus.DownloadButInvalid, 0);
                currentItem = null;
                setActive(false);
            }
        } else if(state == DownloadTask.DownloadState.DownloadingNow) {
            // The division is done in float, then scaled and truncated, e.g. 2,600,000 of
            // 5,000,000 gives 0.52, reported as 52.
            float percentage = currBytes / (float)totalBytes;
            notifyListener(DownloadListener.DownloadStatus.Downloading, (int)(percentage * 100));
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Space must exceed the data size plus 32 MiB (33,554,432 bytes). For example, a 100 MiB book
     * needs more than 132 MiB free. A refusal sends a low_storage analytics event and shows a
     * toast.
     */
    public boolean hasEnoughStorage(BookItem item) {
        long extStorage = getAvailableStorage();

        boolean isEnough = true;
        if(item.dataInfo.size + 1024*1024*32 < extStorage) {   // +32mega bytes
            // enable
        } else {
            isEnough = false;
            try {
                JSONObject json = new JSONObject();
                json.put("event", "download_fail");
                json.put("storage", extStorage);
                json.put("reason", "low_storage");
                json.put("time", Analytics.getTimestamp());
                Analytics.getInstance().sendEvent(json.toString());
            } catch(JSONException e) {
                Logger.debug(TAG, "log send error");
            }
            Prefs.showToast(application.getString(AppResources.StringIds.external_storage_exceed_for_download));
        }
        return isEnough;
    }

    /**
     * When not active, returns false and changes nothing. When no book is pending, it clears
     * active and currentItem. The result is true when a next book was handed to startDownload,
     * even if that start then fails.
     */
    public boolean resumeNext() {
        boolean hasNext = false;
        if(active) {
            BookItem nextItem = findNextPending();
            if (nextItem == null) {
                active = false;
                currentItem = null;
            } else {
                hasNext = true;
                startDownload(nextItem);
            }
        }
        return hasNext;
    }

    /**
     * Returns false without touching currentItem when space is short. currentItem is set before
     * execution, so a failed execute leaves it set while active stays unchanged.
     */
    public boolean startDownload(BookItem item) {
        boolean isOk = false;

        if(!hasEnoughStorage(item)) {

        } else {
            currentItem = item;
            DownloadEntry e = null;
            if (tasks.containsKey(item.bookId)) {
                e = tasks.get(item.bookId);
                // A finished or cancelled entry is replaced with a fresh DownloadTask, which resumes
                // from the partial file; a task can be executed only once.
                if (e.task.getState() == DownloadTask.DownloadState.Done || e.task.isCancelled()) {
                    e = null;
                }
            }

            // A fresh task uses the bookId string as its taskId, which onProgress compares against
            // on failure.
            if (e == null) {
                String taskId = String.valueOf(item.bookId);
                DownloadTask task = new DownloadTask(taskId, item.dataInfo.url, item.dataInfo.localPath);
                e = new DownloadEntry();
                e.item = item;
                e.task = task;
                tasks.put(item.bookId, e);
            }

            // Any exception while executing is only logged, and isOk stays false.
            try {
                e.task.setListener(this);
                e.task.executeOnExecutor(TaskExecutors.getExecutor(), new Void[0]);
                setActive(true);
                isOk = true;
            } catch (Exception execEx) {
                Logger.debug(TAG, "Illegal state");
            }
        }

        return isOk;
    }

    /**
     * Returns the first id, in DataManager's sorted order, whose item exists and is not yet
     * downloaded. Ids with no item are skipped.
     */
    public BookItem findNextPending() {
        List<Integer> booksToDownload = DataManager.getInstance().getSortedOwnedIds();
        for(int bookId : booksToDownload) {
            BookItem item = DataManager.getInstance().getTale(bookId);
            if(item != null && !item.isDataDownloaded()) {
                return item;
            }
        }
        return null;
    }

    /**
     * Detaching the listener before cancelling keeps the task's final Done report away from
     * onProgress. State is cleared even when no entry exists. The cancelled entry stays in tasks
     * until startDownload replaces it.
     */
    public void cancelDownload(BookItem selItem) {
        if(tasks.containsKey(selItem.bookId)) {
            DownloadEntry e = tasks.get(selItem.bookId);
            e.task.setListener(null);
            e.task.cancel(true);
        }
        currentItem = null;
        setActive(false);
    }

    public BookItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Pairs a book with the task downloading its data.
     */
    public static class DownloadEntry {
        public BookItem item = null;
        public DownloadTask task = null;
    }
}
