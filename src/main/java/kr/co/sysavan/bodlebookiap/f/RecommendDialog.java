/*
 * Shows a full-screen promotional popup for one RecommendItem, placing a buy button, a price text
 * and a close button over a downloaded banner image. onCreate sets the layout first. Then
 * computeScale works out screen-to-banner ratios from the banner's pixel size. Then layoutViews
 * turns fixed design coordinates into margins and sizes with those ratios. Showing the dialog
 * records the item as shown and rebuilds the local pushes through RecommendManager, and a purchase
 * result or a confirmed close dismisses it. The appearance and each button press send an analytics
 * event tagged with the dialog type and store item id.
 */
package kr.co.sysavan.bodlebookiap.f;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.ssiap.Billing;

import org.json.JSONException;
import org.json.JSONObject;

public class RecommendDialog extends Dialog {
    private static final String TAG = "RecommendDialog";
    private Context context;
    private RecommendItem item;

    /**
     * Design values are pixel positions and sizes within the banner image; layoutViews multiplies
     * x values and widths by scaleX and y values by scaleY to place views on screen.
     */
    private int designBannerWidth = 714;
    private int designPriceTop = 182;
    private int buyButtonHeight = 0; // used for the price layout and font size
    private int designPriceLeft = 634;
    private int designPriceWidth = 327;
    private int designBuyLeft = 674;
    private int designBuyTop = 252;
    private int designCloseLeft = 886;
    private int designCloseTop = 14;
    /**
     * Screen pixels per banner pixel, set by computeScale; they stay 0 until it runs, so
     * layoutViews must come after it.
     */
    private float scaleX;
    private float scaleY;
    /**
     * RecommendManager passes 0 for the first-week popup and 1 or 2 for the first or second time
     * window; here it is only forwarded to analytics.
     */
    private int type;

