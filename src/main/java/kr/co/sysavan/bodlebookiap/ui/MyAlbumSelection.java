/*
 * Keeps the user's chosen book ids as a static in-memory set. The set is persisted in private
 * SharedPreferences as a JSON array string, under a key that differs between song and story modes.
 * init must run first, because load and save read the context it stores. The other accessors,
 * except addAll and save, assume load has already created the set.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class MyAlbumSelection {
	private static final String PREFS_NAME = "MyAlbumInfo";
	private static final String KEY_SELECTED =
			(AppConfig.appMode == AppConfig.AppMode.SongMode) ? "selected_song" : "selected_tale";

	private static Context appContext;
	private static Set<Integer> selectedIds;

	public static void load() {
		// Replaces the set outright, so unsaved changes are lost. On malformed JSON, the ids read
		// before the error stay in the set.
		selectedIds = new HashSet<>();
		SharedPreferences sharedPref = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String value = sharedPref.getString(KEY_SELECTED, "[]");
		if (!TextUtils.isEmpty(value) && !value.equals("[]")) {
			try {
				JSONArray values = new JSONArray(value);
				for (int i = 0, max = values.length(); i < max; i++)
					selectedIds.add(values.getInt(i));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public static void add(int id) {
		selectedIds.add(id);
	}

	public static void addAll(Collection<? extends Integer> collection) {
		if (selectedIds != null)
			selectedIds.addAll(collection);
	}

	/**
	 * 선택된 테일 ID 목록을 로컬에 저장한다
	 */
	public static void save() {
		SharedPreferences sharedPref = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		String val;
		// Both null and empty persist as "[]", which load treats as no selection. apply writes the
		// value asynchronously.
		if (selectedIds == null || selectedIds.size() == 0)
			val = "[]";
		else {
			JSONArray array = new JSONArray();
			for (int n : selectedIds)
				array.put(n);
			val = array.toString();
		}
		sharedPref.edit().putString(KEY_SELECTED, val).apply();
	}

	public static void init(Context context, List<Integer> ownedIds) {
		appContext = context;
		load();
		// On a first run, or when the saved selection is empty, every owned book starts selected,
		// and the result is saved straight away.
		if (selectedIds.isEmpty())
			selectedIds.addAll(ownedIds);
		save();
	}

	public static void remove(int id) {
		selectedIds.remove(id);
	}

	public static void clear() {
		selectedIds.clear();
	}

	public static List<Integer> getSortedIds() {
		List<Integer> bookIds = new ArrayList<>(selectedIds);
		Collections.sort(bookIds);
		return bookIds;
	}

	public static boolean contains(int bookId) {
		return selectedIds.contains(bookId);
	}

	public static boolean containsAll(List<Integer> ids) {
		return selectedIds.containsAll(ids);
	}

	public static List<Integer> notSelected(List<Integer> ownedIds) {
		// Keeps the order of ownedIds, so sorted input gives sorted output, and drops every
		// selected id.
		List<Integer> result = new ArrayList<>(ownedIds);
		result.removeAll(selectedIds);
		return result;
	}
}
