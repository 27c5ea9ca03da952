/*
 * Select-songs button that toggles between its mode-specific icon and the select-complete icon as
 * edit mode changes.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;

public class SelectSongsButton extends ControlButton {

	public SelectSongsButton(Context context) {
		super(context);
	}

	@Override
	protected int getImageResource() {
		return (AppConfig.appMode == AppConfig.AppMode.SongMode
				? AppResources.DrawableIds.songalbum_select_songs
				: AppResources.DrawableIds.talealbum_select_songs);
	}

	public void setSelectMode(boolean editMode) {
		// The non-edit branch picks the same drawable as getImageResource, and the edit drawable
		// is the song one in both modes.
		int rscId = editMode ? AppResources.DrawableIds.songalbum_select_songs_complete
				: (AppConfig.appMode == AppConfig.AppMode.SongMode
						? AppResources.DrawableIds.songalbum_select_songs
						: AppResources.DrawableIds.talealbum_select_songs);
		iconView.setImageResource(rscId);
	}

}
