package kr.co.sysavan.bodlebookiap.widget;

/**
 * One row of the main list. The view type picks the ViewAdapter that builds and binds the row.
 */
public interface ViewItem {
    int getViewType();
}
