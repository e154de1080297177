/*
 * Subclasses inherit only the two-argument constructor, which passes the context and XML
 * attributes straight to the platform DialogPreference.
 */
package de.valrovik.lib.ui.prefs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Base of the app's dialog preferences.
 */
public abstract class BaseDialogPreference extends DialogPreference {

    public BaseDialogPreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

}
