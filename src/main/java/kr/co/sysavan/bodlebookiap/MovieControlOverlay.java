/*
 * Runs the playback controls laid over the movie screen. A top bar (rl_control) and a bottom bar
 * (rl_navi_control) slide in and out when the touch layer is tapped, and each hides itself through
 * its own 2.5 s CountDownTimer. The class also handles the home, previous, next, play/pause and
 * lock buttons, a seek bar mirrored onto an image progress bar, a translation dialog that can
 * pause or resume playback, and a slide-to-unlock lock panel. The constructor must look up every
 * view and build ScreenLock before it calls initButtons, initSeekBar and initTouch. The inner
 * ScreenLock, the timers and the posted Runnables all share the visibility, animation and lock
 * fields.
 */
package kr.co.sysavan.bodlebookiap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import kr.co.sysavan.halib.SSImgProgressBar;

class MovieControlOverlay {
    /**
     * Static, so it is created by the first instance on that thread's looper and reused by later
     * instances; the posted dismiss, book-change and progress work all run through it.
     */
    private static Handler handler = null;
    private MovieActivity activity = null;

    /**
     * None is the starting value. A bar becomes Hide or Show only when a slide animation ends, and
     * the touch layer toggles the bars only from those two values.
     */
    public enum BarVisibility {
        None,
        Hide,
        Show
    }

    /**
     * The last transition requested for a bar. animateTopBar and animateBottomBar compare against
     * it to ignore a second request for the same direction.
     */
    public enum BarAnimState {
        None,
        FromHideToShow,
        FromShowToHide
    }

    /**
     * The top and bottom bars are tracked separately, so the bottom bar can stay out of step while
     * the screen is locked.
     */
    private BarAnimState topAnimState = BarAnimState.None;
    private BarAnimState bottomAnimState = BarAnimState.None;


    private BarVisibility topVisibility = BarVisibility.None;
    private BarVisibility bottomVisibility = BarVisibility.None;

    private Animation topAnimation = null;
    private Animation bottomAnimation = null;
    private Animation touchAnimation = null;
    /**
     * True from onAnimationStart to onAnimationEnd of the bar's current slide. While it is set,
     * further animate requests for that bar are dropped.
     */
    private boolean topAnimating=false;
    private boolean bottomAnimating=false;

    private RelativeLayout controlLayout = null;
    private RelativeLayout naviLayout = null;
    private RelativeLayout touchLayout = null;
    private CountDownTimer hideTopTimer = null;
    private CountDownTimer hideBottomTimer = null;
    private CountDownTimer bookChangeTimer = null;
    private ImageView touchIcon = null;
    private SeekBar seekBar = null;
    private SSImgProgressBar progressBar = null;
    private TextView currentTimeText = null;
    private TextView totalTimeText = null;
    /**
     * Set while the user drags the seek bar thumb. It stops progressUpdater from overwriting the
     * thumb, and it makes updateProgress show the dragged position.
     */
    private boolean seeking = false;
    private RelativeLayout movieViewRoot = null;

    /**
     * Non-null while the translation dialog is attached to movieViewRoot. While it is set, bar
     * toggling by touch and pausing through the play/pause button are skipped.
     */
    private View translationDialog = null;
    private View translationViewDialog = null;

    /**
     * Pixel size of the touch image, read once by loadTouchSize and used to centre the touch icon
     * on the finger.
     */
    private int touchWidth;
    private int touchHeight;

    /**
     * When true, the bottom bar is hidden and never animated, and only the top bar responds to
     * taps.
     */
    private boolean screenLocked = false;
    private ScreenLock screenLock;
    private View unlockedControls;

