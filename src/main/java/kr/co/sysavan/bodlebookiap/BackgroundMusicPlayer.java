/*
 * Single shared player that loops one background track, chosen by ThemeManager from raw resources.
 * play sets the data source and prepares asynchronously; playback starts in onPrepared, which also
 * sets prepared so resume works only once the track is ready. pause and resume just toggle a
 * prepared player, and release frees it.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;

public class BackgroundMusicPlayer {
    private static BackgroundMusicPlayer instance = null;
    private MediaPlayer player;
    private boolean prepared = false;

    public static BackgroundMusicPlayer getInstance(){
        if(instance == null){
            instance = new BackgroundMusicPlayer();
        }
        return instance;
    }

    private BackgroundMusicPlayer(){
        player = new MediaPlayer();
    }

    public void play(Context context){
        try {
            // The descriptor is closed once setDataSource has returned, after the player has taken
            // the source.
            AssetFileDescriptor descriptor = context.getResources().openRawResourceFd(ThemeManager.getInstance().getBgmResId());
            player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            descriptor.close();
            player.setLooping(true);
            // The listener is set before prepareAsync so that the ready callback reaches it.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    prepared = true;
                    mediaPlayer.start();
                }
            });
            // Any failure while opening or preparing is printed and swallowed; the track then
            // simply never starts and prepared stays false.
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public void pause(){
        if(player.isPlaying()) {
            player.pause();
        }
    }

    public void resume(){
        // Before onPrepared the player may not start; onPrepared starts it.
        if(prepared && !player.isPlaying()) {
            player.start();
        }
    }

    public void release(){
        // After release the player field is null.
        player.release();
        player = null;
    }
}
