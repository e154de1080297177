/*
 * Creates plain builders without a channel for the shared posting code in Notifier.
 */
package de.valrovik.lib.notify;

import android.app.Notification;
import android.content.Context;

/**
 * Posts notifications without channels (before API 26).
 */
public class LegacyNotifier extends Notifier {

    public LegacyNotifier(final Context context) {
        super(context);
    }


    /**
     * The warning is suppressed because the context-only builder constructor is deprecated.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Notification.Builder createBuilder(final Context context) {
        return new Notification.Builder(context);
    }

}
