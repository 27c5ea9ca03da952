/*
 * Playground app tile: an icon over a background, name text, new/event/best/coming-soon badges,
 * and a download button whose rotation animations are driven by an AnimationCycler. reset returns
 * a recycled tile to its blank look, and the setters then fill it in. setDownloading(true) posts a
 * delayed restart of the cycler, taking the delay from a static counter shared by every tile;
 * setDownloading(false) removes the pending post and cancels the cycler.
 */
package kr.co.sysavan.bodlebookiap.widget.playground;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Random;

import kr.co.sysavan.bodlebookiap.AnimationCycler;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

public class PlaygroundItemView extends FrameLayout {

	private ImageView iconBackground, icon, downloadButton, downloadBackground;
	private TextView nameText;
	private View newButton, eventButton, bestButton, readyButton;
	private AnimationCycler rotator;

	private Runnable rotateRunnable = new Runnable() {
		@Override
		public void run() {
			rotator.restart();
		}
	};
	// start delay shared by all items, staggered so the animations do not run in sync
	private static long nextStartDelay = 100;

	private static final DisplayImageOptions displayOptions = new DisplayImageOptions.Builder().cacheInMemory(true).build();
	private static final ImageLoader imageLoader = ImageLoader.getInstance();

	public PlaygroundItemView(Context context) {
		super(context);

		LayoutInflater.from(context).inflate(AppResources.LayoutIds.playground_item_view, this, true);

		iconBackground = (ImageView) findViewById(AppResources.ViewIds.iv_pg_itemicon_bg);
		icon = (ImageView) findViewById(AppResources.ViewIds.iv_pg_itemicon);
		downloadButton = (ImageView) findViewById(AppResources.ViewIds.iv_pg_appdown_btn);
		downloadBackground = (ImageView) findViewById(AppResources.ViewIds.iv_pg_appdown_bg);
		nameText = (TextView) findViewById(AppResources.ViewIds.tv_pg_itemtext);

		newButton = findViewById(AppResources.ViewIds.iv_pg_app_new_btn);
		eventButton = findViewById(AppResources.ViewIds.iv_pg_app_event_btn);
		bestButton = findViewById(AppResources.ViewIds.iv_pg_app_best_btn);
		readyButton = findViewById(AppResources.ViewIds.iv_pg_app_ready_btn);

		rotator = new AnimationCycler(downloadButton);
		rotator.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_1));
		rotator.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_2));
		rotator.addAnimation(AnimationUtils.loadAnimation(context, AppResources.AnimIds.pg_appdown_rotate_3));
		// Each tile passes a random value from 2000 to 3999 to the cycler's setDelay.
		rotator.setDelay(new Random().nextInt(2000) + 2000);

		LayoutScaler.scaleView(AppConfig.scale, this, false);
	}

	/**
	 * Returns a recycled tile to blank: empty background, hidden icon, empty name, no badges and
	 * no download animation.
	 */
	public void reset() {
		imageLoader.displayImage("drawable://" + AppResources.DrawableIds.pg_app_icon_empty, iconBackground);

		icon.setVisibility(View.INVISIBLE);

		rotator.cancel();

		setAppName("");
		setNewVisible(false);
		setEventVisible(false);
		setBestVisible(false);
		setComingSoonVisible(false);
		setDownloading(false);
	}

	public void setIconVisible(boolean value) {
		icon.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public void setNewVisible(boolean value) {
		newButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public void setEventVisible(boolean value) {
		eventButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public void setBestVisible(boolean value) {
		bestButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public void setComingSoonVisible(boolean value) {
		readyButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}

	public void setDownloading(boolean value) {
		downloadBackground.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		downloadButton.setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		if (!value) {
			// Removing the pending post stops a hidden tile from restarting its animation later.
			removeCallbacks(rotateRunnable);

			rotator.cancel();
		} else {
			postDelayed(rotateRunnable, nextStartDelay);

			// Successive tiles are posted with delays of 100, 600, 1100, 1600, 2100 and 2600 ms.
			// After 2600 the counter reaches 3100, passes 3000 and goes back to 100.
			nextStartDelay += 500;
			if (nextStartDelay > 3000) {
				nextStartDelay = 100;
			}
		}
	}

	public void setAppName(String text) {
		nameText.setText(text);
	}

	public void setBackgroundImage(String uri) {
		// A null URI falls back to the default download background drawable.
		if (uri == null) {
			// default background.
			uri = "drawable://" + AppResources.DrawableIds.pg_app_appdown_bg;
		}

		imageLoader.displayImage(uri, iconBackground, displayOptions);
	}

	public void setIconImage(String uri) {
		// reset hides the icon, so loading a new one first shows it again.
		icon.setVisibility(View.VISIBLE);
		imageLoader.displayImage(uri, icon, displayOptions);
	}

}
