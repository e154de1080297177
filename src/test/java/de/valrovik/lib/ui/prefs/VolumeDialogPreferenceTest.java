/*
 * Robolectric tests for the volume preference, hosted alone in a bare preference activity. Each
 * test opens the dialog at a chosen music-stream volume and drives it through the seek bar and the
 * hardware volume keys, reading the stream volume back from AudioManager after each step. OK
 * stores the value under the preference key, while cancel restores the starting volume and stores
 * nothing.
 */
package de.valrovik.lib.ui.prefs;

import static de.valrovik.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import de.valrovik.TestSupport;
import de.valrovik.lib.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class VolumeDialogPreferenceTest {

    /** A settings screen of the host app. */
    public static class SettingsActivity extends PreferenceActivity {
    }


    /**
     * Only STREAM_MUSIC is set and read; its maximum is 15 here, as the seek bar's max confirms.
     */
    private final AudioManager audio = app().getSystemService(AudioManager.class);

    private PreferenceActivity activity;

    private VolumeDialogPreference pref;


    @Before
    public void setUp() {
        TestSupport.startDevice();
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        final PreferenceScreen screen = activity.getPreferenceManager().createPreferenceScreen(activity);
        // Builds the attributes a layout XML would give: the key the value is stored under and the
        // dialog icon checked later.
        pref = new VolumeDialogPreference(activity, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.key, "volume")
                .addAttribute(android.R.attr.dialogIcon, "@drawable/elmi_colored").build());
        screen.addPreference(pref);
        activity.setPreferenceScreen(screen);
        shadowOf(Looper.getMainLooper()).idle();
    }


    /** Opens the dialog from the settings list at the given volume. */
    private AlertDialog open(final int volume) {
        // Set before the click so the dialog opens at this volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
        // The preference is the screen's only item, at position 0.
        activity.getListView().performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) pref.getDialog();
    }


    /**
     * Sends only the key-down event through the dialog and returns the stream volume that results.
     */
    private int key(final AlertDialog dialog, final int code) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    private static void press(final AlertDialog dialog, final int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }


    @Test
    public void dialogChangesVolumeAndOkStoresIt() {
        final AlertDialog dialog = open(5);
        final ImageView icon = dialog.findViewById(R.id.icon);
        assertEquals(View.VISIBLE, icon.getVisibility());
        assertNotNull(icon.getDrawable());
        final SeekBar seekBar = dialog.findViewById(R.id.seekbar);
        assertEquals(5, seekBar.getProgress());
        assertEquals(15, seekBar.getMax());

        final int tones = ShadowToneGenerator.getPlayedTones().size();
        // One right step moves progress 5→6, writes it straight to the stream, and plays a
        // feedback tone.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(ShadowToneGenerator.getPlayedTones().size() > tones);
        // The volume key goes through the dialog, raises the stream to 7 and moves the seek bar
        // with it.
        assertEquals(7, key(dialog, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(7, seekBar.getProgress());

        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals(7, pref.getSharedPreferences().getInt("volume", -1));
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }


    @Test
    public void volumeKeysClampMuteRestoresAndCancelReverts() {
        final AlertDialog dialog = open(14);
        // From 14, the first up reaches the maximum of 15, and a second up stays clamped at 15.
        assertEquals(15, key(dialog, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(15, key(dialog, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(14, key(dialog, KeyEvent.KEYCODE_VOLUME_DOWN));
        // Mute from 14 drops the stream to 0 and the seek bar follows. The next mute restores 14,
        // and the one after mutes again.
        assertEquals(0, key(dialog, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(0, ((SeekBar) dialog.findViewById(R.id.seekbar)).getProgress());
        assertEquals(14, key(dialog, KeyEvent.KEYCODE_VOLUME_MUTE));
        assertEquals(0, key(dialog, KeyEvent.KEYCODE_VOLUME_MUTE));
        // Down at 0 stays at 0; up while muted gives 1, not the saved level.
        assertEquals(0, key(dialog, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(1, key(dialog, KeyEvent.KEYCODE_VOLUME_UP));

        // Cancel returns the stream to the opening volume of 14 and writes no "volume" entry;
        // reopening at 14 shows the same progress.
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertFalse(pref.getSharedPreferences().contains("volume"));
        assertEquals(14, ((SeekBar) open(14).findViewById(R.id.seekbar)).getProgress());
    }

}
