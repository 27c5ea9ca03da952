// Stand-in for the maker's image progress bar widget (kr.co.sysavan.halib), written here from
// the callers: a view placed in layouts that shows progress out of max as a filled bar.
package kr.co.sysavan.halib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class SSImgProgressBar extends View {
    private int max = 100;
    private int progress = 0;
    private final Paint trackPaint = new Paint();
    private final Paint fillPaint = new Paint();

    public SSImgProgressBar(Context context) {
        this(context, null);
    }

    public SSImgProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setColor(0x66FFFFFF);
        fillPaint.setColor(0xFFFF9800);
    }

    public synchronized void setMax(int max) {
        this.max = max < 0 ? 0 : max;
        if (progress > this.max) progress = this.max;
        invalidate();
    }

    public synchronized int getMax() {
        return max;
    }

    public synchronized void setProgress(int progress) {
        if (progress < 0) progress = 0;
        if (progress > max) progress = max;
        this.progress = progress;
        invalidate();
    }

    public synchronized int getProgress() {
        return progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        int left = getPaddingLeft(), top = getPaddingTop();
        canvas.drawRect(left, top, left + w, top + h, trackPaint);
        int filled = max > 0 ? (int) ((long) w * progress / max) : 0;
        canvas.drawRect(left, top, left + filled, top + h, fillPaint);
    }
}
