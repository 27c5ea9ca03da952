/*
 * Copies one URL into a file resolved under AppConfig.dataFolder on a background thread, resuming
 * from the bytes already on disk with an HTTP Range request. downloadFile, run by doInBackground,
 * opens the file and connection, works out the total size, checks external space, then copies the
 * stream in 8 KB chunks. Along the way it publishes Done_GetfileSize, then DownloadingNow only
 * when the whole percentage changes, and finally a single Done report. Reports go through
 * publishProgress to onProgressUpdate, which forwards them to the listener set by setListener. The
 * connection and both streams are fields shared by these steps and released together by
 * closeStreams.
 */
package kr.co.sysavan.bodlebookiap;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;
import java.util.concurrent.TimeUnit;

import org.apache.http.conn.ConnectTimeoutException;

import kr.co.sysavan.sspatcher.AsyncTaskBase;
import kr.co.sysavan.sspatcher.FileHelper;

public class DownloadTask extends AsyncTaskBase {
    static final String TAG = "DownloadTask";
    /**
     * Bytes per read and write: 8,192.
     */
    static final int BUFFER_SIZE = 1024*8;

    public interface ProgressListener {
        void onProgress(DownloadTask task, String taskId, DownloadState state, long currBytes, long totalBytes, String relativePath);
    }

    public static final int TIMEOUT_MS = 10 * 1000;
    public static final int MODE_PRIMARY = 0;
    public static final int MODE_SECONDARY = 1;

    private long totalBytes = 0;            // 평상시에 값이 변하지 않으나 resume 할 때는 다름.
    private long downloadedBytes = 0;       // 출력 후 바이트 카운팅. resume 할 때 파일의 끝을 기억하기 위함.
    private URL url = null;
    private HttpURLConnection connection = null;
    private InputStream inputStream = null;
    private RandomAccessFile outputFile = null;

    private String sourceUrl = "";
    private String destPath = "";
    private final String taskId;
    private ProgressListener listener = null;
    /**
     * Starts as Pending and ends as Done. DownloadManager reads it through getState to decide
     * whether to build a new task.
     */
    private DownloadState state = DownloadState.Pending;

    public DownloadTask(String taskId, String sourceUrl, String destPath) {
        this.taskId = taskId;
        this.sourceUrl = sourceUrl;
        this.destPath = destPath;
    }

    public enum DownloadResult {
        NotFinished,
        ConnectionFailed,
        StorageFailed,
        UnknownFailed,
        Canceled,
        Ok,
    }

    public enum DownloadState {
        None,
        Pending,
        Done_GetfileSize,
        DownloadingNow,
        Done,
    }

    /**
     * The argument order must match the casts in onProgressUpdate: state, current bytes, total
     * bytes, path. The longs are boxed to Long and unboxed again there.
     */
    private void dispatchState(DownloadState state, long currBytes, long totalBytes, String relativePath) {
        publishProgress(state, currBytes, totalBytes, relativePath);
    }

    /**
     * Each resource is nulled after closing, so a second call does nothing for it. Close errors
     * are swallowed.
     */
    private void closeStreams() {
        try {
            if (inputStream != null) {
                inputStream.close();
                inputStream = null;
            }

            if (outputFile != null) {
                outputFile.close();
                outputFile = null;
            }

            if(connection != null) {
                connection.disconnect();
                connection = null;
            }
        } catch(Exception e) {}
    }

