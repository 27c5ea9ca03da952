/*
 * Builds a link URL on a custom scheme out of URL-encoded query parameters and sends it as an
 * ACTION_SEND intent. sendLink adds type=link; sendAppLink adds type=app plus a metainfo parameter
 * holding JSON. The urlBuilder string field is reset at the start of each send and then extended
 * by appendParam and appendMetaInfo, so sends on one instance must not interleave.
 * isKakaoLinkAvailable asks once whether any activity handles the scheme and keeps the answer in a
 * static field for the rest of the process.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KakaoLinkSender {
  	
    /**
     * getInstance keeps the first context it is given, and later contexts are ignored.
     */
    private static KakaoLinkSender instance = null;

    private Context context;
    private String urlBuilder;
    
    private static String API_VERSION = "2.0";
    private static String SCHEME_URL = "kakaolink://sendurl";
    private static Charset UTF8_CHARSET=Charset.forName("UTF-8");
    private static String UTF8_NAME= UTF8_CHARSET.name();
    /**
     * Null until the first availability check. It is static, so every instance shares the cached
     * answer.
     */
    private static Boolean available =null;

    public KakaoLinkSender(Context context) {        
        this.context = context;
        this.urlBuilder = buildBaseUrl();
    }

    public static KakaoLinkSender getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
	    return instance = new KakaoLinkSender(context);
	}

    private void startSendActivity(Activity activity, String urlBuilder) {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(urlBuilder));
        activity.startActivity(intent);
    }

    /**
     * Each pair ends with '&', and URLEncoder turns spaces into '+', e.g. "a b" under msg becomes
     * "msg=a+b&". If encoding fails, the parameter is left out.
     */
    private void appendParam(String key, String value) {
        try {
            String encodeValue = URLEncoder.encode(value, UTF8_NAME);
            this.urlBuilder += key + "=" + encodeValue + "&";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces {"metainfo":[{...},...]}, URL-encoded, as the last parameter with no trailing '&'.
     * A null list throws NullPointerException in the loop.
     */
    private void appendMetaInfo(ArrayList<Map<String, String>> metaInfoList) {
        this.urlBuilder += "metainfo" + "=";
        JSONObject metaDic = new JSONObject();
        JSONArray metaInfo = new JSONArray();
        try {
            for (Map<String, String>metaInfoDic : metaInfoList) {
                JSONObject dic = new JSONObject();
                for (String key : metaInfoDic.keySet()) {
                    String value = metaInfoDic.get(key);
                    dic.put(key, value);
                }
                metaInfo.put(dic);
            }
            metaDic.put("metainfo", metaInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            String jsonString = URLEncoder.encode(metaDic.toString(), UTF8_NAME);
            this.urlBuilder += jsonString;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * A whitespace-only string counts as empty.
     */
    private boolean isEmpty(String str) {
        return (str == null || str.trim().length() == 0);
    }

    private String buildBaseUrl() {
        return SCHEME_URL + "?";
    }

    /**
     * Throws IllegalArgumentException when any argument is empty. An encoding name Charset.forName
     * does not know throws an unchecked exception before any URL is built.
     */
    public void sendLink(Activity activity, String url, String msg, String appId, String appVer, String appName, String encoding) {
        if (isEmpty(url) || isEmpty(msg) || isEmpty(appId) || isEmpty(appVer) || isEmpty(appName) || isEmpty(encoding)) {
            throw new IllegalArgumentException();
        }

        try {
            if(UTF8_CHARSET.equals(Charset.forName(encoding))){        	
                msg= new String(msg.getBytes(encoding), UTF8_NAME);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        this.urlBuilder = buildBaseUrl();
        appendParam("url", url);
        appendParam("msg", msg);
        appendParam("apiver", API_VERSION);
        appendParam("appid", appId);
        appendParam("appver", appVer);
        appendParam("appname", appName);
        appendParam("type", "link");
        startSendActivity(activity, this.urlBuilder);
    }

    /**
     * Same checks and parameters as sendLink, except type=app, followed by the metainfo JSON.
     */
    public void sendAppLink(Activity activity, String url, String msg, String appId, String appVer, String appName, String encoding,
                            ArrayList<Map<String, String>> metaInfoList) {
        if (isEmpty(url) || isEmpty(msg) || isEmpty(appId) || isEmpty(appVer) || isEmpty(appName) || isEmpty(encoding)) {
            throw new IllegalArgumentException();
        }

        try {
            if(UTF8_CHARSET.equals(Charset.forName(encoding))){        	
                msg= new String(msg.getBytes(encoding), UTF8_NAME);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        this.urlBuilder = buildBaseUrl();
        appendParam("url", url);
        appendParam("msg", msg);
        appendParam("apiver", API_VERSION);
        appendParam("appid", appId);
        appendParam("appver", appVer);
        appendParam("appname", appName);
        appendParam("type", "app");
        appendMetaInfo(metaInfoList);
        startSendActivity(activity, this.urlBuilder);
    }

    public boolean isKakaoLinkAvailable() {
    	if(available!=null){
    		return available;
    	}
        // Matches on the bare scheme URL with no query. Only default-category activities count.
        Uri uri = Uri.parse(SCHEME_URL);
        Intent intent = new Intent(Intent.ACTION_SEND, uri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // A null result is cached as unavailable, just like an empty list.
        if (list == null) {
            available =false;
        }else{
            available= list.size() > 0;        	
        }
        
        return available; 
    }
}
