/*
 * refresh rebuilds a single PlaygroundItems row from DataManager's banners and categories, and
 * bind hands that row to a sink and announces the insertion.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.widget.ItemProvider;
import kr.co.sysavan.bodlebookiap.widget.ItemSink;
import kr.co.sysavan.bodlebookiap.widget.ViewItem;

/**
 * 놀이터 탭(1)의 행: one PlaygroundItems row holding DataManager's banners and the apps of its
 * categories, in order, up to the row's eight tiles.
 */
public class PlaygroundProvider implements ItemProvider {
	private List<ViewItem> rows = new ArrayList<ViewItem>();

	public PlaygroundProvider(Context context) {
		refresh(context);
	}

	@Override
	public void refresh(Context context) {
		// Cleared first so repeated refreshes do not stack rows; rows.size() is always 1
		// afterwards.
		rows.clear();
		DataManager dm = DataManager.getInstance();

		PlaygroundItems items = new PlaygroundItems();
		for (PlaygroundApp banner : dm.banners)
			items.addBanner(banner);

		// An app listed in more than one row gets one tile.
		List<PlaygroundApp> apps = new ArrayList<PlaygroundApp>();
		for (Category category : dm.categories)
			for (Category.Row row : category.rows)
				for (PlaygroundApp app : row.apps)
					if (!apps.contains(app))
						apps.add(app);
		for (PlaygroundApp app : apps)
			items.addGridItem(app);

		rows.add(items);
	}

	@Override
	public void bind(ItemSink sink) {
		if (sink == null)
			return;
		for (ViewItem item : rows)
			sink.addItem(item);
		// The inserted range starts at position 1 and spans rows.size() items, that is one.
		sink.notifyRangeInserted(1, rows.size());
	}
}
