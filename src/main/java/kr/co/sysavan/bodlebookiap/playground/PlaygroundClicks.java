/*
 * Turns a tile click into a PlaygroundEvents.AppClickEvent with source "grid" on the default
 * EventBus.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.view.View;

import org.greenrobot.eventbus.EventBus;

/**
 * Click listeners of the playground tiles.
 */
public class PlaygroundClicks {

    /** posts an AppClickEvent for the app last given to setApp */
    public static class AppClickListener implements View.OnClickListener {
        private PlaygroundApp app;

        public void setApp(PlaygroundApp app) {
            this.app = app;
        }

        @Override
        public void onClick(View v) {
            // The listener holds a single app, replaced by each setApp; before any setApp a click
            // does nothing.
            if (app != null)
                EventBus.getDefault().post(new PlaygroundEvents.AppClickEvent(v.getContext(), app, "grid"));
        }
    }
}
