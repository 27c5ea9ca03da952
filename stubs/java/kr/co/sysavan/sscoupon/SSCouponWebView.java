// Stand-in for the maker's coupon service library (kr.co.sysavan.sscoupon): the service's page
// view type named by CouponListener.
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.webkit.WebView;

public class SSCouponWebView extends WebView {
    public SSCouponWebView(Context context) {
        super(context);
    }
}
