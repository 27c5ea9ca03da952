package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.EventTypes;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.bodlebookiap.ThemeManager;

/**
 * The tab bar at the top of the main list: the theme's top picture, the album (0), playground (1)
 * and store (2) tabs with a "new" mark for tabs with unseen content, and the menu button.
 */
public class TabRowView extends FrameLayout {

    public static final int VIEW_TYPE = 0;

    private static final int[] TAB_LABELS = {
            R.string.main_tab_album, R.string.main_tab_playground, R.string.main_tab_store
    };

    /**
     * Posted when the select-songs button is tapped outside selection mode.
     */
    public static class ChangeEvent {
        public ChangeEvent() {
        }
    }

    /**
     * The tab bar's row: the tab controller and the menu button's listener.
     */
    public static class TabItem implements ViewItem {
        private final EventTypes controller;
        private final OnClickListener menuListener;

        public TabItem(EventTypes controller, OnClickListener menuListener) {
            this.controller = controller;
            this.menuListener = menuListener;
        }

        @Override
        public int getViewType() {
            return VIEW_TYPE;
        }
    }

    public static class TabAdapter implements ViewAdapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemSink.ItemRowViewHolder(new TabRowView(parent.getContext()));
        }

        @Override
        public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder) {
            ((TabRowView) holder.itemView).bind((TabItem) item);
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
        }
    }

    private TextView[] tabButtons = new TextView[TAB_LABELS.length];
    private View[] newMarks = new View[TAB_LABELS.length];
    private TextView menuButton;

    public TabRowView(Context context) {
        super(context);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,
                RecyclerView.LayoutParams.WRAP_CONTENT));
        float scale = AppConfig.scale;

        ImageView background = new ImageView(context);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(background, new LayoutParams(LayoutParams.MATCH_PARENT,
                (int) (ThemeManager.getInstance().getHeaderHeight() * scale)));
        ThemeManager.getInstance().loadTopBackground(background);

        LinearLayout tabs = new LinearLayout(context);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (72 * scale), Gravity.BOTTOM));

        for (int i = 0; i < TAB_LABELS.length; ++i) {
            FrameLayout cell = new FrameLayout(context);
            tabButtons[i] = new TextView(context);
            tabButtons[i].setText(TAB_LABELS[i]);
            tabButtons[i].setGravity(Gravity.CENTER);
            tabButtons[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale);
            cell.addView(tabButtons[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            newMarks[i] = new View(context);
            newMarks[i].setBackgroundColor(Color.RED);
            cell.addView(newMarks[i], new LayoutParams((int) (16 * scale), (int) (16 * scale), Gravity.TOP | Gravity.RIGHT));

            tabs.addView(cell, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        menuButton = new TextView(context);
        menuButton.setText(R.string.main_menu_button);
        menuButton.setGravity(Gravity.CENTER);
        menuButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30 * scale);
        menuButton.setTextColor(Color.WHITE);
        menuButton.setBackgroundColor(Color.rgb(0xFF, 0x8A, 0x3D));
        addView(menuButton, new LayoutParams((int) (120 * scale), (int) (72 * scale), Gravity.TOP | Gravity.RIGHT));
    }

    /**
     * The selected tab is drawn light on dark, the others dark on light. A tab with unseen
     * content shows its mark until it is selected.
     */
    void bind(final TabItem item) {
        SelectionState state = SelectionState.getInstance();
        int selected = state.getSelectedIndex();
        for (int i = 0; i < tabButtons.length; ++i) {
            final int tab = i;
            boolean on = (i == selected);
            tabButtons[i].setSelected(on);
            tabButtons[i].setBackgroundColor(on ? Color.rgb(0x4A, 0x90, 0xD9) : Color.rgb(0xEE, 0xEE, 0xEE));
            tabButtons[i].setTextColor(on ? Color.WHITE : Color.DKGRAY);
            newMarks[i].setVisibility(!on && state.hasNew(i) ? View.VISIBLE : View.INVISIBLE);
            tabButtons[i].setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    item.controller.navigate(v.getContext(), tab);
                }
            });
        }
        menuButton.setOnClickListener(item.menuListener);
    }
}
