/*
 * Square image holder, 175 units before scaling, whose picture is loaded from a URI through the
 * shared ImageLoader with default options.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

public class AlbumBackgroundView extends FrameLayout {

	private static final int DEFAULT_SIZE = 175;
	
	private ImageView backgroundImage;

	public AlbumBackgroundView(Context context) {
		super(context);

		backgroundImage = new ImageView(context);
		backgroundImage.setLayoutParams(new LayoutParams(DEFAULT_SIZE, DEFAULT_SIZE));
		
		addView(backgroundImage);
		LayoutScaler.scaleView(AppConfig.scale, backgroundImage, true);
	}
	
	public void setBackgroundUri(String uri) {
		ImageLoader.getInstance().displayImage(uri, backgroundImage);
	}
	
	/**
	 * Both padding setters pad the inner image, not the frame, and read four entries as left, top,
	 * right, bottom; a shorter array throws ArrayIndexOutOfBoundsException.
	 */
	public void setIconPadding(int[] paddings) {
		backgroundImage.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
	}

	/**
	 * Overloads View.setPadding with an array rather than overriding it, so the four-int form
	 * still pads the frame itself.
	 */
	public void setPadding(int[] paddings) {
		backgroundImage.setPadding(paddings[0], paddings[1], paddings[2], paddings[3]);
	}
}
