/*
 * Image view that steps through an array of drawable resource ids, one step per tap, and loads
 * each one by its drawable URI through the shared ImageLoader.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ClickChangeImageView extends ImageView{
	private int[] images = null;
	private int index = 0;
	
	public ClickChangeImageView(Context context) {
		this(context, null);
	}
	
	public ClickChangeImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ClickChangeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showNextImage();
			}
		});
	}
	
	public void showNextImage() {
		// Taps before setImages do nothing.
		if(images!=null) {
			index++;
			index %= images.length;
			
			// 이미지 설정
			ImageLoader.getInstance().displayImage("drawable://" + images[index], this);
		}
	}

	public void setImages(int[] images) {
		this.images = images;
		// Starting at the last index makes the next call wrap to 0, so the first image shows
		// first; with three images, 2 becomes 3 and 3 % 3 gives 0.
		index = this.images.length-1;
		showNextImage();
	}
}
