/*
 * Add-songs control button whose normal icon, disabled icon and select-mode look follow
 * AppConfig.appMode: song drawables in SongMode and tale drawables otherwise; ControlButton loads
 * getImageResource in its constructor and handles the press tint.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;

public class AddSongsButton extends ControlButton {

	public AddSongsButton(Context context) {
		super(context);
	}

	@Override
	protected int getImageResource() {
		return AppConfig.appMode == AppConfig.AppMode.SongMode
				? AppResources.DrawableIds.songalbum_add_songs
				: AppResources.DrawableIds.talealbum_add_songs;
	}

	public void setDisabledImage() {
		iconView.setImageResource(AppConfig.appMode == AppConfig.AppMode.SongMode
				? AppResources.DrawableIds.songalbum_add_songs_d
				: AppResources.DrawableIds.talealbum_add_songs_d);
	}

	/**
	 * Edit mode disables the button and keeps the pressed tint as a dimmed look. A disabled view
	 * doesn't get its touch listener, so the tint stays until setSelectMode(false) clears it.
	 */
	public void setSelectMode(boolean editMode) {
		setEnabled(!editMode);
		if (editMode) {
			applyPressedFilter();
		} else {
			iconView.clearColorFilter();
		}
	}

}