    public RecommendDialog(Context context, int type, RecommendItem item) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        this.context = context;
        this.item = item;
        this.type = type;
    }

    // drops the struck-through part up to </s>
    private static String stripStrikeTag(String origTxt) {
        // Without "<s>" the text is returned unchanged. With it, "<br>" tags are removed first and
        // everything through "</s>" is dropped, e.g. "<s>1,000</s><br>800" becomes "800".
        if (origTxt.contains("<s>")) {
            origTxt = origTxt.replace("<br>", "");
            origTxt = origTxt.substring(origTxt.indexOf("</s>") + 4);
        }
        return origTxt;
    }

    /**
     * The banner's width is mapped to the screen's longer side and its height to the shorter side,
     * whatever the current orientation.
     */
    private void computeScale() {
        int longSide;
        if (AppConfig.screenWidth > AppConfig.screenHeight) {
            longSide = AppConfig.screenWidth;
        } else {
            longSide = AppConfig.screenHeight;
        }

        int shortSide;
        if (AppConfig.screenHeight < AppConfig.screenWidth) {
            shortSide = AppConfig.screenHeight;
        } else {
            shortSide = AppConfig.screenWidth;
        }

        BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
        bmpFactoryOptions.inJustDecodeBounds = true;

        String imgPath = FileHelper.getInstance().getInternalPath(item.getImageUrl());
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight and allocates
        // no pixels.
        BitmapFactory.decodeFile(imgPath, bmpFactoryOptions);
        float bitmapWidth = bmpFactoryOptions.outWidth;
        float bitmapHeight = bmpFactoryOptions.outHeight;

        // Example: a 1920x1080 screen and a 960x540 banner give scaleX = scaleY = 2.0; when the
        // aspect ratios differ, the two scales differ too.
        this.scaleX = longSide / bitmapWidth;
        this.scaleY = shortSide / bitmapHeight;
        Logger.debug(TAG, "mScaleX: " + this.scaleX);
        Logger.debug(TAG, "mScaleY: " + this.scaleY);
    }

    /**
     * Requires setContentView and computeScale to have run. bOpts is reused for both drawable
     * lookups: because it only reads bounds, decodeResource returns no bitmap and just refreshes
     * outWidth and outHeight.
     */
    private void layoutViews() {
        Resources res = getContext().getResources();
        BitmapFactory.Options bOpts = new BitmapFactory.Options();
        bOpts.inJustDecodeBounds = true;

        ImageView img = findViewById(AppResources.ViewIds.recommend_popup_image);

        // Unlike in computeScale, the full banner is decoded here because it is actually
        // displayed.
        Bitmap bitmap = BitmapFactory.decodeFile(FileHelper.getInstance().getInternalPath(this.item.getImageUrl()));
        img.setImageBitmap(bitmap);

        // Buy button
        ImageView buyBtn = findViewById(AppResources.ViewIds.recommend_popup_buy_button);
        BitmapFactory.decodeResource(res, AppResources.DrawableIds.recommend_buy, bOpts);
        RelativeLayout.LayoutParams buyBtnParam = (RelativeLayout.LayoutParams) buyBtn.getLayoutParams();
        // Example with scale 2.0: left = 674 * 2 = 1348 px and top = 252 * 2 = 504 px; width and
        // height are the drawable's own bounds times the same scales.
        buyBtnParam.leftMargin = (int) (this.designBuyLeft * this.scaleX);
        buyBtnParam.topMargin = (int) (this.designBuyTop * this.scaleY);
        buyBtnParam.width = (int) (bOpts.outWidth * this.scaleX);
        buyBtnParam.height = (int) (bOpts.outHeight * this.scaleY);
        // Kept because the price box height and the font size below are derived from it, so the
        // buy button must be laid out before the price.
        buyButtonHeight = buyBtnParam.height;
        Logger.debug(TAG, "Buy button x: " + buyBtnParam.leftMargin);
        Logger.debug(TAG, "Buy button y: " + buyBtnParam.topMargin);
        Logger.debug(TAG, "Buy button width: " + buyBtnParam.width);
        Logger.debug(TAG, "Buy button height: " + buyBtnParam.height);

        // The result object is not inspected: any reported outcome cancels and reschedules the
        // recommendation pushes and closes the popup. Its parameter name shadows the Resources
        // variable inside this listener.
        Billing.PurchaseListener purchaseListener = new Billing.PurchaseListener() {
            @Override
            public boolean onPurchaseResult(Billing.PurchaseResult res) {
                RecommendManager.getInstance().cancelLocalPushes();
                RecommendManager.getInstance().scheduleLocalPushes();
                dismiss();
                return true;
            }
        };
        buyBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store item id is parsed as an integer key into DataManager, and the purchase
                // is for that entry's bookAppId; a non-numeric id throws NumberFormatException
                // here.
                Billing.getInstance().purchase(
                        DataManager.getInstance().getItem(Integer.parseInt(item.getStoreItemId())).bookAppId, purchaseListener, null);
                // The event is sent after the purchase request starts; a JSONException only drops
                // the event.
                try {
                    JSONObject jData = new JSONObject();
                    jData.put("event", "recommend_btn_buy");
                    jData.put("type", type);
                    jData.put("item_id", item.getStoreItemId());
                    jData.put("time", Analytics.getTimestamp());
                    Analytics.getInstance().sendEvent(jData.toString());
                } catch (JSONException ignored) {
                }
            }
        });

        // Price layout
        RelativeLayout priceLayout = findViewById(AppResources.ViewIds.recommend_popup_price_layout);
        RelativeLayout.LayoutParams priceParam = (RelativeLayout.LayoutParams) priceLayout.getLayoutParams();
        priceParam.leftMargin = (int) (this.designPriceLeft * this.scaleX);
        priceParam.topMargin = (int) (this.designPriceTop * this.scaleY);
        priceParam.width = (int) (this.designPriceWidth * this.scaleX);
        // The box height is half the scaled buy-button height, e.g. a 120 px button gives a 60 px
        // box.
        priceParam.height = (int) (this.buyButtonHeight * 0.5f);

        // Discounted price text
        TextView txtPrice = findViewById(AppResources.ViewIds.recommend_popup_price);
        int priceIdx = Integer.parseInt(this.item.getStoreItemId());
        // priceDesc may begin with a struck-through original price; stripStrikeTag keeps only the
        // text after it.
        txtPrice.setText(stripStrikeTag(DataManager.getInstance().getItem(priceIdx).priceDesc));
        // The font size in raw pixels equals the box height, so the text fills the box.
        float priceFontSize = this.buyButtonHeight * 0.5f;
        txtPrice.setTextSize(TypedValue.COMPLEX_UNIT_PX, priceFontSize);
        txtPrice.setTextColor(Color.WHITE);

        // Close button
        final ImageView closeBtn = findViewById(AppResources.ViewIds.recommend_popup_close_button);
        BitmapFactory.decodeResource(res, AppResources.DrawableIds.recommend_dialog_close, bOpts);
        RelativeLayout.LayoutParams closeBtnParam = (RelativeLayout.LayoutParams) closeBtn.getLayoutParams();
        closeBtnParam.leftMargin = (int) (this.designCloseLeft * this.scaleX);
        closeBtnParam.topMargin = (int) (this.designCloseTop * this.scaleY);
        closeBtnParam.width = (int) (bOpts.outWidth * this.scaleX);
        closeBtnParam.height = (int) (bOpts.outHeight * this.scaleX);
        Logger.debug(TAG, "Close button x: " + closeBtnParam.leftMargin);
        Logger.debug(TAG, "Close button y: " + closeBtnParam.topMargin);
        Logger.debug(TAG, "Close button width: " + closeBtnParam.width);
        Logger.debug(TAG, "Close button height: " + closeBtnParam.height);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    JSONObject jData = new JSONObject();
                    jData.put("event", "recommend_btn_close");
                    jData.put("type", type);
                    jData.put("item_id", item.getStoreItemId());
                    jData.put("time", Analytics.getTimestamp());
                    Analytics.getInstance().sendEvent(jData.toString());
                } catch (JSONException ignored) {
                }
                // Closing asks for confirmation: the positive button dismisses this popup, while
                // the negative button has no listener and only closes the alert, leaving the popup
                // open.
                new AlertDialog.Builder(context)
                        .setMessage(AppResources.StringIds.recommend_close_message)
                        .setPositiveButton(AppResources.StringIds.confirm,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dismiss();
                                    }
                                })
                        .setNegativeButton(AppResources.StringIds.cancel, null)
                        .create().show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before computeScale and layoutViews, which look up its views.
        this.setContentView(AppResources.LayoutIds.recommend_dialog);

        computeScale();
        layoutViews();

        // Records the show count, the shared fired time and the shown flag. enqueueActivePopup
        // compares that fired time with the current window so the popup is not repeated within one
        // window.
        this.item.markShown();
        // Cancelling before scheduling replaces any pending recommendation notifications rather
        // than adding duplicates.
        RecommendManager.getInstance().cancelLocalPushes();
        RecommendManager.getInstance().scheduleLocalPushes();

        try {
            JSONObject jData = new JSONObject();
            jData.put("event", "recommend_appear");
            jData.put("type", this.type);
            jData.put("item_id", this.item.getStoreItemId());
            jData.put("time", Analytics.getTimestamp());
            Analytics.getInstance().sendEvent(jData.toString());
        } catch (JSONException ignored) {
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reapplied on every start to this dialog's own window decor view.
        Prefs.applyFullscreen(getWindow().getDecorView());
    }
}
