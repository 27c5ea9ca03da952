/*
 * Controller for the main screen's tabbed list: it owns row 0 of the sink (the tab bar) and fills
 * the rows after it from one ItemProvider per tab. selectTab is the one path that changes the
 * list. It records the selection, clears the old rows, creates the tab's provider on first use or
 * refreshes the cached one, binds it and redraws the tab bar. navigate adds the click sound for
 * user moves, and RefreshEvent lets other code ask for a rebuild through the EventBus.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import kr.co.sysavan.ClickTracker;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;
import kr.co.sysavan.bodlebookiap.playground.PlaygroundProvider;
import kr.co.sysavan.bodlebookiap.store.StoreItemList;
import kr.co.sysavan.bodlebookiap.ui.AlbumListPresenter;
import kr.co.sysavan.bodlebookiap.widget.ItemProvider;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;

/**
 * The main screen's tab controller. The list holds the tab bar at position 0 and the rows of the
 * selected tab after it: 0 album, 1 playground, 2 store. A RefreshEvent rebuilds the named tab.
 */
public class EventTypes {

    public static final int TAB_ALBUM = 0;
    public static final int TAB_PLAYGROUND = 1;
    public static final int TAB_STORE = 2;

    /**
     * Asks the main screen to select the given tab and rebuild its rows from the data.
     */
    public static class RefreshEvent {
        public final Context context;
        /**
         * One of TAB_ALBUM, TAB_PLAYGROUND or TAB_STORE, or -1, which onEvent ignores.
         */
        public final int tab;

        public RefreshEvent(Context context, int tab) {
            this.context = context;
            this.tab = tab;
        }
    }

    private final ItemSink sink;
    private final Activity activity;
    /**
     * Indexed by tab number; filled on first selection and then kept, so each tab's provider is
     * built once per controller and reused.
     */
    private final ItemProvider[] providers = new ItemProvider[3];

    /**
     * Expects an empty sink: the tab bar is added and announced as inserted at position 0, which
     * selectTab's removeItemsFrom(1) relies on. Registration comes last, so events are only
     * delivered to a fully built controller.
     */
    public EventTypes(ItemSink sink, Activity activity, View.OnClickListener onMenuClick) {
        this.sink = sink;
        this.activity = activity;

        sink.addItem(new TabRowView.TabItem(this, onMenuClick));
        sink.notifyRangeInserted(0, 1);

        EventBus.getDefault().register(this);
    }

    /**
     * Shows the tab: marks it selected and seen, and replaces the rows after the tab bar with the
     * tab's rows, built anew from the data.
     */
    public void selectTab(Context context, int tab) {
        // tab must be 0 to 2: a negative value or one above 2 throws at the providers array
        // access, after the selection state has been set and the old rows removed.
        SelectionState state = SelectionState.getInstance();
        state.setSelectedIndex(tab);
        state.clearNew(tab);

        // Done before binding, so the new tab's rows replace the old ones instead of being
        // appended after them.
        sink.removeItemsFrom(1);
        ItemProvider provider = providers[tab];
        if (provider == null) {
            // A new provider is not refreshed: its construction is taken as the first load, and
            // refresh is only called on a cached provider.
            provider = createProvider(context, tab);
            providers[tab] = provider;
        } else {
            provider.refresh(context);
        }
        provider.bind(sink);
        // Position 0 is the tab bar; it is redrawn so it shows the new selection and the cleared
        // new mark.
        sink.notifyItemChanged(0);

        AnalyticsManager.getInstance().sendMainScreen(tab);
    }

    /**
     * The user's move to a tab (tab bar, "add more" button): its click sound, then the tab.
     */
    public void navigate(Context context, int tab) {
        // The playground gets its own sound; the album and store tabs share mainbutton.
        ClickTracker.getInstance().trackClick(tab == TAB_PLAYGROUND
                ? AppResources.RawIds.enter_playground : AppResources.RawIds.mainbutton);
        selectTab(context, tab);
    }

    /**
     * Any tab other than 0 or 1 gets a store list; selectTab's array access has already rejected
     * values outside 0 to 2.
     */
    private ItemProvider createProvider(Context context, int tab) {
        switch (tab) {
            case TAB_ALBUM:
                return new AlbumListPresenter(context, this);
            case TAB_PLAYGROUND:
                return new PlaygroundProvider(context);
            default:
                return new StoreItemList(context);
        }
    }

    /**
     * Registered from construction until MainActivity.onDestroy. The tab is rebuilt in the
     * activity's context, whatever view or dialog posted the event. A tab of -1 (no tab selected
     * yet) names no list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        // ThreadMode.MAIN delivers the event on the main thread, so selectTab runs on the UI
        // thread even when the event is posted from a background thread.
        if (event.tab >= TAB_ALBUM && event.tab <= TAB_STORE) {
            selectTab(activity, event.tab);
        }
    }
}