    /**
     * Debounces prev/next taps. Each call cancels the pending timer and starts a new 500 ms one,
     * so three quick taps on next lead to a single playNext.
     */
    private void scheduleBookChange(final boolean previous){
        if(bookChangeTimer!=null)
            bookChangeTimer.cancel();

        // Both interval and duration are 500, so onTick does no work and only onFinish matters.
        bookChangeTimer =new CountDownTimer(500,500) {
            @Override
            public void onTick(long l) {}

            @Override
            public void onFinish() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // started holds the activity's answer for whether the switch to the
                        // previous or next item began.
                        boolean started;
                        if(previous) started=activity.playPrevious();
                        else started=activity.playNext();
                        // While a translation dialog is showing and the switch was refused,
                        // the top bar is kept up with no auto-hide. A true result from
                        // playPrevious/playNext also drops the dialog.
                        if(translationDialog==null || started)
                            scheduleAutoHideTop(false);
                        if(started)
                            clearTranslation();
                        scheduleAutoHideBottom(false);
                    }
                });
            }
        };
        bookChangeTimer.start();
    }

    /**
     * Decodes the image only to read its width and height, then recycles the bitmap at once so it
     * does not hold memory.
     */
    private void loadTouchSize(){
        //read touch icon size from its image
        Bitmap bm= BitmapFactory.decodeResource(activity.getResources(), AppResources.DrawableIds.touched);
        touchWidth=bm.getWidth();
        touchHeight=bm.getHeight();
        bm.recycle();
    }

    /**
     * Starts as STATE_PLAYING, so the first press of the play/pause button pauses.
     */
    private int playPauseState=STATE_PLAYING;
    private static final int STATE_PAUSED = 1;
    private static final int STATE_PLAYING = 0;
    /**
     * One shared listener serves all five buttons and tells them apart by view id. The saved lock
     * state is applied at the end, which needs screenLock, unlockedControls and naviLayout already
     * set by the constructor.
     */
    private void initButtons(){
        final ImageView btnHome=(ImageView)controlLayout.findViewById(AppResources.ViewIds.iv_home);
        final ImageView btnPrev=(ImageView)controlLayout.findViewById(AppResources.ViewIds.iv_prev);
        final ImageView btnPlayPause=(ImageView)controlLayout.findViewById(AppResources.ViewIds.iv_play_pause);
        final ImageView btnNext=(ImageView)controlLayout.findViewById(AppResources.ViewIds.iv_next);
        final ImageView btnLock=(ImageView)controlLayout.findViewById(AppResources.ViewIds.iv_screen_lock);
        final Drawable playDrawable=controlLayout.getResources().getDrawable(AppResources.DrawableIds.selector_btn_play);
        final Drawable pauseDrawable=controlLayout.getResources().getDrawable(AppResources.DrawableIds.selector_btn_pause);

        View.OnClickListener listener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored once the top bar has finished hiding. During a hide animation
                // topVisibility is still Show, so taps still work until the slide ends.
                if(topVisibility==BarVisibility.Hide){
                    return;
                }
                if(btnHome.getId()==view.getId()) {
                    activity.goHome();
                }else if(btnPrev.getId()==view.getId()) {
                    scheduleBookChange(true);
                }else if(btnPlayPause.getId()==view.getId()) {
                    // Pausing swaps in the play image. With a translation dialog open, only the
                    // icon and state change, and the timers are not restarted.
                    if (playPauseState == STATE_PLAYING) {
                        btnPlayPause.setImageDrawable(playDrawable);
                        playPauseState=STATE_PAUSED;

                        if(translationDialog==null){
                            activity.pausePlayback();
                            scheduleAutoHideTop(false);
                            scheduleAutoHideBottom(false);
                        }
                    }else{
                        // Resuming also drops any translation dialog, so playback never runs
                        // behind an open dialog.
                        if(translationDialog!=null) {
                            clearTranslation();
                        }
                        activity.resumePlayback();
                        scheduleAutoHideTop(false);
                        scheduleAutoHideBottom(false);
                        btnPlayPause.setImageDrawable(pauseDrawable);
                        playPauseState=STATE_PLAYING;
                    }
                }else if(btnNext.getId()==view.getId()) {
                    scheduleBookChange(false);
                }else if(btnLock.getId()==view.getId()){
                    lockScreen();
                }
            }
        };

        // Every button uses the same listener, which compares view ids to pick the action.
        btnHome.setOnClickListener(listener);
        btnPrev.setOnClickListener(listener);
        btnPlayPause.setOnClickListener(listener);
        btnNext.setOnClickListener(listener);
        btnLock.setOnClickListener(listener);

        //if last used state was "locked" then lock screen on start
        if(Prefs.getBoolean("screen_locked",false)) lockScreen();
        else unlockScreen();
    }

    /**
     * Hides the normal controls and the bottom bar, shows the lock panel, and saves
     * "screen_locked" so the next construction starts locked.
     */
    private void lockScreen(){
        screenLocked =true;
        unlockedControls.setVisibility(View.GONE);
        naviLayout.setVisibility(View.GONE);
        screenLock.showLock();
        Prefs.putBoolean("screen_locked",true);
    }
    /**
     * The reverse of lockScreen. It also saves false, so the next construction starts unlocked.
     */
    private void unlockScreen(){
        screenLocked =false;
        screenLock.hideLock();
        unlockedControls.setVisibility(View.VISIBLE);
        naviLayout.setVisibility(View.VISIBLE);
        Prefs.putBoolean("screen_locked",false);
    }

    /**
     * The thumb is rebuilt at 110 x 102 base units times scale2048, for example 55 x 51 px at 0.5.
     * The bottom bar is then scaled by the same factor.
     */
    private void initSeekBar(){
        //scale thumb
        BitmapDrawable thumb= (BitmapDrawable) activity.getResources().getDrawable(AppResources.DrawableIds.slider_thumb);
        // The last argument false turns off bilinear filtering when the bitmap is scaled.
        BitmapDrawable scaledThumb=new BitmapDrawable(activity.getResources(),
                Bitmap.createScaledBitmap(thumb.getBitmap(),(int)(110* AppConfig.scale2048),(int)(102* AppConfig.scale2048),false));

        seekBar.setThumb(scaledThumb);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean byUser) {
                // Only real drags restart both hide timers, so the bars stay up while the user
                // seeks. Changes made in code, such as updateProgress(true), arrive with byUser
                // false.
                if(byUser){
                    scheduleAutoHideTop(false);
                    scheduleAutoHideBottom(false);
                }
                progressBar.setProgress(progress);
                // updateProgress(false) refreshes the time labels only. While seeking, it reads
                // the thumb position, so the label follows the drag.
                updateProgress(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                seeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A seek is sent only when the player is in Play. Progress is in whole seconds, so
                // the value is multiplied by 1000 to give milliseconds, for example 95 becomes
                // 95000.
                if(seeking) {
                    if(activity.getPlayState() == MovieActivity.PlayState.Play) {
                        activity.seekTo(seekBar.getProgress() * 1000);
                    }
                }
                seeking = false;
            }
        });


        LayoutScaler.scaleView(AppConfig.scale2048, activity.findViewById(AppResources.ViewIds.rl_navi_control), true);
    }

    /**
     * Sets up the pulsing touch marker and the full-screen touch layer that shows and hides the
     * bars.
     */
    private void initTouch(){
        touchAnimation= AnimationUtils.loadAnimation(activity, AppResources.AnimIds.movie_touched);
        // INFINITE with REVERSE makes the touch animation pulse back and forth until ACTION_UP
        // cancels it.
        touchAnimation.setRepeatCount(Animation.INFINITE);
        touchAnimation.setRepeatMode(Animation.REVERSE);

        //leave touch visible to get touch events
        naviLayout.setVisibility(View.INVISIBLE);
        // The bars start invisible rather than gone. The animate methods only start a show slide
        // from INVISIBLE, so this also overrides the VISIBLE set by unlockScreen in initButtons.
        controlLayout.setVisibility(View.INVISIBLE);
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // While the translation dialog is up, the event is left unconsumed so the dialog
                // layer is not disturbed.
                if(translationDialog!=null) return  false;

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    // Each press flips the bars. Showing passes true so auto-hide starts after the
                    // slide, and hiding passes false. While topVisibility is still None, a press
                    // only shows the touch marker.
                    if(topVisibility==BarVisibility.Hide) {
                        animateTopBar(BarAnimState.FromHideToShow,true);
                        if(!screenLocked)
                            animateBottomBar(BarAnimState.FromHideToShow,true);
                    }else if(topVisibility==BarVisibility.Show) {
                        animateTopBar(BarAnimState.FromShowToHide,false);
                        if(!screenLocked)
                            animateBottomBar(BarAnimState.FromShowToHide,false);
                    }

                    touchIcon.setVisibility(View.VISIBLE);
                    touchIcon.startAnimation(touchAnimation);
                    moveTouchIcon(true,(int) motionEvent.getX(),(int) motionEvent.getY());
                    // Returning true on ACTION_DOWN is what brings the later MOVE and UP events to
                    // this listener.
                    return true;
                } else if(motionEvent.getAction() == MotionEvent.ACTION_UP){
                    // On release the pulse stops, the marker is hidden, and it is moved off to a
                    // corner.
                    touchAnimation.cancel();
                    touchIcon.clearAnimation();
                    touchIcon.setVisibility(View.INVISIBLE);
                    moveTouchIcon(false,0,0);
                }else if(motionEvent.getAction() == MotionEvent.ACTION_MOVE){
                    moveTouchIcon(true,(int) motionEvent.getX(),(int) motionEvent.getY());
                }
                return false;
            }
        });
    }

    /**
     * Posted 4000 ms after showTranslation in PlayAll mode. If nobody taps a button first, it
     * closes the dialogs, resumes playback and lets the top bar hide.
     */
    Runnable dismissDialogTask=new Runnable() {
        @Override
        public void run() {
            clearTranslation();
            activity.resumePlayback();
            scheduleAutoHideTop(false);
        }
    };

    /**
     * Does nothing to views when neither dialog is shown, so callers can invoke it at any time.
     */
    public void clearTranslation(){
        // The pending auto-dismiss is removed first, so a dialog closed by other means cannot
        // later trigger a resumePlayback.
        handler.removeCallbacks(dismissDialogTask);

        if(translationDialog != null){
            movieViewRoot.removeView(translationDialog);
            translationDialog=null;
        }

        //close in-view dialog
        if(translationViewDialog !=null){
            movieViewRoot.removeView(translationViewDialog);
            translationViewDialog=null;
        }
    }

    /**
     * Centres the marker on (x, y) by using half the image size as margins. For example, a 100 x
     * 80 image at touch (300, 200) gets left 250 and top 160. The new RelativeLayout params carry
     * no layout rules, so the margins count from the parent's top-left corner.
     */
    public void moveTouchIcon(Boolean touch, int x, int y){
        ViewGroup.MarginLayoutParams margin=new ViewGroup.MarginLayoutParams(touchIcon.getLayoutParams());
        margin.topMargin=y-(touchHeight /2);
        margin.leftMargin=x-(touchWidth /2);
        touchIcon.setLayoutParams(new RelativeLayout.LayoutParams(margin));

    }

    /**
     * Shows the translation dialog with translation.second as the title in four text views. The
     * show button opens an inner view with the title and translation.first as the body, and the
     * play button closes everything and resumes.
     */
    public void showTranslation(final StoreJson.StringPair translation){
        // Only one translation dialog can exist, because any earlier dialog and its pending
        // dismiss are removed first.
        clearTranslation();

        // The 4 s auto-dismiss is only armed in PlayAll mode. In other modes the dialog stays
        // until a button is tapped or the book changes.
        if(activity.playbackSettings.getPlayMode()==PlaybackSettings.PlayMode.PlayAll) {
            //translation left/show dialog auto disappears if no action taken
            handler.postDelayed(dismissDialogTask,4000);
        }

        translationDialog=View.inflate(activity, AppResources.LayoutIds.translation_or_play_dialog,null);

        // The same title text goes into all four title views of the dialog layout.
        for(int i: new int[]{AppResources.ViewIds.tv_booktitle1, AppResources.ViewIds.tv_booktitle2,
                AppResources.ViewIds.tv_booktitle3, AppResources.ViewIds.tv_booktitle4}) {
            ((TextView) translationDialog.findViewById(i)).setText(translation.second);
        }


        translationDialog.findViewById(AppResources.ViewIds.btn_translation_show).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either button cancels the auto-dismiss, even when it then does nothing else.
                handler.removeCallbacks(dismissDialogTask);
                // A second tap on show while the inner view is open is ignored, so it is never
                // added twice.
                if(translationViewDialog ==null) {
                    //show in-view translation dialog
                    translationViewDialog = View.inflate(activity, AppResources.LayoutIds.translation_view_dialog, null);
                    ((TextView) translationViewDialog.findViewById(AppResources.ViewIds.tv_book_title)).setText(translation.second);
                    ((TextView) translationViewDialog.findViewById(AppResources.ViewIds.tv_book_text)).setText(translation.first);
                    translationViewDialog.findViewById(AppResources.ViewIds.iv_close).setOnClickListener(
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The inner close button removes only the inner view. The
                                    // outer dialog stays open, and playback stays paused.
                                    movieViewRoot.removeView(translationViewDialog);
                                    translationViewDialog=null;
                                }
                            });
                    View dialog=translationViewDialog.findViewById(AppResources.ViewIds.rl_dialog);
                    LayoutScaler.scaleView(AppConfig.fitScale,dialog,true);
                    movieViewRoot.addView(translationViewDialog);
                }
            }
        });

        translationDialog.findViewById(AppResources.ViewIds.btn_translation_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handler.removeCallbacks(dismissDialogTask);
                // Play is ignored while the inner translation view is open, so that view must be
                // closed first.
                if(translationViewDialog ==null) {
                    clearTranslation();
                    activity.resumePlayback();
                    scheduleAutoHideTop(false);
                }
            }
        });

        // The dialog panel is scaled by fitScale before it is added over the movie view.
        View dialog=translationDialog.findViewById(AppResources.ViewIds.rl_dialog);
        LayoutScaler.scaleView(AppConfig.fitScale,dialog,true);
        movieViewRoot.addView(translationDialog);
    }

    /**
     * The views are looked up first. ScreenLock is built before initButtons because the saved lock
     * state may call lockScreen at once, and loadTouchSize runs before any touch can move the
     * marker.
     */
    public MovieControlOverlay(MovieActivity activity){
        if(handler==null)
            handler=new Handler();

        // STATE_PLAYING: the button shows pause. STATE_PAUSED: the play image is shown.
        playPauseState=STATE_PLAYING;this.activity=activity;

        controlLayout=(RelativeLayout)activity.findViewById(AppResources.ViewIds.rl_control);
        naviLayout=(RelativeLayout)activity.findViewById(AppResources.ViewIds.rl_navi_control);
        touchLayout=(RelativeLayout)activity.findViewById(AppResources.ViewIds.rl_touch);
        touchIcon=(ImageView)activity.findViewById(AppResources.ViewIds.iv_touch);
        // The touch marker stays GONE until the first ACTION_DOWN makes it visible.
        touchIcon.setVisibility(View.GONE);

        seekBar = (SeekBar)activity.findViewById(AppResources.ViewIds.sb_current_playpos);
        progressBar = (SSImgProgressBar)activity.findViewById(AppResources.ViewIds.pb_current_playpos);
        currentTimeText = (TextView)activity.findViewById(AppResources.ViewIds.tv_current_playtime);
        totalTimeText = (TextView)activity.findViewById(AppResources.ViewIds.tv_total_playtime);
        movieViewRoot = (RelativeLayout)activity.findViewById(AppResources.ViewIds.rl_movie_view_root);

        unlockedControls=activity.findViewById(AppResources.ViewIds.ll_control_unlocked);
        LayoutScaler.scaleView(AppConfig.scale2048, unlockedControls,true);
        // ScreenLock looks up the same ll_control_unlocked view as unlockedControls, and it also
        // scales the lock panel.
        screenLock =new ScreenLock(activity);

        loadTouchSize();
        initButtons();
        initSeekBar();
        initTouch();
    }

    /**
     * animates top bar (AppResources.ViewIds.rl_control) to show or hide
     * @param target where top bar should be animated to
     * @param startAutoHideAfterAnimation true if autoHide should be allowed to run after animation ends
     */
    public void animateTopBar(final BarAnimState target,final boolean startAutoHideAfterAnimation){
        // Repeats of the same transition are dropped, as is any request made while a slide is
        // running. For example, tapping twice within the 350 ms slide changes nothing the second
        // time.
        if(this.topAnimState == target || topAnimating ) return;

        //remove listener so the from animation is not changing anything
        if(topAnimation!=null)
            topAnimation.setAnimationListener(null);

        Animation newAnim=null;
        // The target is stored before the visibility check below. If the animation is then not
        // started, topAnimState still changes but topVisibility does not.
        this.topAnimState=target;
        if(target==BarAnimState.FromHideToShow) {
            newAnim=AnimationUtils.loadAnimation(activity, AppResources.AnimIds.slide_down_show);
        }else if(target==BarAnimState.FromShowToHide){
            newAnim= AnimationUtils.loadAnimation(activity, AppResources.AnimIds.slide_up_hide);
        }
        // Both slides run for a fixed 350 ms, whatever duration the loaded resource has.
        newAnim.setDuration(350);

        //be part of animation state and set hidden/visible
        newAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                topAnimating =true;
                // The bar is made visible at start so the slide can be seen. A hide request on a
                // bar that is INVISIBLE is left as it is.
                if(target != BarAnimState.FromShowToHide || controlLayout.getVisibility() != View.INVISIBLE)
                    controlLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // Visibility becomes Hide or Show only here, at the real end of a slide. The hide
                // timers and the button listener check that value.
                topAnimating =false;
                if(target==BarAnimState.FromShowToHide){
                    topVisibility= BarVisibility.Hide;
                    controlLayout.setVisibility(View.INVISIBLE);
                }else if(target==BarAnimState.FromHideToShow){
                    topVisibility= BarVisibility.Show;
                }
                if(startAutoHideAfterAnimation)
                    scheduleAutoHideTop(false);
            }
        });

        //only animate if animation is not already finished/at destination
        if (controlLayout.getVisibility() == (target == BarAnimState.FromShowToHide ? View.VISIBLE : View.INVISIBLE))
            controlLayout.startAnimation(newAnim);
        // The reference is kept so the next call can detach this animation's listener.
        topAnimation=newAnim;
    }

    /**
     * schedules the top bar to hide
     * @param cancel true to only cancel a planned timer without starting a new one
     */
    public void scheduleAutoHideTop(boolean cancel){
        // Every call drops the pending timer, so any interaction restarts the full 2.5 s count.
        if(hideTopTimer !=null) hideTopTimer.cancel();
        hideTopTimer =null;

        // Passing true only cancels, which keeps the top bar up, as while the lock slider is
        // dragged.
        if(cancel) return;

        hideTopTimer =new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // The bar is hidden only if it has finished showing. If it is mid-slide or already
                // hidden when the timer fires, nothing happens and no new timer starts.
                if(topVisibility == BarVisibility.Show) {
                    animateTopBar(BarAnimState.FromShowToHide,false);
                }
            }
        };
        hideTopTimer.start();
    }

    /**
     * animates bottom bar (AppResources.ViewIds.rl_navi_control) to show or hide
     * @param target where bottom bar should be animated to
     * @param startAutoHideAfterAnimation true if autoHide should be allowed to run after animation ends
     */
    public void animateBottomBar(final BarAnimState target,final boolean startAutoHideAfterAnimation){
        // Same guards as the top bar. In addition, the bottom bar is never animated while the
        // screen is locked, and then no state changes.
        if(this.bottomAnimState == target || bottomAnimating ) return;

        //remove listener so the from animation is not changing anything
        if(bottomAnimation!=null)
            bottomAnimation.setAnimationListener(null);

        if(screenLocked) return;

        Animation newAnim=null;
        // As with the top bar, the target is stored even when the visibility check later skips the
        // slide.
        this.bottomAnimState=target;
        if(target==BarAnimState.FromHideToShow) {
            newAnim=AnimationUtils.loadAnimation(activity,  AppResources.AnimIds.slide_up_show);
        }else if(target==BarAnimState.FromShowToHide){
            newAnim= AnimationUtils.loadAnimation(activity,  AppResources.AnimIds.slide_down_hide);
        }
        newAnim.setDuration(350);

        //be part of animation state and set hidden/visible
        newAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                bottomAnimating =true;
                // The same start rule as the top bar, applied to naviLayout.
                if(target!=BarAnimState.FromShowToHide || naviLayout.getVisibility() != View.INVISIBLE)
                    naviLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // On a hide, the bar's visibility becomes Hide and it is set INVISIBLE. On a show,
                // only the state becomes Show.
                bottomAnimating =false;
                if(target==BarAnimState.FromShowToHide){
                    bottomVisibility= BarVisibility.Hide;
                    naviLayout.setVisibility(View.INVISIBLE);
                }else if(target==BarAnimState.FromHideToShow){
                    bottomVisibility = BarVisibility.Show;
                }
                if(startAutoHideAfterAnimation)
                    scheduleAutoHideBottom(false);
            }
        });

        //only animate if animation is not already finished/at destination
        if (naviLayout.getVisibility() == (target == BarAnimState.FromShowToHide ? View.VISIBLE : View.INVISIBLE))
            naviLayout.startAnimation(newAnim);
        // The reference is kept so a later call can detach this animation's listener.
        bottomAnimation=newAnim;
    }

    /**
     * schedules the bottom bar to hide
     * @param cancel true to only cancel a planned timer without starting a new one
     */
    public void scheduleAutoHideBottom(boolean cancel){
        // Mirrors scheduleAutoHideTop with its own timer, so the two bars count down
        // independently.
        if(hideBottomTimer !=null) hideBottomTimer.cancel();
        hideBottomTimer =null;

        if(cancel) return;

        hideBottomTimer =new CountDownTimer(2500, 2500) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                if(bottomVisibility == BarVisibility.Show) {
                    animateBottomBar(BarAnimState.FromShowToHide,false);
                }
            }
        };
        hideBottomTimer.start();
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    /**
     * A roughly 1 s loop that refreshes the bars and labels during playback. It ends for good once
     * the activity is null or finishing, because it then does not post itself again.
     */
    Runnable progressUpdater=new Runnable() {
        @Override
        public void run() {
            if(activity==null || activity.isFinishing()) return;

            // Updates are skipped while paused or while the user drags, but the loop keeps
            // running.
            if(activity.getPlayState() == MovieActivity.PlayState.Play && !seeking )
                updateProgress(true);
            // Rescheduling goes through an extra post, then waits 1000 ms, so each cycle is
            // slightly longer than one second.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    handler.postDelayed(progressUpdater, 1000);
                }
            });
        }
    };

    /**
     * Clears any drag state and updates the bars and labels straight away, so the screen is
     * correct before the first tick.
     */
    public void startProgressUpdates(){
        seeking=false;
        updateProgress(true);
        // A queued run of progressUpdater is removed before a new run is posted.
        handler.removeCallbacks(progressUpdater);
        handler.post(progressUpdater);
    }

    /**
     * updates progressbar and current time
     * @param adjustMax true to also set max and progress of the bars, otherwise only the time texts are updated
     */
    public void updateProgress(boolean adjustMax) {
        // Returns without changes until a player exists.
        VideoPlayer videoPlayer = activity.getVideoPlayer();
        if (videoPlayer == null || videoPlayer.getPlayer()==null) return;
        // Player times are in milliseconds and are cut to whole seconds. For example, 125400 ms
        // becomes 125.
        int position = videoPlayer.getPlayer().getCurrentPosition() / 1000;
        int duration = videoPlayer.getPlayer().getDuration() / 1000;

        if(adjustMax) {
            seekBar.setMax(duration);
            seekBar.setProgress(position);

            progressBar.setMax(duration);
            progressBar.setProgress(position);
        }

        // While dragging, the current-time label shows the thumb position instead of the player
        // position.
        if (seeking) position = seekBar.getProgress();

        // Minutes are not wrapped into hours. For example, 3725 s shows as "62:05".
        currentTimeText.setText(String.format("%02d:%02d",position / 60,position % 60));
        totalTimeText.setText(String.format("%02d:%02d",duration / 60,duration % 60));
    }

    /**
     * The slide-to-unlock control shown while the screen is locked. The lock icon is dragged right
     * along a clamped range, and releasing it at the far end unlocks the screen.
     */
    private class ScreenLock{
        private RelativeLayout lockLayout;
        private View unlockedLayout;
        private ImageView lockIcon;
        private ImageView unlockIcon;
        private ImageView arrowIcon;
        /**
         * The raw screen x of the previous event, used to turn each move into a horizontal delta.
         */
        private int lastTouchX;
        /**
         * The clamp range for the lock icon's left margin, in pixels, set in the constructor from
         * scale2048.
         */
        private int minLeftMargin;
        private int maxLeftMargin;
        /**
         * unlockDrawable is shown only while the icon sits at maxLeftMargin. unlockDrawable50 is
         * shown in every other position.
         */
        private Drawable unlockDrawable;
        private Drawable unlockDrawable50;

        public ScreenLock(MovieActivity activity){
            lockLayout =(RelativeLayout)activity.findViewById(AppResources.ViewIds.rl_control_locked);
            unlockedLayout =activity.findViewById(AppResources.ViewIds.ll_control_unlocked);
            lockIcon=(ImageView)activity.findViewById(AppResources.ViewIds.iv_lock);
            unlockIcon=(ImageView)activity.findViewById(AppResources.ViewIds.iv_unlock);
            arrowIcon=(ImageView)activity.findViewById(AppResources.ViewIds.iv_icon_arrow);
            unlockDrawable=activity.getResources().getDrawable(AppResources.DrawableIds.bar_btn_unlock);
            unlockDrawable50=activity.getResources().getDrawable(AppResources.DrawableIds.bar_btn_unlock_50);
            LayoutScaler.scaleView(AppConfig.scale2048, lockLayout,true);
            // The touch listener is attached before the margin range is computed. No drag can
            // arrive before the constructor returns.
            setupLockTouch();

            // The slider range is 40 to 546 base units times scale2048, for example 60 to 819 at
            // scale2048 1.5.
            minLeftMargin=(int)(40.0* AppConfig.scale2048);
            maxLeftMargin=(int)(546.0* AppConfig.scale2048);
        }

        /**
         * True only while the last move left the icon at maxLeftMargin. ACTION_UP reads it to
         * decide whether to unlock.
         */
        private boolean atEnd=false;
        private void moveLockSlider(int xDiff){
            RelativeLayout.LayoutParams newParams=(RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
            // Adds the delta and then clamps. For example, at scale2048 1.5 a margin of 800 plus
            // 50 is clamped to 819, which counts as the end.
            newParams.leftMargin+=xDiff;
            if(newParams.leftMargin<minLeftMargin)
                newParams.leftMargin=minLeftMargin;
            else if(newParams.leftMargin>maxLeftMargin)
                newParams.leftMargin=maxLeftMargin;

            // The end is reached only by an exact match with maxLeftMargin, which the clamp
            // produces whenever the drag passes it.
            if(newParams.leftMargin==maxLeftMargin){
                atEnd=true;
                unlockIcon.setImageDrawable(unlockDrawable);
                lockIcon.setVisibility(View.INVISIBLE);
            }else{
                atEnd=false;
                unlockIcon.setImageDrawable(unlockDrawable50);
                lockIcon.setVisibility(View.VISIBLE);
            }
            lockIcon.setLayoutParams(newParams);
        }

        private void setupLockTouch() {
            lockIcon.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Raw screen x is used because the icon moves under the finger. A
                    // view-relative x would shift with it and distort the deltas.
                    int touchX=(int) event.getRawX();
                    switch (event.getAction()){
                        case MotionEvent.ACTION_DOWN: {
                            //begin translation
                            lastTouchX=touchX;
                            // Each drag starts without the end flag. The hint arrow is hidden, and
                            // the top bar's hide timer is cancelled so the bar stays up during the
                            // drag.
                            atEnd=false;
                            arrowIcon.setVisibility(View.GONE);
                            scheduleAutoHideTop(true);
                            break;
                        }
                        case MotionEvent.ACTION_MOVE: {
                            //translating
                            int xDiff=touchX-lastTouchX;
                            lastTouchX=touchX;
                            moveLockSlider(xDiff);
                            break;
                        }
                        case MotionEvent.ACTION_UP:{
                            //end translation
                            scheduleAutoHideTop(false);
                            // The slider always snaps back on release. atEnd from this drag's last
                            // move decides whether the screen unlocks.
                            resetLockSlider();
                            arrowIcon.setVisibility(View.VISIBLE);
                            if(atEnd){
                                unlockScreen();
                                // the bottom bar is back with the shown top bar and hides with it
                                bottomVisibility=BarVisibility.Show;
                                bottomAnimState=BarAnimState.FromHideToShow;
                                scheduleAutoHideBottom(false);
                            }
                            break;
                        }
                    }
                    // Every event is consumed, so the icon receives the whole gesture.
                    return true;
                }
            });
        }

        /**
         * Puts the icon back at the left end and restores the visible icon and the
         * unlockDrawable50 image after each release.
         */
        private void resetLockSlider(){
            RelativeLayout.LayoutParams newParams=(RelativeLayout.LayoutParams) lockIcon.getLayoutParams();
            newParams.leftMargin=minLeftMargin;
            lockIcon.setVisibility(View.VISIBLE);
            unlockIcon.setImageDrawable(unlockDrawable50);
            lockIcon.setLayoutParams(newParams);
        }

        /**
         * Only the lock panel's visibility changes. lockScreen and unlockScreen handle the other
         * views.
         */
        public void showLock(){
            lockLayout.setVisibility(View.VISIBLE);
        }
        public void hideLock(){
            lockLayout.setVisibility(View.GONE);
        }
    }
}
