/*
 * Builds the album tab's grid as a list of rows. The rows hold control buttons, app-jump cards, an
 * optional illustration, share-gift cards, the selected books and fading filler icons, then a
 * separator and the owned books that are not selected. Items are packed five per row by consuming
 * the item list from the front. Button listeners flip selection mode through SelectionState, edit
 * the static MyAlbumSelection set and post EventBus events. They reach the list through the
 * adapter handed over in bind, so bind must run before any click that notifies it.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.EventTypes;
import kr.co.sysavan.bodlebookiap.SelectionState;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;
import kr.co.sysavan.bodlebookiap.appjump.AppJumper;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftMgr;
import kr.co.sysavan.bodlebookiap.ui.adapter.AlbumClickBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.AlbumItemBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.AlbumSelectBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.BinderRow;
import kr.co.sysavan.bodlebookiap.ui.adapter.ClickBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.ClickLongClickBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.IconAlphaBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.IllustrationBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.ItemBinder;
import kr.co.sysavan.bodlebookiap.ui.adapter.SeparatorType;
import kr.co.sysavan.bodlebookiap.ui.adapter.ShareBinder;
import kr.co.sysavan.bodlebookiap.widget.ItemProvider;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.ControlButton;
import kr.co.sysavan.sspatcher.Analytics;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumListPresenter implements ItemProvider {
	private List<ViewItem> rows = new ArrayList<>();
	/**
	 * Holds the owned ids from the last refresh, as sorted by DataManager. The select-all toggle
	 * and the empty-selection fallback both use this list.
	 */
	private List<Integer> bookIds;
	private EventTypes navigator;

	private ChoiceClickListener choiceListener;
	private EditClickListener songSelector;
	private PlayAllClickListener playerLauncher;
	private AddMoreClickListener addMoreListener;

	public AlbumListPresenter(Context context, EventTypes navigator) {
		// Rereads the persisted selection before the first build. MyAlbumSelection.init must
		// already have supplied its context.
		MyAlbumSelection.load();
		this.navigator = navigator;
		playerLauncher = new PlayAllClickListener();
		songSelector = new EditClickListener();
		choiceListener = new ChoiceClickListener();
		addMoreListener = new AddMoreClickListener();

		refresh(context);
	}

	/**
	 * Both loops end only because buildRow removes what it places. Example: owned [1,2,3] with
	 * only 2 selected adds a separator, then a row of book 1, book 3 and fillers 255, 191 and 127,
	 * then a row of filler 63 followed by four alpha-0 pads.
	 */
	private void addRows(List<ItemBinder> albums) {
		while (albums.size() > 0)
			rows.add(buildRow(albums));

		List<Integer> unselected = MyAlbumSelection.notSelected(bookIds);
		if (unselected.size() > 0) {
			rows.add(new SeparatorType());
			List<ItemBinder> unselectedItems = buildItemsFromIds(unselected);
			while (unselectedItems.size() > 0)
				rows.add(buildRow(unselectedItems));
		}
	}

	private void addBooks(DataManager data, List<ItemBinder> dest, List<Integer> bookIds) {
		for (int bookId : bookIds)
			dest.add(new AlbumItemBinder(data.getTale(bookId)));
	}

	/**
	 * Takes up to five items off the front of the list and pads with fully transparent icons once
	 * the list runs dry. An illustration ends the row at once, so that row can be shorter than
	 * five.
	 */
	private BinderRow buildRow(List<ItemBinder> items) {
		BinderRow row = new BinderRow();
		for (int i = 0; i < 5; i++) {
			if (items.size() > 0) {
				ItemBinder item = items.remove(0);
				row.add(item);
				if (item instanceof IllustrationBinder)
					return row;		// 한줄의 끝에는 장식용 그림이 들어간다
			} else
				row.add(new IconAlphaBinder(0));
		}
		return row;
	}

	private void addFillerIcons(List<ItemBinder> items) {
		// The float counter gives alphas 255, 191, 127 and 63 after truncation, a fade-out placed
		// after the last book.
		for (float i = 0; i < 4; i++)
			items.add(new IconAlphaBinder((int)((1 - i * 0.25f) * 255)));
	}

	private List<ItemBinder> buildItemsFromIds(List<Integer> bookIds) {
		List<ItemBinder> items = new ArrayList<>();
		addBooks(DataManager.getInstance(), items, bookIds);
		addFillerIcons(items);
		return items;
	}

	@Override
	public void refresh(Context context) {
		rows.clear();
		bookIds = DataManager.getInstance().getSortedOwnedIds();
		List<ItemBinder> items = buildItems(context);
		addRows(items);
	}

	/**
	 * Appends every row to the sink without clearing what it already holds, then reports
	 * rows.size() inserted items starting at position 1. refresh alone never reaches the adapter;
	 * only this call does. The add-more listener gets no adapter because it never notifies one.
	 */
	@Override
	public void bind(ItemSink adapter) {
		if (rows == null || adapter == null)
			return;

		for (ViewItem item : rows)
			adapter.addItem(item);

		playerLauncher.setAdapter(adapter);
		songSelector.setAdapter(adapter);
		choiceListener.setAdapter(adapter);
		adapter.notifyRangeInserted(1, rows.size());
	}

	/**
	 * The order sets the layout, since rows fill left to right. In story mode with no jump card,
	 * the three buttons and illustration 2 make a four-item first row. With one card, the buttons,
	 * the card and illustration 1 make exactly five. Two or more cards, or song mode, add no
	 * illustration.
	 */
	public List<ItemBinder> buildItems(Context context) {
		List<ItemBinder> items = new ArrayList<>();

		items.add(new ClickBinder(playerLauncher));
		items.add(new ClickLongClickBinder(songSelector, choiceListener));
		items.add(new AlbumClickBinder(addMoreListener));

		List<AppJumper> jumps = AppJumper.loadJumps(DataManager.getInstance().getConfigManager());
		for (AppJumper jump : jumps)
			items.add(new AlbumSelectBinder(jump));

		if (AppConfig.appMode != AppConfig.AppMode.SongMode) {
			switch (jumps.size()) {
				case 0:	// 앱 설치 카드가 없을때는 설치 유도 스티커가 나타난다
					items.add(new IllustrationBinder(2));
					break;
				case 1:	// 앱 설치 카드가 1장일때는 행운 비엘이 나타난다
					items.add(new IllustrationBinder(1));
					break;
			}
		}

		List<ShareGiftMgr.ShareGiftItem> shareItems = ShareGiftMgr.listGiftItems(context);
		for (ShareGiftMgr.ShareGiftItem item : shareItems)
			items.add(new ShareBinder(item, new AlbumItemClickListener(item)));

		addBooks(DataManager.getInstance(), items, MyAlbumSelection.getSortedIds());
		addFillerIcons(items);

		return items;
	}

	/**
	 * 모두 들어 버튼 클릭시 호출되는 콜백
	 */
	private class PlayAllClickListener implements ControlButton.OnButtonClickListener {
		private RecyclerView.Adapter adapter;

		public void setAdapter(RecyclerView.Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onButtonClick(View v) {
			// Outside selection mode, this logs an event and requests playback of the selection.
			// Inside it, the same button toggles between selecting every owned book and selecting
			// none. A JSON failure only skips the analytics event.
			if(!SelectionState.getInstance().isSelectMode()){
				try {
					JSONObject eventObj = new JSONObject();
					eventObj.put("event", "play_all_btn");
					eventObj.put("time", Analytics.getTimestamp());

					Analytics.getInstance().sendEvent(eventObj.toString());
				}
				catch (JSONException e) {
				}

				EventBus.getDefault().post(new PlaybackLauncher.PlayAllEvent(v.getContext()));
			}
			else if (MyAlbumSelection.containsAll(bookIds))
				MyAlbumSelection.clear();
			else
				MyAlbumSelection.addAll(bookIds);
			// Runs in both branches so the tiles redraw with the new selection. The adapter is
			// null until bind has run.
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * 수정완료/골라 듣기 버튼 클릭시 호출되는 콜백
	 */
	private class EditClickListener implements ControlButton.OnButtonClickListener {
		private ItemSink adapter;

		public void setAdapter(ItemSink adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onButtonClick(View v) {
			// Leaving selection mode, an empty choice falls back to all owned books, so the album
			// never ends up empty. The choice is then persisted and the rows rebuilt before
			// RefreshEvent is posted. Outside selection mode, the button only posts a tab change.
			if(SelectionState.getInstance().isSelectMode()){
				SelectionState.getInstance().setSelectMode(false);

				//선택된 아이템이 없음.
				if(MyAlbumSelection.getSortedIds().size() == 0){
					MyAlbumSelection.addAll(bookIds);
				}
				MyAlbumSelection.save();
				refresh(v.getContext());
				EventBus.getDefault().post(new EventTypes.RefreshEvent(v.getContext(), SelectionState.getInstance().getSelectedIndex()));

			}else{
				EventBus.getDefault().post(new TabRowView.ChangeEvent());
			}
		}
	}

	/**
	 * 골라듣기 버튼 롱클릭시 호출되는 콜백
	 */
	private class ChoiceClickListener implements ControlButton.OnButtonLongClickListener {
		private RecyclerView.Adapter adapter;

		public void setAdapter(RecyclerView.Adapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public boolean onButtonLongClick(View v) {
			// Returns false while already selecting, which leaves the long press unconsumed.
			if (SelectionState.getInstance().isSelectMode())
				return false;

			try {
				JSONObject eventObj = new JSONObject();
				eventObj.put("event", "choice_songs_btn");
				eventObj.put("time", Analytics.getTimestamp());

				Analytics.getInstance().sendEvent(eventObj.toString());
			}
			catch (JSONException e) {
			}

			// Reloads the saved selection, which drops any in-memory changes that were never
			// saved, before entering selection mode.
			MyAlbumSelection.load();
			SelectionState.getInstance().setSelectMode(true);
			adapter.notifyDataSetChanged();
			return true;
		}
	}

	/**
	 * 더 담기 버튼 클릭시 호출되는 콜백
	 */
	private class AddMoreClickListener implements ControlButton.OnButtonClickListener {
		@Override
		public void onButtonClick(View v) {
			// Ignored during selection; otherwise it logs and switches to the store tab.
			if (!SelectionState.getInstance().isSelectMode()) {
				AnalyticsManager.getInstance().sendAlbumEvent("add_more_button");
				navigator.navigate(v.getContext(), EventTypes.TAB_STORE);
			}
		}
	}

	private class AlbumItemClickListener implements AlbumItemView.OnAlbumItemClickListener {

		private ShareGiftMgr.ShareGiftItem item;

		public AlbumItemClickListener(ShareGiftMgr.ShareGiftItem item) {
			this.item = item;
		}

		@Override
		public void onAlbumItemClick(AlbumItemView albumItemView) {
			// The cast requires the tile to sit in an Activity context, because showShareDialog
			// takes an Activity.
			ShareGiftMgr.showShareDialog((Activity) albumItemView.getContext(), item);
		}

		@Override
		public void onAlbumBound(BookItem item) {

		}
	}
}
