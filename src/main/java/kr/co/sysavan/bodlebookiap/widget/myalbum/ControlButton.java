/*
 * Base for the square album-screen buttons: a 175x175 icon inside a frame, tinted white while
 * pressed and cleared on release, cancel, click or long click. Subclasses supply the icon through
 * getImageResource. Clicks reach the OnButtonClickListener and OnButtonLongClickListener
 * callbacks, because the standard View listener setters are taken by the constructor and throw for
 * callers.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.LayoutScaler;

public abstract class ControlButton extends FrameLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
	
	public interface OnButtonClickListener {
		public void onButtonClick(View controlButton);
	}
	
	public interface OnButtonLongClickListener {
		public boolean onButtonLongClick(View controlButton);
	}

	protected ImageView iconView;
	private OnButtonClickListener clickListener;
	private OnButtonLongClickListener longClickListener;

	private static final int BUTTON_WIDTH = 175;
	private static final int BUTTON_HEIGHT = 175;

	public ControlButton(Context context) {
		super(context);

		iconView = new ImageView(context);
		addView(iconView, new LayoutParams(BUTTON_WIDTH, BUTTON_HEIGHT));
		LayoutScaler.scaleView(AppConfig.scale, this, false);

		// getImageResource runs from this constructor, before subclass fields are initialised, so
		// implementations must not depend on instance fields; the ones shown read only AppConfig.
		iconView.setImageResource(getImageResource());

		super.setOnClickListener(this);
		super.setOnLongClickListener(this);

		setOnTouchListener(this);
	}

	protected abstract int getImageResource();

	protected void applyPressedFilter() {
		// Alpha 102 of 255 gives a 40% white drawn only over the icon's opaque pixels (SRC_ATOP).
		iconView.setColorFilter(Color.argb(102, 255, 255, 255), PorterDuff.Mode.SRC_ATOP);
	}

	@Override
	public void onClick(View v) {
		iconView.clearColorFilter();

		if (clickListener != null) {
			clickListener.onButtonClick(v);
		}
	}

	@Override
	public boolean onLongClick(View v) {
		iconView.clearColorFilter();
		// With no listener the long press is still consumed by returning true, so no click follows
		// it.
		return longClickListener != null ? longClickListener.onButtonLongClick(v) : true;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			applyPressedFilter();
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			iconView.clearColorFilter();
			break;
		}
		// Returning false leaves the event to the view's own click and long-click handling.
		return false;
	}

	/**
	 * Not supported; use {@link #setOnClickListener(OnButtonClickListener)} instead.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener l) {
		throw new UnsupportedOperationException("call setOnClickListener(ControlButton.OnClickListener listener) instead");
	}

	public void setOnClickListener(OnButtonClickListener l) {
		this.clickListener = l;
	}

	/**
	 * Not supported; use {@link #setOnLongClickListener(OnButtonLongClickListener)} instead.
	 */
	@Override
	public void setOnLongClickListener(View.OnLongClickListener l) {
		throw new UnsupportedOperationException("call setOnLongClickListener(ControlButton.OnLongClickListener listener) instead");
	}

	public void setOnLongClickListener(OnButtonLongClickListener l) {
		this.longClickListener = l;
	}

}
