/*
 * Creates every notification builder for the one channel id given at construction, so all
 * notifications this notifier posts go to that channel.
 */
package de.valrovik.lib.notify;

import android.annotation.TargetApi;
import android.app.Notification;
import android.content.Context;

/**
 * Posts notifications on a notification channel (API 26 and later).
 */
@TargetApi(26)
public class ChannelNotifier extends Notifier {

    private final String channelId;


    public ChannelNotifier(final Context context, final String channelId) {
        super(context);
        this.channelId = channelId;
    }


    @Override
    protected Notification.Builder createBuilder(final Context context) {
        // Uses the channel-aware builder constructor; this is why the class is marked for API 26.
        return new Notification.Builder(context, channelId);
    }

}
