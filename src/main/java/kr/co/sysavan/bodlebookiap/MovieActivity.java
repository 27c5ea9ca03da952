/*
 * Plays a playlist of downloaded books full screen. onCreate rebuilds the PlaybackInfo from the
 * intent, wires the VideoPlayer's completion and render callbacks and a surface callback, and
 * shows the control overlay, but starts nothing: playback starts when the surface is created,
 * through playCurrent, which resolves the current book's data file. Completion moves to the next
 * book or closes the screen, and the first rendered frame may pause for a translation. onPause
 * saves the position and releases the player, so the next surfaceCreated or resumePlayback
 * restarts the same book from there.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.sspatcher.FileHelper;

/**
 * 동화/동요 재생 화면. Plays the books of the PlaybackInfo given as the "playmovieinfo" extra one
 * after another from their downloaded data files, with the MovieControlOverlay on top.
 */
public class MovieActivity extends Activity {

    public enum PlayState {
        Play,
        Pause,
        Stop
    }

    PlaybackSettings playbackSettings;

    private PlaybackInfo playbackInfo;
    /**
     * Index into playbackInfo of the book playing; playNext and playPrevious move it before
     * calling playCurrent, so it stays moved even when that book then fails to start.
     */
    private int position;
    /**
     * Set to Play by playCurrent and resumePlayback, to Pause by pausePlayback and to Stop by
     * goHome and onPause.
     */
    private PlayState playState = PlayState.Stop;
    private VideoPlayer videoPlayer;
    private MovieControlOverlay overlay;
    /** position to continue from when the surface comes back after a pause */
    private int resumeMillis = 0;
    /** the book whose translation was already offered */
    private int translationShownFor = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_movie);

        // A missing extra gives an empty playlist, so playCurrent returns false at its range check
        // and nothing plays.
        playbackInfo = PlaybackInfo.fromExtra(getIntent().getBundleExtra("playmovieinfo"));
        playbackSettings = new PlaybackSettings(playbackInfo.getPlayMode());
        position = playbackInfo.getStartPosition();

        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.sv_movie);
        videoPlayer = new VideoPlayer(surfaceView);
        videoPlayer.setCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // 다음 책으로, 마지막이면 닫는다
                if (!playNext())
                    goHome();
            }
        });
        videoPlayer.setRenderListener(new VideoPlayer.RenderListener() {
            @Override
            public void onRenderStart() {
                offerTranslation();
            }
        });
        // Added after the player's own callback, so the player already counts the surface as
        // ready when this runs.
        surfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A null player means none was loaded yet or onPause released it; with a live
                // player the surface event is ignored, so a running player is never restarted
                // here.
                if (videoPlayer.getPlayer() == null)
                    playCurrent(resumeMillis);
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        overlay = new MovieControlOverlay(this);
        overlay.startProgressUpdates();
        overlay.animateTopBar(MovieControlOverlay.BarAnimState.FromHideToShow, true);
        overlay.animateBottomBar(MovieControlOverlay.BarAnimState.FromHideToShow, true);
    }

    /**
     * Starts the book at the current position of the playlist from its downloaded file.
     */
    private boolean playCurrent(int startMillis) {
        // Each failure returns false without calling play, and playState is left as it was.
        if (position < 0 || position >= playbackInfo.size())
            return false;
        BookItem book = DataManager.getInstance().getTale(playbackInfo.getBookId(position));
        if (book == null || book.dataInfo == null)
            return false;
        String path = FileHelper.getInstance().resolvePath(AppConfig.dataFolder, book.dataInfo.localPath);
        if (!videoPlayer.setDataSource(path))
            return false;
        videoPlayer.play();
        // The seek comes after play; zero skips it, so a fresh book starts at the beginning.
        if (startMillis > 0)
            videoPlayer.seekTo(startMillis);
        // Cleared once used, so a later surface re-creation does not jump back to an old position;
        // e.g. after onPause saved 42000 the book restarts at 42000 ms and resumeMillis returns to
        // 0.
        resumeMillis = 0;
        playState = PlayState.Play;
        overlay.startProgressUpdates();
        return true;
    }

    /**
     * Once a book has started, its translation (if the config has one) is offered: playback pauses
     * under the translation dialog until it is closed.
     */
    private void offerTranslation() {
        int bookId = playbackInfo.getBookId(position);
        StoreJson.StringPair translation = DataManager.getInstance().translations.get(bookId);
        // translationShownFor stops a second offer when rendering starts again for the same book,
        // as after onPause released and the player restarted; books without an entry are skipped.
        if (translation == null || translationShownFor == bookId)
            return;
        translationShownFor = bookId;
        pausePlayback();
        overlay.showTranslation(translation);
    }

    /** @return true when another book started */
    public boolean playNext() {
        // At the last index this returns false without moving; for a 3-book list at position 2 the
        // completion listener then calls goHome.
        if (position + 1 >= playbackInfo.size())
            return false;
        position++;
        return playCurrent(0);
    }

    /** @return true when another book started */
    public boolean playPrevious() {
        if (position <= 0)
            return false;
        position--;
        return playCurrent(0);
    }

    public void goHome() {
        playState = PlayState.Stop;
        videoPlayer.release();
        finish();
    }

    public void pausePlayback() {
        videoPlayer.pause();
        playState = PlayState.Pause;
    }

    public void resumePlayback() {
        // playCurrent sets playState to Play when it succeeds; if it fails the state stays Stop.
        if (videoPlayer.getPlayer() == null) {
            // the player was released while the screen was away
            playState = PlayState.Stop;
            playCurrent(resumeMillis);
            return;
        }
        videoPlayer.play();
        playState = PlayState.Play;
    }

    public PlayState getPlayState() {
        return playState;
    }

    public boolean seekTo(int millis) {
        return videoPlayer.seekTo(millis);
    }

    public VideoPlayer getVideoPlayer() {
        return videoPlayer;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (videoPlayer.getPlayer() != null) {
            // Saved before release, because a released player has no position to read; the surface
            // callback or resumePlayback replays from it.
            resumeMillis = videoPlayer.getPlayer().getCurrentPosition();
            videoPlayer.release();
        }
        playState = PlayState.Stop;
        overlay.scheduleAutoHideTop(true);
        overlay.scheduleAutoHideBottom(true);
        overlay.clearTranslation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoPlayer.release();
    }
}
