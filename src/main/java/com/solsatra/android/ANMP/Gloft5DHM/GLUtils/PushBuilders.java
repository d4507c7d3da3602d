/*
 * Wraps Notification.Builder in a builder whose setters each pass one value to the platform
 * builder and return the same PushBuilder, so calls can be chained before build(). The constructor
 * is private and sets the installer icon as the small icon, so getBuilder is the only way to get a
 * builder and every notification made through it carries that icon.
 */
package com.solsatra.android.ANMP.Gloft5DHM.GLUtils;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

import com.solsatra.android.ANMP.Gloft5DHM.R;

public class PushBuilders {
    /**
     * Builds the installer's notifications, with the installer icon.
     */
    public static class PushBuilder {
        /**
         * Changed in place by each setter, so one PushBuilder gathers all settings until build().
         */
        private final Notification.Builder builder;

        private PushBuilder(Context context) {
            builder = new Notification.Builder(context).setSmallIcon(R.drawable.installer_icon);
        }

        public static PushBuilder getBuilder(Context context) {
            return new PushBuilder(context);
        }

        /**
         * Notification.Builder.setChannelId exists only from API level 26.
         */
        public PushBuilder setChannelId(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        public PushBuilder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public PushBuilder setWhen(long when) {
            builder.setWhen(when);
            return this;
        }

        public PushBuilder setContentIntent(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public PushBuilder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public PushBuilder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /**
         * As with the platform call, max and progress are ignored when indeterminate is true.
         */
        public PushBuilder setProgress(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /**
         * Can be called again after more setters; each call builds from the current settings.
         */
        public Notification build() {
            return builder.build();
        }
    }
}
