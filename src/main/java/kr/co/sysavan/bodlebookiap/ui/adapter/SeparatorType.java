/*
 * List item of view type 2 that carries no data.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class SeparatorType implements ViewItem {
    @Override
    public int getViewType() { return 2; }
}
