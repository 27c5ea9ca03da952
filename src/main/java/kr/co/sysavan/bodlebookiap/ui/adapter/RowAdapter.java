/*
 * Feeds binder rows into a RecyclerView. On each bind, a holder clears its row view and lets every
 * binder of the row call back the matching bind method, which fills a view and adds it to the row.
 * Album views, click handlers and two background views are pooled per holder and handed out by
 * indices that restart on each bind. Buttons and the illustration are made once per holder and
 * reused. A static select-mode snapshot taken at bind time styles the buttons, while a tap on an
 * album view toggles its selection, plays it or starts or stops its download.
 */
package kr.co.sysavan.bodlebookiap.ui.adapter;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.ClickChangeImageView;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.DownloadManager;
import kr.co.sysavan.bodlebookiap.MainActivity;
import kr.co.sysavan.bodlebookiap.Prefs;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.bodlebookiap.ui.BookItem;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.ui.PlaybackLauncher;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ViewAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AddSongsButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumBackgroundView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.PlaySelectedButton;
import kr.co.sysavan.bodlebookiap.widget.myalbum.SelectSongsButton;
import kr.co.sysavan.sspatcher.NetworkMonitor;

public class RowAdapter implements ViewAdapter {

    /**
     * Size of the album view and click handler pools. BinderRow also keeps at most five binders,
     * so one row never uses more than five album views.
     */
    private static final int MAX_ROW_VIEWS = 5;

