/*
 * Builds the view for an image popup: create decodes the popup's image file and returns null when
 * there is none, the constructor sizes the view and stacks the image under touch areas, and
 * setButtonListener attaches a click handler to the area built from a given ButtonSpec.
 */
package kr.co.sysavan.sspatcher.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.sspatcher.NetworkMonitor;

/**
 * Shows an image popup of the patcher: the image, with a transparent touch area over each button
 * of the popup's layout. It carries RelativeLayout.LayoutParams of the popup's size, scaled by the
 * screen density.
 */
public class PopupView extends RelativeLayout {
    /**
     * Keyed by the ButtonSpec instance itself; ButtonSpec does not override equals, so lookups
     * need the same object held in popup.layout.
     */
    private final Map<NetworkMonitor.ButtonSpec, View> buttons = new HashMap<NetworkMonitor.ButtonSpec, View>();

    public PopupView(Context context, NetworkMonitor.Popup popup, Bitmap image) {
        super(context);
        float scale = context.getResources().getDisplayMetrics().density;
        NetworkMonitor.PopupLayout layout = popup.layout;
        // A layout size of zero or less falls back to the bitmap's pixel size; otherwise dp are
        // scaled, so 300 at density 2.0 gives 600 px.
        int width = layout.width > 0 ? Math.round(layout.width * scale) : image.getWidth();
        int height = layout.height > 0 ? Math.round(layout.height * scale) : image.getHeight();
        setLayoutParams(new RelativeLayout.LayoutParams(width, height));

        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.setImageBitmap(image);
        addView(imageView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Added after the image, so the touch areas lie above it and receive the taps.
        addButton(layout.linkButton, scale);
        addButton(layout.closeButton, scale);
    }

    /**
     * Returns null when the image file cannot be decoded.
     */
    public static PopupView create(Context context, NetworkMonitor.Popup popup) {
        Bitmap image = popup.imagePath == null ? null : BitmapFactory.decodeFile(popup.imagePath);
        return image == null ? null : new PopupView(context, popup, image);
    }

    private void addButton(NetworkMonitor.ButtonSpec spec, float scale) {
        if (spec == null) {
            return;
        }
        View area = new View(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                Math.round(spec.width * scale), Math.round(spec.height * scale));
        // Margins place the area from the popup's top-left corner, in dp scaled like the size.
        params.leftMargin = Math.round(spec.x * scale);
        params.topMargin = Math.round(spec.y * scale);
        addView(area, params);
        buttons.put(spec, area);
    }

    public void setButtonListener(NetworkMonitor.ButtonSpec spec, View.OnClickListener listener) {
        View area = buttons.get(spec);
        if (area != null) {
            area.setOnClickListener(listener);
        }
    }
}
