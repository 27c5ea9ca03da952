/*
 * Renders the playground section as one RecyclerView row. Each holder wraps a PlaygroundBannerRow
 * with a banner ViewPager and two rows of four tiles. PlaygroundItems supplies the banners and an
 * eight-slot array. bind loads banners once per holder but rebinds every tile each time. Tile
 * clicks run through reusable AppClickListeners whose app is swapped on bind. A banner click posts
 * an AppClickEvent for the current page's app. A runnable advances the pager while its window has
 * focus.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.PreviewPagerAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewAdapter;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundBannerRow;
import kr.co.sysavan.bodlebookiap.widget.playground.PlaygroundItemView;
import kr.co.sysavan.sspatcher.FileHelper;

public class PlaygroundAdapter implements ViewAdapter {

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every view type gets the same holder.
        return new PlaygroundViewHolder(new PlaygroundBannerRow(parent.getContext()));
    }

    @Override
    public void bindViewHolder(ViewItem item, RecyclerView.ViewHolder holder) {
        ((PlaygroundItems) item).bindHolder((PlaygroundViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
    }

    public static class PlaygroundViewHolder extends RecyclerView.ViewHolder {

        private static final int SLOT_COUNT = 4;

        private PlaygroundBannerRow container;

        /**
         * Slot i fills topTiles[i] and slot i + 4 fills bottomTiles[i].
         */
        private PlaygroundItemView[] topTiles;
        private PlaygroundItemView[] bottomTiles;
        /**
         * Created once per holder. Listener i serves topTiles[i] and listener i + 4 serves
         * bottomTiles[i], and each bind only swaps the app they hold.
         */
        private PlaygroundClicks.AppClickListener[] tileClicks;

        private ViewPager bannerPager;
        private PreviewPagerAdapter bannerAdapter;
        /**
         * Kept parallel to the adapter's pages: an entry is added exactly when a page is.
         */
        private List<PlaygroundApp> pageBanners = new ArrayList<PlaygroundApp>();
        private Runnable autoScroll;


        public PlaygroundViewHolder(View view) {
            super(view);

            topTiles = new PlaygroundItemView[SLOT_COUNT];
            bottomTiles = new PlaygroundItemView[SLOT_COUNT];
            tileClicks = new PlaygroundClicks.AppClickListener[SLOT_COUNT * 2];

            view.setLayoutParams(new RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            container = (PlaygroundBannerRow) view;

            bannerPager = (ViewPager) view.findViewById(AppResources.ViewIds.vp_playground_banner);
            for (int i = 0; i < tileClicks.length; i++) tileClicks[i] = new PlaygroundClicks.AppClickListener();

            Context ctx = view.getContext();
            for (int i = 0; i < SLOT_COUNT; i++) {
                topTiles[i] = new PlaygroundItemView(ctx);
                topTiles[i].setOnClickListener(tileClicks[i]);
                bottomTiles[i] = new PlaygroundItemView(ctx);
                bottomTiles[i].setOnClickListener(tileClicks[i + SLOT_COUNT]);
            }

            bannerAdapter = new PreviewPagerAdapter();
            bannerAdapter.setOnItemClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The pager position is an index into the banners that got a page.
                    EventBus.getDefault().post(
                            new PlaygroundEvents.AppClickEvent(
                                    view.getContext(),
                                    pageBanners.get(bannerPager.getCurrentItem()),
                                    "banner"
                            ));
                }
            });

            bannerPager.setAdapter(bannerAdapter);

            autoScroll = new Runnable() {
                @Override
                public void run() {
                    // When the window lacks focus or there are no pages, the runnable does not
                    // post itself again, so scrolling stops.
                    final boolean available = bannerPager.hasWindowFocus() &&
                            (bannerAdapter.getCount() > 0);
                    if (available) {
                        // Wraps to the first page: with 3 pages, page 2 moves to 0.
                        int current =
                                (bannerPager.getCurrentItem() + 1) % bannerAdapter.getCount();

                        bannerPager.setCurrentItem(current, true);
                        // Repeats every 6 seconds while the check above holds.
                        bannerPager.postDelayed(this, 6 * 1000);
                    }
                }
            };
        }

        private void loadBanners(List<PlaygroundApp> banners) {
            // Once pages exist this returns early, so banners load once per holder even if it is
            // bound again.
            if (bannerAdapter.getCount() > 0) return;

            FileHelper fh = FileHelper.getInstance();

            for (PlaygroundApp item : banners) {
                // Banners with no image or local path get no page and no pageBanners entry,
                // keeping both lists aligned.
                if (item.image == null) continue;
                if (item.image.localPath == null) continue;
                String uri = "file://" + fh.getInternalPath(item.image.localPath);
                bannerAdapter.addImage(uri);
                pageBanners.add(item);
            }

            bannerAdapter.notifyDataSetChanged();

            if (bannerAdapter.getCount() > 0) {
                Random rand = new Random();
                // Starts on a random page.
                bannerPager.setCurrentItem(rand.nextInt(bannerAdapter.getCount()));
            }

            // The first advance comes 3 seconds after loading, then every 6 seconds. With no
            // pages, the runnable simply stops.
            bannerPager.postDelayed(autoScroll, 3 * 1000);
        }

        /**
         * Available apps show their image as the tile background. Unavailable ones show it as the
         * icon in the downloading state. item.image must be non-null in both cases.
         */
        private void bindTile(PlaygroundItemView tile, PlaygroundApp item) {
            tile.setAppName(item.appName);

            tile.setBestVisible(item.isBest());
            tile.setComingSoonVisible(item.isComingSoon());

            final boolean downloading =
                    !item.isAvailable();

            tile.setDownloading(downloading);
            tile.setIconVisible(item.isAvailable());
            tile.setEventVisible(item.isEvent());
            tile.setNewVisible(item.isNew());

            if (item.isAvailable()) {
                String uri = "file://" + FileHelper.getInstance().getInternalPath(item.image.localPath);
                tile.setBackgroundImage(uri);
            } else {
                // the download background replaces an image left by an app bound before
                tile.setBackgroundImage(null);
                String uri = "file://" + FileHelper.getInstance().getInternalPath(item.image.localPath);
                tile.setIconImage(uri);
            }
        }


        /**
         * items must hold at least eight entries: 0..3 for the top row and 4..7 for the bottom.
         */
        private void bindTiles(PlaygroundApp[] items) {

            // Rows are emptied first, so re-adding the tiles on every bind places each tile once,
            // in slot order.
            container.clearRows();

            for (int i = 0; i < SLOT_COUNT; i = i + 1) {
                // A null slot is reset and made unclickable, but is still added, so each row
                // always gets four tiles.
                if (items[i] != null) {
                    bindTile(topTiles[i], items[i]);
                    tileClicks[i].setApp(items[i]);

                    topTiles[i].setClickable(true);
                } else {
                    topTiles[i].setClickable(false);
                    topTiles[i].reset();
                }
                container.addToFirstRow(topTiles[i]);

                if (items[i + SLOT_COUNT] != null) {
                    bindTile(bottomTiles[i], items[i + SLOT_COUNT]);
                    tileClicks[i + SLOT_COUNT].setApp(items[i + SLOT_COUNT]);

                    bottomTiles[i].setClickable(true);
                } else {
                    bottomTiles[i].setClickable(false);
                    bottomTiles[i].reset();
                }
                container.addToSecondRow(bottomTiles[i]);
            }
        }

        /**
         * Banners load before the tiles are bound.
         */
        public void bind(List<PlaygroundApp> banners, PlaygroundApp[] items) {
            loadBanners(banners);
            bindTiles(items);
        }
    }
}
