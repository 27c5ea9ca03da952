/*
 * Wraps the play mode chosen when playback started; MovieActivity builds it once from the
 * PlaybackInfo and it cannot change afterwards.
 */
package kr.co.sysavan.bodlebookiap;

/**
 * 재생 설정: how the player screen was started.
 */
public class PlaybackSettings {

    public enum PlayMode {
        /** 모두 듣기: the selected books, in order or shuffled */
        PlayAll,
        /** one tapped book, then the selected books after it */
        PlayFromItem
    }

    private final PlayMode playMode;

    public PlaybackSettings(PlayMode playMode) {
        this.playMode = playMode;
    }

    public PlayMode getPlayMode() {
        return playMode;
    }
}
