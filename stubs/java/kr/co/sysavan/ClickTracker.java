// Stand-in for the maker's click-sound library (kr.co.sysavan.ClickTracker): short sounds from
// res/raw registered under a key and played through a SoundPool when a control is tapped.
package kr.co.sysavan;

import android.app.Application;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseIntArray;

public class ClickTracker {

    private static ClickTracker instance;

    private Application app;
    private SoundPool soundPool;
    private final SparseIntArray sounds = new SparseIntArray();

    public static synchronized ClickTracker getInstance() {
        if (instance == null) {
            instance = new ClickTracker();
        }
        return instance;
    }

    public void init(Application app) {
        this.app = app;
        soundPool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build())
                .build();
    }

    /**
     * Loads the raw sound and keeps its sound id under the key.
     */
    public void register(int key, int rawResId) {
        sounds.put(key, soundPool.load(app, rawResId, 1));
    }

    /**
     * Plays the sound registered under the key; a key never registered plays nothing.
     */
    public void trackClick(int key) {
        int soundId = sounds.get(key, 0);
        if (soundId != 0) {
            soundPool.play(soundId, 1f, 1f, 1, 0, 1f);
        }
    }
}
