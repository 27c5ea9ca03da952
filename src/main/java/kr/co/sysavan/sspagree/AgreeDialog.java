/*
 * Shows a terms-agreement screen inside a caller-supplied parent and reports whether the user
 * accepted. The constructor inflates the layout, attaches it to the parent, and fills two text
 * views from raw resources. The OK button is enabled only while both checkboxes are ticked. OK
 * (with both ticked) or Cancel calls the listener, then detaches the layout. setListener must be
 * called before the user can tap either button, because both handlers call the listener without a
 * null check.
 */
package kr.co.sysavan.sspagree;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class AgreeDialog
{
    /**
     * Root of the inflated layout. The same instance is added to and removed from parentView.
     */
    private RelativeLayout agreeLayout = null;
    private Application application = null;
    private ViewGroup parentView = null;
    
    /**
     * Receives true from OK and false from Cancel. It is set through setListener.
     */
    ResultListener listener = null;
    
    public static interface ResultListener {
        public void onResult(boolean agree);
    }
    
    public AgreeDialog( final Activity activity, ViewGroup parentView ) {
        // Inflating with a null root leaves the layout params unset until addView below supplies
        // the parent's defaults.
        agreeLayout = (RelativeLayout) ( (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) )
            .inflate(AgreeResourceIds.AgreeLayoutIds.agree, null);
        this.parentView = parentView;
        parentView.addView(agreeLayout);
        // This must run before the readRawResource calls below, because that method reads
        // resources through the application field.
        setApplication(activity.getApplication());
        
        TextView serviceText = (TextView) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.service_text);
        if (serviceText != null) {
            serviceText.setText(readRawResource(AgreeResourceIds.AgreeTextIds.service));
        }
        TextView privacyText = (TextView) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.privacy_text);
        if (privacyText != null) {
            privacyText.setText(readRawResource(AgreeResourceIds.AgreeTextIds.privacy));
        }
        // Both checkboxes are used without null checks, so the layout must contain both IDs.
        final CheckBox serviceCheck = (CheckBox) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.check_service_policy);
        final CheckBox privacyCheck = (CheckBox) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.check_privacy_policy);
        
        final Button okButton = (Button) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.button_ok);
        final Button cancelButton= (Button) agreeLayout.findViewById(AgreeResourceIds.AgreeViewIds.button_cancel);
        
        serviceCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The two checkbox handlers share the same rule. OK is enabled only when both
                // boxes are ticked, and unticking either one disables it again.
                if (serviceCheck.isChecked() && privacyCheck.isChecked()) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });
        
        privacyCheck.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (serviceCheck.isChecked() && privacyCheck.isChecked()) {
                    okButton.setEnabled(true);
                } else {
                    okButton.setEnabled(false);
                }
            }
        });
        
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // The tick state is checked again at tap time, so OK never reports agreement
                    // unless both boxes are ticked.
                    if (serviceCheck.isChecked() && privacyCheck.isChecked()) {
                        okButton.setEnabled(true);
                        listener.onResult(true);
                        // The listener runs before removal, so it still sees the agreement layout
                        // attached to the parent.
                        AgreeDialog.this.parentView.removeView(agreeLayout);
                    } else {
                        okButton.setEnabled(false);
                        // Instead of closing, a short toast asks the user to agree to all terms.
                        Toast.makeText(activity.getApplicationContext(), "모든 약관의 동의하여야합니다.", Toast.LENGTH_SHORT).show();
                    }
                }});
        }
        
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    // Cancel reports false whatever the checkboxes show, and closes the screen.
                    listener.onResult(false);
                    AgreeDialog.this.parentView.removeView(agreeLayout);
                }});
        }
        
    }
    
    /**
     * Reads a whole raw resource and decodes it with the platform default charset. Returns null
     * on any exception or for empty content.
     */
    private String readRawResource(int resId) {
        String result = null;
        try {
            InputStream input = application.getResources().openRawResource(resId);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The resource is read in 4096-byte chunks until read() returns -1.
            byte[] buf = new byte[4096];
            int read;
            while ((read = input.read(buf)) != -1) {
                output.write(buf, 0, read);
            }
            input.close();
            result = new String(output.toByteArray());
        } catch (Exception e) {
        }
        return (result == null || result.length() == 0 ? null : result);
    }
    
    private void setApplication(Application app) {
        application = app;
    }
    
    public void setListener(ResultListener listener) {
        this.listener = listener;
    }
}
