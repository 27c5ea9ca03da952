/*
 * Builds section rows. Each holder is a full-width row view filled once with twelve divider
 * images, and binding and recycling do nothing because that content never changes.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ViewAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class SectionRowAdapter implements ViewAdapter {
    /**
     * Nothing to bind: the dividers are added when the holder is made.
     */
    @Override
    public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder) {

    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets a new holder with its own dividers.
        return new SectionViewHolder(new ItemsRowView(parent.getContext()));
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {

        public SectionViewHolder(View itemView) {
            super(itemView);
            // Full width, with the height taken from the dividers.
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            ItemsRowView rowView = (ItemsRowView) itemView;
            // Twelve dividers, each 72 by 8 scaled pixels; with scale 1.5, each is 108 by 12.
            for (int i = 0; i < 12; ++ i) {
                rowView.addItemView(createDivider(itemView.getContext()));
            }
        }

        private View createDivider (Context context) {
            // The image uses the holder's item view context, the same one the constructor passes
            // in.
            ImageView imageView = new ImageView(itemView.getContext());
            imageView.setImageResource(AppResources.DrawableIds.album_section);
            imageView.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) (72 * AppConfig.scale), (int) (8 * AppConfig.scale)));
            return imageView;
        }
    }
}
