/*
 * Scales a view tree in place by separate horizontal and vertical factors. It recurses into every
 * child first, then adjusts the view's own padding, fixed width and height, margins and, for text
 * views, text size. The root's own sizes change only when scaleSelf is true. Descendants are
 * always scaled. The text size is found by measuring a sample string and stepping the size one
 * pixel at a time until its bounds match the scaled target.
 */
package kr.co.sysavan.sspagree;

import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ViewScaler
{
    public static View scaleView(float scaleX, float scaleY, View view, boolean scaleSelf){
        // Recursion goes depth first, and each child is called with scaleSelf true. Only the
        // top-level call can skip its own view.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int childIndex = 0; childIndex<group.getChildCount();childIndex++) {
                View child = group.getChildAt(childIndex);
                if (child != null) {
                    scaleView(scaleX,scaleY,child,true);
                }
            }
        }
        if (scaleSelf) {
            // Padding values are truncated toward zero. For example, 15 px at scale 0.5 becomes 7.
            view.setPadding(
                    (int)(view.getPaddingLeft() * scaleX),
                    (int)(view.getPaddingTop() * scaleY),
                    (int)(view.getPaddingRight() * scaleX),
                    (int)(view.getPaddingBottom() * scaleY) );
            ViewGroup.LayoutParams params = view.getLayoutParams();
            if (params != null) {
                // Only positive sizes are scaled. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
                // negative and are left as they are.
                if (params.width > 0) {
                    params.width = (int)(params.width * scaleX);
                }
                if (params.height > 0) {
                    params.height = (int)(params.height * scaleY);
                }
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)params;
                    // Compound assignment narrows the float product back to int, truncating like
                    // the padding above.
                    marginLayoutParams.leftMargin *= scaleX;
                    marginLayoutParams.topMargin *= scaleY;
                    marginLayoutParams.rightMargin *= scaleX;
                    marginLayoutParams.bottomMargin *= scaleY;
                }
                // Text size is adjusted only when the view has layout params, because this block
                // sits inside the params null check.
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    Rect textBounds = new Rect();
                    // The sample mixes Korean and Latin letters, so the measured bounds cover both
                    // scripts. Example: bounds of 100x20 at scale 0.5 give a target of 50x10.
                    textView.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), textBounds);
                    int targetW = (int)(textBounds.width()*scaleX);
                    int targetH = (int)(textBounds.height()*scaleY);
                    float textSize = textView.getTextSize();
                    // step the text size one pixel at a time until the sample text's bounds reach the target size
                    if (targetW <= textBounds.width() && targetH <= textBounds.height()) {
                        // Shrink case. The size drops one pixel per pass until both bounds fit
                        // within the target. textSize tracks the size last applied.
                        while (targetW < textBounds.width() || targetH < textBounds.height()) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);
                            textView.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), textBounds);
                            textSize -= 1;
                            if (targetW >= textBounds.width() && targetH >= textBounds.height()) {
                                break;
                            }
                        }
                    } else {
                        // Grow case. It runs only while both bounds are below the target. Mixed
                        // factors can skip it: with scaleX 0.5 and scaleY 2, targetW 50 ≤ 100 but
                        // targetH 40 > 20, so neither loop changes the size.
                        while (targetW > textBounds.width() && targetH > textBounds.height()) {
                            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize + 1);
                            textView.getPaint().getTextBounds("가나다text", 0, "가나다text".length(), textBounds);
                            if (targetW > textBounds.width() && targetH > textBounds.height()) {
                                // textSize advances only if the enlarged text still fits, so after
                                // the break it holds the last size that fit.
                                textSize += 1;
                            } else {
                                break;
                            }
                        }
                    }
                    // In the grow case this undoes the last trial size that overshot the target.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        }
        return view;
    }

}
