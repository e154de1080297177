/*
 * Builds the stamping dialogs for POIs from one shared instance. showStampDialog shows an info
 * dialog for the given mode and keeps it in the dialog field. Its positive button opens a manual
 * entry dialog, which takes over that field, and the entered code is passed with its prefix to the
 * caller's listener. The field lets showStampDialog refuse a second dialog while one is showing
 * and lets dismissDialog close whichever is current; the result and NFC-stored dialogs are not
 * kept there.
 */
package de.valrovik.lib.poi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.valrovik.lib.R;

public class StampDialogs {
    private static final StampDialogs instance = new StampDialogs();

    /**
     * Callers pass these values as raw ints to showStampDialog, since the constants are private.
     */
    private static final int MODE_STAMPING = 0;
    private static final int MODE_REDEEMING = 1;

    private AlertDialog dialog;

    /**
     * Stamping and any unknown mode get the manual alert description; only redeeming differs.
     */
    private int getDescriptionRes(int mode) {
        if (mode == MODE_STAMPING) {
            return R.string.stampNFCManualAlertDescription;
        }
        switch (mode) {
            case MODE_REDEEMING:
                return R.string.stampStatusAlertTextEnter;
            default:
                return R.string.stampNFCManualAlertDescription;
        }
    }

    /**
     * The default label falls through to the stamping case, so any mode other than redeeming gets
     * the stamp title.
     */
    private int getTitleRes(int mode) {
        switch (mode) {
            case MODE_REDEEMING:
                return R.string.stampStatusAlertTitle;
            default:
            case MODE_STAMPING:
                return R.string.stampTitle;
        }
    }

    public static StampDialogs getInstance() {
        return instance;
    }

    private int getButtonRes(int mode) {
        if (mode == MODE_STAMPING) {
            return R.string.stampNFCManualButtonTitle;
        }
        switch (mode) {
            case MODE_REDEEMING:
                return R.string.stampStatusAlertButtonEnter;
            default:
                return R.string.stampNFCManualButtonTitle;
        }
    }

    /**
     * Unlike the resource getters, an unknown mode gets no fallback here and yields an empty
     * message.
     */
    private String buildMessage(Activity activity, int mode, boolean nfcNotAvailable) {
        String message = "";
        switch (mode) {
            case MODE_STAMPING:
                message = activity.getString(R.string.stampMessageStamping) + "\n\n" +
                        activity.getString(R.string.stampMessageManually);
                // Without NFC the stamping and manual hint text is replaced rather than extended,
                // so the final message is the close-to-infostation line, a blank line, then the
                // NFC-unavailable line.
                if (nfcNotAvailable) {
                    message = activity.getString(R.string.stampMessageNFCNotAvailable);
                }

                message = activity.getString(R.string.stampMessageCloseToInfostation) +
                        "\n\n" + message;
                break;

            case MODE_REDEEMING:
                message = activity.getString(R.string.stampStatusAlertTextNFC);
                break;
        }
        return message;
    }

    private int getInfostationTitleRes(int mode) {
        switch (mode) {
            case MODE_STAMPING:
                return R.string.stampTitleInfostation;
            case MODE_REDEEMING:
                return R.string.stampStatusAlertTitle;
            default:
                return R.string.stampTitleInfostation;
        }
    }

    private int getTagPrefixRes(int mode) {
        if (mode == MODE_STAMPING) {
            return R.string.stampNFCTagPrefix;
        }
        switch (mode) {
            case MODE_REDEEMING:
                return R.string.stampRedeemTagPrefix;
            default:
                return R.string.stampNFCTagPrefix;
        }
    }

