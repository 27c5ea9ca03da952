// Stand-in for the maker's coupon service library (kr.co.sysavan.sscoupon): how the coupon entry
// view is opened from the app.
package kr.co.sysavan.sscoupon;

public class CouponOptions {
    boolean showTitle = true;
    String campaign;
    CouponListener listener;

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setCampaign(String campaign) {
        this.campaign = campaign;
    }

    public void setListener(CouponListener listener) {
        this.listener = listener;
    }
}
