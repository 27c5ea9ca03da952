/*
 * Holds up to five binders for one row of view type 1 and replays them on a holder in the order
 * they were added.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.widget.ViewItem;

public class BinderRow implements ViewItem {
    private static final int MAX_BINDERS = 5;

    @Override
    public int getViewType() {
        return 1;
    }

    private ItemBinder[] binders = new ItemBinder[MAX_BINDERS];
    private int count = 0;

    public void add(ItemBinder binder) {
        // A sixth or later binder is dropped without notice.
        if (count < MAX_BINDERS) {
            binders[count ++] = binder;
        }
    }

    public void accept(RowAdapter.RowViewHolder holder) {
        for (ItemBinder binder : binders) {
            if (binder != null) {
                binder.accept(holder);
            }
        }
    }
}
