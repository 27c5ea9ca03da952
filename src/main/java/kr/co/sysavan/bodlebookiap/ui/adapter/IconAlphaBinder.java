/*
 * Holds an alpha value that the holder applies, together with the empty state, to its next pooled
 * album view.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

public class IconAlphaBinder implements ItemBinder {
    private int alpha;

    public IconAlphaBinder(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindIconAlpha(this);
    }
}
