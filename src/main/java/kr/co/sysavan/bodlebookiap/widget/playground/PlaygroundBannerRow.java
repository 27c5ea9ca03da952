/*
 * Playground banner row with two horizontal item strips inflated from its layout, given the theme
 * background colour and scaled on creation. Callers empty both strips with clearRows and then fill
 * them with addToFirstRow and addToSecondRow.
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

public class PlaygroundBannerRow extends FrameLayout {

	private LinearLayout firstRow, secondRow;

	public PlaygroundBannerRow(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.row_playground_banner, this, true);

		firstRow = (LinearLayout) findViewById(AppResources.ViewIds.first_row_items);
		secondRow = (LinearLayout) findViewById(AppResources.ViewIds.second_row_items);

		ThemeManager.getInstance().applyBackgroundColor(this);
		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	public void clearRows() {
		firstRow.removeAllViews();
		secondRow.removeAllViews();
	}

	private void addToRow(LinearLayout row, View view) {
		ViewGroup.LayoutParams params = view.getLayoutParams();
		// Views that already carry layout params keep them; the rest get wrap-content in both
		// directions.
		if (params == null) {
			params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		}

		// A view that still has a parent makes addView throw, so recycled items must be removed
		// from their old row first, as clearRows does.
		row.addView(view, params);
	}

	public void addToFirstRow(View view) {
		addToRow(firstRow, view);
	}

	public void addToSecondRow(View view) {
		addToRow(secondRow, view);
	}

}
