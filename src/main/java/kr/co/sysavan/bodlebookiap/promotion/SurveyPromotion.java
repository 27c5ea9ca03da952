/*
 * Reads a survey URL from RemoteConfig under "survey_url" and opens it in a SurveyDialog. isValid
 * must return true before showSurvey is called, because isValid is the only place that stores the
 * URL. Calling showSurvey first passes a null URL to the dialog.
 */
package kr.co.sysavan.bodlebookiap.promotion;

import android.content.Context;
import android.text.TextUtils;

import kr.co.sysavan.bodlebookiap.RemoteConfig;
import kr.co.sysavan.sspatcher.Logger;

/**
 * 설정에 지정된 설문지 URL을 열어 주는 프로모션
 * 
 */
public class SurveyPromotion {
	private static final String TAG = "SurveyPromotion";
	private static final String SURVEY_URL_KEY = "survey_url";
	private String url;
	private RemoteConfig config;


	public SurveyPromotion(final RemoteConfig config) {
		this.config = config;
	}

	public void showSurvey(final Context context) {
		final SurveyDialog surveyDialog = new SurveyDialog(context);
		surveyDialog.setUrl(this.url);
		surveyDialog.show();
	}

	/**
	 * 설문 URL이 설정되어 있는지 검사한다.
	 */
	public boolean isValid() {
		if(this.config == null) {
			Logger.debug(TAG, "config is null");
			return false;
		}
		// A missing key yields "", which the emptiness check below rejects.
		url = this.config.getStringOrDefault(SURVEY_URL_KEY, "");
		if(TextUtils.isEmpty(this.url)) {
			Logger.debug(TAG, "URL is null or empty");
			return false;
		}
		return true;
	}
}
