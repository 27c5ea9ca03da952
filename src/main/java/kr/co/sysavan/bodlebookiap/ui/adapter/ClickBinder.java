/*
 * Carries one click listener to a row's play-selected button: accept asks the holder to bind that
 * button, and the holder reuses it and passes it back to bindView.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class ClickBinder implements ItemBinder {
    private ControlButton.OnButtonClickListener listener;

    public ClickBinder(ControlButton.OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindPlaySelectedButton(this);
    }

    public void bindView(ControlButton buttonView) {
        buttonView.setOnClickListener(listener);
    }
}
