/*
 * Binds a list of BookItems to thumbnail views in a horizontal list and tracks the selected
 * position that PreviewItemDecoration reads when drawing its frame. Thumbnails already on disk are
 * shown directly; otherwise ResourceDownloader fetches them through one callback per position,
 * which rebinds that position when the download succeeds. A click reports the item to the listener
 * and moves the selection. setItems must be called with a non-null list before any binding,
 * because it also creates the callback array.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppConfig.AppMode;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ResourceDownloader;
import kr.co.sysavan.bodlebookiap.ResourceDownloader.DownloadCallback;
import kr.co.sysavan.bodlebookiap.ui.BookItem;

public class StoreItemAdapter extends RecyclerView.Adapter<StoreItemAdapter.ItemViewHolder> {

	private List<BookItem> items;
	/**
	 * Starts at 0, so the first item is selected until a click or setSelectedPosition changes it.
	 */
	private int selectedPosition = 0;
	private ItemSelectListener selectListener;
	private DownloadCallback[] loadCallbacks;	// per position; cleared when the download finishes
	
	@Override
	public int getItemCount() {
		// Reports an empty list until setItems has been called.
		return items == null? 0 : items.size();
	}

	@Override
	public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		return newViewHolder(viewGroup, viewType);
	}

	@Override
	public void onBindViewHolder(ItemViewHolder itemViewHolder, int position) {
		bindItem(itemViewHolder, position);
	}
	
	public void setItems(List<BookItem> items) {
		this.items = items;
		// A fresh array, so callbacks made for the earlier list can tell they are stale by
		// comparing their owner array.
		this.loadCallbacks = new DownloadCallback[items.size()];
		notifyDataSetChanged();
	}
	
	public void setItemSelectListener(ItemSelectListener selectListener) {
		this.selectListener = selectListener;
	}
	
	public void bindItem(ItemViewHolder holder, int position) {
		BookItem item = items.get(position);
		// The holder's listener is reused across binds and only its item is updated here.
		holder.clickListener.item = item;
		
		if (item.isImageDownloaded()) {
			ImageLoader.getInstance().displayImage("file://" + item.getImagePath(), holder.thumbnail);
		} else {
			// a recycled holder shows no earlier item's image meanwhile
			ImageLoader.getInstance().cancelDisplayTask(holder.thumbnail);
			holder.thumbnail.setImageDrawable(null);
			// A position reuses its pending callback, so repeated binds hand the downloader the
			// same callback object.
			if (loadCallbacks[position] == null) {
				loadCallbacks[position] = new RetryImageCallback(position);
			}
			ResourceDownloader.getInstance().download(item, loadCallbacks[position]);
		}
		
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
		// Only the last item gets a right margin: 27 base units times scale2048, cut to int, e.g. 0.5
		// gives 13.
		if (position == getItemCount() - 1) {
			params.rightMargin = 27;
			// The compound assignment converts the product back to int, truncating it.
			params.rightMargin *= AppConfig.scale2048;
		} else {
			params.rightMargin = 0;
		}
		holder.thumbnail.setLayoutParams(params);
	}

	public ItemViewHolder newViewHolder(ViewGroup parent, int viewType) {
		// Each row is a bare RelativeLayout; the holder adds and scales the thumbnail.
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		ItemViewHolder holder = new ItemViewHolder(layout);
		holder.clickListener = new ItemClickListener(holder);
		layout.setOnClickListener(holder.clickListener);
		return holder;
	}
	
	public int getSelectedPosition() {
		return selectedPosition;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
		// Refreshes every row, so the decoration redraws the frame at the new position.
		notifyDataSetChanged();
	}
	
	public BookItem getItem(int pos) {
		// Out-of-range positions return null instead of throwing.
		return (pos >= 0 && pos < items.size()) ? items.get(pos) : null;
	}
	
	static class ItemViewHolder extends RecyclerView.ViewHolder {

		public ImageView thumbnail;
		public ItemClickListener clickListener;

		public ItemViewHolder(View itemView) {
			super(itemView);

			// The holder expects the RelativeLayout made by newViewHolder.
			RelativeLayout wrapper = (RelativeLayout) itemView;
			thumbnail = new ImageView(itemView.getContext());
			thumbnail.setScaleType(ImageView.ScaleType.FIT_XY);
			// Base thumbnail 249x249 in song mode, 203x249 otherwise, then scaled with the wrapper
			// by scale2048.
			wrapper.addView(thumbnail, new RelativeLayout.LayoutParams( AppConfig.appMode == AppMode.SongMode ? 249 : 203, 249));
			// The wrapper and its thumbnail are scaled together right after the thumbnail is
			// added.
			LayoutScaler.scaleView(AppConfig.scale2048, wrapper, true);
		}
	}

	private class ItemClickListener implements View.OnClickListener {

		public BookItem item;
		private ItemViewHolder holder;

		private ItemClickListener(ItemViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void onClick(View view) {
			// The listener hears about the item before selectedPosition changes.
			if (selectListener != null) {
				selectListener.onItemSelected(item);
			}

			// getAdapterPosition can return -1 while layout is pending, which leaves no item
			// selected.
			selectedPosition = holder.getAdapterPosition();

			StoreItemAdapter.this.notifyItemChanged(selectedPosition);
		}
	}
	
	public interface ItemSelectListener {
		public void onItemSelected(BookItem item);
	}
	
	private class RetryImageCallback implements DownloadCallback {

		private int position;
		// the callbacks of the list this one was made for; setItems installs new ones
		private DownloadCallback[] owner = loadCallbacks;
		
		private RetryImageCallback(int position) {
			this.position = position;
		}
		
		@Override
		public void onDownloaded(BookItem item) {
			// its position belongs to a list that setItems has replaced since
			if (owner != loadCallbacks) {
				return;
			}
			// Cleared so a later bind of this position creates a new callback and can start
			// another download.
			loadCallbacks[position] = null;
			// A failed download hands back null; rebinding then would only start it again.
			if (item != null) {
				StoreItemAdapter.this.notifyItemChanged(position);
			}
		}
	}
}
