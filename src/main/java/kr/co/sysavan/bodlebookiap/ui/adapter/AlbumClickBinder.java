/*
 * Carries one click listener to a row's add-songs button: accept asks the holder to bind that
 * button, and the holder passes its reused button back to bindView.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;

public class AlbumClickBinder implements ItemBinder {
    private ControlButton.OnButtonClickListener listener;

    public AlbumClickBinder(ControlButton.OnButtonClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindAddSongsButton(this);
    }

    public void bindView(ControlButton buttonView) {
        buttonView.setOnClickListener(listener);
    }
}
