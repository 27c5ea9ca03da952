// Stand-in for the maker's coupon service library (kr.co.sysavan.sscoupon): a pending coupon entry
// the app shows at start (AppConfig.coupon).
package kr.co.sysavan.sscoupon;

public class CouponSession {
    CouponListener listener;

    public void setListener(CouponListener listener) {
        this.listener = listener;
    }
}
