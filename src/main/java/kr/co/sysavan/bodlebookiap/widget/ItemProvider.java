package kr.co.sysavan.bodlebookiap.widget;

import android.content.Context;

/**
 * The rows of one tab. refresh rebuilds them from the data; bind appends them to the sink after
 * the tab bar (position 0) and notifies the insertion from position 1.
 */
public interface ItemProvider {
    void refresh(Context context);

    void bind(ItemSink sink);
}
