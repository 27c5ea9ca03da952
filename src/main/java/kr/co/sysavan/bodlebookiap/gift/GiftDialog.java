/*
 * Shows a full-screen translucent dialog with one day card for each entry in DataManager's gift
 * list, claims every gift that is due but not yet owned, and plays a sound while it is open.
 * onCreate places the cards on a 744-unit-wide design and then has LayoutScaler scale the whole
 * body to the screen. Cards whose gift is not due are washed out with a white filter, and due
 * cards get a check mark that fades in one after another. The MediaPlayer started in onCreate is
 * released in onStop, and tapping the background or pressing Back dismisses the dialog.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.AnimationCycler;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.LayoutScaler;
import kr.co.sysavan.bodlebookiap.ResourceDownloader;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.halib.BitmapLoader;
import kr.co.sysavan.halib.ImageProvider;
import kr.co.sysavan.halib.SSImageView;
import kr.co.sysavan.sspatcher.Logger;

public class GiftDialog extends Dialog {
	public GiftDialog(Context context) {
		super(context,
				android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}
	
	/**
	 * Returns true as soon as one gift is due (its arrival day has started) and is still not
	 * bought; an empty gift list gives false.
	 */
	public static boolean hasPendingGift() {
		boolean has = false;
		for (GiftDay day : DataManager.getInstance().gifts) {
			if (day.isDue() && !day.isOwned()) {
				has = true;
				break;
			}
		}
		return has;
	}
	
	/**
	 * Created and started in onCreate, then released and nulled in onStop; it stays null if the
	 * sound could not be created.
	 */
	private MediaPlayer player;
	
	private void dismissDialog() {
		dismiss();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.gift_dialog);
		
		final RelativeLayout rlBody = (RelativeLayout) findViewById(AppResources.ViewIds.rl_body);		
		
		SSImageView iv_gift_bg = (SSImageView) findViewById(AppResources.ViewIds.iv_gift_bg);
		final boolean isSong = AppConfig.appMode == AppConfig.AppMode.SongMode;
		final Context context = getContext();
		iv_gift_bg.setImageDrawable(BitmapLoader.loadDrawable(
				ImageProvider.getInstance(),
				context.getResources(), 
				isSong ? AppResources.DrawableIds.gift_bg_song : AppResources.DrawableIds.gift_bg_story,
				true, true));

		// add individual gift items
		final int numGifts = DataManager.getInstance().gifts.size();
		
		// in pixels
		final int viewWidth = 220;
		final int spacing = 10;
		
		// center the gifts on the unscaled layout width
		int numWidthElements = Math.max(1, numGifts);
		final int layoutWidth = 744;
		final int totalWidth = numWidthElements * viewWidth + spacing;
		
		// The row is numGifts cards wide plus one spacing. For example, 3 gifts give 3*220+10 =
		// 670 and x = (744-670)/2 = 37, so the cards start at 37, 257 and 477. With no gifts the
		// width of one card is still used, which gives x = 257.
		int x = (layoutWidth - totalWidth) / 2;
		
		// Only three day images exist, so a fourth or later card gets no day image set here.
		int [] days = new int[] {
				AppResources.DrawableIds.gift_day1,
				AppResources.DrawableIds.gift_day2,
				AppResources.DrawableIds.gift_day3,
			};
		
		for (int i = 0; i < numGifts; ++i) {
			View v = View.inflate(context, AppResources.LayoutIds.gift_dialog_item, null);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			// Cards sit at viewWidth steps with no gap between them; spacing only affects the
			// centering offset. These values are in design units and are scaled with rlBody at the
			// end of onCreate.
			lp.leftMargin = i * viewWidth + x;
			lp.topMargin = 214;
			v.setLayoutParams(lp);
			
			final SSImageView iv_gift_day = (SSImageView) v.findViewById(AppResources.ViewIds.iv_gift_day);
			if (i < days.length) {
				iv_gift_day.setImageDrawable(BitmapLoader.loadDrawable(
					ImageProvider.getInstance(),
					context.getResources(), 
					days[i],
					true, true));
			}
			
			rlBody.addView(v);
			
			final SSImageView iv_gift_check = (SSImageView) v.findViewById(AppResources.ViewIds.iv_gift_check);
			// The check stays hidden on cards that are not due; due cards reveal it later with a
			// fade-in.
			iv_gift_check.setVisibility(View.INVISIBLE);
			
			final GiftDay cur = DataManager.getInstance().gifts.get(i);
			// If no tale matches the gift's book id, the card keeps only its day image: it gets no
			// icon and no check, and the gift is not claimed here.
			BookItem giftTale = DataManager.getInstance().getTale(cur.getBookId());
			
			if (giftTale != null) {	
				final ImageView iv_gift_icon = (ImageView) v.findViewById(isSong ?
						AppResources.ViewIds.iv_gift_icon_song :
						AppResources.ViewIds.iv_gift_icon_story);
				
				// An image already on disk is shown at once. Otherwise the download starts, and
				// the callback fills in the icon when it finishes.
				if (giftTale.isImageDownloaded()) {
					String imagePath = "file://" + giftTale.getImagePath();
					ImageLoader.getInstance().displayImage(imagePath, iv_gift_icon);
				} else {
					// download the resource so that it's available next time
					ResourceDownloader.getInstance().download(giftTale, new ResourceDownloader.DownloadCallback() {
						@Override
						public void onDownloaded(BookItem item) {
							String imagePath = "file://" + item.getImagePath();
							ImageLoader.getInstance().displayImage(imagePath, iv_gift_icon);
						}
					});
				}
				
				if (!cur.isDue()) {					
					// Not due yet: a mostly opaque white layer drawn over the icon makes it look
					// faded.
					iv_gift_icon.setColorFilter(0xb0FFFFFF, PorterDuff.Mode.SRC_ATOP);
				}
				else {
					int duration = 1000;
					final AlphaAnimation aniAlpha = new AlphaAnimation(0, 1);
					aniAlpha.setDuration(duration);
					
					// don't forget to claim it!
					if (!cur.isOwned()) {					
						// claim() cancels this gift's alarm and records the item as bought, so
						// isOwned() turns true and hasPendingGift() stops counting it. Owned gifts
						// still get the fading check, but only gifts claimed right here get the
						// listener below with its repeating rotation.
						cur.claim();						
						aniAlpha.setAnimationListener(new Animation.AnimationListener() {						
							@Override
							public void onAnimationStart(Animation animation) {}
							
							@Override
							public void onAnimationRepeat(Animation animation) {}
							
							@Override
							public void onAnimationEnd(Animation animation) {
								// schedule repeating animation for check
								AnimationCycler cycler = new AnimationCycler(iv_gift_check);							
								// After the fade-in ends, these three rotation animations play in
								// turn on the check mark, with a random pause between cycles.
								cycler.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_1));
								cycler.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_2));
								cycler.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_3));
								
								// set frequency to be 2-3 seconds
								cycler.setDelay(new Random().nextInt(1000) + 2000);
								cycler.restart();
							}
						});
					}
					
					// Staggers the checks by half a second each: the first card at 1000 ms, the
					// second at 1500 and the third at 2000.
					int delay = 1000 + 500 * i;
					new Handler().postDelayed(new Runnable() {							
						@Override
						public void run() {
							iv_gift_check.setVisibility(View.VISIBLE);
							iv_gift_check.startAnimation(aniAlpha);
						}
					}, delay);
				}
			}
		}
		
		iv_gift_bg.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismissDialog();
			}
		});
		
		// MediaPlayer.create returns null when the sound can't be prepared, so playback is simply
		// skipped in that case.
		player = MediaPlayer.create(context, AppResources.RawIds.tv_warp); 
		if (player != null) {
			try {
				player.start();
			}
			catch (IllegalStateException ex) {
				// the sound is optional, the user can keep using the app.
				Logger.error("gift", "mediaplayer wasn't able to start");
			}
		}
		
		// Scales from a 768-unit design size to the smaller of screenWidth and screenHeight. For
		// example, 1080 gives a factor of 1.40625.
		LayoutScaler.scaleView(
				Math.min(AppConfig.screenWidth, AppConfig.screenHeight) / 768.0f,
				rlBody, 
				true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
		// consume the [Back] button and close this dialog
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissDialog();
			return true;
		}
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Logger.debug("kkk", "GiftDialog.onStop()");
		
		// release player
		if (player != null) {
			// stop() can throw IllegalStateException in some player states. The player is released
			// either way and then nulled, so a later onStop leaves it alone.
			try {
				player.stop();
			}
			catch (IllegalStateException ex) {
				Logger.error("gift", "attempted to call stop() prior to initialization");
			}
			
			player.release();
			player = null;
		}
	}
}
