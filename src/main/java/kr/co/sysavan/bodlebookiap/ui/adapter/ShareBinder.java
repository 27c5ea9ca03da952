/*
 * Binds a shared or gifted album to a pooled album view. It looks the tale up by id and shows its
 * icon from disk or starts the icon download. It then overlays a band image chosen by share type
 * and app mode.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.ResourceDownloader;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftMgr;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class ShareBinder implements ItemBinder {
    private ShareGiftMgr.ShareGiftItem item;
    private AlbumItemView.OnAlbumItemClickListener clickListener;

    public ShareBinder(ShareGiftMgr.ShareGiftItem item, AlbumItemView.OnAlbumItemClickListener clickListener) {
        this.item = item;
        this.clickListener = clickListener;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindShareItem(this);
    }

    public void bindShareItem(AlbumItemView albumView) {
        albumView.setAlbumItemViewClickListener(clickListener);
        // The tale is found through the share item's album id.
        BookItem book = DataManager.getInstance().getTale(item.albumItemId);
        if (book.isImageDownloaded()) {
            albumView.setIconImageUri("file://" + book.getImagePath());
        } else {
            ResourceDownloader.getInstance().download(book, albumView);
        }
        // Share items always show the normal state, whatever their download state.
        albumView.setState(AlbumItemView.STATE_NORMAL);

        // Stays 0 when the share type is neither of the two below; the band is still made visible.
        int shareResId = 0;
        // Each of the two known share types picks a song band or a story band by app mode; for
        // example, TextShare in song mode uses share_gift_song.
        if (item.type == ShareGiftMgr.ShareType.KakaoLink) {
            shareResId = AppConfig.appMode == AppConfig.AppMode.SongMode ?
                    AppResources.DrawableIds.kakaotalk_gift_song : AppResources.DrawableIds.kakaotalk_gift_story;
        } else if (item.type == ShareGiftMgr.ShareType.TextShare) {
            shareResId = AppConfig.appMode == AppConfig.AppMode.SongMode ?
                    AppResources.DrawableIds.share_gift_song : AppResources.DrawableIds.share_gift_story;
        }
        albumView.setShareBandResource(shareResId);
        albumView.setShareBandVisible(true);
    }
}
