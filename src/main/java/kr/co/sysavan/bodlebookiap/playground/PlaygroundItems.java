/*
 * Holds one playground section's data: a growing banner list and up to eight grid apps in add
 * order. bindHolder passes both to the view holder.
 */
package kr.co.sysavan.bodlebookiap.playground;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class PlaygroundItems implements ViewItem {

    private static final int MAX_GRID_ITEMS = 8;

    private List<PlaygroundApp> banners;

    private PlaygroundApp[] gridItems;
    private int gridCount;

    public PlaygroundItems() {
        this.banners = new ArrayList<PlaygroundApp>();
        this.gridItems = new PlaygroundApp[MAX_GRID_ITEMS];
        this.gridCount = 0;
    }

    @Override
    public int getViewType() {
        return 5;
    }

    public void bindHolder(PlaygroundAdapter.PlaygroundViewHolder holder) {
        holder.bind(banners, gridItems);
    }

    public void addBanner(PlaygroundApp banner) {
        this.banners.add(banner);
    }

    public void addGridItem(PlaygroundApp gridItem) {
        // Apps beyond the eighth are dropped silently. The first four fill the top row and the
        // next four the bottom.
        if (gridCount < MAX_GRID_ITEMS) {
            gridItems[gridCount++] = gridItem;
        }
    }
}
