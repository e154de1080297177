/*
 * Registers two low-importance notification channels for update and GPS notices, and hands out a
 * notifier suited to the running platform. On API 26 and above that is a ChannelNotifier tied to a
 * channel id, otherwise a LegacyNotifier that takes no channel. The channel code reads its context
 * from the component registry, while createNotifier uses the context it is given.
 */
package de.valrovik.lib.notify;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;

public class NotificationChannels {
    @TargetApi(26)
    private void createChannel(String channelId, String channelTitle, String channelDescription) {
        // NotificationChannel exists only from API 26, so this runtime check does the real
        // guarding; the annotation only quiets lint.
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = ComponentRegistry.getAppServices().getContext();
            NotificationChannel channel = new NotificationChannel(channelId,
                    channelTitle,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(channelDescription);
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
        }
    }

    public Notifier createNotifier(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= 26) {
            return new ChannelNotifier(context, channelId);
        } else {
            return new LegacyNotifier(context);
        }
    }

    @TargetApi(26)
    public void createDefaultChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = ComponentRegistry.getAppServices().getContext();
            // These id strings are the ones a caller must pass to createNotifier to post into
            // these channels.
            createChannel("channel_update",
                    context.getString(R.string.titleUpdateNotification),
                    context.getString(R.string.infoUpdateNotification));

            createChannel("channel_gps",
                    context.getString(R.string.titleGPSNotification),
                    context.getString(R.string.infoGPSNotification));
        }
    }
}
