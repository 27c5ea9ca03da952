/*
 * Immutable carriers for the three playground events; each is built by its poster and only read by
 * the subscriber, which takes analytics labels and the context for starting activities from them.
 */
package kr.co.sysavan.bodlebookiap.playground;

import android.content.Context;

import java.util.List;

/**
 * Events of the playground tab, posted on the default EventBus and handled by
 * PlaygroundEventSubscriber.
 */
public class PlaygroundEvents {

    /** the first install scan of this installation */
    public static class InstallCheckEvent {
        /**
         * Sent by the subscriber as the analytics label, as a decimal string.
         */
        public final int installedCount;
        public final boolean pinkfongTvAvailable;

        public InstallCheckEvent(int installedCount, boolean pinkfongTvAvailable) {
            this.installedCount = installedCount;
            this.pinkfongTvAvailable = pinkfongTvAvailable;
        }
    }

    /** tracked apps that were not installed at the last scan and are now */
    public static class NewInstallEvent {
        /**
         * The list is kept as given, not copied; the subscriber reports each entry's package name.
         */
        public final List<PlaygroundApp> apps;
        public final int installedCount;
        public final boolean pinkfongTvAvailable;

        public NewInstallEvent(List<PlaygroundApp> apps, int installedCount, boolean pinkfongTvAvailable) {
            this.apps = apps;
            this.installedCount = installedCount;
            this.pinkfongTvAvailable = pinkfongTvAvailable;
        }
    }

    /** a banner or a tile was tapped; source tells which ("banner", "grid") */
    public static class AppClickEvent {
        /**
         * Used by the subscriber both for package manager queries and to start the activity.
         */
        public final Context context;
        public final PlaygroundApp app;
        public final String source;

        public AppClickEvent(Context context, PlaygroundApp app, String source) {
            this.context = context;
            this.app = app;
            this.source = source;
        }
    }
}
