/*
 * Song-only album tile built from its own layout: cover image, select mark, share band, download
 * layer with progress bar, and shadow, each toggled by its own setter. Unlike AlbumItemView it
 * keeps no state and does no scaling or touch handling. Callers set the progress maximum, then
 * feed progress values, and call setEmpty for blank slots.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.halib.SSImgProgressBar;

public class SongAlbumItemView extends RelativeLayout {

	private ImageView albumImage, shareGiftBand, shadowImage, selectMark;
	private RelativeLayout downloadLayout;
	private SSImgProgressBar progressBar;

	public SongAlbumItemView(Context context) {
		this(context, null, 0);
	}

	public SongAlbumItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SongAlbumItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Gives the tile a fixed 175x175 size; a parent that adds it with its own params replaces
		// these.
		setLayoutParams(new RelativeLayout.LayoutParams(175, 175));

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.album_item_song, this, true);

		albumImage = (ImageView) findViewById(AppResources.ViewIds.iv_albumitem);
		selectMark = (ImageView) findViewById(AppResources.ViewIds.iv_select_mark);
		shareGiftBand = (ImageView) findViewById(AppResources.ViewIds.iv_share_gift_band);
		downloadLayout = (RelativeLayout) findViewById(AppResources.ViewIds.rl_download);
		shadowImage = (ImageView) findViewById(AppResources.ViewIds.iv_shadow);
		progressBar = (SSImgProgressBar) findViewById(AppResources.ViewIds.pb_download);
		shadowImage.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.shadow_mybook));
	}

	private void hideOverlays() {
		shareGiftBand.setVisibility(View.INVISIBLE);
		downloadLayout.setVisibility(View.INVISIBLE);
	}

	public void setShareBandVisible(boolean show) {
		shareGiftBand.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDownloadVisible(boolean show) {
		downloadLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 빈칸일때 호출해주면 됨
	 */
	public void setEmpty(float alpha) {
		// Hides every overlay and shows the empty drawable at the given alpha, which View.setAlpha
		// expects between 0 and 1. The slot stays like this until setIconImage loads a new image,
		// and that call does not reset the alpha.
		selectMark.setVisibility(View.INVISIBLE);
		downloadLayout.setVisibility(View.INVISIBLE);
		shareGiftBand.setVisibility(View.INVISIBLE);
		shadowImage.setVisibility(View.INVISIBLE);
		albumImage.setAlpha(alpha);
		albumImage.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.songalbum_empty));
	}

	public void setIconImage(String uri) {
		ImageLoader.getInstance().displayImage(uri, albumImage);
	}

	/**
	 * The constructor sets no maximum, so values passed to setUpdateProgress count against
	 * whatever max the caller gives here.
	 */
	public void setProgressMax(int max) {
		progressBar.setMax(max);
	}

	public void setShareBandResource(int resId) {
		shareGiftBand.setImageDrawable(getResources().getDrawable(resId));
	}
	
	public void setUpdateProgress(int progress) {
		progressBar.setProgress(progress);
	}
}
