package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sscoupon.CouponSession;

/**
 * Process-wide settings as public mutable statics. Any class may change them at any time.
 */
public class AppConfig2 {

	static public final int SCREEN_WIDTH_1024 = 1024;
	static public final int SCREEN_WIDTH_960 = 960;
	static public final int SCREEN_WIDTH_768 = 768;
	static public final int SCREEN_WIDTH_640 = 640;

	static public final int MAX_IMAGE_SIZE = 2048;

	static public boolean downloadEnabled = true;
	static public boolean openStoreFirst = false;	
	static public String text = "";
	static public boolean flagD = true;	
	static public boolean flagE = true;
	static public boolean flagF = true;
	
	static public CouponSession coupon = null; 
	
	// Screen values written by AppBootstrap: countM/countN = real screen width/height in px,
	// scale = long side/1024, densityScale = min(long/1024, short/768), ratioQ = long/960,
	// ratioR = min(long/960, short/640), ratioS = long/2048.
	static public int countM = 0;
	static public int countN = 0;	
	
	static public float scale = 1;
	static public float densityScale = 1;
	
	static public float ratioQ = 1;
	static public float ratioR = 1;
	static public float ratioS = 1;
	
	static public boolean flagT = false;
}
