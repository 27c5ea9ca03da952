/*
 * Holds one book's store entry parsed from JSON: its id, the download descriptors for the cover
 * image and the book data, and flags telling whether each is present locally. The constructor sets
 * the flags once, and download code updates them through the setters.
 */
package kr.co.sysavan.bodlebookiap.ui;

import java.io.File;

import kr.co.sysavan.bodlebookiap.DataManager;
import kr.co.sysavan.bodlebookiap.StoreJson;
import kr.co.sysavan.sspatcher.FileUtils;
import kr.co.sysavan.sspatcher.Logger;

import org.json.JSONObject;

public class BookItem {
	private static final String TAG = "AlbumItem";

	private StoreJson.WebData imageInfo;
	public StoreJson.WebData dataInfo;

	private boolean imageDownloaded = false;
	private boolean dataDownloaded = false;

	public int bookId;

	public BookItem(JSONObject taleJson) {
		// Any parse failure is only logged. Fields assigned before the failure keep their values
		// and the rest keep their defaults, such as bookId 0 when book_id itself is missing.
		try {
			bookId = taleJson.getInt("book_id");
			imageInfo = StoreJson.WebData.fromJson(taleJson.getJSONObject("book_img"));
			// Rewrites the descriptor's stored path to an absolute internal-storage path, which
			// getImagePath then returns.
			imageInfo.localPath = FileUtils.getInternalFile(imageInfo.localPath).getAbsolutePath();
			// The image counts as downloaded only when the local file's byte length equals the
			// declared size. A missing file reads as length 0.
			imageDownloaded =new File(imageInfo.localPath).length() == imageInfo.size;
			dataInfo = StoreJson.WebData.fromJson(taleJson.getJSONObject("book_data"));
			// Book data counts as present when DataManager reports it unlocked by purchase; no
			// local file is checked.
			dataDownloaded = DataManager.getInstance().isUnlockedByPurchase(this);
		}
		catch (Exception e) {
			Logger.debug(TAG, e.toString());
		}
	}

	public String getImagePath() { return imageInfo.localPath; }

	public void setImageDownloaded(boolean imageDownloaded) { this.imageDownloaded = imageDownloaded; }

	public String getImageUrl() { return imageInfo.url; }

	public void setDataDownloaded(boolean dataDownloaded){ this.dataDownloaded = dataDownloaded; }

	public boolean isImageDownloaded() { return imageDownloaded; }

	public boolean isDataDownloaded() { return dataDownloaded; }
}