    /**
     * Always ends by closing streams and dispatching Done, even after a failure before any byte is
     * read.
     */
    @SuppressWarnings("resource")
    protected DownloadResult downloadFile(Void... params) {
        DownloadResult result = DownloadResult.Ok;

        if(isCancelled()) {
            result = DownloadResult.Canceled;
        } else {
            try {
                String filePath = FileHelper.getInstance().resolvePath(AppConfig.dataFolder, destPath);
                boolean resume = true;
                // "rw" creates the file if it is missing. An existing length is the resume point,
                // e.g. 1,000,000 bytes leads to a seek to 1,000,000 and the header
                // "bytes=1000000-".
                outputFile = new RandomAccessFile(filePath, "rw");
                downloadedBytes = outputFile.length();
                resume = resume && downloadedBytes > 0;
                url = new URL(sourceUrl);
                connection = (HttpURLConnection) url.openConnection();
                // Connect and read each time out after 5 seconds, and either timeout ends as
                // ConnectionFailed.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                connection.setUseCaches(false);

                if (resume) {
                    outputFile.seek(downloadedBytes);
                    connection.addRequestProperty("Range", String.format("bytes=%d-", downloadedBytes));
                }
                connection.connect();
                // A server that ignores the range answers 200 with the whole file, which is then
                // written from the start.
                if (resume && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    outputFile.setLength(0);
                    downloadedBytes = 0;
                }
                // getContentLength returns -1 when the length is unknown or above
                // Integer.MAX_VALUE; the total is then the bytes read when the stream ends.
                // Otherwise the total is the remaining bytes plus existing ones, e.g.
                // 4,000,000 + 1,000,000 = 5,000,000.
                int contentLength = connection.getContentLength();
                totalBytes = contentLength + downloadedBytes;

                state = DownloadState.Done_GetfileSize;
                dispatchState(state, downloadedBytes, totalBytes, null);

                boolean extMounted = FileHelper.getInstance().isExternalStorageMounted();
                // A contentLength of -1 always passes the space test. Storage must also be
                // mounted.
                if(contentLength <= FileHelper.getInstance().getExternalFreeSpace() && extMounted) {
                    // A file already whole on disk: the server refuses a range from its end and
                    // names that length ("bytes */4214"), so nothing is left to read.
                    if (resume && connection.getResponseCode() == 416 && ("bytes */" + downloadedBytes).equals(connection.getHeaderField("Content-Range"))) {
                        totalBytes = downloadedBytes;
                        inputStream = new ByteArrayInputStream(new byte[0]);
                    } else {
                        // This recomputes the same sum as the line that first set totalBytes.
                        totalBytes = connection.getContentLength() + downloadedBytes;
                        inputStream = connection.getInputStream();
                    }
                } else {
                    // inputStream stays null, and the copy loop below is skipped because the
                    // result is not Ok.
                    result = DownloadResult.StorageFailed;
                }

            } catch (ConnectTimeoutException e) {
                result = DownloadResult.ConnectionFailed;
            } catch (IOException ioe) {
                result = DownloadResult.ConnectionFailed;
            } catch(Exception e) {
                result = DownloadResult.UnknownFailed;
            }

            if (result != DownloadResult.ConnectionFailed) {
                if (result == DownloadResult.UnknownFailed) {
                }
            }
        }

        if(result == DownloadResult.Ok && !isCancelled()) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;
            // Starting at -1 makes the first chunk always report progress.
            int lastPercentage = -1;

            do {
                // Cancellation is noticed only between chunks.
                if(isCancelled()) {
                    break;
                }
                try {
                    len = inputStream.read(buffer, 0, BUFFER_SIZE);
                    if(len != -1) {
                        outputFile.write(buffer, 0 , len);
                        downloadedBytes += len;
                        // Long arithmetic on the running total, e.g. 2,600,000 × 100 / 5,000,000 =
                        // 52. The same value is not reported twice.
                        int percentage = (int) ((downloadedBytes * 100) / totalBytes);
                        if(percentage != lastPercentage) {
                            state = DownloadState.DownloadingNow;
                            dispatchState(state, downloadedBytes, totalBytes, null);
                            lastPercentage = percentage;
                        }
                    } else if(connection.getContentLength() < 0) {
                        totalBytes = downloadedBytes;
                    }
                } catch (ConnectTimeoutException e) {
                    result = DownloadResult.ConnectionFailed;
                    break;
                } catch (IOException ioe) {
                    result = DownloadResult.ConnectionFailed;
                    break;
                } catch(Exception e) {
                    result = DownloadResult.UnknownFailed;
                    break;
                }

                if (result != DownloadResult.ConnectionFailed) {
                    if (result == DownloadResult.UnknownFailed) {
                    }
                }
            } while (len != -1);
        }

        closeStreams();

        // Cancellation overrides any other result. A short stream fails the count check, e.g. end
        // of stream after 3,000,000 of 5,000,000 bytes gives UnknownFailed and a null path, which
        // DownloadManager reports as DownloadButInvalid, ending the chain.
        if(isCancelled()) {
            result = DownloadResult.Canceled;
        } else if(result == DownloadResult.Ok && downloadedBytes != totalBytes) {
            result = DownloadResult.UnknownFailed;
        }

        state = DownloadState.Done;
        // The relative path is sent only for a download that succeeded (the counts match).
        // DownloadManager accepts a download only with a matching non-null path.
        String relativePath = result == DownloadResult.Ok ? FileHelper.getInstance().getRelativePath(AppConfig.dataFolder, destPath) : null;
        dispatchState(state, downloadedBytes, totalBytes, relativePath);

        return result;
    }

    public DownloadState getState() {
        return state;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        if(listener != null) {
            listener.onProgress(this, taskId, (DownloadState) values[0], (long) values[1], (long) values[2], (String) values[3]);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadFile((Void[]) params);
    }

    @Override
    protected void onPostExecute() {
        super.onPostExecute();
        // Done was already reported by downloadFile; a second report would reach the next book.
        state = DownloadState.Done;
    }

    /**
     * A zero timeout means it never waits. A running or failed task gives NotFinished, and a
     * cancelled one gives Canceled.
     */
    public DownloadResult getResult() {
        DownloadResult result = DownloadResult.NotFinished;
        try {
            result = (DownloadResult) super.get(0L, TimeUnit.MICROSECONDS);
        } catch(CancellationException e) {
            result = DownloadResult.Canceled;
        } catch (Exception e) {
            result = DownloadResult.NotFinished;
        }
        return result;
    }

    /**
     * Includes the bytes that were already in the file when a resume started.
     */
    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}
