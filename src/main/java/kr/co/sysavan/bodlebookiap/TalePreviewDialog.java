package kr.co.sysavan.bodlebookiap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.FileHelper;

public class TalePreviewDialog extends Dialog {
	Context context = null;

	ViewPager viewPager = null;

	View buyButton = null;
	View freeDownloadButton = null;
	RelativeLayout priceLayout = null;

	LinearLayout pageIndicator = null;

	StoreItem product = null;

	ArrayList<String> previewUrls = new ArrayList<String>();

	public TalePreviewDialog(Context context, StoreItem product) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.context = context;
		this.product = product;
	}

	/**
	 * Hides all three price views first so only one state shows: a free product shows just the
	 * download button, and a paid one shows the buy button with its price layout.
	 */
	private void updatePriceButtons() {
		buyButton.setVisibility(View.INVISIBLE);
		freeDownloadButton.setVisibility(View.INVISIBLE);
		priceLayout.setVisibility(View.INVISIBLE);
		if (product.free) {
			freeDownloadButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.VISIBLE);
			priceLayout.setVisibility(View.VISIBLE);
		}
	}

	void close() {
		dismiss();
	}

	/**
	 * Must run after onCreate has filled previewUrls and looked up viewPager. Both the indicator
	 * count and the adapter pages come from previewUrls, so indicator i lines up with page i.
	 */
	protected void setupPreviewPager() {
		findViewById(AppResources.ViewIds.sv_movie).setVisibility(View.INVISIBLE);
		findViewById(AppResources.ViewIds.rl_movie_first).setVisibility(View.INVISIBLE);

		final PreviewPagerAdapter adapter = new PreviewPagerAdapter();
		pageIndicator = (LinearLayout) findViewById(AppResources.ViewIds.ll_page_indicator);
        final ImageView[] indicators = new ImageView[previewUrls.size()];
        final Context context = getContext();
        for (int i=0; i<indicators.length; i++) {
        	ImageView indicator = new ImageView(context);
        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(34, 34);
        	params.leftMargin = 6;
        	params.rightMargin = 6;
        	indicator.setLayoutParams(params);
        	indicator.setScaleType(ImageView.ScaleType.FIT_XY);
        	indicator.setImageResource(AppResources.DrawableIds.preview_circle);
        	indicator.setSelected(false);
        	indicators[i] = indicator;
        	pageIndicator.addView(indicator);
        	
        	// add to adapter
        	adapter.addImage(previewUrls.get(i));
        }

        // The pager starts on its first page, so that dot starts selected; an empty preview list
        // creates no dots and skips this.
        if (indicators.length > 0) {
        	indicators[0].setSelected(true);
        }
        
		// Each page change clears every dot and then selects the one at the new position, leaving
		// exactly one dot selected.
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				for (ImageView indicator : indicators) {
					indicator.setSelected(false);
				}
				indicators[position].setSelected(true);
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		viewPager.setAdapter(adapter);
		viewPager.setVisibility(View.VISIBLE);
		
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.talepreview_dialog);
		findViewById(AppResources.ViewIds.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});

		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

		viewPager = (ViewPager) findViewById(AppResources.ViewIds.vp_preview);

		buyButton = findViewById(AppResources.ViewIds.btn_buy);
		freeDownloadButton = findViewById(AppResources.ViewIds.btn_freedownload);
		
		// Preview paths are resolved here, before setupPreviewPager runs, because that method
		// sizes both the indicators and the pager from previewUrls.
		for (StoreJson.WebData wd : product.previewElements) {
			previewUrls.add("file://" + FileHelper.getInstance().getInternalPath(wd.localPath));
		}
		
		priceLayout = (RelativeLayout) findViewById(AppResources.ViewIds.rl_price_layouts);

		View.OnClickListener onPurchase = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the event is posted, and setConfirmed(false)
				// marks the click as not yet confirmed for the subscriber that handles it.
				close();

				StoreEventSubscriber.ItemClickEvent event = new StoreEventSubscriber.ItemClickEvent(v.getContext(), product);
				event.setConfirmed(false);
				EventBus.getDefault().post(event);
			}
		};

		buyButton.setOnClickListener(onPurchase);
		freeDownloadButton.setOnClickListener(onPurchase);
		updatePriceButtons();
		
		setupPreviewPager();

		// Takes the smaller of the two ratios so the 600 by 600 layout fits both dimensions. For
		// example, a 1280 by 800 screen gives 2.13 and 1.33, so 1.33 is used.
		float widthScale = AppConfig.screenWidth / 600f;
		float heightScale = AppConfig.screenHeight / 600f;
		float scale = Math.min(widthScale, heightScale);
		
		LayoutScaler.scaleView(scale, getWindow().getDecorView().findViewById(android.R.id.content), true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		boolean result = true;
		// Back is consumed by returning true and closes the dialog; every other key goes to the
		// default handling.
		if( keyCode == KeyEvent.KEYCODE_BACK){
			close();
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
