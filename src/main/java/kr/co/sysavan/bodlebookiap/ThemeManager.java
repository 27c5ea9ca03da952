package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

public class ThemeManager {
	public static final int MODE_DEFAULT = 0;
	public static final int MODE_HALLOWEEN = 1;
	public static final int MODE_CHRISTMAS = 2;

	private static ThemeManager instance;
	
	public static ThemeManager getInstance() {
		if (instance == null) {
			instance = new ThemeManager();
		}
		return instance;
	}
	
	private ThemeManager() {
	}
	
	private int mode = MODE_DEFAULT;
	
	private int[] songCovers = {
			AppResources.DrawableIds.cover_song,
			AppResources.DrawableIds.cover_song_halloween,
			AppResources.DrawableIds.cover_song_christmas
	};

	private int[] storyCovers = {
			AppResources.DrawableIds.cover_story,
			AppResources.DrawableIds.cover_story_halloween,
			AppResources.DrawableIds.cover_story_christmas
	};
	
	/**
	 * The default top background is fixed once, when the instance is built: song mode uses the
	 * song image, and any other mode uses the story image.
	 */
	private int[] topBackgrounds = {
			AppConfig.appMode == AppConfig.AppMode.SongMode ? AppResources.DrawableIds.my_bg_top_song : AppResources.DrawableIds.my_bg_top_story,
			AppResources.DrawableIds.my_bg_top_halloween,
			AppResources.DrawableIds.my_bg_top_christmas
	};
	
	private int[] backgroundColors = {
			AppResources.ColorIds.background_color_normal,
			AppResources.ColorIds.background_color_halloween,
			AppResources.ColorIds.background_color_christmas
	};
	
	private int[] bottomBackgrounds = {
			AppResources.DrawableIds.my_bg_bottom_1024,
			AppResources.DrawableIds.my_bg_bottom_halloween_1024,
			AppResources.DrawableIds.my_bg_bottom_christmas
	};
	
	private int[] headerHeights = {
			287,
			278,
			278
	};

	private int[] menuBackgrounds = {
			AppResources.DrawableIds.menu_bg_bottom_pad,
			AppResources.DrawableIds.menu_bg_bottom_pad,
			AppResources.DrawableIds.menu_bg_bottom_pad
	};

	private int[] menuHeights = {
			146,
			146,
			146
	};

	public void setMode(int mode) {
		this.mode = mode;
	}
	
	public void applyBackgroundColor(View v) {
		v.setBackgroundColor(v.getResources().getColor(backgroundColors[mode]));
	}

	public void loadCover(ImageView imageView) {
		// The cover set is chosen on each call, so a change of app mode takes effect on the next
		// load, unlike the top background.
		int[] covers = (AppConfig.appMode == AppConfig.AppMode.SongMode) ? songCovers : storyCovers;
		ImageLoader.getInstance().displayImage("drawable://" + covers[mode], imageView);
	}
	
	public int getHeaderHeight() {
		return headerHeights[mode];
	}

	public void loadTopBackground(ImageView v) {
		ImageLoader.getInstance().displayImage("drawable://" + topBackgrounds[mode], v);
	}
	
	public int getMenuHeight() {
		return menuHeights[mode];
	}

	public void loadBottomBackground(ImageView v) {
		ImageLoader.getInstance().displayImage("drawable://" + bottomBackgrounds[mode], v);
	}
	
	/**
	 * Starts from the default track, which stays in place for mode 0 or any unlisted value.
	 * Halloween switches it to bgm3 and Christmas to bgm2.
	 */
	public int getBgmResId() {
		int id = AppResources.RawIds.bgm;
		
		switch (mode) {
		case MODE_HALLOWEEN:
			id = AppResources.RawIds.bgm3;
			break;
		case MODE_CHRISTMAS:
			id = AppResources.RawIds.bgm2;
			break;
		}
		
		return id;
	}
	
	public void loadMenuBackground(ImageView v) {
		ImageLoader.getInstance().displayImage("drawable://" + menuBackgrounds[mode], v);
	}
}
