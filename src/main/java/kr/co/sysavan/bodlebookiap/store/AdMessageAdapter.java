/*
 * Renders AdMessage entries. onCreateViewHolder wraps a new AlignedLabelView in an ItemSink row
 * holder, and bindViewHolder sets that view's label from the entry's message and style.
 */
package kr.co.sysavan.bodlebookiap.store;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.ViewAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;
import kr.co.sysavan.bodlebookiap.widget.store.AlignedLabelView;

public class AdMessageAdapter implements ViewAdapter
{
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
    }

    @Override
    public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder)
    {
        // Both casts assume the item is an AdMessage and the holder came from onCreateViewHolder
        // here; other types throw ClassCastException.
        AdMessage ad = (AdMessage) item;
        AlignedLabelView adView = (AlignedLabelView) holder.itemView;
        adView.setLabel(ad.getMessage(), ad.getStyle());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return new ItemSink.ItemRowViewHolder(new AlignedLabelView(parent.getContext()));
    }
}
