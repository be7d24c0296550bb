// Stand-in for androidx.core's NotificationCompat, which Maven Central does not serve: its Builder
// keeps what the caller sets and builds through the framework's Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {
    public static final int PRIORITY_MAX = 2;

    /**
     * Only the setters below exist and build() carries just their fields; androidx's Builder also
     * offers actions, styles, a large icon and more.
     */
    public static class Builder {
        public final Context context;
        public final String channelId;
        public Notification notification = new Notification();
        public int priority;
        public int color;
        public PendingIntent contentIntent;
        public CharSequence title, text, info;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            notification.flags = autoCancel ? notification.flags | Notification.FLAG_AUTO_CANCEL
                    : notification.flags & ~Notification.FLAG_AUTO_CANCEL;
            return this;
        }

        public Builder setDefaults(int defaults) {
            notification.defaults = defaults;
            return this;
        }

        public Builder setSmallIcon(int icon) {
            notification.icon = icon;
            return this;
        }

        public Builder setTicker(CharSequence tickerText) {
            notification.tickerText = limitLength(tickerText);
            return this;
        }

        public Builder setPriority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            this.title = limitLength(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            this.text = limitLength(text);
            return this;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        public Builder setContentIntent(PendingIntent intent) {
            contentIntent = intent;
            return this;
        }

        public Builder setContentInfo(CharSequence info) {
            this.info = limitLength(info);
            return this;
        }

        /**
         * Text as the notification takes it: at most 5120 characters.
         */
        private static CharSequence limitLength(CharSequence text) {
            return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
        }

        public Notification build() {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
            builder.setSmallIcon(notification.icon)
                    .setTicker(notification.tickerText)
                    .setDefaults(notification.defaults)
                    .setPriority(priority)
                    .setColor(color)
                    .setContentIntent(contentIntent)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setContentInfo(info);
            Notification built = builder.build();
            built.flags |= notification.flags;
            return built;
        }
    }
}
