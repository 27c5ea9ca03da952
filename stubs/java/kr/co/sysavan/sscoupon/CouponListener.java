// Stand-in for the maker's coupon service library (kr.co.sysavan.sscoupon): what the coupon entry
// view reports back. The stand-in has no web page, so the view argument is null.
package kr.co.sysavan.sscoupon;

public interface CouponListener {
    /** The entry view closed. */
    void onClosed();

    /** A link in the service's page; true when the app handled it. */
    boolean onUrlLoading(SSCouponWebView view, String scheme, String uri);

    /** A code was accepted by the service; result is its answer. */
    boolean onCouponUsed(SSCouponWebView view, CouponRepository.Coupon coupon, String result);
}
