/*
 * Posts simple notifications that close when tapped. Subclasses only decide how the
 * Notification.Builder is created. post then sets the icon, title and text and hands the built
 * notification to the system NotificationManager.
 */
package de.valrovik.lib.notify;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Posts notifications of the app.
 */
public abstract class Notifier {

    private final Context context;


    protected Notifier(final Context context) {
        this.context = context;
    }


    /**
     * @return a builder for a notification as the platform version wants it
     */
    protected abstract Notification.Builder createBuilder(Context context);


    /**
     * A second post with the same id replaces the notification already shown instead of adding
     * another one.
     */
    public void post(final int id, final CharSequence title, final CharSequence text) {
        final Notification notification = createBuilder(context)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
    }

}
