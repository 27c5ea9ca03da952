/*
 * Tiles of this kind inflate their layout into themselves, keep the image and price views and
 * scale the tree. Callers then fill them through the two setters.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

/**
 * Store tile for one item: image and price, scaled once by AppConfig.scale after inflation.
 */
public class SingleItemView extends FrameLayout {

	/**
	 * Shared by all tiles; resetViewBeforeLoading empties the image before each load, so a reused
	 * tile does not show its previous picture.
	 */
	private static DisplayImageOptions displayOptions;
	
	static {
		displayOptions = new DisplayImageOptions.Builder()
									.resetViewBeforeLoading(true)
									.build();
	}
	
	private static ImageLoader imageLoader;
	
	static {
		imageLoader = ImageLoader.getInstance();
	}
	
	private ImageView storeImage;
	private TextView priceText;

	public SingleItemView(Context context) {
		this(context, null);
	}

	public SingleItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SingleItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.store_item_single, this, true);

		storeImage = (ImageView) findViewById(AppResources.ViewIds.store_item_single_image);
		priceText = (TextView) findViewById(AppResources.ViewIds.store_item_single_price);

		// Runs after inflation and lookups so the inflated children are scaled too.
		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	public void setPriceText(String text) {
		// The price is parsed as HTML, so markup in it is rendered rather than shown as text.
		priceText.setText(Html.fromHtml(text));
	}

	public void setStoreImage(String imagePath) {
		imageLoader.displayImage("file://" + imagePath, storeImage, displayOptions);
	}
}
