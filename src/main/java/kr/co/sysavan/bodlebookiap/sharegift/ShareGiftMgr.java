/*
 * Manages share-to-earn gifts set up in RemoteConfig. Each gift is a prefix whose keys, such as
 * prefix_gift_store_item_id and prefix_alertmsg, name a store item and its texts. listGiftItems
 * offers the unbought gifts, and showShareDialog asks the user to invite through KakaoLink or to
 * share text. A successful share becomes a success_<prefix> flag in the "kakaogift" or "sharegift"
 * preferences; for KakaoLink the flag is set only when the app is later launched from the invite,
 * through recordKakaoGiftToken. claimKakaoGifts and claimShareGifts then turn each flag into a
 * bought item through DataManager.onItemBought.
 */
package kr.co.sysavan.bodlebookiap.sharegift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.UUID;

import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.KakaoLinkSender;
import kr.co.sysavan.bodlebookiap.RemoteConfig;
import kr.co.sysavan.bodlebookiap.ShareChooser;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkMonitor;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareGiftMgr {
	static final String logTag = "ShareGiftMgr";
	
	public static enum ShareType
	{ KakaoLink, TextShare }
	
	/**
	 * One offer as listed by listGiftItems; the dialogs use prefix as the config key stem to read
	 * their texts and links.
	 */
	public static class ShareGiftItem {
		public int storeItemId;
		public int albumItemId;
		public ShareType type;
		public String prefix;
	}
	
	/**
	 * KakaoLink offers come first, and only when KakaoLink is available; text-share offers follow.
	 * A prefix is skipped when its store item is already bought. Prefixes are trimmed, so a list
	 * such as "a, b" gives keys starting with "a_" and "b_".
	 */
	public static ArrayList<ShareGiftItem> listGiftItems(Context ctx) {		
		ArrayList<ShareGiftItem> list = new ArrayList<ShareGiftItem>();
    	RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();
    	boolean isKakao = KakaoLinkSender.getInstance(ctx.getApplicationContext()).isKakaoLinkAvailable();
    	
    	if (isKakao) {
	    	// kakao gift items are only listed when KakaoLink is available
	    	String [] kakaoPrefixes = cfgMgr.getStringArray("kakaogiftprefixes");
	    	for (String prefix : kakaoPrefixes) {
	    		prefix = prefix.trim();
    			int storeItemId = cfgMgr.getIntOrDefault(prefix + "_gift_store_item_id", -1);
				if (!DataManager.getInstance().isItemBought(storeItemId)) {
					ShareGiftItem item = new ShareGiftItem();
					item.type = ShareType.KakaoLink;
					item.prefix = prefix;
					item.albumItemId = cfgMgr.getInt(prefix + "_gift_album_item_id");
					item.storeItemId = cfgMgr.getInt(prefix + "_gift_store_item_id");
					list.add(item);
				}
			}
    	}

    	String [] sharePrefixes = cfgMgr.getStringArray("sharegiftprefixes");
    	for (String prefix : sharePrefixes) {
    		prefix = prefix.trim();    		
    		int storeItemId = cfgMgr.getIntOrDefault(prefix + "_gift_store_item_id", -1);
    		if (!DataManager.getInstance().isItemBought(storeItemId)) {
				ShareGiftItem item = new ShareGiftItem();
				item.type = ShareType.TextShare;
				item.prefix = prefix;
				item.albumItemId = cfgMgr.getInt(prefix + "_gift_album_item_id");
				item.storeItemId = cfgMgr.getInt(prefix + "_gift_store_item_id");
				list.add(item);				
			}
    	}
		
		return list;
	}
	
	/**
	 * Meant for an activity launched from a KakaoLink invite. The kakaogifttoken query parameter
	 * is looked up among the tokens stored when invites were sent, and a match marks that prefix
	 * as successful. A missing or unknown token changes nothing.
	 */
	public static void recordKakaoGiftToken(Activity act) {
		Intent intent = act.getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String token = uri.getQueryParameter("kakaogifttoken");
				Logger.debug(logTag, "kakaogifttoken = " + token);
				if (token != null) {
					String prefix = kakaoPrefs(act).getString("token_" + token, null);					
					if (prefix != null) {
						SharedPreferences.Editor edit = kakaoPrefs(act).edit();					
						edit.putBoolean("success_" + prefix, true);
						edit.commit();
					}
				}
			}
		}
	}
	
	/**
	 * Allows only one share dialog at a time: both show methods do nothing while this field is
	 * set, and each dialog clears it on dismiss.
	 */
	private static AlertDialog dialog = null;
	
	/**
	 * Dispatches on the item's type to the matching dialog.
	 */
	public static void showShareDialog(Activity act, ShareGiftItem item) {
		if (item.type == ShareType.KakaoLink) {
			showKakaoLinkDialog(act, item);
		}
		else if (item.type == ShareType.TextShare) {
			showTextShareDialog(act, item);
		}		
	}
	
	// show kakao link dialog
	public static void showKakaoLinkDialog(final Activity act, ShareGiftItem item) {
		if (dialog == null) {
			final String prefix = item.prefix; 
			final RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();
			
			dialog = new AlertDialog.Builder(act)
				.setTitle("EVENT")
				.setMessage(cfgMgr.getString(prefix + "_alertmsg"))
				.setNegativeButton("나중에", null)
				.setPositiveButton("초대 하기", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {						
						ArrayList<Map<String, String>> meta = new ArrayList<Map<String,String>>();

						// Android
						String token = UUID.randomUUID().toString();
						
						// Each invite gets a fresh random token mapped to the prefix. The mapping
						// is committed before the link is sent, so recordKakaoGiftToken can
						// resolve it when the invite is opened.
						SharedPreferences.Editor edit = kakaoPrefs(act).edit();
						edit.putString("token_" + token, prefix);
						edit.commit();
						
						Map<String, String> aosInfo = new Hashtable<String, String>(1);
						aosInfo.put("os", "android");
						aosInfo.put("devicetype", "phone");
						aosInfo.put("installurl", cfgMgr.getString(prefix + "_aos_installurl"));
						// Only the Android execute URL carries the token, so only an Android
						// launch from the invite can be matched back to this prefix.
						aosInfo.put("executeurl", cfgMgr.getString(prefix + "_aos_executeurl") + "?kakaogifttoken=" + token);

						// iPhone
						Map<String, String> iosInfo = new Hashtable<String, String>(1);
						iosInfo.put("os", "ios");
						iosInfo.put("devicetype", "phone");
						iosInfo.put("installurl", cfgMgr.getString(prefix + "_ios_installurl"));
						iosInfo.put("executeurl", cfgMgr.getString(prefix + "_ios_executeurl"));	

						meta.add(aosInfo);
						meta.add(iosInfo);
						
						KakaoLinkSender sender = KakaoLinkSender.getInstance(act.getApplicationContext());
						
						String imageUrl = cfgMgr.getStringOrDefault(prefix + "_url", "http://");
						String message = cfgMgr.getStringOrDefault(prefix + "_katalkmsg", "");
						
						try {
							// The client id, version and name sent with the link come from this
							// app's own package info. Any exception while reading them or while
							// sending is caught and ignored.
							PackageManager pm = act.getPackageManager();
							ApplicationInfo ai = pm.getApplicationInfo(
									act.getPackageName(),  0);
							String clientId = act.getPackageName();
							String clientVer = pm.getPackageInfo(act.getPackageName(), 0).versionName;
							String clientName = pm.getApplicationLabel(ai).toString();
							
							sender.sendAppLink(act, 
									imageUrl,
									message,
									clientId,
									clientVer, 
									clientName,
									"UTF-8",
									meta);
						}
						catch (Exception ex) {
							// do nothing
						}	
					}
				})
				.show();
			
			// Clears the shared field so that the next call can open a dialog again.
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShareGiftMgr.dialog = null;
				}
			});
			
		}
	}
	
	private static void showTextShareDialog(final Activity act, final ShareGiftItem item) {
		if (dialog == null) {
			final String prefix = item.prefix; 
			final RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();
			
			dialog = new AlertDialog.Builder(act)
				.setTitle("EVENT")
				.setMessage(cfgMgr.getString(prefix + "_alertmsg"))
				.setNegativeButton(AppResources.StringIds.sharegiftdlg_later, null)
				.setPositiveButton(AppResources.StringIds.sharegiftdlg_share, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Only ThreeG and Wifi count as connected; any other network type shows
						// the not-connected message instead of the chooser.
						NetworkMonitor.NetworkType nt = NetworkMonitor.getInstance().getNetworkType();
						if (nt == NetworkMonitor.NetworkType.ThreeG || nt == NetworkMonitor.NetworkType.Wifi) {
						
							Intent intent = new Intent();        
							intent.setAction(Intent.ACTION_SEND);                                     
							intent.putExtra(Intent.EXTRA_TEXT, cfgMgr.getString(prefix + "_sendmsg"));
			        		intent.setType("text/plain");
			        		
			        		// Apps are selectable unless the config value is something other than
			        		// "true", in any letter case; a missing key defaults to "TRUE".
			        		boolean selectable = "true".equalsIgnoreCase(cfgMgr.getStringOrDefault(prefix + "_selectable_apps", "TRUE"));
			        		String [] priority = cfgMgr.getStringArray(prefix + "_app_priority");
			        		
			        		ShareChooser.showShareChooser(act, intent, 0, null, priority, selectable, 
									new ShareChooser.ShareCallback() {
										@Override
										public void onTargetChosen(Activity act, Intent intent, int resId, String pkg) {
											// A null intent means the user closed the chooser
											// without picking a target.
											if (intent != null) {												
												// share success!
												SharedPreferences.Editor edit = sharePrefs(act).edit();
												edit.putBoolean("success_" + prefix, true);
												edit.commit();
												
												try {
													JSONObject json = new JSONObject();
													json.put("event", "share_gift");
													json.put("pkg", pkg);
													json.put("time", Analytics.getTimestamp());
													Analytics.getInstance().sendEvent(json.toString());
												}
												catch (JSONException ex) {
												}											
												
												act.startActivity(intent);
											}
											else {
												try {
													JSONObject json = new JSONObject();
													json.put("event", "share_gift_cancel");
													json.put("time", Analytics.getTimestamp());
													Analytics.getInstance().sendEvent(json.toString());
												}
												catch (JSONException ex) {
												}
											}
										}
									});
						}
						else {
							new AlertDialog.Builder(act)
								.setMessage(AppResources.StringIds.network_not_connected)
								.setPositiveButton(AppResources.StringIds.confirm, null)
								.show();
						}
					}
				})
				.show();
			
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {				
				@Override
				public void onDismiss(DialogInterface dialog) {
					ShareGiftMgr.dialog = null;
				}
			});			
		}
	}
	
	/**
	 * Grants each Kakao gift whose invite was confirmed by recordKakaoGiftToken. It skips prefixes
	 * with no store item id (-1), items already bought and ids that DataManager doesn't know.
	 * Returns true when at least one item was granted.
	 */
	public static boolean claimKakaoGifts(Context ctx) {
		RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();		
		String [] prefixes = cfgMgr.getStringArray("kakaogiftprefixes");
		
		boolean claim = false;
		for (String prefix : prefixes) {
			prefix = prefix.trim();
			
			int storeItemId = cfgMgr.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			if (storeItemId != -1 && !DataManager.getInstance().isItemBought(storeItemId)) {			
				if (kakaoPrefs(ctx).getBoolean("success_" + prefix, false)) {
					StoreItem item = DataManager.getInstance().getItem(storeItemId);
					if (item != null) {
						Logger.debug(logTag, "added kakaogift " + prefix + " " + item.bookId);
						DataManager.getInstance().onItemBought(item);
						claim = true;
					}
				}
			}
		}

		return claim;
	}
	
	/**
	 * Only when KakaoLink is available, this sets each configured Kakao gift item to state 2 and
	 * marks it not downloadable; the set removes duplicate ids first.
	 */
	public static void resetKakaoGifts(Context ctx) {
		RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();
		
		boolean isKakao = KakaoLinkSender.getInstance(ctx.getApplicationContext()).isKakaoLinkAvailable();
    	if (isKakao) {
	    	String [] kakaoPrefixes = cfgMgr.getStringArray("kakaogiftprefixes");
	    	HashSet <Integer> kakaoItemIds = new HashSet<Integer>();
	    	for (String prefix : kakaoPrefixes) {
				kakaoItemIds.add(cfgMgr.getIntOrDefault(prefix.trim() + "_gift_store_item_id", -1));
			}
	    	
	    	for (Integer itemId : kakaoItemIds) {
	    		StoreItem item = DataManager.getInstance().getItem(itemId);
	    		if (item != null) {
	    			item.itemState = 2;
	    			item.downloadable = false;
	    		}
	    	}
    	}		
	}
	
	/**
	 * Works like claimKakaoGifts, but for the text-share prefixes and their flags in the
	 * "sharegift" preferences.
	 */
	public static boolean claimShareGifts(Context ctx) {
		RemoteConfig cfgMgr = DataManager.getInstance().getConfigManager();		
		String [] prefixes = cfgMgr.getStringArray("sharegiftprefixes");
		
		boolean claim = false;
		for (String prefix : prefixes) {
			prefix = prefix.trim();
			
			int storeItemId = cfgMgr.getIntOrDefault(prefix + "_gift_store_item_id", -1);
			if (storeItemId != -1 && !DataManager.getInstance().isItemBought(storeItemId)) {
				if (sharePrefs(ctx).getBoolean("success_" + prefix, false)) {
					StoreItem item = DataManager.getInstance().getItem(storeItemId);
					if (item != null) {
						Logger.debug(logTag, "added sharegift " + prefix + " " + item.bookId);
						DataManager.getInstance().onItemBought(item);
						claim = true;
					}
				}
			}
		}

		return claim;
	}
	
	/**
	 * Holds the token_<uuid> to prefix mappings and the success_<prefix> flags for KakaoLink
	 * invites.
	 */
	private static SharedPreferences kakaoPrefs(Context ctx) {
		return ctx.getSharedPreferences("kakaogift", Context.MODE_PRIVATE);
	}
	
	/**
	 * Holds the success_<prefix> flags for text shares.
	 */
	private static SharedPreferences sharePrefs(Context ctx) {
		return ctx.getSharedPreferences("sharegift", Context.MODE_PRIVATE);
	}
}
