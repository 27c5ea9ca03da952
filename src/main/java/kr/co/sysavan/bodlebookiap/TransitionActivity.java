/*
 * Base activity that applies the app's preference settings on create, start and resume, and locks
 * the screen to sensor landscape. Whenever it pauses, it asks for fade animations.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;

/**
 * 액티비티 간에 트랜지션 주기 위해 필요한 액티비티
 */
public class TransitionActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Prefs.applyToActivity(this);
        // SCREEN_ORIENTATION_SENSOR_LANDSCAPE exists from API 9 (GINGERBREAD), hence the version
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
    }


    @Override
    protected void onPause() {
        // After super.onPause, fade-in and fade-out animations are requested for the pending
        // activity transition.
        super.onPause();

        // 끝나기전
        overridePendingTransition(AppResources.AnimIds.activity_fade_in, AppResources.AnimIds.activity_fade_out);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // 들어왔을 때
        Prefs.applyToActivity(this);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // 시작할때
        Prefs.applyToActivity(this);
    }
}
