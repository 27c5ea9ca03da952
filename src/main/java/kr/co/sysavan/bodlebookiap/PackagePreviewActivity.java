/*
 * Shows a store package as an overlay: a dimmed full-screen layout holding a scaled preview view
 * and a close button. The preview view shows the title, price, image and the list of books in the
 * package. onCreate first calls restoreState to look up the store item, build the book adapter and
 * pick the current book; setupView then builds the preview and starts a background request for the
 * like count. Choosing a book plays its video, onPause remembers the playback position, and
 * onResume replays currentPreview from it and sends a preview analytics event. onSaveInstanceState
 * stores the item, the selection and the position so restoreState can rebuild them, and the buy
 * button posts a purchase event whose completion closes the screen.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.bodlebookiap.widget.store.PackagePreviewView;
import kr.co.sysavan.bodlebookiap.widget.store.StoreItemAdapter;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONException;
import org.json.JSONObject;

// 패키지 미리보기 화면
public class PackagePreviewActivity extends Activity {

    /**
     * Keys shared by start, restoreState and onSaveInstanceState for the intent extra and the
     * saved-state bundle.
     */
    private static final String EXTRA_STORE_ITEM_ID = "store_item_id";
    private static final String EXTRA_ADAPTER_POSITION = "current_adapter_position";
    private static final String EXTRA_VIDEO_POSITION = "video_play_position_milli";

    private StoreItem storeItem;                        // 미리보기 대상 상품
    private StoreItemAdapter adapter;                   // 미리보기에 나갈 목록
    private BookItem currentPreview;                    // 현재 채택된 미리보기 파일
    private PackagePreviewView previewView;             // 미리보기 뷰 클래스
    /**
     * Updated only when onPause finds the video playing, and reset to 0 on a fresh launch.
     */
    private int playPosition = 0;                       // 미리보기 영상 재생 시간 포지션

    // 서버에서 좋아요 수를 읽어와 미리보기 뷰에 표시하는 작업
    private class LikeCountGettingTask extends AsyncTask<PackagePreviewView, Void, Integer> {
        /**
         * Held weakly so a finishing task does not keep the view alive; onPostExecute does nothing
         * if the view has already been collected.
         */
        private Reference<PackagePreviewView> viewRef;

        /**
         * Lines are joined without their line breaks, which is enough for the single JSON object
         * parsed below.
         */
        private String readStream(InputStream is) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder builder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        }

        @Override
        public Integer doInBackground(PackagePreviewView... params) {
            viewRef = new WeakReference<PackagePreviewView>(params[0]);

            InputStream is = null;
            HttpsURLConnection conn = null;
            // The -1 result is kept for any non-200 response or any exception, and onPostExecute
            // takes it to mean "hide the count".
            int count = -1;
            try {
                // Dots in the app id become underscores. For example, app id "a.b.c" and item
                // bookId 12 give counterUrl + "a_b_c_12".
                URL url = new URL(AppConfig.counterUrl + AppConfig.bookId.replaceAll("\\.", "_") + "_" + storeItem.bookId);
                Logger.debug("counter", "url: " + url.toString());
                conn = (HttpsURLConnection) url.openConnection();
                conn.setReadTimeout(10000 /* milliseconds */);
                conn.setConnectTimeout(15000 /* milliseconds */);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                // Starts the query
                conn.connect();
                int response = conn.getResponseCode();
                Logger.debug("counter", "resp: " + response);
                if (response == HttpsURLConnection.HTTP_OK) {
                    is = conn.getInputStream();
                    String contentAsString = readStream(is);
                    JSONObject jsonObject = new JSONObject(contentAsString);
                    Logger.debug("counter", "resp string: " + contentAsString);
                    // The count is the integer in the response's "value" field. If the field is
                    // missing or not an integer, an exception is thrown and count stays -1.
                    count = jsonObject.getInt("value");
                }
            } catch (Exception ex) {
                Logger.exception("counter", "counter loading error", ex);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }

            return count;
        }

        @Override
        public void onPostExecute(Integer result) {
            PackagePreviewView packagePreviewView = viewRef.get();
            if (packagePreviewView == null) {
                return;
            }

            if (result < 0) {
                packagePreviewView.setLikeCountVisible(false);
                return;
            }

            packagePreviewView.setLikeCountVisible(true);

            // Groups digits by thousands, so 1234567 becomes "1,234,567", and the result is put
            // into the like-count string resource's format.
            String formatted = new DecimalFormat("###,###,###").format(result);
            TextView likeView = (TextView) packagePreviewView.findViewById(AppResources.ViewIds.like_count);
            likeView.setText(String.format(getString(AppResources.StringIds.like_count_string_format), formatted));
        }
    }

    /**
     * 위젯뷰 작성
     *
     * @param rootView 미리보기 뷰를 붙일 부모 뷰
     */
    private void setupView(final ViewGroup rootView) {
        // Needs storeItem and adapter, which restoreState sets. previewView is kept in a field
        // because playItem, onPause and onResume use it.
        previewView = new PackagePreviewView(this);

        previewView.setAdapter(adapter);

        // A tapped book always plays from 0; resuming at playPosition happens only in onResume.
        adapter.setItemSelectListener(new StoreItemAdapter.ItemSelectListener() {
            @Override
            public void onItemSelected(BookItem item) {
                playItem(item, 0);
            }
        });

        previewView.setTitle(storeItem.getItemName());
        previewView.setPriceText(storeItem.priceDesc);
        previewView.setPreviewImage("file://" + storeItem.getImagePath());

        // The size is given in unscaled units, 1738 x 948. The view passes through
        // LayoutScaler.scaleView with AppConfig.scale2048 before it is added.
        RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(1738, 978 - 30);
        previewParams.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
        previewView.setLayoutParams(previewParams);
        // The purchase is handed to an EventBus subscriber, and this activity finishes itself only
        // when that subscriber's download callback reports completion.
        previewView.setOnBuyButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                org.greenrobot.eventbus.EventBus.getDefault().post(new StoreEventSubscriber.PreviewPurchaseEvent(v.getContext(), storeItem,
                    new StoreEventSubscriber.DownloadCallback() {
                        @Override
                        public void onComplete() {
                            finish();
                        }
                    }));
            }
        });

        // Without feature text, the view keeps its default description.
        if (!TextUtils.isEmpty(storeItem.getDialogFeatureText())) {
            previewView.setDescription(storeItem.getDialogFeatureText());
        }

        LayoutScaler.scaleView(AppConfig.scale2048, previewView, true);
        rootView.addView(previewView);

        // Started last, after the view is attached. The view is passed in so the result can be
        // shown when the task ends.
        new LikeCountGettingTask().execute(previewView);
    }

    /**
     * 해당 activity 실행
     *
     * @param context Start 하는 곳
     * @param itemId  전시할 아이템 아이디
     */
    public static void start(Context context, int itemId) {
        // Only the item id travels in the intent; restoreState looks the item up again in
        // DataManager.
        Intent intent = new Intent(context, PackagePreviewActivity.class);
        intent.putExtra(EXTRA_STORE_ITEM_ID, itemId);
        context.startActivity(intent);
    }

    /**
     * @param item 전시할 아이템
     * @return 패키지에 들어있는 책 목록 어댑터
     */
    private static StoreItemAdapter buildAdapter(StoreItem item) {
        // With no item, an empty adapter is returned so callers can still set a selection and ask
        // for an item.
        if (item == null) {
            // return empty adapter
            return new StoreItemAdapter();
        }
        List<BookItem> itemList = new ArrayList<>(item.includedBookIds.size());
        DataManager dm = DataManager.getInstance();
        //패키지에 들어있는 책의 수 만큼 책을 가지고옴.
        for (int bookId : item.includedBookIds) {
            // Books that DataManager cannot find are skipped, so the adapter can hold fewer
            // entries than includedBookIds. For example, 5 ids with 1 unknown give 4 positions.
            BookItem bookItem = dm.getTale(bookId);
            if (bookItem != null) {
                itemList.add(bookItem);
            }
        }

        StoreItemAdapter adapter = new StoreItemAdapter();
        adapter.setItems(itemList);

        return adapter;
    }

    // 스토어 아이템 / 직전 재생 위치값 정리 메소드
    private void restoreState(Bundle savedInstanceState) {
        // A missing extra gives item id 0, and a fresh launch always starts at adapter position 0.
        int itemId = 0;
        int adapterPos = 0;
        if (savedInstanceState == null) {
            itemId = getIntent().getIntExtra(EXTRA_STORE_ITEM_ID, 0);
            playPosition = 0;
        } else {
            itemId = savedInstanceState.getInt(EXTRA_STORE_ITEM_ID);
            adapterPos = savedInstanceState.getInt(EXTRA_ADAPTER_POSITION);
            playPosition = savedInstanceState.getInt(EXTRA_VIDEO_POSITION);
        }

        // Order matters: the adapter is built from the looked-up item, and the selection is set
        // before currentPreview is read from the same position. That way onResume plays the book
        // shown as selected.
        storeItem = DataManager.getInstance().getItem(itemId);
        adapter = buildAdapter(storeItem);
        adapter.setSelectedPosition(adapterPos);
        currentPreview = adapter.getItem(adapterPos);
    }

    // 미리보기에 나갈 리스트 중 선택된 영상 재생
    private void playItem(BookItem item, int playPosition) {
        // A null item, as from an empty adapter, plays nothing and leaves currentPreview
        // unchanged.
        if (item != null) {
            BackgroundMusicPlayer.getInstance().pause();
            // Every "npk" in the URL is replaced; for example, ".../book.npk" becomes
            // ".../book.mp4".
            String uri = item.dataInfo.url.replace("npk", "mp4");
            previewView.playVideo(uri, playPosition);
            currentPreview = item;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setupView, which reads storeItem and adapter.
        restoreState(savedInstanceState);

        RelativeLayout layout = new RelativeLayout(this);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        // Alpha 170 of 255 covers the screen behind the preview at about two-thirds opacity.
        layout.setBackgroundColor(Color.argb(170, 0, 0, 0));
        setupView(layout);

        ImageView closeBtn = new ImageView(this);
        closeBtn.setImageResource(AppResources.DrawableIds.package_preview_btn_close);
        // 74 base units scaled by scale2048. For example, a scale2048 of 0.5 gives 37 px. The margins
        // scale the same way.
        RelativeLayout.LayoutParams closeBtnParams = new RelativeLayout.LayoutParams((int) (74 * AppConfig.scale2048), (int) (74 * AppConfig.scale2048));
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        closeBtnParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
        closeBtnParams.topMargin = (int) (8 * AppConfig.scale2048);
        closeBtnParams.rightMargin = (int) (8 * AppConfig.scale2048);
        closeBtn.setLayoutParams(closeBtnParams);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        layout.addView(closeBtn);

        setContentView(layout);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The position is saved only while playing. If the video is already paused or stopped, the
        // last saved position is kept.
        if (previewView.isPlaying()) {
            previewView.pause();
            playPosition = previewView.getPlayPosition();
        }

        // The preview is released only when the activity is finishing, not on a temporary pause,
        // so onResume can still use previewView after an ordinary pause.
        if (isFinishing()) {
            previewView.release();
            previewView = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fullscreen is applied again on each resume.
        Prefs.applyFullscreen(this.getWindow().getDecorView());

        BackgroundMusicPlayer.getInstance().pause();
        // Replays the chosen book at the saved position: 0 on a first launch, or the value onPause
        // stored.
        playItem(currentPreview, playPosition);

        try {
            // The preview-shown event carries the event name, the item's bookId as "sid" and a
            // timestamp, and is sent as a JSON string.
            JSONObject jObj = new JSONObject();
            jObj.put("event", "sh_prv");
            jObj.put("sid", storeItem.bookId);
            jObj.put("time", Analytics.getTimestamp());
            Analytics.getInstance().sendEvent(jObj.toString());
        } catch (JSONException exception) {
            Logger.error("", "json exception");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // 스토어 아이템, 현재 선택 위치, 그리고 동영상 재생 위치 저장
        outState.putInt(EXTRA_STORE_ITEM_ID, storeItem.bookId);
        outState.putInt(EXTRA_ADAPTER_POSITION, adapter.getSelectedPosition());
        outState.putInt(EXTRA_VIDEO_POSITION, playPosition);
    }
}
