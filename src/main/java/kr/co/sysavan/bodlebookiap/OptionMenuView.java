/*
 * Slide-out option menu built on a horizontal scroll view: opening and closing animate the scroll
 * between 0 and maxScrollWidth with its own Scroller, stepped in computeScroll, while onDraw
 * darkens the background in step with the scroll. initViews must be called with the MainActivity
 * before the menu is used; it wires the restore, notice, coupon and play-all buttons. The play-all
 * mode is stored as an enum ordinal in the optionsetting preferences through static accessors. All
 * touches are consumed, so only the animation moves the menu.
 */
package kr.co.sysavan.bodlebookiap;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.HorizontalScrollView;
import android.widget.Scroller;

import kr.co.sysavan.ClickTracker;
import kr.co.sysavan.bodlebookiap.store.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.store.StoreItem;
import kr.co.sysavan.sscoupon.CouponListener;
import kr.co.sysavan.sscoupon.CouponOptions;
import kr.co.sysavan.sscoupon.CouponRepository;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sspatcher.Analytics;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionMenuView extends HorizontalScrollView{
	
	/**
	 * Ease-out curve 1 - (t - 1)²: at t = 0.5 it gives 0.75, so three quarters of the distance is
	 * covered in half the time.
	 */
	private static final Interpolator SCROLL_INTERPOLATOR = new Interpolator(){
		public float getInterpolation(float t) {
			t -= 1.0F;
			return 1.0F - t*t;
		}
		
	};

	public enum PlayAllMode {
		PlayAllInOrder,	// playall 순차
		PlayAllRandom	// playall 랜덤
	}
	
	private MainActivity mainActivity;
	private View restoreButton, parentsButton;
	private Scroller scroller;
	/**
	 * Set in initViews; onDraw divides by it, so it must be set before the first draw.
	 */
	private int maxScrollWidth = 0;
	/**
	 * Holds the target state and flips when an animation starts, not when it ends.
	 */
	private boolean expanded = false;
	
	private View playAllInOrderButton, playAllRandomButton;
	private View couponButton;
	
	public OptionMenuView(Context context) {
		this(context, null);
	}
	
	public OptionMenuView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public OptionMenuView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		scroller = new Scroller(context, SCROLL_INTERPOLATOR);
	}
	
	public static PlayAllMode getPlayAllMode(Context context) {
		// The saved ordinal indexes PlayAllMode.values(), so reordering the enum changes what
		// stored values mean; the default is random.
		return PlayAllMode.values()[getPreferences(context).getInt("playallmode", PlayAllMode.PlayAllRandom.ordinal())];
	}
	
	/**
	 * Starts from the current scroll position and does nothing if already at the target;
	 * invalidate triggers computeScroll, which steps the scroller.
	 */
	private void animateScrollTo(int x, int y, int duration) {
		int scrollX = getScrollX();
		int scrollY = getScrollY();
		
		int dx = x - scrollX;
		int dy = y - scrollY;
		
		if(dx != 0 || dy != 0) {
			scroller.startScroll(scrollX, scrollY, dx, dy, duration);
			invalidate();
		}
	}
	
	public static void setPlayAllMode(Context context, PlayAllMode key) {
		SharedPreferences.Editor editor = getPreferences(context).edit();
		editor.putInt("playallmode", key.ordinal());
		editor.apply();
	}
	
	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences("optionsetting", Context.MODE_PRIVATE);
	}
	
	private void showCouponDialog() {
		CouponOptions options = new CouponOptions();
		options.setShowTitle(false);
		options.setCampaign("sysavan");
		CouponListener couponListener = new CouponListener() {
			// Set when the coupon names a known item, so onClosed closes the menu and refreshes
			// once more.
			boolean freeItemSelected = false;

			public boolean onCouponUsed(SSCouponWebView view, CouponRepository.Coupon coupon, String message) {
				// The coupon's itemId must be numeric, or Integer.parseInt throws
				// NumberFormatException.
				StoreItem item = DataManager.getInstance().getItem(Integer.parseInt(coupon.itemId));
				if(item != null) {
					EventBus.getDefault().post(new StoreEventSubscriber.FreeItemEvent(item));
					freeItemSelected = true;
				}
				EventTypes.RefreshEvent refreshEvent = new EventTypes.RefreshEvent(mainActivity, 0);
				EventBus.getDefault().post(refreshEvent);
				return false;
			}

			public boolean onUrlLoading(SSCouponWebView view, String url, String message) {
				return false;
			}

			public void onClosed() {
				if (freeItemSelected) {
					mainActivity.setMenuOpen(false);
					EventTypes.RefreshEvent refreshEvent = new EventTypes.RefreshEvent(mainActivity, 0);
					EventBus.getDefault().post(refreshEvent);
				}
			}
		};
		options.setListener(couponListener);
		CouponRepository.show(mainActivity, options);
	}
	
	public void initViews(MainActivity activity) {
		mainActivity = activity;
		// The open position is 432 scaled by AppConfig.scale; for example, a scale of 1.5 gives
		// 648 px.
		maxScrollWidth = (int)(432 * AppConfig.scale);
		
		// init views
		restoreButton = findViewById(R.id.btn_restore);
		parentsButton = findViewById(R.id.btn_parents);
		couponButton = findViewById(R.id.btn_coupon);
		
		playAllInOrderButton = findViewById(R.id.btn_radio_playall_inorder);
		playAllRandomButton = findViewById(R.id.btn_radio_playall_random);
		
		// setting views
			
		// restore button
		restoreButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// analytics
				try {
					JSONObject json = new JSONObject();
					json.put("event", "restore_btn");
					json.put("time", Analytics.getTimestamp());
					Analytics.getInstance().sendEvent(json.toString());
					} catch (JSONException e) {}
				
				ClickTracker.getInstance().trackClick(R.raw.balloon);
				setMenuOpen(false);
				// The menu closes before the restore starts.
				mainActivity.restorePurchases(false);
			}
		});
		
		// parents button
		if(parentsButton != null) {
			parentsButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					// analytics
					try {
						JSONObject json = new JSONObject();
						json.put("event", "go_notice");
						json.put("time", Analytics.getTimestamp());
						Analytics.getInstance().sendEvent(json.toString());
						} catch (JSONException e) {}
					
					ClickTracker.getInstance().trackClick(R.raw.balloon);
					Intent intent = new Intent(mainActivity, AboutActivity.class);
					intent.putExtra("url", AppConfig.getNoticeUrl());
					mainActivity.startActivity(intent);
				}
			});
		}
		
		// coupon button
		if(couponButton != null) {
			couponButton.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					ClickTracker.getInstance().trackClick(R.raw.balloon);
					showCouponDialog();
				}
			});
		}
		
		// playall button
		OnClickListener onClickListener = new OnClickListener() {
			
			public void onClick(View v) {
				ClickTracker.getInstance().trackClick(R.raw.balloon);
				
				if(v == playAllInOrderButton) {
					playAllInOrderButton.setSelected(true);
					playAllRandomButton.setSelected(false);
					setPlayAllMode(getContext(), PlayAllMode.PlayAllInOrder);
				}else if(v == playAllRandomButton) {
					playAllInOrderButton.setSelected(false);
					playAllRandomButton.setSelected(true);
					setPlayAllMode(getContext(), PlayAllMode.PlayAllRandom);
				}
			}
		};
		
		// 선택된 버튼 설정
		if(getPlayAllMode(getContext()) == PlayAllMode.PlayAllInOrder) {
			playAllInOrderButton.setSelected(true);
			playAllRandomButton.setSelected(false);
		}else {
			playAllInOrderButton.setSelected(false);
			playAllRandomButton.setSelected(true);
		}

		playAllInOrderButton.setOnClickListener(onClickListener);
		playAllRandomButton.setOnClickListener(onClickListener);
		
		// disable scroll margin
		View svInner = findViewById(R.id.sv_opt_inner);
		svInner.setOverScrollMode(View.OVER_SCROLL_NEVER);
	}
	
	public void setMenuOpen(boolean open) {
		// The click sound plays even when the menu is already in the requested state.
		ClickTracker.getInstance().trackClick(R.raw.mainbutton);
		animateMenu(open, 300);
	}
	
	/**
	 * open is the target state, and nothing happens if it already matches.
	 * Opening shows the view before scrolling; closing hides it only when the scroll finishes in
	 * computeScroll.
	 */
	public void animateMenu(boolean open, int duration) {
		boolean prev = expanded;
		expanded = open;
		
		if(prev != expanded) {
			// The view is made visible before scrolling so the slide-in can be seen.
			if(expanded) {
				// go visible
				setVisibility(View.VISIBLE);
				animateScrollTo(maxScrollWidth, 0, duration);
				// Tapping the content child outside its buttons closes the menu; the listener is
				// set again on each opening.
				getChildAt(0).setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						setMenuOpen(false);
					}
				});
			}else {
				animateScrollTo(0, 0, duration);
			}
		}
	}
	
	public boolean isMenuOpen() {
		return expanded;
	}
	
	@Override
	public void computeScroll() {
		// Only x comes from the scroller; y stays where it is. isFinished is checked again after
		// computeScrollOffset because the final step marks the scroller finished, which is when a
		// closed menu is hidden and the adapter is refreshed after either direction.
		if(!scroller.isFinished()) {
			if(scroller.computeScrollOffset()) {
				int oldX = getScrollX();
				int oldY = getScrollY();
				int x = scroller.getCurrX();
				int y = oldY;
				
				if(oldX != x || oldY != y) {
					scrollTo(x, y);
				}
				invalidate();
			
			}
			
			if(scroller.isFinished()) {
				if(!expanded) {
					setVisibility(View.INVISIBLE);
				}
				mainActivity.refreshAdapter();
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Alpha is scrollX * 150 / maxScrollWidth, capped at 255; with a width of 648, a scroll of
		// 324 gives 75 and a fully open menu gives 150.
		canvas.drawColor(Color.argb(Math.min(255, getScrollX() * 150 / maxScrollWidth), 0, 0, 0));
		super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch without calling the superclass, so dragging never scrolls the menu.
		return true;
	}
	
}