    private void showManualEntryDialog(final Activity activity,
                                              final int mode,
                                              final OnStampEnteredListener onStampEnteredListener) {

        int descriptionRes = getDescriptionRes(mode);
        int titleRes = getTitleRes(mode);
        int stampTagRes = getTagPrefixRes(mode);
        View v = View.inflate(activity, R.layout.dialog_stamp_manually, null);
        final EditText input = v.findViewById(R.id.stamp_input);
        // Input is forced to upper case and capped at four characters; the tag prefix is shown as
        // a label and is added only when the code is submitted.
        input.setFilters(new InputFilter[]{ new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(4)});
        TextView label = v.findViewById(R.id.stamp_input_label);
        label.setText(stampTagRes);
        dialog = new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(descriptionRes)
                .setView(v)
                .setIcon(R.drawable.elmi_colored)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok,
                        (dialog, id) -> {
                            // For example, typing "ab12" gives AB12 after the filters, and the
                            // listener gets the prefix string followed by AB12; an empty field
                            // sends the prefix alone.
                            final String stamp = activity.getString(stampTagRes) + input.getText().toString();
                            onStampEnteredListener.onStampEntered(stamp);
                        })
                .create();

        dialog.show();
        // The keyboard request is posted so it runs after the focus change settles, and it fires
        // on any focus change, not only on gaining focus.
        input.setOnFocusChangeListener((v1, hasFocus) -> input.post(() -> {
            InputMethodManager imm =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }));

        // Focus is requested 100 ms after show, which triggers the listener above to bring up the
        // keyboard.
        input.postDelayed(input::requestFocus, 100);
    }

    /**
     * Dismisses only a dialog that is still showing, but always drops the reference, so repeated
     * calls or calls with no dialog do nothing further.
     */
    public void dismissDialog() {
        if (null != dialog) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }

    /**
     * A one-off result dialog with only an OK button; it is not tracked in the field.
     */
    public void showTvbResult(FragmentActivity activity, boolean valid) {
        final int descriptionRes = valid ? R.string.stampStatusTVBCodeAcceptedDescription :
                R.string.stampStatusTVBCodeInvalidDescription;

        new AlertDialog.Builder(activity)
                .setTitle(R.string.stampStatusAlertTitle)
                .setMessage(descriptionRes)
                .setIcon(R.drawable.elmi_colored)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * @return the dialog shown, or null when one was visible already
     */
    public AlertDialog showStampDialog(final Activity activity,
                                final int mode,
                                boolean nfcNotAvailable,
                                final OnStampEnteredListener onStampEnteredListener) {
        // Only a dialog still on screen blocks a new one; a stored dialog that was already
        // dismissed is simply replaced.
        if (dialog != null && dialog.isShowing()) {
            return null;
        }

        String message = buildMessage(activity, mode, nfcNotAvailable);
        int infostationTitleRes = getInfostationTitleRes(mode);
        int buttonRes = getButtonRes(mode);

        dialog = new AlertDialog.Builder(activity)
                .setTitle(infostationTitleRes)
                .setMessage(message)
                .setIcon(R.drawable.elmi_colored)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(buttonRes,
                        (dialog, id) -> showManualEntryDialog(activity, mode, onStampEnteredListener))
                .show();
        return dialog;
    }

    public AlertDialog showNfcStoredDialog(FragmentActivity activity, boolean stored,
                                           final OnConfirmListener onConfirmListener) {
        final int descriptionRes = stored ? R.string.stampNFCTagStoredDescription :
                R.string.stampNFCTagNoSpecialPOICloseForThisNumberDescription;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.stampTitle)
                .setMessage(descriptionRes)
                .setIcon(R.drawable.elmi_colored)
                .create();

        // The button is added before show() builds the dialog, and the listener runs only for a
        // stored tag. The returned dialog is not kept in the field, so dismissDialog cannot close
        // it.
        builder.setPositiveButton(android.R.string.ok, (dialog, id) -> {
            if (stored) {
                onConfirmListener.onConfirm();
            }
        });
        return builder.show();
    }

    public interface OnStampEnteredListener {
        void onStampEntered(String stamp);
    }

    public interface OnConfirmListener {
        void onConfirm();
    }
}
