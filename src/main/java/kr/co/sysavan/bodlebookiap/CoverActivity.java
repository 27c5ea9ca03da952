/*
 * Startup cover screen that applies the saved theme, shows the store and version, then runs the
 * startup chain once: an optional local data update behind a delayed progress dialog, the patch
 * download through the NetworkMonitor singleton, then a price sync before the main screen opens.
 * The patch step registers three listeners on the singleton: a parse listener that turns the
 * server JSON into download entries, a sync listener that reloads data and starts the price sync,
 * and a cache-clear listener. ContentSyncCallback fetches prices for paid books, copies them into
 * the store items and then calls launchMainScreen. On the SKT store the phone permissions are
 * requested first, and onRequestPermissionsResult carries the chain on. The static handler and the
 * static syncing flag are shared by every cover instance.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsManager;
import kr.co.sysavan.bodlebookiap.ui.MyAlbumSelection;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.ssiap.Billing;
import kr.co.sysavan.sspagree.AgreeConfig;
import kr.co.sysavan.sspagree.SSSimpleAgree;
import kr.co.sysavan.sspatcher.Analytics;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.NetworkMonitor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CoverActivity extends TransitionActivity {
	/**
	 * Created once in onCreate on the thread that creates the first cover, and reused by later
	 * instances for every post and delayed post here.
	 */
	static Handler handler = null;
	/**
	 * Guards the startup chain so it runs on the first onResume only, not again when the screen
	 * comes back from the background.
	 */
	boolean started = false;
	private static final int PERMISSION_REQUEST_CODE = 1;
	
	/**
	 * Reads the ui_theme value that the sync listener saved on an earlier run, so a theme fetched
	 * in this session applies on the next launch; unknown names fall back to mode 0.
	 */
	private void applyUiTheme() {
		int mode;
		
		// 0: default, 1: halloween, 2: carol
		switch(Prefs.getString("ui_theme", AppConfig.uiTheme)) {
		case "halloween": mode = 1;break;
		case "carol": mode = 2;break;
		default: mode = 0;
		}
		
		ThemeManager.getInstance().setMode(mode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// UI 를 셋팅한다.
		setContentView(R.layout.cover_view);
		AnalyticsManager.getInstance().sendScreen("Cover");
		AnalyticsManager.getInstance().sendHomeScreen();
		
		if(handler==null) {
			handler = new Handler();
		}
		// A sync left running by an earlier cover would otherwise keep this one from leaving.
		ContentSyncCallback.syncing = false;
		
		// theme 적용
		applyUiTheme();
		
		ThemeManager.getInstance().loadCover((ImageView)findViewById(R.id.iv_cover));
		TextView tv_version = (TextView)findViewById(R.id.tv_version);
		// Any failure building the label, such as a null AppConfig.store, is rethrown as an
		// IllegalStateException that ends onCreate.
		try {
			tv_version.setText(AppConfig.store.name() + " v" +AppConfig.appVersion);
		}catch(Exception error) {
			throw new IllegalStateException();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Price sync starts only if no entry in grantResults is a denial (an empty grantResults
		// array also counts as all granted); after a denial the main screen opens without it.
		if (requestCode == PERMISSION_REQUEST_CODE) {
			boolean allPermissionsGranted = true;
			for (int grantResult : grantResults) {
				if (grantResult != PackageManager.PERMISSION_GRANTED) {
					allPermissionsGranted = false;
				}
			}
			if (allPermissionsGranted) {
				new ContentSyncCallback(this).collectBooks().startSync();
			} else {
				launchMainScreen();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// font apply
		Prefs.applyFont(getWindow().getDecorView());
		
		if(!started) {
			started = true;

			// The 800 ms delay keeps the progress dialog from flashing; the dialog is
			// indeterminate and can't be cancelled, so the user waits for DataUpdater to call
			// back.
			if(DataUpdater.needsUpdate(this)) {
				
				// 너무 빨리 보이지 않게 약간 딜레이 준다.
				handler.postDelayed(new Runnable() {
					public void run() {
						// 준비중 dialog 표시하기
						final ProgressDialog dlg = ProgressDialog.show(CoverActivity.this, "", getText(R.string.info_ready_to_start),true,false);
						
						// 업데이트 실행하기 끝나는 걸 기다린다.
						DataUpdater.update(CoverActivity.this, new Runnable() {
							public void run() {
								// The finish callback is posted back through the handler so the
								// dialog dismissal and the patch download start run on the
								// handler's thread, whatever thread DataUpdater calls back on.
								handler.post(new Runnable() {
									public void run() {
										// 준비중 dialog 감추기
										try {if(dlg.isShowing()){dlg.dismiss();}}catch(Exception error){}
										
										// 시작하기
										startPatchDownload();
									}
								});
							}
						});
					}
				}, 800);
				
			}else {
				startPatchDownload();
			}
		}
	}
	
	/**
	 * Does nothing once the activity is finishing; otherwise the screen switch is posted to the
	 * handler, so callers from billing or permission callbacks don't touch the UI directly.
	 */
	private void launchMainScreen() {

		if (isFinishing() == false) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The cover drawable for the current app mode is handed to the agreement
					// screen as its image.
					int cover = AppConfig.appMode == AppConfig.AppMode.SongMode ? R.drawable.cover_song : R.drawable.cover_story;

					Prefs.init(getApplication());
					Intent intent;
					// On NStore the user goes to the agreement screen until the AppConfig.EULA_KEY
					// preference is true; other stores open MainActivity directly.
					if(Billing.getInstance().getStoreType() == Billing.StoreType.NStore) {
						AgreeConfig.prefName = "bodlebookiap_pref";
						AgreeConfig.setMainClass(MainActivity.class);
						AgreeConfig.imageResId = cover;
						if(!Prefs.getBoolean(AppConfig.EULA_KEY, false)){
							intent = new Intent(CoverActivity.this, SSSimpleAgree.class);
						}else {
							intent = new Intent(CoverActivity.this, MainActivity.class);
						}
					} else {
						intent = new Intent(CoverActivity.this, MainActivity.class);
					}
					startActivity(intent);
					// Detaches this activity and its cache-clear callback from the NetworkMonitor
					// singleton before finishing, so the singleton keeps no hold on a finished
					// cover.
					NetworkMonitor.getInstance().setActivity(null);
					NetworkMonitor.getInstance().setCacheClearListener(null);
					finish();
				}
			});
		}
	}
	
	/**
	 * Takes url and checksum from the first key pair present, in order: image, tab_image, then url
	 * with a size check. For example {"url":"a","checksum":"c"} has no size, so optLong gives 0
	 * and the entry is skipped. A missing url or checksum in the last branch throws, is logged,
	 * and that entry alone is dropped. The local path is the url with its store prefix stripped.
	 */
	private static void addDownloadElement(NetworkMonitor.DownloadList list, JSONObject jo) {
		if(jo!=null && list!=null) {
			try {
				String url, checksum;
				boolean hasData = true;
				
				if(jo.has("image") && jo.has("image_checksum")) {
					url = jo.getString("image");
					checksum = jo.getString("image_checksum");
				}else if(jo.has("tab_image") && jo.has("tab_image_checksum")) {
					url = jo.getString("tab_image");
					checksum = jo.getString("tab_image_checksum");
				}else {
					url = jo.getString("url");
					checksum = jo.getString("checksum");
					hasData = jo.optLong("size", 0) > 0;
				}
				
		        if(hasData && url!=null && checksum!=null) {
		        	list.add(url, checksum, DataManager.stripStorePrefix(url), true);
		        }
			}catch(Exception error) {
				Logger.error("CoverActivity", "addDownloadElement", error);
			}
		}
	}
	
	/**
	 * Deletes each direct entry of the data folder; File.delete fails on a non-empty subdirectory,
	 * so those stay.
	 */
	private void clearDownloadCache() {
		File cacheDir = new File(FileHelper.getInstance().resolvePath(AppConfig.dataFolder, ""));
		if(cacheDir.canRead() && cacheDir.isDirectory()) {
			for(File fileDelete : cacheDir.listFiles()){
				fileDelete.delete();
			}
		}
	}
	
	/**
	 * Sends the analytics record tagged with the patch key, and only when the patch returned patch
	 * info.
	 */
	private void applyPatchData() {
		if(NetworkMonitor.getInstance().getPatchInfo() != null) {
			Analytics analytics = Analytics.getInstance();
			analytics.setBookKey(NetworkMonitor.getInstance().getPatchInfo().key);
			analytics.send();
		}
	}
	
	/**
	 * All listeners are set before start() so they are in place when the download runs;
	 * forceUpdate is on and NetworkMonitor's own dialog is off because this screen is the progress
	 * UI.
	 */
	private void startPatchDownload() {
		NetworkMonitor.getInstance().setActivity(this);
		NetworkMonitor.getInstance().setForceUpdate(true);
		
		NetworkMonitor.getInstance().setParseListener(new NetworkMonitor.ParseListener() {
			// Adds book_img for each book in song_list or tale_list whose book_id appears in
			// bookIds; every entry must have book_id and book_img or a JSONException ends the
			// whole parse.
			private void addBookImages(JSONObject json, int[] bookIds, NetworkMonitor.DownloadList list) throws JSONException {
				JSONArray[] bookArrays = new JSONArray[] {
					json.optJSONArray("song_list"),
					json.optJSONArray("tale_list")
				};
				JSONObject book;
				int bookId;
				
				for(JSONArray storeArray : bookArrays) {
					if(storeArray != null) {
						for(int i=0,ic=storeArray.length();i<ic;++i) {
							book = storeArray.getJSONObject(i);
							bookId = book.getInt("book_id");
							for(int j=0;j<bookIds.length;++j) {
								if(bookId == bookIds[j]) {
									addDownloadElement(list, book.getJSONObject("book_img"));	
								}
							}
						}
					}
				}
			}
			
			// Walks the sections in a fixed order: store lists, gift books, playground banners and
			// categories, file-type config entries, recommendations. A JSONException stops the
			// sections after it, entries already added stay in the list, and the method returns
			// true either way.
			public Boolean onParse(String string, String sessionId,
					NetworkMonitor.DownloadList list) {
				
				try {
				    JSONObject json = new JSONObject(string);
				    
				    JSONArray[] storeArrays = new JSONArray[] {
						    json.optJSONArray("store_list"),
				    		json.optJSONArray("tale_store_list")
				    	};
				    // Three gift slots indexed by giftdownload 1 to 3; values outside that range
				    // are ignored. For example giftdownload 2 with include_book_ids [57, 60] puts
				    // 57 into slot 1, only the first id is used, and a later store entry with the
				    // same slot overwrites it.
				    int[] giftBookIds = new int[3];
				    
				    for(JSONArray storeArray : storeArrays) {
				    	if(storeArray != null) {
				    		JSONArray preview;
					    	for(int i=0, ic=storeArray.length(); i<ic; ++i) {
					    		JSONObject jo = storeArray.getJSONObject(i);
					    		// store_img is required: a store entry without it throws and ends
					    		// parsing of every later section.
					    		addDownloadElement(list, jo.getJSONObject("store_img"));
					    		preview = jo.optJSONArray("preview_elements");
					    		if(null != preview) {
						    		for(int idx=0;idx<preview.length();++idx) {
						    			addDownloadElement(list, preview.getJSONObject(idx));
						    		}
					    		}
					    		int giftdownload = jo.optInt("giftdownload", 0);

					    		if (giftdownload > 0 && giftdownload <= giftBookIds.length) {
					    			JSONArray includedIds = jo.optJSONArray("include_book_ids");

					    			if (includedIds != null) {
						    			// An empty include_book_ids array throws here and likewise
						    			// ends the parse.
						    			giftBookIds[giftdownload-1] = includedIds.getInt(0);
					    			}
					    		}
					        }
				    	}
				    }
				    // Runs after both store lists so all gift slots are filled before the books
				    // are matched.
				    addBookImages(json, giftBookIds, list);
				    
				    {// find banner
				    	JSONObject pgb = json.optJSONObject("playground");

				    	if(null != pgb) {
				    		JSONArray bannerList = pgb.optJSONArray("banner_list");
				    		if(null != bannerList) {
				    			for(int idx=0,icnt=bannerList.length();idx<icnt;++idx) {
				    				addDownloadElement(list, bannerList.optJSONObject(idx));
				    			}
				    		}

						    JSONArray categoryList = pgb.optJSONArray("category_list");    
						    if(null != categoryList) {
						    	for(int idx=0,icnt=categoryList.length();idx < icnt; idx++) {
						    		JSONObject sub = categoryList.getJSONObject(idx);
						    		if(sub != null) {
						    			// The category object itself takes the image branch of
						    			// addDownloadElement when it has image keys.
						    			addDownloadElement(list, sub);
						    			
						    			JSONArray rowList = sub.optJSONArray("row_list");
						    			if(rowList != null) {
						    				for(int icntcategory = 0; icntcategory<rowList.length();icntcategory++) {
						    					JSONArray appList = rowList.getJSONObject(icntcategory).optJSONArray("app_list");
						    					if(appList !=null) {
						    						for(int icntapplist = 0; icntapplist < appList.length(); icntapplist++) {
						    							addDownloadElement(list, appList.getJSONObject(icntapplist));
						    						}
						    					}
						    				}
						    			}
						    		}
						    		
						    		// tab image
						    		addDownloadElement(list, new JSONObject(sub, new String[] {"tab_image", "tab_image_checksum"}));
								}
						    }
				    	}
				    }

				    // File-type config values keep their own local path instead of the stripped
				    // url used elsewhere.
				    JSONArray configlist = json.optJSONArray("config");
				    if(configlist !=null) {
				    	RemoteConfig config = new RemoteConfig();
				    	config.load(configlist);

				    	List<String> keylist = config.getKeysOfType("file");
						StoreJson.WebData filedata;

						for(String key: keylist) {
							if((filedata =config.getFile(key)) != null) {
								list.add(filedata.url, filedata.checksum, filedata.localPath, true);
							}
						}
				    }
				    
					// recommend
				    JSONArray recommend = json.optJSONArray("recommend");
				    // Each recommendation must have image with url and checksum; notify_image is
				    // optional. Neither goes through the size check in addDownloadElement.
				    if(null != recommend) {
				    	for(int idx=0, icnt=recommend.length(); idx<icnt; ++idx) {
				    		JSONObject item = recommend.getJSONObject(idx);
				    		JSONObject imgObj = item.getJSONObject("image");
				    		JSONObject notifyObj = item.optJSONObject("notify_image");
				    		list.add(imgObj.getString("url"), imgObj.getString("checksum"), DataManager.stripStorePrefix(imgObj.getString("url")), true);
				    		if(notifyObj!=null) {
					    		list.add(notifyObj.getString("url"), notifyObj.getString("checksum"), DataManager.stripStorePrefix(notifyObj.getString("url")), true);
				    		}
				    	}
				    }
				} catch (JSONException e) {
					Logger.warn("sspatcher", e.toString());
				}
				
				return true;
			}
		});
		
		NetworkMonitor.getInstance().setSyncListener(new NetworkMonitor.SyncListener() {
			public void onComplete() {
				// Both listeners are cleared first so the singleton stops calling back into this
				// activity once the sync is done.
				NetworkMonitor.getInstance().setSyncListener(null);
				NetworkMonitor.getInstance().setParseListener(null);
				DataManager.getInstance().reload(true);
	    		MyAlbumSelection.init(getApplicationContext(), DataManager.getInstance().getSortedOwnedIds());
				// Saves the remote ui_theme, or the built-in default, for applyUiTheme on the next
				// launch.
				Prefs.putString("ui_theme", 
						DataManager.getInstance().
						getConfigManager().
						getStringOrDefault("ui_theme",
							AppConfig.uiTheme));
	    		copyRawResources();
	    		applyPatchData();
	    		
	    		// 컨텐츠 동기화.
				if (ContentSyncCallback.syncing == false) {
					// Without both phone permissions on the SKT store, the dialog leads to the
					// permission request, and onRequestPermissionsResult either starts the price
					// sync or opens the main screen.
					if ((AppConfig.store == Billing.StoreType.SKTStore) && hasPhonePermissions() == false) {
						showPermissionDialog();
					} else {
						// collectBooks must run before startSync because startSync sends the ids
						// it gathered.
						new ContentSyncCallback(CoverActivity.this)
								.collectBooks().startSync();
					}

				}

			}
		});
		
		NetworkMonitor.getInstance().setCacheClearListener(new NetworkMonitor.CacheClearListener() {
			public void onClear() {
				clearDownloadCache();
			}
		});
		
		NetworkMonitor.getInstance().setShowDialog(false);
		NetworkMonitor.getInstance().start();
	}
	
	/**
	 * bundledItemIds, bundledRawIds and bundledFileNames are parallel arrays read at the same idx.
	 * idx still advances when an item is missing. Existing files are never overwritten, and copy
	 * errors are ignored.
	 */
	private void copyRawResources() {
		// Does nothing when no bundled items are configured. An item is copied only if DataManager
		// knows its id, and loadTales runs after the loop even when nothing was copied.
		if(AppConfig.bundledItemIds!=null && AppConfig.bundledItemIds.length > 0) {
			int idx=0;
			for(int itemId : AppConfig.bundledItemIds) {
				StoreItem si = DataManager.getInstance().getItem(itemId);
				if(si!=null) {
					int rawId = AppConfig.bundledRawIds[idx];
					String fname = AppConfig.bundledFileNames[idx];
					String path = FileHelper.getInstance().resolvePath(AppConfig.dataFolder, fname);
					boolean needCopy = true;
					
					if(FileHelper.getInstance().fileExists(AppConfig.dataFolder, fname)) {
						needCopy = false;
					}
					if(needCopy) {
						try {
							InputStream in = getResources().openRawResource(rawId);
							OutputStream out = new FileOutputStream(path);
							// Copies in 10240-byte chunks until read returns -1.
							byte[] buff = new byte[10240];
							int len;
							
							while((len = in.read(buff)) != -1) {
								out.write(buff,0,len);
							}
							
							in.close();
							out.flush();
							out.close();
						} catch (FileNotFoundException e) {
						} catch (IOException e) {
						}
					}
				}
				++idx;
			}
			
			DataManager.getInstance().loadTales();
		}
	}
	
	/**
	 * Below Android M permissions are granted at install time, so the result is true; from M on
	 * both READ_PHONE_STATE and RECEIVE_SMS must be granted.
	 */
	private boolean hasPhonePermissions() {
		boolean isGrantedPhone = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int phoneStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE);
			int smsStatePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS);

			isGrantedPhone = phoneStatePermission == PackageManager.PERMISSION_GRANTED &&
					smsStatePermission == PackageManager.PERMISSION_GRANTED;
		}
		return isGrantedPhone;
	}

	private void showPermissionDialog() {
		// Tells the user to choose 'allow' in the next prompt so purchase history can be restored;
		// the only button starts the request with the code that onRequestPermissionsResult checks.
		new AlertDialog.Builder(this).setMessage("구매내역 복원을 위해 다음 안내창에서 '허락'을 선택해주세요.")
				.setPositiveButton("확인", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityCompat.requestPermissions(CoverActivity.this, new String[]{Manifest.permission
								.READ_PHONE_STATE, Manifest.permission.RECEIVE_SMS}, PERMISSION_REQUEST_CODE);
					}
				}).show();
	}

	/**
	 * Gathers the paid books, asks Billing for their prices, copies the price text into the store
	 * items, and then opens the main screen whether or not the prices came back.
	 */
	private static class ContentSyncCallback implements Billing.PriceListener {
		private CoverActivity activity;

		public ContentSyncCallback(CoverActivity activity) {
			this.activity = activity;
		}

		private List<StoreItem> bookList = new LinkedList<StoreItem>();
		private List<String> bookIds = new LinkedList<String>();
		/**
		 * Static, so it is shared by every callback and every cover instance: startSync sets it,
		 * onSyncFinished clears it, and onCreate resets it.
		 */
		private static boolean syncing = false;

		/**
		 * Keeps only non-free items with a non-empty bookAppId, in store order; each call appends
		 * again, so it is called once per instance.
		 */
		public ContentSyncCallback collectBooks() {
			for (StoreItem item : DataManager.getInstance().getStoreItems()) {
				if (item.free == false && TextUtils.isEmpty(item.bookAppId) == false) {
					bookList.add(item);
					bookIds.add(item.bookAppId);
				}
			}
			return this;
		}

		@Override
		public void onSyncFinished(boolean success, Map<String, Billing.ItemPrice> priceMap) {
			if (priceMap != null) {
				for (StoreItem item : bookList) {
					Billing.ItemPrice price = priceMap.get(item.bookAppId);
					if (price != null) {
						item.priceDesc = price.priceDesc;
					}
				}
			}
			activity.launchMainScreen();
			syncing = false;
		}

		public void startSync() {
			syncing = true;
			Billing.getInstance().loadPrices(activity, bookIds, this);
		}
	}

	
}
