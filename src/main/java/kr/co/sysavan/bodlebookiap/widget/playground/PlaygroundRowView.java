/*
 * Playground row holding a single horizontal strip of item views, inflated from its layout, given
 * the theme background colour and scaled on creation; clearItems empties the strip before addItem
 * refills it.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ThemeManager;

public class PlaygroundRowView extends FrameLayout {

	private LinearLayout items;

	public PlaygroundRowView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.row_playground, this, true);

		items = (LinearLayout) findViewById(AppResources.ViewIds.items);

		ThemeManager.getInstance().applyBackgroundColor(this);
		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	public void clearItems() {
		items.removeAllViews();
	}

	public void addItem(View item) {
		// Items keep their own layout params when they have them, otherwise wrap-content is used.
		// An item must be detached from any earlier row before it is added here.
		ViewGroup.LayoutParams params = item.getLayoutParams();
		if (params == null) {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		items.addView(item, params);
	}

}
