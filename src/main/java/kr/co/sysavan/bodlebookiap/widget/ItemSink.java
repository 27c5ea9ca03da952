package kr.co.sysavan.bodlebookiap.widget;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.playground.PlaygroundAdapter;
import kr.co.sysavan.bodlebookiap.store.AdMessageAdapter;
import kr.co.sysavan.bodlebookiap.store.StoreRowAdapter;
import kr.co.sysavan.bodlebookiap.ui.adapter.RowAdapter;
import kr.co.sysavan.bodlebookiap.ui.adapter.SectionRowAdapter;

/**
 * The adapter of the main list: the tab bar at position 0, then the rows of the current tab.
 * Each row's view type picks the ViewAdapter that creates, binds and recycles it.
 */
public class ItemSink extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Told the first and last visible positions whenever the list scrolls or is laid out.
     */
    public interface OnScrollListener {
        void onScrolled(int firstPosition, int lastPosition);
    }

    /**
     * Holder for rows whose view keeps its own state.
     */
    public static class ItemRowViewHolder extends RecyclerView.ViewHolder {
        public ItemRowViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final List<ViewItem> items = new ArrayList<ViewItem>();
    private final SparseArray<ViewAdapter> adapters = new SparseArray<ViewAdapter>();
    private OnScrollListener scrollListener;

    private final RecyclerView.OnScrollListener scrollWatcher = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (scrollListener != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layout = (LinearLayoutManager) recyclerView.getLayoutManager();
                scrollListener.onScrolled(layout.findFirstVisibleItemPosition(), layout.findLastVisibleItemPosition());
            }
        }
    };

    public ItemSink() {
        adapters.put(TabRowView.VIEW_TYPE, new TabRowView.TabAdapter());
        adapters.put(1, new RowAdapter());
        adapters.put(2, new SectionRowAdapter());
        adapters.put(3, new StoreRowAdapter());
        adapters.put(5, new PlaygroundAdapter());
        adapters.put(8, new AdMessageAdapter());
    }

    public void setOnScrollListener(OnScrollListener listener) {
        scrollListener = listener;
    }

    public void addItem(ViewItem item) {
        items.add(item);
    }

    public void notifyRangeInserted(int start, int count) {
        notifyItemRangeInserted(start, count);
    }

    /**
     * Drops the rows from the given position to the end.
     */
    public void removeItemsFrom(int start) {
        int count = items.size() - start;
        if (count > 0) {
            items.subList(start, items.size()).clear();
            notifyItemRangeRemoved(start, count);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return adapters.get(viewType).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewItem item = items.get(position);
        adapters.get(item.getViewType()).bindViewHolder(item, holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        adapters.get(holder.getItemViewType()).onViewRecycled(holder);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(scrollWatcher);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(scrollWatcher);
    }
}
