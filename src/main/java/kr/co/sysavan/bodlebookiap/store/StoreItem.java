/*
 * Models one store entry parsed from a JSON object, together with ownership and display flags
 * derived during parsing. The JSON constructor reads required keys with get*, so a missing one
 * throws JSONException, and reads optional keys with opt* defaults. It then overrides the state
 * for items outside the current country and for bundled item ids. The int constructor only sets
 * itemId and the defaults. The store list and row code read owned, free, itemState and packageType
 * to decide which items show and how wide each tile is.
 */
package kr.co.sysavan.bodlebookiap.store;

import java.util.ArrayList;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.StoreJson;
import kr.co.sysavan.sspatcher.FileHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreItem
{
  public int bookId;
  public String bookAppId;
  public String price;
  public String priceDesc;
  public String imgRoot;
  public int packageType;
  public int itemMark; // 아이템 표시 플래그
  public int itemState; // 아이템 판매 상태
  public int priceState; // 아이템 할인 상태
  public ArrayList<StoreJson.WebData> previewElements;
  public boolean owned;
  public boolean free;
  private String storeImagePath; // 상점용 아이콘
  public ArrayList<Integer> includedBookIds;
  public StoreJson.WebData boughtImage;
  public int itemId;
  public int giftDownload;
  public boolean downloadable;
  public double condVersion;
  public String featureText;
  public String discountText;
  private String itemName;
  private String dialogFeatureText;

  public StoreItem(JSONObject itemData) throws JSONException
  {
    owned = false;
    free = false;
    includedBookIds = new ArrayList<Integer>();
    previewElements = new ArrayList<StoreJson.WebData>();
    giftDownload = 0;
    downloadable = false;
    condVersion = 0;

    bookId = itemData.getInt("book_id");
    String bookAppIdCheck = itemData.optString(AppConfig.bookAppIdKey);
    if (bookAppIdCheck != null) {
      bookAppId = bookAppIdCheck;
    } else {
      bookAppId = itemData.getString("book_app_id");
    }
    price = itemData.getString("book_price");
    priceDesc = itemData.getString("book_price_desc");
    // Only a price string of exactly "0" (letter case ignored) makes the item free; "0.00" does
    // not.
    free = price.equalsIgnoreCase("0");
    imgRoot = itemData.getString("book_img_root");
    packageType = itemData.getInt("is_pkg_item");
    itemMark = itemData.getInt("item_mark");
    itemState = itemData.getInt("item_state");
    // 국가에 따라 하나도 표시되지 않게 하기
    if (!isIncludedCountry(itemData.optString("include_country"), itemData.optString("exclude_country"))) {
      // 2 equals ItemKind.KIND_TWO, the state StoreItemList skips, so the item is not listed.
      itemState = 2;
    }
    priceState = itemData.getInt("price_state");

    itemName = itemData.optString("item_name", "");
    // Only the local path of the store image is kept; getImagePath resolves it through FileHelper.
    storeImagePath = StoreJson.WebData.fromJson(itemData.getJSONObject("store_img")).localPath;
    boughtImage = StoreJson.WebData.fromJson(itemData.getJSONObject("store_bought_img"));
    giftDownload = itemData.optInt("giftdownload", 0);
    // A positive giftdownload makes the item not downloadable; 0 or a missing key leaves it
    // downloadable.
    downloadable = (giftDownload <= 0);
    try {
      // A non-numeric cond_version leaves condVersion at 0.
      condVersion = Double.parseDouble(itemData.optString("cond_version", "0"));
    } catch (Exception ex) {
      // default 0;
    }

    // With logging enabled, an app id containing include_paid_item in any letter case is treated
    // as owned.
    if (AppConfig.logEnabled && bookAppId.toLowerCase().contains("include_paid_item")) {
      owned = true;
    }
    if (AppConfig.bundledItemIds != null && AppConfig.bundledItemIds.length > 0) {
      for (int screenSize : AppConfig.bundledItemIds) {
        // A bookId listed in AppConfig.bundledItemIds becomes owned, free, hidden and not
        // downloadable; the loop stops at the first match.
        if (bookId == screenSize) {
          owned = true;
          free = true;
          itemState = ItemKind.KIND_TWO;
          downloadable = false;
          break;
        }
      }
    }
    // include_book_ids is required; an empty array leaves includedBookIds empty.
    JSONArray includedBookJsons = itemData.getJSONArray("include_book_ids");
    for (int i = 0; i < includedBookJsons.length(); i++) {
      includedBookIds.add(includedBookJsons.getInt(i));
    }

    // preview_elements is optional; without it, previewElements stays empty.
    JSONArray previewElemJsons = itemData.optJSONArray("preview_elements");
    if (previewElemJsons != null)
      for (int i = 0; i < previewElemJsons.length(); i++)
        previewElements.add(StoreJson.WebData.fromJson(previewElemJsons.getJSONObject(i)));

    featureText = itemData.optString("feature_text");
    discountText = itemData.optString("discount_text");
    dialogFeatureText = itemData.optString("dialog_feature_text");
  }

  /**
   * Sets only itemId on top of the defaults; bookId stays 0 and the string fields stay null.
   */
  public StoreItem(int itemId)
  {
    owned = false;
    free = false;
    includedBookIds = new ArrayList<Integer>();
    previewElements = new ArrayList<StoreJson.WebData>();
    giftDownload = 0;
    downloadable = false;
    condVersion = 0;

    this.itemId = itemId;
  }

  /**
   * An include match wins over an exclude match, and the item shows when neither mentions
   * AppConfig.country. Fields are lowercased before matching, so only a lowercase
   * country can match.
   */
  private boolean isIncludedCountry(String includedCountry, String excludedCountry)
  {
    if (includedCountry != null && includedCountry.toLowerCase().contains(AppConfig.country))
      return true;
    if (excludedCountry != null && excludedCountry.toLowerCase().contains(AppConfig.country))
      return false;
    return true;
  }

  public String getImagePath()
  {
    return FileHelper.getInstance().getInternalPath(storeImagePath);
  }

  public String getItemName()
  {
    return itemName;
  }

  public String getDialogFeatureText()
  {
    return dialogFeatureText;
  }

  /**
   * Values compared with itemState; KIND_TWO marks items hidden from the store list.
   */
  public class ItemKind
  {
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_THREE = 3;
  }

  public class ItemFlags
  {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_FOUR = 4;
  }

  public class LegacyItemFlags
  {
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    @Deprecated
    public static final int FLAG_FOUR = 4;
    @Deprecated
    public static final int FLAG_EIGHT = 8;
  }
}
