/*
 * Reuses the shared about screen, and each pause sets a fade-in and fade-out transition before the
 * parent's own pause runs.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sspabout.AboutParentActivity;

public class AboutActivity extends AboutParentActivity{
	
	@Override
	protected void onPause() {
		overridePendingTransition(R.anim.activity_fade_in, R.anim.activity_fade_out);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
}
