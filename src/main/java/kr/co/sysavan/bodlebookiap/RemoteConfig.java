/*
 * Holds string key/value settings loaded from a JSON array of objects with "k", "v" and optional
 * "vt" fields. load replaces both maps: values holds every key, valueTypes only keys that carried
 * a type. Getters read values by key and add integer parsing, defaults, comma lists, and parsing
 * of "file"-typed entries as StoreJson.WebData. getKeysOfType filters keys by their type, ignoring
 * case.
 */
package kr.co.sysavan.bodlebookiap;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.sspatcher.Logger;

public class RemoteConfig
{
    static final String TAG = "ConfigMap";

    @Deprecated
    public static class ValueType
    {
        public static final int ONE = 1;
        public static final int TWO = 2;
    };

    @Deprecated
    public static final String STORE_MARK = "store_mark";
    public static final String SHOW_CAROL_NOTICE = "show_carol_notice";
    public static final String KAKAO_GIFT_PREFIXES = "kakaogiftprefixes";
    public static final String UI_THEME = "ui_theme";

    /**
     * Every loaded key; an entry without "v" is stored as an empty string.
     */
    protected HashMap<String, String> values = new HashMap<String, String>();
    /**
     * Only keys whose entry had "vt"; a subset of the keys in values.
     */
    protected HashMap<String, String> valueTypes = new HashMap<String, String>();

    // [s] getters
    
    public boolean containsKey(String name) 
    {
        return this.values.containsKey(name);
    }
    
    public int getInt(String name) 
    {
        String valueStr = this.values.get(name);
        // Throws NumberFormatException when the key is absent, since parseInt gets null, or when
        // the value is not an integer.
        return Integer.parseInt(valueStr);
    }
    
    public int getIntOrDefault(String name, int defValue) 
    {
        String valueStr = this.values.get(name);
        // Only presence is checked: an entry loaded without "v" holds "" and still throws here
        // instead of returning the default.
        return (valueStr != null) ? getInt(name) : defValue;
    }
    
    public String getString(String name) 
    {
        return this.values.get(name);
    }
    
    public String getStringOrDefault(String name, String defValue) 
    {
        String valueStr = this.values.get(name);
        return (valueStr != null) ? valueStr : defValue;
    }
    
    public String[] getStringArray(String name) 
    {
        String raw = getString(name);
        String[] array;
        if (raw == null) {
            array = new String[0];
        } 
        else {
            // Splitting " a, b ,c" gives "a", "b", "c"; trailing empty parts are dropped by split,
            // so "a,b," gives two entries, while an empty value gives one empty entry.
            array = raw.split(",");
            for (int i = 0; i < array.length; i++) {
                array[i] = array[i].trim();
            }
        }
        return array;
    }

    public StoreJson.WebData getFile(String key){
        // Returns null when the key is not typed "file" in any case, has no value, or holds
        // invalid JSON, which is logged.
        if("file".equalsIgnoreCase(valueTypes.get(key))){
            String config = getStringOrDefault(key, null);
            if(config != null){
                try {
                    JSONObject jo = new JSONObject(config);
                    return StoreJson.WebData.fromJson(jo);
                }catch(JSONException e){
                    Logger.error(TAG, "", e);
                }
            }
        }

        return null;
    }

    /**
     * ValueTypes 중 인자로 지정된 타입과 일치하는 Key 들만 가져온다.
     *
     * @param valueType 값 타입
     * @return 일치하는 Key 의 목록
     */
    public ArrayList<String> getKeysOfType(String valueType) {
        ArrayList<String> keys = new ArrayList<String>();
        // The order of the returned keys follows HashMap iteration and is not fixed.
        for (Map.Entry<String, String> entry: this.valueTypes.entrySet()) {
            if (valueType.equalsIgnoreCase(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }
    // [e] getters
    
    public void load(JSONArray kvs) 
    {
        // Both maps are cleared first, so keys missing from the new array no longer exist after
        // loading.
        values.clear();
        valueTypes.clear();

        for (int i = 0; i < kvs.length(); i++)
        {
            // Each entry is guarded on its own: an entry without "k" or not an object is logged
            // and skipped while the rest still load.
            try 
            {
                final JSONObject kv = kvs.getJSONObject(i);
                if (kv != null) 
                {
                    String key = kv.getString("k");
                    String value = kv.optString("v", "");
                    String valueType = kv.optString("vt", null);

                    // A repeated key keeps the last value; if the later entry has no "vt", the
                    // earlier type stays in valueTypes.
                    values.put(key, value);
                    if(valueType != null)
                        valueTypes.put(key, valueType);

                    Logger.debug(TAG, String.format("%s = %s", key, value));
                }
            } 
            catch (Exception e)
            {
                Log.e(TAG, "", e);
            }
        }

    }
}
