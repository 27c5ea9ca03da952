/*
 * Visitor step: each binder calls the matching bind method on a holder.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

public interface ItemBinder {
    void accept(RowAdapter.RowViewHolder holder);
}
