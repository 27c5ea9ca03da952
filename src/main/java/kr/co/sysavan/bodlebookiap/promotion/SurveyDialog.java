package kr.co.sysavan.bodlebookiap.promotion;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 설문 페이지를 전체 화면 WebView로 보여 주는 다이얼로그. Back closes it.
 */
public class SurveyDialog extends Dialog
{
	private String url;

	public SurveyDialog(final Context context)
	{
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
	}

	public void setUrl(final String url)
	{
		this.url = url;
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		final WebView webView = new WebView(getContext());
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);
		if (url != null)
			webView.loadUrl(url);
	}
}
