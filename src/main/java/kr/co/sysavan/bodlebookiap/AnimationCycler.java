/*
 * Plays a list of view animations one after another and loops back to the first. addAnimation
 * makes the cycler each animation's listener, so each finished animation calls onAnimationEnd,
 * then playNext, which starts the next one through cycleRunnable. index is shared by playNext and
 * cycleRunnable. When the list wraps and a delay is set, the restart is posted on the view instead
 * of run at once.
 */
package kr.co.sysavan.bodlebookiap;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

/**
 * Play animations cycling.
 *  
 */
public class AnimationCycler implements Animation.AnimationListener {
    private ArrayList<Animation> animations = new ArrayList<Animation>();
    private int index = 0;
    private View view = null;
    private long delay = 0;

    public AnimationCycler(View view) {
        this.view = view;
    }
    
    public void restart() {
        this.index = 0;
        this.playNext();
    }
    
    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void addAnimation(Animation animation) {
        this.animations.add(animation);
        animation.setAnimationListener(this);
    }

    protected void playNext() {
        // With no animations or no view nothing starts, and no end callback will follow, so the
        // cycle stays idle until restart.
        if (this.animations.isEmpty() || this.view == null) {
            return;
        }
        if (this.index >= this.animations.size()) {
            this.index = 0;
            if (this.delay > 0) {
                // The delay applies only between the last animation and the first; with delay 0
                // the first starts again immediately.
                this.view.postDelayed(this.cycleRunnable, this.delay);
                return;
            }
        }
        this.cycleRunnable.run();
    }
    
    public void cancel() {
        // Only a pending delayed restart is removed; an animation already running still ends and
        // calls playNext.
        this.view.removeCallbacks(this.cycleRunnable);
    }
    
    //
    // AnimationListener interfaces.
    //
    
    @Override
    public void onAnimationEnd(Animation animation) {
        this.playNext();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    Runnable cycleRunnable = new Runnable(){
        @Override
        public void run() {
            if (index >= animations.size()) {
                index = 0;
            }
            // If the view is not VISIBLE nothing starts and no end callback comes, so the cycle
            // halts here.
            if (view.getVisibility() == View.VISIBLE) {
                view.startAnimation(animations.get(index++));
            }
        }
    };
}
