/*
 * Holds two half-open time ranges in epoch milliseconds, start inclusive and end exclusive.
 * RecommendManager fills them with one slot's Friday daytime window and its
 * Friday-evening-to-Sunday window.
 */
package kr.co.sysavan.bodlebookiap.f;

class TimeWindows {
    private long firstStart;
    private long firstEnd;
    private long secondStart;
    private long secondEnd;

    public long getSecondStart() {
        return secondStart;
    }

    public void setFirstWindow(long start, long end) {
        firstStart = start;
        firstEnd = end;
    }

    public boolean isInFirstWindow(long time) {
        return firstStart <= time && time < firstEnd;
    }

    public void setSecondWindow(long start, long end) {
        secondStart = start;
        secondEnd = end;
    }

    public boolean isInSecondWindow(long time) {
        return secondStart <= time && time < secondEnd;
    }
}
