/*
 * Shows a full-screen translucent promotion dialog with a share button and a close button, then
 * scales its body to fit the screen. The share button first runs the listener passed to the
 * constructor and then dismisses the dialog. The close button only dismisses. Each run of onCreate
 * logs a "show_dialog" share action through SharePromotion.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.AppResources;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

public class EventDialog extends Dialog
{
	private View.OnClickListener onShareListener;

	public EventDialog(final Context context, final View.OnClickListener onShareListener) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.onShareListener = onShareListener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutIds.event_dialog);

		findViewById(AppResources.ViewIds.btn_event_dialog_share_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				onShareListener.onClick(v);
				dismiss();
			}
		});
		SharePromotion.logShareAction("show_dialog");

		findViewById(AppResources.ViewIds.btn_event_dialog_close_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				dismiss();
			}
		});

		// Both sides are divided by the same 960 design size and the smaller ratio is kept, so the
		// body fits on both axes without being stretched. For example, 1920x1080 gives min(2.0,
		// 1.125) = 1.125.
		final float scale = Math.min(AppConfig.screenWidth / 960.0f, AppConfig.screenHeight / 960.0f);

		LayoutScaler.scaleView(scale, findViewById(AppResources.ViewIds.rl_body), true);
	}

}
