/*
 * Plays video on a SurfaceView through a MediaPlayer that is rebuilt for every new source. The
 * SurfaceHolder callbacks set surfaceReady, and each data-source method refuses to load until the
 * surface exists. Loading calls preparePlayer, which releases any old player, attaches the holder
 * and wires internal listeners that forward events to the caller's listeners. Playback starts when
 * the player reports a video size, while a runnable on a handler shared by all instances polls the
 * position to report when frames begin. seekTo, pause, play and release act only when a current
 * player exists.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.os.Build;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;

import kr.co.sysavan.sspatcher.Logger;

/**
 * SurfaceView 에 비디오를 재생해주는 클래스
 */

public class VideoPlayer implements SurfaceHolder.Callback {
    // 렌더 체크용 공용 핸들러
    private static Handler handler = null;

    private MediaPlayer player = null;
    private SurfaceView surfaceView = null;
    private SurfaceHolder holder = null;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; all three data-source methods return
     * false while it is false.
     */
    private boolean surfaceReady = false;
    private OnCompletionListener completionListener = null;
    private OnPreparedListener preparedListener = null;
    private OnBufferingUpdateListener bufferingListener = null;
    private OnErrorListener errorListener = null;
    private RenderListener renderListener = null;

    /**
     * preparePlayer and release reset it to false, and the first completion sets it, so the
     * caller's completion listener runs once per player.
     */
    private boolean completed = false;

    public interface RenderListener {
        void onRenderStart();
    }

    // 재생 위치가 0 보다 커질 때까지 100ms 마다 확인
    private Runnable renderChecker = new Runnable() {
        @Override
        public void run() {
            // Polling stops once the player is gone. Otherwise it checks every 100 ms and fires
            // onRenderStart the first time the position is above 0, after which nothing more is
            // posted. For example, readings of 0, 0 and 40 lead to two reposts and one callback
            // about 200 ms after the start.
            if(player != null) {
                Logger.verbose("kkk", "renderChecker = " + player.getCurrentPosition());

                if(player.getCurrentPosition() > 0) {
                    if(renderListener != null) {
                        renderListener.onRenderStart();
                    }
                } else {
                    handler.postDelayed(renderChecker, 100);
                }
            }
        }
    };

    /**
     * Registers as the holder's callback so surface creation and destruction reach surfaceReady.
     */
    public VideoPlayer(SurfaceView sv) {
        this.surfaceView = sv;
        holder = surfaceView.getHolder();
        holder.addCallback(this);
        // Below API 11 the holder must be set to push buffers for MediaPlayer output; later
        // versions set the type automatically.
        if(Build.VERSION.SDK_INT < 11) {
            holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        // The shared handler is created by the first instance and bound to that thread's Looper,
        // so every render check runs on that thread.
        if(handler == null) {
            handler = new Handler();
        }
    }

    /**
     * 새 MediaPlayer 를 만들고 리스너를 연결한다.
     */
     private void preparePlayer() {
        // Each instance has only one MediaPlayer at a time; the previous one is stopped and
        // released first.
        if(player != null) {
            release();
        }

        player = new MediaPlayer();
        player.setDisplay(holder);
        completed = false;

        // 주기적인 렌더체커 시작
        handler.removeCallbacks(renderChecker);
        handler.post(renderChecker);

        player.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // 재생준비시작
                if(preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
            }
        });

