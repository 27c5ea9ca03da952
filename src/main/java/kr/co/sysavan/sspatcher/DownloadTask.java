/*
 * Downloads one URL into memory on a background task and reports the outcome to an optional
 * listener. doInBackground calls download, which makes up to maxRetries + 1 attempts. Each attempt
 * records the response code, whether the body was read, and whether a socket timeout happened.
 * onPostExecute passes these last-attempt values to the CompleteListener. The body bytes stay
 * available through getResult and getResultString, and DownloadStats keeps timings for the request
 * and the body read. Configure URL, timeouts and retries before execute, since download reads
 * those fields.
 */
package kr.co.sysavan.sspatcher;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public class DownloadTask extends AsyncTaskBase<Long, Long, Long> {
    public static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    public static final int DEFAULT_READ_TIMEOUT = 10000;
    public static final int DEFAULT_RETRY_COUNT = 1;
    public static final int NO_RETRY = 0;
    /**
     * A single client is shared for the default timeouts. Other timeouts get a new client on each
     * attempt.
     */
    private static final OkHttpClient DEFAULT_CLIENT = HttpClientFactory.create(DEFAULT_CONNECT_TIMEOUT, DEFAULT_READ_TIMEOUT);

    public static class DownloadStats {
        public long readTime;
        public long requestTime;

        public DownloadStats() {
            this.requestTime = 0;
            this.readTime = 0;
        }

        public long getTotalTime() {
            return this.requestTime + this.readTime;
        }
    }

    public interface CompleteListener {
        void onComplete(int responseCode, Boolean success, Boolean errorOccurred);
    }

    private boolean acceptGzip;
    private int attemptCount;
    private int connectTimeout;
    private boolean errorOccurred;
    private CompleteListener listener;
    private int maxRetries;
    private int readTimeout;
    private byte[] result;
    private int responseCode;
    private DownloadStats stats;
    private boolean success;
    private String url;

    public DownloadTask() {
        this.url = null;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.listener = null;
        // -1 means no HTTP response was received. This value also stays after an attempt that
        // throws before the response arrives.
        this.responseCode = -1;
        this.success = false;
        this.errorOccurred = false;
        this.result = null;
        this.acceptGzip = false;
        this.maxRetries = DEFAULT_RETRY_COUNT;
        this.attemptCount = 0;
        this.stats = new DownloadStats();
    }

    public DownloadTask(String url) {
        this.url = null;
        this.connectTimeout = DEFAULT_CONNECT_TIMEOUT;
        this.readTimeout = DEFAULT_READ_TIMEOUT;
        this.listener = null;
        this.responseCode = -1;
        this.success = false;
        this.errorOccurred = false;
        this.result = null;
        this.acceptGzip = false;
        this.maxRetries = DEFAULT_RETRY_COUNT;
        this.attemptCount = 0;
        this.stats = new DownloadStats();
        // Passing the URL through initUrl also turns gzip on, which the no-argument constructor
        // leaves off.
        initUrl(url);
    }

    private void initUrl(String url) {
        this.url = url;
        // Any setUrl or configure call turns gzip back on. To disable it, call
        // setAcceptGzip(false) after setting the URL.
        setAcceptGzip(true);
    }

    protected Long download(Long... params) {
        // Attempts run until one succeeds or attemptCount passes maxRetries. With the default of 1
        // that means two attempts; with NO_RETRY, only one.
        do {
            int resultCode = -1;
            boolean timedOut = false;
            boolean downloaded = false;
            InputStream inputStream = null;
            ResponseBody responseBody = null;
            try {
                long beginTime = System.currentTimeMillis();
                OkHttpClient client = DEFAULT_CLIENT;
                if (!(this.connectTimeout == DEFAULT_CONNECT_TIMEOUT && this.readTimeout == DEFAULT_READ_TIMEOUT)) {
                    client = HttpClientFactory.create(this.connectTimeout, this.readTimeout);
                }
                // FORCE_NETWORK skips any HTTP cache, so every attempt fetches from the server.
                Request.Builder builder = new Request.Builder().url(this.url).cacheControl(CacheControl.FORCE_NETWORK);
                if (this.acceptGzip) {
                    // When Accept-Encoding is set by hand, OkHttp does not decompress the body
                    // itself. That is why the Content-Encoding header is checked below.
                    builder.addHeader("Accept-Encoding", "gzip");
                }
                Response response = client.newCall(builder.build()).execute();
                resultCode = response.code();
                // requestTime covers building the client and waiting for the response headers.
                // readTime is measured separately for the body.
                this.stats.requestTime = System.currentTimeMillis() - beginTime;
                responseBody = response.body();
                // The body is read only when response.isSuccessful() holds. Otherwise the attempt counts as
                // failed, and the response code is still kept.
                if (response.isSuccessful()) {
                    beginTime = System.currentTimeMillis();
                    inputStream = responseBody.byteStream();
                    String contentEncoding = response.header("Content-Encoding");
                    if (contentEncoding != null) {
                        if (contentEncoding.equalsIgnoreCase("gzip")) {
                            try {
                                // If the gzip wrapper cannot be created, the error is logged and
                                // the stream is read as it is.
                                inputStream = new GZIPInputStream(inputStream);
                            } catch (Exception e) {
                                Logger.exception("sspatcher", "", e);
                            }
                        }
                    }
                    this.result = readStream(inputStream);
                    downloaded = true;
                    this.stats.readTime = System.currentTimeMillis() - beginTime;
                }
            } catch (SocketTimeoutException e) {
                // Only a socket timeout sets errorOccurred. Other exceptions are logged and count
                // as a plain failure.
                timedOut = true;
            } catch (Exception e) {
                Logger.exception("sspatcher", "", e);
            } finally {
                // The stream and the body are closed after every attempt, successful or not.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        Logger.exception("sspatcher", "", e);
                    }
                }
                if (responseBody != null) {
                    try {
                        responseBody.close();
                    } catch (Exception e) {
                        Logger.exception("sspatcher", "", e);
                    }
                }
            }
            this.attemptCount++;

            // These fields are overwritten on each attempt, so the listener sees only the last
            // attempt's code and flags.
            this.success = downloaded;
            this.errorOccurred = timedOut;
            this.responseCode = resultCode;
            if (this.success) {
                // The Long return value is always null. Callers get the data through getResult.
                return null;
            }
            // A retry message is logged only when another attempt will follow.
            if (this.attemptCount <= this.maxRetries) {
                Logger.debug("sspatcher", String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", this.attemptCount, this.maxRetries, this.url));
            }
        } while (this.attemptCount <= this.maxRetries);
        return null;
    }

    public DownloadStats getStats() {
        return this.stats;
    }

    public void setListener(CompleteListener listener) {
        this.listener = listener;
    }

    public void setAcceptGzip(boolean acceptGzip) {
        this.acceptGzip = acceptGzip;
    }

    public void setMaxRetries(int maxRetries) {
        this.maxRetries = maxRetries;
    }

    public void setTimeouts(int connectTimeout, int readTimeout) {
        this.connectTimeout = connectTimeout;
        this.readTimeout = readTimeout;
    }

    @Override
    protected void onPostExecute(Long result) {
        // Listener callbacks come from here, after the background work has finished.
        super.onPostExecute(result);
        if (this.listener != null) {
            this.listener.onComplete(this.responseCode, this.success, this.errorOccurred);
        }
    }

    public void setUrl(String url) {
        initUrl(url);
    }

    @Deprecated
    public void configure(String url, int connectTimeout, int readTimeout) {
        configure(url, connectTimeout, readTimeout, DEFAULT_RETRY_COUNT);
    }

    @Deprecated
    public void configure(String url, int connectTimeout, int readTimeout, int maxRetries) {
        initUrl(url);
        setTimeouts(connectTimeout, readTimeout);
        setMaxRetries(maxRetries);
    }

    @Override
    protected void execute(Long... params) {
        super.execute(params);
    }

    /**
     * Reads in 4096-byte chunks until end of stream, and returns all the bytes read.
     */
    byte[] readStream(InputStream is) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            int count = is.read(buffer);
            if (count == -1) {
                return output.toByteArray();
            }
            output.write(buffer, 0, count);
        }
    }

    @Override
    protected Long doInBackground(Long... params) {
        return download(params);
    }

    @Override
    protected void cancel() {
        super.cancel();
        // super.cancel() runs first and then the call always throws, so callers must not cancel
        // this task.
        throw new IllegalStateException("Don't use cancel! Yet implemented ");
    }

    public byte[] getResult() {
        return this.result;
    }

    public String getResultString() {
        // Uses the platform default charset. It returns "" when no body was read.
        return this.result != null ? new String(this.result) : "";
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
