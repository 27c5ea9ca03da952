/*
 * Tiles of this kind inflate their layout into themselves, cache the six child views the setters
 * change and then scale the whole tree. Callers fill a tile through the setters: the image is
 * loaded through the image loader shared by all tiles, and each ribbon's image and text are shown
 * or hidden together.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

/**
 * Store tile for a package: image, price button and two optional ribbons. The layout is inflated,
 * then scaled once by AppConfig.scale.
 */
public class PackageItemView extends FrameLayout {

	/**
	 * Shared by every tile; resetViewBeforeLoading empties the ImageView before each load, so a
	 * reused tile does not keep showing its previous image while the new one arrives.
	 */
	private static DisplayImageOptions displayOptions;
	
	static {
		displayOptions = new DisplayImageOptions.Builder()
									.resetViewBeforeLoading(true)
									.build();
	}
	
	/**
	 * Taken once, when the class is loaded, and shared by every instance.
	 */
	private static ImageLoader imageLoader;
	
	static {
		imageLoader = ImageLoader.getInstance();
	}
	
	private ImageView storeImage;
	private TextView priceText;
	private ImageView promotionRibbonImage;
	private TextView promotionRibbonText;
	private ImageView offRibbonImage;
	private TextView offRibbonText;

	public PackageItemView(Context context) {
		this(context, null);
	}

	public PackageItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PackageItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.store_item_package, this, true);

		storeImage = (ImageView) findViewById(AppResources.ViewIds.iv_storeitem);
		priceText = (TextView) findViewById(AppResources.ViewIds.tv_price_button);
		promotionRibbonImage = (ImageView) findViewById(AppResources.ViewIds.iv_ribbon_promotion);
		promotionRibbonText = (TextView) findViewById(AppResources.ViewIds.tv_ribbon_promotion);
		offRibbonImage = (ImageView) findViewById(AppResources.ViewIds.iv_ribbon_off);
		offRibbonText = (TextView) findViewById(AppResources.ViewIds.tv_ribbon_off);

		// Runs after inflation and the view lookups, so the inflated children are scaled along
		// with this view.
		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	public void showPromotionRibbon(boolean visible, String text) {
		// INVISIBLE rather than GONE keeps the ribbon's space, so showing or hiding it does not
		// shift the other children.
		promotionRibbonImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		promotionRibbonText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		// The text changes only when the ribbon is shown; a hidden ribbon keeps its old text.
		if (visible)
			promotionRibbonText.setText(text);
	}

	public void showOffRibbon(boolean visible, String text) {
		offRibbonImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		offRibbonText.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		if (visible)
			offRibbonText.setText(text);
	}

	public void setPriceText(String text) {
		// The price is parsed as HTML, so markup in the string is shown styled rather than as
		// literal tags.
		priceText.setText(Html.fromHtml(text));
	}

	public void setStoreImage(String uri) {
		imageLoader.displayImage(uri, storeImage, displayOptions);
	}
}