        player.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) { // 스트리밍 시
                if(bufferingListener != null) {
                    bufferingListener.onBufferingUpdate(mp, percent);
                }
            }
        });

        player.setOnCompletionListener(new OnCompletionListener() { // 플레이 끝났을 때
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(renderChecker);
                // Marked before the listener runs: a listener that sets the next source gets a
                // fresh flag from preparePlayer, which must not be overwritten afterwards.
                boolean first = !completed;
                completed = true;
                if(completionListener != null && first) {
                    completionListener.onCompletion(mp);
                }
            }
        });

        player.setOnVideoSizeChangedListener(new OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // 영상 크기가 정해지면 재생 시작
                player.start();
            }
        });

        player.setOnErrorListener(new OnErrorListener() { // 에러 발생
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // The render checker is stopped on an error, just as on completion.
                handler.removeCallbacks(renderChecker);
                if(errorListener != null) {
                    errorListener.onError(mp, what, extra);
                }

                // Returning false tells MediaPlayer the error was not handled, so it then calls
                // the completion listener, and the completed flag lets that through once.
                return false;
            }
        });
    }

    // Player Getter
    public MediaPlayer getPlayer() {
        return player;
    }

    // BufferedListener Seter
    public void setBufferingListener(OnBufferingUpdateListener l) {
        bufferingListener = l;
    }

    // CompletionListener Seter
    public void setCompletionListener(OnCompletionListener l) {
        completionListener = l;
    }

    // ErrorListener Seter
    public void setErrorListener(OnErrorListener l) {
        errorListener = l;
    }

    // PreparedListener Seter
    public void setPreparedListener(OnPreparedListener l) {
        preparedListener = l;
    }

    // RenderListener Seter
    public void setRenderListener(RenderListener l) {
        renderListener = l;
    }

    // Seek
    public boolean seekTo(int milliSeconds) {
        // True means the seek was issued without throwing; MediaPlayer finishes the seek
        // asynchronously.
        if(player != null) {
            try {
                player.seekTo(milliSeconds);
                return true;
            } catch (Exception exception) {
                return false;
            }
        }

        return false;
    }

    // raw 리소스로 재생
    public boolean setRawResource(Context context, int resid) { // Surface 가 생성되어있는 상태에서만 재생
        // Unlike the other two source methods, this one reports every preparation failure as
        // false.
        if(!surfaceReady) {
            return false;
        }
        preparePlayer();
        try {
            AssetFileDescriptor afd = context.getResources().openRawResourceFd(resid);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            afd.close();
            // prepare() blocks the calling thread until the player is ready.
            player.prepare();
        } catch (IllegalStateException e) {
            // 준비 실패
            return false;
        } catch (FileNotFoundException e) {
            // 준비 실패
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    // 파일디스크립터로 재생
    public boolean setFileDescriptor(FileDescriptor fileDescriptor) {
        // True means a player was created: an IllegalStateException or FileNotFoundException while
        // loading still returns true. Only other IOExceptions and a missing surface return false.
        if(surfaceReady) {
            preparePlayer();
            try {
                player.setDataSource(fileDescriptor);
                player.prepare();
            } catch (IllegalStateException e) {
                // 준비 실패는 무시하고 성공으로 처리
            } catch (FileNotFoundException e) {
                // 준비 실패는 무시하고 성공으로 처리
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Surface 가 생성되지 않았다
            return false;
        }

        return true;
    }

    // 데이터소스를 직접 지정하기 (path or url)
    public boolean setDataSource(String path) {
        // Takes a file path or URL, with the same result rules as setFileDescriptor.
        if (surfaceReady) {
            preparePlayer();
            try {
                player.setDataSource(path);
                player.prepare();
            } catch (IllegalStateException e) {
                // 준비 실패는 무시하고 성공으로 처리
            } catch (FileNotFoundException e) {
                // 준비 실패는 무시하고 성공으로 처리
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            // Surface 가 생성되지 않았다
            return false;
        }

        return true;
    }

    // 일시정지
    public boolean pause() {
        // Returns true only when this call paused playback; it returns false if the video was
        // already paused or there is no player.
        boolean paused = false;
        if(player != null) {
            if(player.isPlaying()) {
                player.pause();
                paused = true;
            }
        }

        return paused;
    }

    // 재생
    public boolean play() {
        // Returns true only when this call started playback; it returns false if the video was
        // already playing or there is no player.
        boolean started = false;
        if(player != null) {
            if(!player.isPlaying()) {
                player.start();
                started = true;
            }
        }

        return started;
    }

    // MediaPlayer 해제
    public void release() {
        // Volume is set to 0 before stop and release. Clearing player also ends the render checker
        // on its next run, since it reposts only while player is non-null.
        if(player != null) {
            player.setVolume(0, 0);
            player.stop();
            player.release();
            player = null;
        }
        completed = false;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    // Surface 생성 여부 기록
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
    }

}
