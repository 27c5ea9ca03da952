/*
 * Simple holders for store JSON data. Only WebData has parsing logic: it reads a URL, a checksum
 * and a size from a JSONObject and derives a local path from the URL.
 */
package kr.co.sysavan.bodlebookiap;

import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class StoreJson {
    public static class WebData {
        public String url;
        public String checksum;
        public int size = 0;
        public String localPath;

        public static WebData fromJson(JSONObject json) {
            // Uses the default field names "url", "checksum" and "size".
            return fromJson(json, "url", "checksum", "size");
        }

        public static WebData fromJson(JSONObject json, String urlField, String checksumField, String sizeField) {
            WebData result = new WebData();
            // Only a null sizeField falls back to a default; null url or checksum field names are
            // not replaced.
            if (sizeField == null) {
                sizeField = "size";
            }

            try {
                // url and checksum are required, and size is optional (0 when absent). Fields are
                // filled in order, so a failure leaves a partial object. For example, with a url
                // but no checksum, url is set while checksum and localPath stay null and size
                // stays 0.
                result.url = json.getString(urlField);
                result.checksum = json.getString(checksumField);
                result.size = json.optInt(sizeField, 0);
                result.localPath = DataManager.stripStorePrefix(result.url);
            } catch (JSONException e) {
                Logger.exception("WebData", "", e);
                return result;
            }

            return result;
        }
    }

    public static class StringPair {
        public String first;
        public String second;
    }

    public static class IntPair {
        public int first = 0;
        public int second = 0;
    }

    public static class ItemInfo {
    public String title;
    public String url;
    public String description;
    public String imageUrl;
}

}
