/*
 * Binds a row's background view to an app jumper: accept asks the holder for its next pooled
 * background view, and bindSelect lets the jumper apply the icon style and click handling to it.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.appjump.AppJumper;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumBackgroundView;

public class AlbumSelectBinder implements ItemBinder {
    private AppJumper appJumper;

    public AlbumSelectBinder(AppJumper appJumper) {
        this.appJumper = appJumper;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindBackgroundView(this);
    }

    public void bindSelect(AlbumBackgroundView albumBackgroundView) {
        appJumper.applyIconStyle(albumBackgroundView);
        appJumper.bindClick(albumBackgroundView);
    }
}