    /**
     * The view type is not read: every holder wraps a new, empty row view.
     */
    public RowViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new RowViewHolder(new ItemsRowView(parent.getContext()));
    }

    /**
     * Detaches the holder's album views from download updates before the holder is reused.
     */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        ((RowViewHolder) holder).recycle();
    }

    /**
     * The item must be a BinderRow and the holder one made here, or the casts throw.
     */
    @Override
    public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder) {
        ((RowViewHolder) holder).bindRow((BinderRow) item);
    }

    public static class RowViewHolder extends RecyclerView.ViewHolder {

        /**
         * Shared by all holders; each constructor reassigns it with the same singleton.
         */
        private static DownloadManager sDownloadManager = DownloadManager.getInstance();
        /**
         * Select mode as read at the last bindRow of any holder. The button binds read this
         * snapshot instead of asking the selection state again.
         */
        private static boolean sSelectMode = false;


        /**
         * Only two background views per holder, so a row may hold at most two select binders.
         */
        private AlbumBackgroundView[] backgroundViews = new AlbumBackgroundView[2];
        private AlbumItemView[] albumItemViews = new AlbumItemView[MAX_ROW_VIEWS];
        private AlbumClickHandler[] clickHandlers = new AlbumClickHandler[MAX_ROW_VIEWS];

        private AddSongsButton addSongsButton;
        private PlaySelectedButton playSelectedButton;
        private ClickChangeImageView changeImageView;
        private SelectSongsButton selectView;

        /**
         * Next free slot in each pool. bindRow sets these back to zero, and each next call returns
         * the slot and then advances.
         */
        private int clickHandlerIndex = 0;
        private int albumViewIndex = 0;
        private int backgroundIndex = 0;
        private ItemsRowView rowView;


        public RowViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            rowView = (ItemsRowView) itemView;

            sDownloadManager = DownloadManager.getInstance();

            Context context = itemView.getContext();
            for (int i = 0; i < MAX_ROW_VIEWS; ++i) {
                albumItemViews[i] = new AlbumItemView(context);
                clickHandlers[i] = new AlbumClickHandler();
            }
            backgroundViews[0] = new AlbumBackgroundView(context);
            backgroundViews[1] = new AlbumBackgroundView(context);
        }

        /**
         * No bounds check: a sixth call before the next bindRow throws
         * ArrayIndexOutOfBoundsException.
         */
        private AlbumItemView nextAlbumItemView() {
            return albumItemViews[albumViewIndex ++];
        }

        private AlbumClickHandler nextClickHandler() {
            return clickHandlers[clickHandlerIndex ++];
        }

        private AlbumBackgroundView nextBackgroundView() {
            return backgroundViews[backgroundIndex ++];
        }

        /**
         * Removes the listener from all five pooled views, used or not, since the holder does not
         * record which ones the last bind registered.
         */
        public void recycle() {
            for (AlbumItemView albumItemView : albumItemViews) {
                DownloadManager.getInstance().removeListener(albumItemView);
            }
        }

        /**
         * The button is created on first use and then reused. It gets the select-mode snapshot,
         * and it gets the disabled image when DataManager reports that every required item is
         * bought.
         */
        public void bindAddSongsButton(AlbumClickBinder binder) {
            if (addSongsButton == null) {
                addSongsButton = new AddSongsButton(itemView.getContext());
            }
            addSongsButton.setSelectMode(sSelectMode);
            if(DataManager.getInstance().isAllRequiredBought()) {
                addSongsButton.setDisabledImage();
            }
            binder.bindView(addSongsButton);

            rowView.addItemView(addSongsButton);
        }

        /**
         * Takes the next view and the next handler. The handler index moves only here, so it can
         * trail the view index when icon-alpha or share items are bound earlier in the row.
         */
        public void bindAlbumItem(AlbumItemBinder binder) {
            AlbumItemView albumItemView = nextAlbumItemView();
            binder.bindItemView(albumItemView, sDownloadManager, nextClickHandler());
            rowView.addItemView(albumItemView);
        }

        /**
         * A null row leaves the old views in place. Clearing first keeps views from a previous row
         * out of this one. Resetting the indices lets the pools be reused from slot zero before
         * the binders run.
         */
        public void bindRow(BinderRow row) {
            if (row != null) {
                rowView.clearItemViews();

                clickHandlerIndex = 0;
                albumViewIndex = 0;
                backgroundIndex = 0;
                // The snapshot is taken before the binders run, so every button in this row sees
                // the same mode.
                sSelectMode = SelectionState.getInstance().isSelectMode();

                row.accept(this);
            }
        }

        /**
         * Background views accept input only outside select mode; this reads the selection state
         * directly rather than the snapshot.
         */
        public void bindBackgroundView(AlbumSelectBinder binder) {
            AlbumBackgroundView albumBackgroundView = nextBackgroundView();
            binder.bindSelect(albumBackgroundView);
            if(SelectionState.getInstance().isSelectMode()) {
                albumBackgroundView.setEnabled(false);
            } else {
                albumBackgroundView.setEnabled(true);
            }
            rowView.addItemView(albumBackgroundView);
        }

        /**
         * Images and size are set only when the view is first created, so a later binder with a
         * different width leaves the first size in place.
         */
        public void bindIllustration(IllustrationBinder binder) {
            if (changeImageView == null) {
                changeImageView = new ClickChangeImageView(rowView.getContext());
                binder.bindImages(changeImageView);
            }
            rowView.addItemView(changeImageView);
        }

        /**
         * Fills a slot with an empty album view at the binder's alpha, without a click handler.
         */
        public void bindIconAlpha(IconAlphaBinder binder) {
            AlbumItemView albumItemView = nextAlbumItemView();
            albumItemView.setState(AlbumItemView.STATE_EMPTY);
            albumItemView.setIconAlpha(binder.getAlpha());
            rowView.addItemView(albumItemView);
        }

        public void bindPlaySelectedButton(ClickBinder binder){
            if (playSelectedButton == null) {
                playSelectedButton = new PlaySelectedButton(itemView.getContext());
            }
            playSelectedButton.setSelectMode(sSelectMode);
            binder.bindView(playSelectedButton);

            rowView.addItemView(playSelectedButton);
        }

        /**
         * One reused select button receives both the click listener and the long-click listener.
         */
        public void bindLongClickView(ClickLongClickBinder binder){
            if (selectView == null) {
                selectView = new SelectSongsButton(itemView.getContext());
            }
            selectView.setSelectMode(sSelectMode);
            binder.bindClick(selectView);
            binder.bindLongClick(selectView);

            rowView.addItemView(selectView);
        }

        /**
         * Uses an album view but no pooled handler; the share binder supplies its own click
         * listener.
         */
        public void bindShareItem(ShareBinder binder) {
            AlbumItemView albumItemView = nextAlbumItemView();
            binder.bindShareItem(albumItemView);
            rowView.addItemView(albumItemView);
        }

        /**
         * One handler per pooled album view. The binder stores the album through
         * onAlbumBound, so a tap before that is ignored.
         */
        private static class AlbumClickHandler implements AlbumItemView.OnAlbumItemClickListener {
            /**
             * Set by onAlbumBound on each bind; stays null until the first one.
             */
            private BookItem album;

            @Override
            public void onAlbumBound(BookItem album) {
                this.album = album;
            }

            @Override
            public void onAlbumItemClick(AlbumItemView albumItemView) {
                if (album == null) return;

                if (SelectionState.getInstance().isSelectMode()) {
                    // Example: if the book is already selected, isChecked is false, so the view
                    // shows unselected and the id is removed.
                    boolean isChecked = !MyAlbumSelection.contains(album.bookId);
                    albumItemView.setState(isChecked ? AlbumItemView.STATE_SELECTED : AlbumItemView.STATE_UNSELECTED);
                    if (isChecked) {
                        MyAlbumSelection.add(album.bookId);
                    } else {
                        MyAlbumSelection.remove(album.bookId);
                    }
                } else if (album.isDataDownloaded()) {
                    EventBus.getDefault().post(new PlaybackLauncher.SingleItemPlayEvent(albumItemView.getContext(), album));
                } else {
                    // Any running download is cancelled first, so starting a download here stops
                    // the one in progress.
                    final DownloadManager downloadMgr = DownloadManager.getInstance();
                    BookItem currDownloadItem = downloadMgr.getCurrentItem();
                    if (currDownloadItem != null) {
                        downloadMgr.cancelDownload(currDownloadItem);
                    }
                    // tapping the item that was downloading only stops it
                    if (currDownloadItem == album) {
                        Toast.makeText(albumItemView.getContext(), AppResources.StringIds.download_data_hold, Toast.LENGTH_SHORT).show();
                        albumItemView.setState(AlbumItemView.STATE_PAUSED);
                        return;
                    }
                    // Shared storage (before Android 10) needs the storage permission: the
                    // activity asks for it and starts the download from the permission result.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(albumItemView.getContext(),
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        EventBus.getDefault().post(new MainActivity.StoragePermissionRequest(album));
                        return;
                    }
                    // On a 3G connection the download waits for the user's confirmation in a
                    // dialog; otherwise it starts at once.
                    if (Prefs.getNetworkType() == NetworkMonitor.NetworkType.ThreeG) {
                        new AlertDialog.Builder(albumItemView.getContext())
                                .setMessage(AppResources.StringIds.threeg_download_alert)
                                .setPositiveButton(AppResources.StringIds.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Storage is checked when the user confirms; if there is
                                        // too little, nothing starts and the view keeps its state.
                                        if (downloadMgr.hasEnoughStorage(album)) {
                                            downloadMgr.startDownload(album);
                                            Toast.makeText(albumItemView.getContext(), AppResources.StringIds.download_data, Toast.LENGTH_SHORT).show();
                                            albumItemView.setState(AlbumItemView.STATE_DOWNLOADING);
                                        }
                                    }
                                })
                                .setNegativeButton(AppResources.StringIds.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    } else  {
                        // Same steps as the dialog's confirm path: check storage, start the
                        // download, show a toast and mark the view downloading.
                        if (downloadMgr.hasEnoughStorage(album)) {
                            downloadMgr.startDownload(album);
                            Toast.makeText(albumItemView.getContext(), AppResources.StringIds.download_data, Toast.LENGTH_SHORT).show();
                            albumItemView.setState(AlbumItemView.STATE_DOWNLOADING);
                        }
                    }
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(parent, viewType);
    }

}
