/*
 * Builds a banner row: a background image stretched to full width and 45 base units tall, with a
 * dark gray label laid over it, both scaled by AppConfig.scale in the constructor. setLabel then
 * sets the text and pins the label to the left or right edge of the row, with an 80-unit margin on
 * that side.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ThemeManager;

public class AlignedLabelView extends RelativeLayout {
	
	/**
	 * Values accepted by setLabel; any other value still sets the text but leaves the label's
	 * earlier rules and margins as they were.
	 */
	public static final int ALIGN_LEFT = 0;
	public static final int ALIGN_RIGHT = 1;
	
	private TextView labelText;
	
	public AlignedLabelView(Context context) {
		super(context);
	
		ThemeManager.getInstance().applyBackgroundColor(this);
		
		ImageView imgView = new ImageView(context);
		imgView.setScaleType(ImageView.ScaleType.FIT_XY);
		imgView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 45));
		LayoutScaler.scaleView(AppConfig.scale, imgView, true);
		addView(imgView);
		
		ImageLoader.getInstance().displayImage("drawable://" + AppResources.DrawableIds.menu_bg_middle_pad, imgView);

		labelText = new TextView(context);
		labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);
		labelText.setTextColor(Color.DKGRAY);
		LayoutScaler.scaleView(AppConfig.scale, labelText, true);
		labelText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(labelText);
	}
	
	public void setLabel(String text, int alignment) {
		labelText.setText(text);
		
		// Passing 0 to addRule clears a rule, so each branch clears the opposite edge; without
		// that, switching sides would leave both edge rules set.
		LayoutParams params = (LayoutParams) labelText.getLayoutParams();
		if (alignment == ALIGN_LEFT) {
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			// The margin is scaled here because these params are built after the constructor's
			// scaleView call, e.g. scale 1.5 gives 120 px.
			params.leftMargin = (int) (80 * AppConfig.scale);
			params.rightMargin = 0;
		} else if (alignment == ALIGN_RIGHT) {
			params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
			params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			params.rightMargin = (int) (80 * AppConfig.scale);
			params.leftMargin = 0;
		}
		
		// Setting the modified params again asks for a new layout so the move takes effect.
		labelText.setLayoutParams(params);
	}
}
