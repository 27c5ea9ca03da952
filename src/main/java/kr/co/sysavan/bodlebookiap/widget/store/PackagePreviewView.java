/*
 * Runs a store preview panel: a package video plays on a SurfaceView over a still image, a
 * horizontal RecyclerView lists items with a selection frame, and text views show title,
 * description and price. playVideo only queues the url until surfaceCreated marks the surface
 * ready, then resets or recreates the MediaPlayer and prepares it asynchronously. onPrepared seeks
 * to the stored position, starts playback and hides the still image 300 ms later, and onCompletion
 * shows the end message. The adapter given to setAdapter must be a StoreItemAdapter, because the
 * decoration reads the selected position from it.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppConfig.AppMode;
import kr.co.sysavan.bodlebookiap.AppResources;

public class PackagePreviewView extends RelativeLayout implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback {

	/**
	 * Base sizes, multiplied by AppConfig.scale2048 wherever used: 304x304 in song mode, 248x304
	 * otherwise.
	 */
	private static final int PREVIEW_WIDTH = AppConfig.appMode == AppMode.SongMode ? 304 : 248;
	private static final int PREVIEW_HEIGHT = 304;
	
	/**
	 * Supplies spacing around list items and draws a frame bitmap behind the item at the adapter's
	 * selected position.
	 */
	public static class PreviewItemDecoration extends RecyclerView.ItemDecoration {

		/**
		 * Decoded and scaled once per decoration, then drawn on every onDraw.
		 */
		private Bitmap icon;
		private Rect iconBounds;

		PreviewItemDecoration(Context context) {
			super();
			
			icon = BitmapFactory.decodeResource(context.getResources(),
					AppConfig.appMode == AppMode.SongMode ? AppResources.DrawableIds.package_preview_song_icon_select
															: AppResources.DrawableIds.package_preview_story_icon_select);
			// Scaled once to the frame size; e.g. song mode with scale2048 0.5 gives 152x152.
			icon = Bitmap.createScaledBitmap(icon, (int) (PREVIEW_WIDTH * AppConfig.scale2048), (int) (PREVIEW_HEIGHT * AppConfig.scale2048), false);
			iconBounds = new Rect(-27, 0, 0, 0);
		}

		/**
		 * Multiplies each edge by scale2048 and truncates toward zero, so fractional pixels are
		 * dropped.
		 */
		private void scaleRect(Rect rect) {
			rect.top = (int) (rect.top * AppConfig.scale2048);
			rect.left = (int) (rect.left * AppConfig.scale2048);
			rect.right = (int) (rect.right * AppConfig.scale2048);
			rect.bottom = (int) (rect.bottom * AppConfig.scale2048);
		}

		// draws the selection icon over the currently selected item
		@Override
		public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
			// A cast, so an adapter of any other type throws ClassCastException here during
			// drawing.
			int selectedPosition = ((StoreItemAdapter) parent.getAdapter()).getSelectedPosition();

			int count = parent.getChildCount();
			View selectedItem = null;
			// Only children currently attached are checked; when the selected item is scrolled out
			// of view nothing is drawn.
			for (int i = 0; i < count; ++i) {
				if (parent.getChildAdapterPosition(parent.getChildAt(i)) == selectedPosition) {
					selectedItem = parent.getChildAt(i);
				}
			}

			if (selectedItem != null) {
				iconBounds.right = (int) (PREVIEW_WIDTH * AppConfig.scale2048);
				iconBounds.bottom = (int) (PREVIEW_HEIGHT * AppConfig.scale2048);

				// The frame is drawn 27 base units left of the item and at the canvas top, e.g.
				// scale2048 2.0 puts it 54 px left.
				int offset = (int) (-27 * AppConfig.scale2048);
				int left = selectedItem.getLeft() + offset;
				// An item decoration's onDraw runs before the children are drawn, so the frame
				// appears behind the item views.
				canvas.drawBitmap(icon, left, 0, null);
			}
		}

		@Override
		public void getItemOffsets(Rect outRect, View child, RecyclerView parent, RecyclerView.State state) {
			
			// Base units, scaled below: top 30, left 24 for the first item and 15 for the rest.
			// With scale2048 0.5 the int casts give 15, 12 and 7.
			outRect.top = 30;
			// Only adapter position 0 gets the wider left gap; a child being removed reports -1
			// and gets the narrower gap.
			if (parent.getChildAdapterPosition(child) == 0) {
				outRect.left = 24;
			} else {
				outRect.left = 15;
			}

			scaleRect(outRect);
		}
	}
	
	private TextView descriptionText;
	private TextView titleText;
	private TextView priceText;
	private ImageView previewImage;
	private SurfaceView videoSurface;
	private RecyclerView previewRecycler;
	private RelativeLayout storeImageContainer;
	private RelativeLayout likeCountLayout;
	private RelativeLayout endMessageLayout;
	/**
	 * Null after release(); playVideo and initPlayer create a new one.
	 */
	private MediaPlayer player;
	private SurfaceHolder surfaceHolder;
	/**
	 * Kept in step with the surface callbacks; playback is only set up while it is true.
	 */
	private boolean surfaceReady = false;
	/**
	 * Milliseconds to seek to once the player is prepared; onPrepared resets it to 0 after
	 * seeking.
	 */
	private int resumePosition = 0;
	/**
	 * Set only while the surface is missing; surfaceCreated plays it and clears it.
	 */
	private String pendingVideoUrl;
	
	public PackagePreviewView(Context context) {
		this(context, null);
	}

	public PackagePreviewView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PackagePreviewView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Creates the player before inflation, so player is set as soon as the view exists.
		initPlayer();
		
		View root = LayoutInflater.from(context)
			.inflate(AppResources.LayoutIds.layout_package_preview, this, true);
		
		videoSurface = (SurfaceView) findViewById(AppResources.ViewIds.movie);
		// Semi-transparent black until playback has started; onPrepared clears it.
		videoSurface.setBackgroundColor(Color.argb(170, 0, 0, 0));
		surfaceHolder = videoSurface.getHolder();
		surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		// These callbacks drive surfaceReady and the replay of a queued video.
		surfaceHolder.addCallback(this);
		
		previewRecycler = (RecyclerView) root.findViewById(AppResources.ViewIds.package_preview_recycler_view);
		previewRecycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
		previewRecycler.addItemDecoration(new PreviewItemDecoration(context));

		descriptionText = (TextView) findViewById(AppResources.ViewIds.title_line1);
		titleText = (TextView) findViewById(AppResources.ViewIds.title_line2);
		priceText = (TextView) findViewById(AppResources.ViewIds.price);
		storeImageContainer = (RelativeLayout) findViewById(AppResources.ViewIds.store_image_view);
		previewImage = (ImageView) findViewById(AppResources.ViewIds.preview_store_image);
		endMessageLayout = (RelativeLayout) findViewById(AppResources.ViewIds.preview_end_message);
		likeCountLayout = (RelativeLayout) findViewById(AppResources.ViewIds.like_count_layout);
	}

	private void initPlayer() {
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnVideoSizeChangedListener(this);
		player.setOnCompletionListener(this);
	}
	
	/**
	 * Always shows the still image and hides the end message. If the surface isn't ready only the
	 * url and playPosition are kept for the replay once it is created.
	 */
	public void playVideo(String url, final int playPosition) {
		
		storeImageContainer.setVisibility(View.VISIBLE);
		endMessageLayout.setVisibility(View.INVISIBLE);
		
		if (!surfaceReady) {
			// played once the surface has been created
			pendingVideoUrl = url;
			resumePosition = playPosition;
		} else if (url != null) {
			
			if (player != null) {
				if (player.isPlaying()) {
					player.pause();
				}
				// reset returns the player to its idle state, which setDataSource needs.
				player.reset();
			} else {
				// After release() the player is null, so a new one with the same listeners is
				// created.
				initPlayer();
			}
			
			try {
				// Stored before preparing so onPrepared can seek to it.
				resumePosition = playPosition;
				player.setDisplay(surfaceHolder);
				player.setDataSource(url);
				// Returns at once; playback begins in onPrepared.
				player.prepareAsync();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public void setLikeCountVisible(boolean visible) {
		likeCountLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}
	
	public boolean isPlaying() {
		// False after release().
		return player != null && player.isPlaying();
	}
	
	public void pause() {
		if (player != null && player.isPlaying()) {
			player.pause();
		}
	}
	
	public void release() {
		
		if (player != null) {
			if (player.isPlaying()) {
				player.pause();
			}
			// The player is reset and then released, and the field is nulled so later calls see
			// that no player exists.
			player.reset();
			player.release();
			player = null;
		}
	}
	
	public int getPlayPosition() {
		// Milliseconds into the video, or -1 once the player has been released.
		return player == null ? -1 : player.getCurrentPosition();
	}
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// Stays visible until the next playVideo hides it.
		endMessageLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPrepared(MediaPlayer player) {
		
		// A zero position skips the seek; clearing it means a later prepare starts from the
		// beginning unless playVideo stores a new position.
		if (resumePosition > 0) {
			player.seekTo(resumePosition);
			resumePosition = 0;
		}
		
		player.start();
		// Posted on this view's handler; after 300 ms the still image is hidden and the surface
		// background made transparent, so the video shows through.
		postDelayed(new Runnable() {
			
			@Override
			public void run() {
				videoSurface.setBackgroundColor(Color.TRANSPARENT);
				storeImageContainer.setVisibility(View.INVISIBLE);
			}
		}, 300);
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
	}

	public void setAdapter(RecyclerView.Adapter adapter) {
		previewRecycler.setAdapter(adapter);
	}
	
	public void setDescription(String description) {
		descriptionText.setText(description);
	}

	public void setOnBuyButtonClickListener(OnClickListener listener) {
		priceText.setOnClickListener(listener);
	}
	
	public void setPreviewImage(String imageUrl) {
		ImageLoader.getInstance().displayImage(imageUrl, previewImage);
	}
	
	public void setPriceText(String text) {
		priceText.setText(Html.fromHtml(text));
	}
	
	public void setTitle(String title) {
		titleText.setText(title);
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		surfaceReady = true;
		if (pendingVideoUrl != null) {
			// The surface is marked ready first, so this call takes the playback branch instead of
			// queueing again, and clearing the url afterwards is safe.
			playVideo(pendingVideoUrl, resumePosition);
			pendingVideoUrl = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		// Only the flag changes; the player keeps its state, and playVideo calls queue until the
		// surface is created again.
		surfaceReady = false;
	}
}
