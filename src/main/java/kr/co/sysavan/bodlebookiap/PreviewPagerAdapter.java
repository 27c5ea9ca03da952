/*
 * Builds a page when the pager asks for it and removes it when the pager drops it; the ImageView
 * itself is the key the pager tracks, so isViewFromObject compares by identity.
 */
package kr.co.sysavan.bodlebookiap;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pager of images: one ImageView page per added image URI ("file://..."), filled through the
 * image loader. A click on a page goes to the listener set with setOnItemClickListener.
 */
public class PreviewPagerAdapter extends PagerAdapter {

    private final ArrayList<String> imageUris = new ArrayList<String>();
    private View.OnClickListener itemClickListener;

    public void addImage(String uri) {
        // Adding after the adapter is attached to a pager needs notifyDataSetChanged before the
        // pager sees the new page.
        imageUris.add(uri);
    }

    public void setOnItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    @Override
    public int getCount() {
        return imageUris.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(container.getContext());
        // FIT_XY stretches the image to the page, ignoring its aspect ratio.
        page.setScaleType(ImageView.ScaleType.FIT_XY);
        // The listener is read when a page is built, so setOnItemClickListener affects only pages
        // made afterwards.
        if (itemClickListener != null) {
            page.setOnClickListener(itemClickListener);
        }
        container.addView(page, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        ImageLoader.getInstance().displayImage(imageUris.get(position), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
