/*
 * Playground section heading that shows one label image loaded from a URL over the theme
 * background colour, scaled on creation.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ThemeManager;

public class PlaygroundSectionLabelView extends FrameLayout {

	private ImageView labelImage;
	private ImageLoader imageLoader;

	public PlaygroundSectionLabelView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.row_playground_section_label, this, true);

		imageLoader = ImageLoader.getInstance();

		labelImage = (ImageView) findViewById(AppResources.ViewIds.label_image);

		ThemeManager.getInstance().applyBackgroundColor(this);
		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	public void setLabelImageUrl(String url) {
		// Loads with the loader's default display options, unlike the item views, which pass
		// in-memory caching options.
		imageLoader.displayImage(url, labelImage);
	}

}
