package kr.co.sysavan.bodlebookiap;

import android.os.AsyncTask;

import b.d;

import java.io.IOException;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.FileUtils;

// Store 관련 리소스를 다운로드를 처리하는 클래스

public class ResourceDownloader {
    private static ResourceDownloader instance = null;

    private b.y client;

    private ResourceDownloader() {
        client = new b.y();
    }

    /**
     * Created lazily on the first call. Every caller then shares this one instance and its single
     * client.
     */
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
        void onDownloaded(BookItem item);
    }
    /**
     * Runs in the background. The callback runs on the main thread and may receive null when the
     * server answers with a status other than 200.
     */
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

            b.ab request = new b.ab.a_2().a(item.getImageUrl()).a(d.a).d();
            try {
                b.ad response = client.a(request).b();
                if (response.c() == 200) {
                    // 받은 이미지를 로컬 파일로 저장
                    c.d output = c.p.a(c.p.b(FileUtils.getFile(DataManager.stripStorePrefix(item.getImageUrl()))));
                    output.a(response.h().c());
                    output.close();

                    item.setDownloaded(true);
                } else {
                    item = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
                item.setDownloaded(false);
            }

            return item;
        }


        // 결과를 콜백으로 전달
        public void deliver(BookItem data) {
            // The callback is optional. Without one, the result is dropped.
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
