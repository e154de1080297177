/*
 * Shows the stamp reminder through the notifier that NotificationChannels gives for the
 * "channel_gps" id. The title and text come from string resources.
 */
package de.valrovik.lib.notify;

import android.content.Context;

import de.valrovik.lib.R;

/**
 * Reminds the user to redeem the collected stamps.
 */
public class StampReminder {

    /**
     * With a fixed id, each show replaces the reminder that is already shown instead of stacking a
     * new one.
     */
    private static final int NOTIFICATION_ID = 1;

    private final Context context;

    private final NotificationChannels channels;


    public StampReminder(final Context context, final NotificationChannels channels) {
        this.context = context;
        this.channels = channels;
    }


    public void show() {
        channels.createNotifier(context, "channel_gps").post(NOTIFICATION_ID,
                context.getString(R.string.stampReminderTitle),
                context.getString(R.string.stampReminderText));
    }

}
