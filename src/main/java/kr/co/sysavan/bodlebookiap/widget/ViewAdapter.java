package kr.co.sysavan.bodlebookiap.widget;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Builds, binds and recycles the rows of one view type for ItemSink.
 */
public interface ViewAdapter {
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder);

    void onViewRecycled(RecyclerView.ViewHolder holder);
}
