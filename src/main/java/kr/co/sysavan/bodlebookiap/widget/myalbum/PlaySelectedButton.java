/*
 * Play-selected button that swaps its icon for the select-all drawable while edit mode is on, and
 * back to the mode-specific play icon otherwise.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;

public class PlaySelectedButton extends ControlButton {

	public PlaySelectedButton(Context context) {
		super(context);
	}

	@Override
	protected int getImageResource() {
		return (AppConfig.appMode == AppConfig.AppMode.SongMode
				? AppResources.DrawableIds.songalbum_play_selected
				: AppResources.DrawableIds.talealbum_play_selected);
	}

	public void setSelectMode(boolean editMode) {
		// The edit-mode drawable is the song one in both app modes.
		int rscId = editMode ? AppResources.DrawableIds.songalbum_select_songs_all : getImageResource();
		iconView.setImageResource(rscId);
	}

}
