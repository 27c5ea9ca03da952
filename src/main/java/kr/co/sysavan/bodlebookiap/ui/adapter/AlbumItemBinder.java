/*
 * Binds one album to a pooled album view. It registers the view for download updates and hands the
 * album to the click handler. It then loads the cover icon from disk, or starts its download, and
 * sets the view state.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import kr.co.sysavan.bodlebookiap.DownloadManager;
import kr.co.sysavan.bodlebookiap.ResourceDownloader;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class AlbumItemBinder implements ItemBinder {
    private BookItem album;

    public AlbumItemBinder(BookItem album) {
        this.album = album;
    }

    @Override
    public void accept(RowAdapter.RowViewHolder holder) {
        holder.bindAlbumItem(this);
    }

    /**
     * The holder calls this with its next pooled view and click handler. The state is chosen in
     * order: select mode first, then downloaded data, then paused or downloading.
     */
    public void bindItemView(AlbumItemView albumView, DownloadManager downloadMgr, AlbumItemView.OnAlbumItemClickListener clickListener) {
        downloadMgr.addListener(albumView, album);
        clickListener.onAlbumBound(album);
        albumView.setAlbumItemViewClickListener(clickListener);

        if (album.isImageDownloaded()) {
            albumView.setIconImageUri("file://" + album.getImagePath());
        } else {
            ResourceDownloader.getInstance().download(album, albumView);
        }

        if (SelectionState.getInstance().isSelectMode()) {
            if (MyAlbumSelection.contains(album.bookId)) {
                albumView.setState(AlbumItemView.STATE_SELECTED);
            } else {
                albumView.setState(AlbumItemView.STATE_UNSELECTED);
            }
        } else if (album.isDataDownloaded()) {
            albumView.setState(AlbumItemView.STATE_NORMAL);
        } else {
            albumView.setState(AlbumItemView.STATE_PAUSED);
            DownloadManager.DownloadEntry downloadEntry = DownloadManager.getInstance().getTask(album.bookId);
            if (downloadEntry != null) {
                // Progress percent is downloaded bytes over the album data size, computed in
                // float; for example, 512 of 2048 bytes gives 25.
                albumView.setUpdateProgress((int) (100 * ((float) downloadEntry.task.getDownloadedBytes() / album.dataInfo.size)));
            }
            // Compared by reference, so only the exact item the manager is downloading switches
            // from paused to downloading.
            if (downloadMgr.getCurrentItem() == album) {
                albumView.setState(AlbumItemView.STATE_DOWNLOADING);
            }
        }
    }
}
