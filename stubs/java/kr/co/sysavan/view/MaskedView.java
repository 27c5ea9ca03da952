// Stand-in for the maker's shared view library (kr.co.sysavan.view.MaskedView): a frame that
// centres a square popup in its parent and clips it to a rounded square.
package kr.co.sysavan.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

public class MaskedView extends FrameLayout {

    private final Path mask = new Path();
    private final RectF bounds = new RectF();

    public MaskedView(Context context) {
        super(context);
    }

    /**
     * Puts the content inside this frame at its own size and returns the frame, which carries
     * RelativeLayout params that centre it in its parent.
     */
    public View wrap(View content) {
        ViewGroup.LayoutParams params = content.getLayoutParams();
        addView(content, new FrameLayout.LayoutParams(params.width, params.height));
        RelativeLayout.LayoutParams own = new RelativeLayout.LayoutParams(params.width, params.height);
        own.addRule(RelativeLayout.CENTER_IN_PARENT);
        setLayoutParams(own);
        return this;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 12f;
        bounds.set(0, 0, getWidth(), getHeight());
        mask.reset();
        mask.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(mask);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
