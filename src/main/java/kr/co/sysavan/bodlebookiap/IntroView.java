/*
 * Forwards every launch, with all its extras, to CoverActivity and finishes itself, so
 * notification and push data reach the cover and Back never returns here.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Launcher activity and the target of notifications and pushes: goes on to the cover, which
 * syncs the content and then opens the main screen.
 */
public class IntroView extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, CoverActivity.class);
        // getExtras returns null when the launching intent carries no extras, so the copy is
        // skipped then.
        if (getIntent() != null && getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        startActivity(intent);
        finish();
    }
}
