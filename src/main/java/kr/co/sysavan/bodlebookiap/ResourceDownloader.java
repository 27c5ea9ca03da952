/*
 * Downloads a book item's image on a background AsyncTask and saves it to internal storage.
 * download starts one DownloadTask per call. The task fetches the image with OkHttp, bypassing the
 * cache, and writes the body to a file named after the image URL with the store prefix removed. It
 * then hands the result to the callback on the main thread. Every task uses the one OkHttpClient
 * held by the lazily created singleton.
 */
package kr.co.sysavan.bodlebookiap;

import android.os.AsyncTask;

import okhttp3.CacheControl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.FileUtils;

// Store 관련 리소스를 다운로드를 처리하는 클래스

public class ResourceDownloader {
    /**
     * Created on the first getInstance call; the synchronized block keeps two threads from both
     * constructing it.
     */
    private static ResourceDownloader instance = null;

    private OkHttpClient client;

    private ResourceDownloader() {
        client = new OkHttpClient();
    }

    public static ResourceDownloader getInstance() {
        if (instance == null) {
            synchronized (ResourceDownloader.class) {
                if (instance == null) {
                    instance = new ResourceDownloader();
                }
            }
        }

        return instance;
    }

    //다운로드 완료 콜백
    public interface DownloadCallback {
        /**
         * Receives the item with its image-downloaded flag set, or null when the server answered
         * with a code other than 200.
         */
        void onDownloaded(BookItem item);
    }
    public void download(BookItem item, DownloadCallback callback) {
        // 다운로드 수행
        new DownloadTask(callback).execute(item);
    }

    // 이미지를 받아 로컬 파일로 저장하는 작업
    private class DownloadTask extends AsyncTask<BookItem, Void, BookItem> {

        private DownloadCallback callback;

        private DownloadTask(DownloadCallback callback) {
            this.callback = callback;
        }

        // 실패 응답이면 null, 입출력 오류면 다운로드 실패로 표시한 아이템을 돌려준다
        protected BookItem doDownload(BookItem... params) {
            BookItem item = params[0];

            // FORCE_NETWORK skips any cached response, so each call makes a network request.
            Request request = new Request.Builder().url(item.getImageUrl()).cacheControl(CacheControl.FORCE_NETWORK).build();
            try {
                Response response = client.newCall(request).execute();
                if (response.code() == 200) {
                    // 받은 이미지를 로컬 파일로 저장
                    BufferedSink output = Okio.buffer(Okio.sink(FileUtils.getInternalFile(DataManager.stripStorePrefix(item.getImageUrl()))));
                    try {
                        output.writeAll(response.body().source());
                    } finally {
                        // Closed in finally so the file is released even if copying fails partway;
                        // that failure then reaches the IOException branch.
                        output.close();
                    }

                    item.setImageDownloaded(true);
                } else {
                    // Any other code, such as 404, closes the response and yields null instead of
                    // a flagged item.
                    response.close();
                    item = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // On an I/O failure, including a failed file write, the same item is returned with
                // its image flag cleared.
                item.setImageDownloaded(false);
            }

            return item;
        }


        // 결과를 콜백으로 전달
        public void deliver(BookItem data) {
            // With a null callback, the result is simply dropped.
            if (callback != null) {
                callback.onDownloaded(data);
            }
        }

        @Override
        protected BookItem doInBackground(BookItem... params) {
            return doDownload(params);
        }

        @Override
        public void onPostExecute(BookItem item) {
            deliver(item);
        }
    }
}
