/*
 * Starts the movie player for the selected books in response to EventBus events. A lazily created
 * singleton receives PlayAllEvent and SingleItemPlayEvent, and each event carries its context and
 * calls back into the launcher's private methods. play then cancels any running download, prepares
 * the playlist from the sorted selection and opens MovieActivity.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.content.Context;
import android.content.Intent;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.DownloadManager;
import kr.co.sysavan.bodlebookiap.MovieActivity;
import kr.co.sysavan.bodlebookiap.OptionMenuView;
import kr.co.sysavan.bodlebookiap.PlaybackInfo;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;

import org.greenrobot.eventbus.Subscribe;

public class PlaybackLauncher {

	private static PlaybackLauncher instance;

	public static PlaybackLauncher getInstance() {
		if (instance == null)
			instance = new PlaybackLauncher();

		return instance;
	}

	private void playFromStart(Context context) {
		// Passes -1 as startId, which is how play-from-start reaches PlaybackInfo.prepare.
		play(context, -1);
	}

	private void playBook(Context context, BookItem item) {
		play(context, item.bookId);
	}

	public void play(Context context, int startId) {
		BookItem downloadItem = DownloadManager.getInstance().getCurrentItem();
		// Any in-progress download is cancelled first, even if prepare later fails and nothing
		// plays.
		if (downloadItem != null) {
			DownloadManager.getInstance().cancelDownload(downloadItem);
		}
		PlaybackInfo info = new PlaybackInfo();

		boolean playAllRandom = OptionMenuView.getPlayAllMode(context) ==
				OptionMenuView.PlayAllMode.PlayAllRandom;
		// Playback and the play-count increment happen only when prepare returns true. The
		// play-all option's random setting is passed through as playAllRandom.
		if (info.prepare(startId, MyAlbumSelection.getSortedIds(), playAllRandom)) {
			Intent intent = new Intent(context, MovieActivity.class);
			intent.putExtra("playmovieinfo", info.getExtra());
			// CLEAR_TOP brings an existing MovieActivity in the back stack to the front and
			// finishes the activities above it, rather than stacking another instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			DataManager.getInstance().incrementPlayCount();
			context.startActivity(intent);
		}
	}

	public static class PlayAllEvent {
		private Context context;

		public PlayAllEvent(Context context) {
			this.context = context;
		}

		private void playAll(PlaybackLauncher launcher) {
			AnalyticsManager.getInstance().sendAlbumEvent("play_all");
			launcher.playFromStart(context);
		}
	}

	public static class SingleItemPlayEvent {
		private BookItem book;
		private Context context;

		public SingleItemPlayEvent(Context context, BookItem book) {
			this.context = context;
			this.book = book;
		}

		private void playSingle(PlaybackLauncher launcher) {
			AnalyticsManager.getInstance().sendAlbumEvent("play_single_item");
			launcher.playBook(context, book);
		}
	}

	@Subscribe
	public void onEvent(PlayAllEvent ev) {
		ev.playAll(this);
	}

	@Subscribe
	public void onEvent(SingleItemPlayEvent ev) {
		ev.playSingle(this);
	}
}
