/*
 * Carries a click listener and a long-click listener to a row's select-songs button. accept asks
 * the holder to bind it, and the holder then calls bindClick and bindLongClick on the same reused
 * button, so both gestures act on one view.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class ClickLongClickBinder implements ItemBinder {
    private ControlButton.OnButtonClickListener clickListener;
    private ControlButton.OnButtonLongClickListener longClickListener;

    public ClickLongClickBinder(ControlButton.OnButtonClickListener clickListener, ControlButton.OnButtonLongClickListener longClickListener) {
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindLongClickView(this);
    }

    public void bindClick(ControlButton controlButton) {
        controlButton.setOnClickListener(clickListener);
    }
    public void bindLongClick(ControlButton buttonView) {
        buttonView.setOnLongClickListener(longClickListener);
    }
}
