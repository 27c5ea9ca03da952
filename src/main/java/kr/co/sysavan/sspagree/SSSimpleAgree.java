package kr.co.sysavan.sspagree;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Simple agreement screen: the service and privacy texts over AgreeConfig.imageResId, and an
 * agree button. Agreeing keeps "eula" = true in the AgreeConfig.prefName preferences (the app's
 * AppConfig.EULA_KEY) and opens AgreeConfig's main class.
 */
public class SSSimpleAgree extends Activity
{
    /** Same key as the app's AppConfig.EULA_KEY. */
    public static final String EULA_KEY = "eula";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AgreeResourceIds.AgreeLayoutIds.simple_agree);

        View root = findViewById(AgreeResourceIds.AgreeViewIds.agree_root);
        if (root != null && AgreeConfig.imageResId != 0) {
            root.setBackgroundResource(AgreeConfig.imageResId);
        }
        TextView service = (TextView) findViewById(AgreeResourceIds.AgreeViewIds.tv_service);
        if (service != null) {
            service.setText(readRawResource(AgreeResourceIds.AgreeTextIds.simple_service));
        }
        TextView privacy = (TextView) findViewById(AgreeResourceIds.AgreeViewIds.tv_privacy);
        if (privacy != null) {
            privacy.setText(readRawResource(AgreeResourceIds.AgreeTextIds.simple_privacy));
        }

        View.OnClickListener agree = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agree();
            }
        };
        View button = findViewById(AgreeResourceIds.AgreeViewIds.btn_agree);
        if (button != null) {
            button.setOnClickListener(agree);
        }
        View imageButton = findViewById(AgreeResourceIds.AgreeViewIds.ibtn_agree);
        if (imageButton != null) {
            imageButton.setOnClickListener(agree);
        }
    }

    private void agree() {
        getSharedPreferences(AgreeConfig.prefName, Context.MODE_PRIVATE).edit()
                .putBoolean(EULA_KEY, true)
                .commit();
        if (AgreeConfig.getMainClass() != null) {
            startActivity(new Intent(this, AgreeConfig.getMainClass()));
        }
        finish();
    }

    private String readRawResource(int resId) {
        try {
            InputStream input = getResources().openRawResource(resId);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = input.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            input.close();
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        }
    }
}
