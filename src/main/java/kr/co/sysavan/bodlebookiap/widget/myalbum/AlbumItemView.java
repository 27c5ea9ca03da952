/*
 * Album tile that shows a cover image with shade, select mark, share band, shadow and download
 * progress overlays, and switches them together through setState. Downloads report back through
 * the ResourceDownloader and DownloadManager callbacks, which load the cover from a local file and
 * move the tile between downloading, paused and normal. In the normal, downloading and paused
 * states, touches are handled here with a white tint and performClick. Every click goes to the
 * single OnAlbumItemClickListener, because the plain View click listener is taken by the
 * constructor.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DownloadManager;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ResourceDownloader;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.halib.SSImgProgressBar;

public class AlbumItemView extends FrameLayout implements View.OnClickListener, ResourceDownloader.DownloadCallback,
		DownloadManager.DownloadListener {

	public interface OnAlbumItemClickListener {
		public void onAlbumItemClick(AlbumItemView view);
		public void onAlbumBound(BookItem bookItem);
	}

	/**
	 * States are consecutive ints from 0 (STATE_NORMAL) to 5 (STATE_EMPTY). The field state starts
	 * at 0, so a tile that has never had setState called handles touches as a normal one.
	 */
	public static final int STATE_NORMAL = 0;
	public static final int STATE_SELECTED = STATE_NORMAL + 1;
	public static final int STATE_UNSELECTED = STATE_SELECTED + 1;
	public static final int STATE_DOWNLOADING = STATE_UNSELECTED + 1;
	public static final int STATE_PAUSED = STATE_DOWNLOADING + 1;
	public static final int STATE_EMPTY = STATE_PAUSED + 1;

	private static final int DEFAULT_WIDTH = 175;
	/**
	 * Fixed once at class load from AppConfig.appMode: 175 in SongMode and 214 otherwise, in the
	 * same unscaled units that are later passed to LayoutScaler.
	 */
	private static final int DEFAULT_HEIGHT = AppConfig.appMode == AppConfig.AppMode.SongMode ? 175 : 214;

	private int state;

	private ImageView albumImage, shadeImage, selectMark, shareGiftBand, shadowImage;
	private RelativeLayout downloadLayout;
	private SSImgProgressBar progressBar;
	private View spinner;

	private OnAlbumItemClickListener clickListener;
	
	/**
	 * Shared by all tiles. Covers are cached in memory, so rebinding a tile to the same URI can
	 * reuse the decoded image.
	 */
	private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
	private static final ImageLoader imageLoader = ImageLoader.getInstance();

	public AlbumItemView(Context context) {
		this(context, null, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}
	
	public AlbumItemView(Context context, int width, int height) {
		this(context, null, 0, width, height);
	}

	public AlbumItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}

	public AlbumItemView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, DEFAULT_WIDTH, DEFAULT_HEIGHT);
	}
	
	public AlbumItemView(Context context, AttributeSet attrs, int defStyle, int width, int height) {
		super(context, attrs, defStyle);
		
		// The layout is inflated into an inner container of the requested width and height, and it
		// is this container, not the tile itself, that gets scaled.
		FrameLayout container = new FrameLayout(context);
		LayoutParams layoutParams = new LayoutParams(width, height);
		container.setLayoutParams(layoutParams);
		
		LayoutInflater.from(context).inflate(AppResources.LayoutIds.album_item, container, true);

		albumImage = (ImageView) container.findViewById(AppResources.ViewIds.iv_albumitem);
		shadeImage = (ImageView) container.findViewById(AppResources.ViewIds.iv_icon_shade);
		selectMark = (ImageView) container.findViewById(AppResources.ViewIds.iv_select_mark);
		shareGiftBand = (ImageView) container.findViewById(AppResources.ViewIds.iv_share_gift_band);
		downloadLayout = (RelativeLayout) container.findViewById(AppResources.ViewIds.rl_download);
		shadowImage = (ImageView) container.findViewById(AppResources.ViewIds.iv_shadow);
		progressBar = (SSImgProgressBar) container.findViewById(AppResources.ViewIds.pb_download);
		progressBar.setMax(100);
		shadowImage.setImageDrawable(getResources().getDrawable(AppResources.DrawableIds.shadow_mybook));
		spinner = container.findViewById(AppResources.ViewIds.pb_spin);
		
		// Uses the superclass setter because the public override throws. This makes the tile
		// clickable and routes performClick to onClick.
		super.setOnClickListener(this);
		
		// Outside SongMode the taller tile (214) gets a 206-high shadow and 178-high image, shade
		// and download layers. These heights are set before the container is passed to
		// LayoutScaler.scaleView.
		if (AppConfig.appMode != AppConfig.AppMode.SongMode) {
			RelativeLayout.LayoutParams  lp = (RelativeLayout.LayoutParams) shadowImage.getLayoutParams();
			lp.height = 206;
			shadowImage.setLayoutParams(lp);
			
			lp = (RelativeLayout.LayoutParams) albumImage.getLayoutParams();
			lp.height = 178;
			albumImage.setLayoutParams(lp);
			
			lp = (RelativeLayout.LayoutParams) shadeImage.getLayoutParams();
			lp.height = 178;
			shadeImage.setLayoutParams(lp);
			
			lp = (RelativeLayout.LayoutParams) downloadLayout.getLayoutParams();
			lp.height = 178;
			downloadLayout.setLayoutParams(lp);
		}
		
		addView(container);
		LayoutScaler.scaleView(AppConfig.scale, container, true);

	}

	@Override
	public void onDownloaded(BookItem item) {
		// ResourceDownloader hands back null when the server refuses the image
		if (item != null)
			setIconImageUri( "file://" + item.getImagePath());
	}

	@Override
	public void onDownloadStatus(BookItem item, DownloadManager.DownloadListener.DownloadStatus state, int percentage) {
		// Repeated Downloading reports only move the bar. The full setState runs once, on entering
		// the state, so the overlays are not reset on every tick; statuses not listed leave the
		// tile unchanged.
		switch (state) {
		case Downloading:
			if ( this.state != STATE_DOWNLOADING ) {
				setState(STATE_DOWNLOADING);
			}
			// The progress bar max is 100, so the value is expected as a percentage.
			setUpdateProgress(percentage);
			break;
		case DownloadOk:
			setState(STATE_NORMAL);
			break;
		case DownloadButInvalid:
			// a failed download stops, as a paused one does; a tap resumes it
			setState(STATE_PAUSED);
			break;
		default:
			break;
		}
	}

	public void setShareBandVisible(boolean show) {
		shareGiftBand.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shade and download layer go together; setState relies on setDownloadVisible(false) to hide
	 * the shade as well.
	 */
	public void setDownloadVisible(boolean show) {
		shadeImage.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		downloadLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Shade and mark are opposites: showing the mark hides the shade, and hiding the mark shows
	 * it.
	 */
	public void setSelectMarkVisible(boolean show) {
		shadeImage.setVisibility(!show ? View.VISIBLE : View.INVISIBLE);
		selectMark.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void onClick(View view) {
		// Clears the tint applied on ACTION_DOWN in onTouchEvent before the listener runs.
		albumImage.clearColorFilter();
		if (clickListener != null) {
			clickListener.onAlbumItemClick(this);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only these three states take the custom path. ACTION_DOWN returns true to keep receiving
		// the gesture, and ACTION_UP calls performClick and then falls through to return false.
		// Selected, unselected and empty tiles use the default View handling, where an empty tile
		// is disabled and so doesn't click.
		if (state == STATE_NORMAL || state == STATE_DOWNLOADING || state == STATE_PAUSED) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				albumImage.setColorFilter(Color.argb(180, 255, 255, 255));
				return true;
			case MotionEvent.ACTION_CANCEL:
				albumImage.clearColorFilter();
				return true;
			case MotionEvent.ACTION_UP:
				this.performClick();
			default:
				return false;
			}
		} else {
			return super.onTouchEvent(event);
		}
	}

	public void setAlbumItemViewClickListener(OnAlbumItemClickListener listener) {
		this.clickListener = listener;
	}

	public void setIconAlpha(int value) {
		// View.setAlpha takes 0 to 1 from Honeycomb on, so 255 maps to 1.0 and 128 to about 0.5.
		// Older releases use ImageView.setAlpha with the raw 0 to 255 value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			albumImage.setAlpha(value / 255.0f);
		} else {
			albumImage.setAlpha(value);
		}
	}

	public void setIconImageUri(String uri) {
		imageLoader.displayImage(uri, albumImage, displayOptions);
	}
	
	/**
	 * Not supported; use {@link #setAlbumItemViewClickListener} instead.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		throw new UnsupportedOperationException("call setAlbumItemViewClickListener(AlbumItemView.OnAlbumItemClickListener listener) instead");
	}

	public void setShareBandResource(int resId) {
		shareGiftBand.setImageDrawable(getResources().getDrawable(resId));
	}

	/**
	 * Resets every shared overlay first: full alpha, band and spinner hidden, shadow shown, mark
	 * off (which shows the shade), and enabled. The switch below then sets only what differs, so
	 * calling this twice with the same state gives the same result.
	 */
	public void setState(int state) {
		this.state = state;

		setIconAlpha(255);
		setShareBandVisible(false);

		shadowImage.setVisibility(View.VISIBLE);

		spinner.setVisibility(View.INVISIBLE);

		setSelectMarkVisible(false);

		setEnabled(true);

		switch (state) {
		case STATE_DOWNLOADING:
			setDownloadVisible(true);
			spinner.setVisibility(View.VISIBLE);
			break;
		case STATE_PAUSED:
			setDownloadVisible(true);
			spinner.setVisibility(View.INVISIBLE);
			break;
		// Selected tiles show the mark and lose the shade. Unselected tiles keep the shade left by
		// setSelectMarkVisible(false), so they look dimmed.
		case STATE_SELECTED:
			setSelectMarkVisible(true);
			downloadLayout.setVisibility(View.INVISIBLE);
			break;

		case STATE_UNSELECTED:
			setSelectMarkVisible(false);
			downloadLayout.setVisibility(View.INVISIBLE);
			break;

		// Empty replaces the cover with the placeholder drawable. Moving out of this state keeps
		// the placeholder until setIconImageUri loads a cover again.
		case STATE_EMPTY:
			setEnabled(false);
			setDownloadVisible(false);
			shadeImage.setVisibility(View.INVISIBLE);
			shadowImage.setVisibility(View.INVISIBLE);
			albumImage.setImageDrawable(getResources().getDrawable(
					AppConfig.appMode == AppConfig.AppMode.SongMode
							? AppResources.DrawableIds.songalbum_empty
							: AppResources.DrawableIds.talealbum_empty));
			break;			
		// Normal hides the shade and the download layer, leaving only the cover and its shadow.
		case STATE_NORMAL:
		default:
			setDownloadVisible(false);
			break;
		}
	}

	public void setUpdateProgress(int progress) {
		progressBar.setProgress(progress);
	}

}
