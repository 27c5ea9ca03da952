// Stand-in for the maker's push library (kr.co.sysavan.sspush): one local notification to post at
// a given time (see SSLocalPush).
package kr.co.sysavan.sspush;

import java.util.Calendar;

public class LocalPushItem {
    public final int id;
    public final long time;
    public final String message;
    public final String title;
    public final String imagePath;
    public final boolean silent;

    public LocalPushItem(int id, Calendar time, String message, String title, String imagePath, boolean silent) {
        this(id, time.getTimeInMillis(), message, title, imagePath, silent);
    }

    LocalPushItem(int id, long time, String message, String title, String imagePath, boolean silent) {
        this.id = id;
        this.time = time;
        this.message = message;
        this.title = title;
        this.imagePath = imagePath;
        this.silent = silent;
    }
}
