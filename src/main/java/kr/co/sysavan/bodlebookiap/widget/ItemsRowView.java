package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import kr.co.sysavan.bodlebookiap.ThemeManager;

/**
 * A horizontal row of fixed-size cells, centred, on the theme's background colour.
 */
public class ItemsRowView extends LinearLayout {

    public ItemsRowView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        ThemeManager.getInstance().applyBackgroundColor(this);
    }

    /**
     * The child keeps its own size; other layout params are converted to LinearLayout ones.
     */
    public void addItemView(View child) {
        addView(child);
    }

    public void clearItemViews() {
        removeAllViews();
    }
}
