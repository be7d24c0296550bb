// Stand-in for the shrunk androidx.core notification builder, which Maven Central does not serve:
// it keeps what the caller sets and builds through the framework's Notification.Builder.
// N holds icon, ticker, flags and defaults; l is the priority, C the colour, f the content intent.
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class m {
    public final Context context;
    public final String channelId;
    public Notification N = new Notification();
    public int l;
    public int C;
    public PendingIntent f;
    public CharSequence title, text, info;

    public m(Context context, String channelId) {
        this.context = context;
        this.channelId = channelId;
    }

    public void a(int flag, boolean on) {
        N.flags = on ? N.flags | flag : N.flags & ~flag;
    }

    public void a(int defaults) {
        N.defaults = defaults;
    }

    /**
     * Text as the notification takes it: at most 5120 characters.
     */
    public static CharSequence a(CharSequence text) {
        return text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
    }

    public void d(CharSequence title) {
        this.title = a(title);
    }

    public void c(CharSequence text) {
        this.text = a(text);
    }

    public void b(CharSequence info) {
        this.info = a(info);
    }

    public Notification a() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channelId)
                : new Notification.Builder(context);
        builder.setSmallIcon(N.icon)
                .setTicker(N.tickerText)
                .setDefaults(N.defaults)
                .setPriority(l)
                .setColor(C)
                .setContentIntent(f)
                .setContentTitle(title)
                .setContentText(text)
                .setContentInfo(info);
        Notification notification = builder.build();
        notification.flags |= N.flags;
        return notification;
    }
}
