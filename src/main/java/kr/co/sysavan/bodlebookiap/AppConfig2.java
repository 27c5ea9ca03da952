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
	static public String noticeText = "";
	static public boolean flagD = true;	
	static public boolean flagE = true;
	static public boolean flagF = true;
	
	static public CouponSession coupon = null; 
	
	// Screen values written by AppBootstrap: screenWidth/screenHeight = real screen width/height in px,
	// scale = long side/1024, fitScale = min(long/1024, short/768), scale960 = long/960,
	// fitScale960 = min(long/960, short/640), scale2048 = long/2048.
	static public int screenWidth = 0;
	static public int screenHeight = 0;	
	
	static public float scale = 1;
	static public float fitScale = 1;
	
	static public float scale960 = 1;
	static public float fitScale960 = 1;
	static public float scale2048 = 1;
	
	static public boolean flagT = false;
}
