// Stand-in for the maker's push library (kr.co.sysavan.sspush): a scheduled local push as kept by
// SSLocalPush.
package kr.co.sysavan.sspush;

import org.json.JSONObject;

public class LocalPushInfo {
    private final JSONObject data;

    LocalPushInfo(JSONObject data) {
        this.data = data;
    }

    public JSONObject getData() {
        return data;
    }
}
