/*
 * Shows a full-screen dialog that sets a package purchase against a single-item purchase, filled
 * from a PromotionCandidate and a single-item price string. The constructor copies the candidate's
 * prices and background image id. onCreate binds the background, the buttons, the three prices and
 * the body scale. The buy listeners must be set before the dialog is first shown: onCreate hands
 * the current field values to the buttons once, and later setter calls do not reach the buttons.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.halib.BitmapLoader;
import kr.co.sysavan.halib.ImageProvider;
import kr.co.sysavan.halib.SSImageView;

/**
 * 패키지 구매/개별 구매 프로모션 다이얼로그
 *
 */
public class PriceDialog extends Dialog
{
	private String priceBefore;
	private String priceAfter;
	private String priceSingle;
	private int imageId;

	private View.OnClickListener packageBuyListener = null;
	private View.OnClickListener singleBuyListener = null;

	/**
	 * The candidate's imageId is used as the background drawable resource id in onCreate.
	 */
	public PriceDialog(final Context context, final PromotionCandidate candidate, final String priceSingle) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.priceBefore = candidate.getPriceBefore();
		this.priceAfter = candidate.getPriceAfter();
		this.priceSingle = priceSingle;
		this.imageId = candidate.getImageId();
	}

	/**
	 * Text without "<s>" is returned unchanged. Otherwise every "<br>" is removed and only the
	 * text after the first "</s>" is kept, so "<s>12,000</s><br>9,900" becomes "9,900". A null
	 * input throws.
	 */
	private String stripStrikeTags(String input) {
		if (input.contains("<s>")) {
			input = input.replace("<br>", "");
			input = input.substring(input.indexOf("</s>") + 4);
		}
		return input;
	}

	private void bindPriceBefore() {
		final TextView tvPriceBefore = (TextView) findViewById(AppResources.ViewIds.tv_price_before);
		tvPriceBefore.setText(priceBefore);

		// Adjust arrow line's width dynamically by a string length.
		final ImageView ivArrowLine = (ImageView) findViewById(AppResources.ViewIds.iv_price_arrow_line);
		final RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) ivArrowLine.getLayoutParams();
		// The width grows with the length of the shown price: 25 per character plus 30. A
		// 5-character "9,900" gives 5*25+30 = 155 pixels, which the body scaling in onCreate then
		// resizes along with everything else.
		p.width = tvPriceBefore.getText().length() * 25 + 30;
		ivArrowLine.setLayoutParams(p);
	}

	private void bindPriceAfter() {
		// This overwrites the field with the stripped text. A second onCreate therefore strips
		// text that has already been stripped.
		priceAfter = stripStrikeTags(priceAfter);

		final TextView tvPriceAfter = (TextView) findViewById(AppResources.ViewIds.tv_price_after);
		tvPriceAfter.setText(priceAfter);
	}

	public void setPackageBuyListener(final View.OnClickListener packageBuyListener) {
		this.packageBuyListener = packageBuyListener;
	}

	public void setSingleBuyListener(final View.OnClickListener singleBuyListener) {
		this.singleBuyListener = singleBuyListener;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.package_promotion_dialog);

		final SSImageView background = (SSImageView) findViewById(AppResources.ViewIds.iv_dialog_background);
		background.setImageDrawable(BitmapLoader.loadDrawable(ImageProvider.getInstance(), getContext().getResources(), imageId, false, true));

		final View packageBuyButton = findViewById(AppResources.ViewIds.btn_buy_pkg108);
		packageBuyButton.setOnClickListener(packageBuyListener);

		final View singleBuyButton = findViewById(AppResources.ViewIds.btn_buy_single_item);
		singleBuyButton.setOnClickListener(singleBuyListener);

		findViewById(AppResources.ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});

		final TextView tvSinglePrice = (TextView) findViewById(AppResources.ViewIds.tv_price_single);
		tvSinglePrice.setText(priceSingle);

		// Both binds look up views, so they must run after setContentView. bindPriceBefore sizes
		// the arrow line from the text it has just set.
		bindPriceBefore();
		bindPriceAfter();

		// The design size is 1162 by 1000 and the smaller ratio wins. For example, 2324x1500 gives
		// min(2.0, 1.5) = 1.5.
		final float scale = Math.min(AppConfig.screenWidth / 1162.0f, AppConfig.screenHeight / 1000.0f);
		LayoutScaler.scaleView(scale, findViewById(AppResources.ViewIds.rl_body), true);
	}

}
