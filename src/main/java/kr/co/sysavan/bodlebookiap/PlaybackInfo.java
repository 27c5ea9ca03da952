/*
 * Holds the playlist of book ids, the index to start at and the play mode, and carries them
 * between screens in a Bundle. prepare filters the selection to downloaded books and picks the
 * order and start index; getExtra writes the three values under fixed keys and fromExtra reads
 * them back into a new instance, which MovieActivity then reads through size, getBookId and
 * getStartPosition.
 */
package kr.co.sysavan.bodlebookiap;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.bodlebookiap.ui.BookItem;

/**
 * 재생 목록: the books the player screen plays, the one it starts with and the play mode.
 * PlaybackLauncher prepares it and hands it to MovieActivity as the "playmovieinfo" extra.
 */
public class PlaybackInfo {
    private static final String KEY_IDS = "ids";
    private static final String KEY_POSITION = "position";
    private static final String KEY_MODE = "mode";

    /**
     * Never null: it starts empty and is replaced only by a built array or a non-null one read
     * from a bundle.
     */
    private int[] bookIds = new int[0];
    private int position = 0;
    private PlaybackSettings.PlayMode playMode = PlaybackSettings.PlayMode.PlayAll;

    public PlaybackInfo() {
    }

    /**
     * Builds the playlist from the selected books whose data is downloaded. startId -1 plays them
     * all, shuffled when random is set; another id starts with that book and goes on with the
     * selected books after it (the book alone when it is not selected). Returns false when there
     * is nothing to play.
     */
    public boolean prepare(int startId, List<Integer> selectedIds, boolean random) {
        List<Integer> playable = new ArrayList<Integer>();
        DataManager dm = DataManager.getInstance();
        for (int id : selectedIds) {
            if (isPlayable(dm.getTale(id)))
                playable.add(id);
        }

        // Example: selected [3, 5, 7] with 5 not downloaded leaves [3, 7]; startId 7 plays [3, 7]
        // from index 1, startId 9 (downloaded, not selected) plays [9], and -1 plays [3, 7] from
        // index 0.
        if (startId == -1) {
            playMode = PlaybackSettings.PlayMode.PlayAll;
            if (random)
                Collections.shuffle(playable);
            position = 0;
        } else {
            playMode = PlaybackSettings.PlayMode.PlayFromItem;
            if (!isPlayable(dm.getTale(startId)))
                return false;
            if (!playable.contains(startId)) {
                playable.clear();
                playable.add(startId);
            }
            // A duplicated id in the selection stays duplicated, and indexOf picks its first
            // occurrence.
            position = playable.indexOf(startId);
        }

        if (playable.isEmpty())
            return false;

        bookIds = new int[playable.size()];
        for (int i = 0; i < bookIds.length; i++)
            bookIds[i] = playable.get(i);
        return true;
    }

    private static boolean isPlayable(BookItem book) {
        return book != null && book.isDataDownloaded();
    }

    public Bundle getExtra() {
        Bundle bundle = new Bundle();
        bundle.putIntArray(KEY_IDS, bookIds);
        bundle.putInt(KEY_POSITION, position);
        bundle.putString(KEY_MODE, playMode.name());
        return bundle;
    }

    /** rebuilds the playlist from getExtra's bundle; null gives an empty list */
    public static PlaybackInfo fromExtra(Bundle bundle) {
        PlaybackInfo info = new PlaybackInfo();
        if (bundle != null) {
            int[] ids = bundle.getIntArray(KEY_IDS);
            if (ids != null)
                info.bookIds = ids;
            info.position = bundle.getInt(KEY_POSITION, 0);
            // Enum.valueOf throws IllegalArgumentException for a name that is not a PlayMode;
            // getExtra always writes name(), so its own bundles read back.
            info.playMode = PlaybackSettings.PlayMode.valueOf(
                    bundle.getString(KEY_MODE, PlaybackSettings.PlayMode.PlayAll.name()));
        }
        return info;
    }

    public int size() {
        return bookIds.length;
    }

    public int getBookId(int index) {
        return bookIds[index];
    }

    public int getStartPosition() {
        return position;
    }

    public PlaybackSettings.PlayMode getPlayMode() {
        return playMode;
    }
}
