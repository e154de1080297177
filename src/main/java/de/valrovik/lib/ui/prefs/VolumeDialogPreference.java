/*
 * A dialog preference that sets the volume through the seek bar or the hardware volume keys,
 * applying each change to the VolumeController at once with a preview sound. Binding the dialog
 * reads the starting value from the controller. OK stores the chosen value in shared preferences
 * under the preference key and notifies change listeners, while Cancel puts the controller back to
 * the value read at bind time. When the preference is not persistent, the three volume values
 * survive state restoration through a parcelable SavedState.
 */
package de.valrovik.lib.ui.prefs;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.audio.VolumeController;

/**
 * a preference showing a dialog with a seekbar to change the volume
 */
public class VolumeDialogPreference extends BaseDialogPreference implements View.OnKeyListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Taken from the dialog icon attribute and then cleared on the preference, so the icon appears
     * in the layout's own ImageView instead of the dialog header.
     */
    private final Drawable icon;
    private final VolumeController volumeController = ComponentRegistry.getAppServices().getVolumeController();
    /**
     * Volume at bind time and the target of Cancel; -1 until the dialog is first bound.
     */
    private int persistedVolume;
    private int currentVolume;
    private int maxVolume;
    /**
     * Volume saved by mute, or -1 when not muted; toggleMute uses the sign to decide which way to
     * go.
     */
    private int volumeBeforeMute;
    private SeekBar seekBar;
    /**
     * Set once the activity is destroyed, after which closing the dialog neither saves nor
     * reverts.
     */
    private boolean destroyed;

    public VolumeDialogPreference(final Context context) {
        this(context, null);
    }

    public VolumeDialogPreference(final Context context, final AttributeSet attrs) {
        this(context, attrs, android.R.attr.dialogPreferenceStyle);
    }

    public VolumeDialogPreference(final Context context, final AttributeSet attrs,
                                  final int defStyleAttr) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.pref_volume);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);

        icon = getDialogIcon();
        setDialogIcon(null);

        persistedVolume = -1;
        currentVolume = -1;
        volumeBeforeMute = -1;
        destroyed = false;
    }

    private ImageView findIcon(final View rootView) {
        return rootView.findViewById(R.id.icon);
    }

    private SeekBar findSeekBar(final View rootView) {
        return rootView.findViewById(R.id.seekbar);
    }

    /**
     * Updating the seek bar here does not loop back, because onProgressChanged acts only on user
     * changes.
     */
    private void setVolume(final int volume) {
        currentVolume = volume;
        volumeController.setVolume(volume);
        volumeController.playPreview();
        if (seekBar != null) {
            seekBar.setProgress(volume);
        }
    }

    private void toggleMute() {
        // For example, at volume 7 the first mute stores 7 and sets 0, and the second sets 7 again
        // and clears the stored value. A volume key pressed while muted changes currentVolume but
        // keeps the stored 7, so the next mute key restores 7.
        if (volumeBeforeMute < 0) {
            volumeBeforeMute = currentVolume;
            setVolume(0);
        } else {
            setVolume(volumeBeforeMute);
            volumeBeforeMute = -1;
        }
    }

    private void changeVolume(final int dir) {
        // Clamped to 0..maxVolume, so with a maximum of 15 a volume-up at 15 stays 15 and a
        // volume-down at 0 stays 0; each key step still replays the preview.
        setVolume(Math.min(maxVolume, Math.max(0, currentVolume + dir)));
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
        destroyed = true;
    }

    @Override
    protected void onBindDialogView(final View rootView) {
        super.onBindDialogView(rootView);

        if (icon == null) {
            findIcon(rootView).setVisibility(View.GONE);
        } else {
            findIcon(rootView).setImageDrawable(icon);
        }

        // The root view takes focus so this key listener receives the volume keys while the dialog
        // is open.
        rootView.setOnKeyListener(this);
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();

        seekBar = findSeekBar(rootView);

        // Each bind starts from the controller's live volume and clears any mute state left from
        // an earlier opening.
        persistedVolume = volumeController.getVolume();
        currentVolume = persistedVolume;
        maxVolume = volumeController.getMaxVolume();
        volumeBeforeMute = -1;

        seekBar.setMax(maxVolume);
        seekBar.setProgress(persistedVolume);
        seekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onDialogClosed(final boolean positiveResult) {
        super.onDialogClosed(positiveResult);
        if (!destroyed) {
            if (positiveResult) {
                // The value is written as an int under the preference key, and the change listener
                // receives it boxed as an Integer.
                persistedVolume = currentVolume;
                getSharedPreferences().edit()
                        .putInt(getKey(), currentVolume)
                        .apply();
                callChangeListener(currentVolume);
            } else {
                // Cancel only restores the controller; nothing is written to preferences.
                currentVolume = persistedVolume;
                volumeController.setVolume(currentVolume);
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Keys that arrive before the dialog view is bound are not handled.
        if (seekBar == null) {
            return false;
        }
        // Only key-down events act, and key-up for the same keys returns false. Returning true for
        // the three volume keys consumes them so they are not handled further.
        final boolean handled = event.getAction() == KeyEvent.ACTION_DOWN;
        if (handled) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    changeVolume(1);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    changeVolume(-1);
                    return true;
                case KeyEvent.KEYCODE_VOLUME_MUTE:
                    toggleMute();
                    return true;
                default:
                    // ignore
            }
        }
        return false;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress,
                                  final boolean fromUser) {
        if (fromUser) {
            setVolume(progress);
        }
    }

    @Override
    protected void onRestoreInstanceState(final Parcelable state) {
        // Any state that is not exactly this SavedState class, including null, goes straight to
        // the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            // we didn't save the state, so pass it along to our parent
            super.onRestoreInstanceState(state);
        } else {
            // we saved the state, so we can restore what we saved
            final SavedState myState = (SavedState) state;
            super.onRestoreInstanceState(myState.getSuperState());
            persistedVolume = myState.getPersistedVolume();
            volumeBeforeMute = myState.getMutedVolume();
            // Restoring through setVolume also pushes the saved volume to the controller and plays
            // a preview.
            setVolume(myState.getCurrentVolume());
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // only save the state if the preference isn't persisted
        final Parcelable superState = super.onSaveInstanceState();
        // A persistent preference returns only the superclass state, so its volumes are reread
        // from the controller on the next bind instead.
        if (isPersistent()) {
            return superState;
        }
        return new SavedState(superState,
                persistedVolume, currentVolume, volumeBeforeMute);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
        // not used
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
        // Plays one more preview when the user lifts off the seek bar.
        volumeController.playPreview();
    }

    /**
     * a local SavedState implementation
     */
    private static class SavedState extends Preference.BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(final Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(final int size) {
                        return new SavedState[size];
                    }
                };
        private final int persistedVolume;
        private final int currentVolume;
        private final int mutedVolume;

        public SavedState(final Parcel source) {
            super(source);

            // persistedVolume, currentVolume,  and mutedVolume have to be read in the same order as
            // they were written
            persistedVolume = source.readInt();
            currentVolume = source.readInt();
            mutedVolume = source.readInt();
        }

        public SavedState(final Parcelable superState, final int persistedVolume,
                          final int currentVolume, final int mutedVolume) {
            super(superState);

            this.persistedVolume = persistedVolume;
            this.currentVolume = currentVolume;
            this.mutedVolume = mutedVolume;
        }

        public int getCurrentVolume() {
            return currentVolume;
        }

        public int getPersistedVolume() {
            return persistedVolume;
        }

        public int getMutedVolume() {
            return mutedVolume;
        }

        @Override
        public void writeToParcel(final Parcel destination, final int flags) {
            super.writeToParcel(destination, flags);

            // persistedVolume, currentVolume,  and mutedVolume have to be written in the same order
            // they will be read
            destination.writeInt(persistedVolume);
            destination.writeInt(currentVolume);
            destination.writeInt(mutedVolume);
        }
    }
}
