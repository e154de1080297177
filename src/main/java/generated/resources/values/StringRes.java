// Holds resource ids (stands in for generated code).
package generated.resources.values;

import de.valrovik.lib.R;

public final class StringRes {
    public static final int infoGPSNotification = R.string.infoGPSNotification;
    public static final int infoUpdateNotification = R.string.infoUpdateNotification;
    public static final int titleGPSNotification = R.string.titleGPSNotification;
    public static final int titleUpdateNotification = R.string.titleUpdateNotification;
    public static final int stampReminderTitle = R.string.stampReminderTitle;
    public static final int stampReminderText = R.string.stampReminderText;
    public static final int stampMessageCloseToInfostation = R.string.stampMessageCloseToInfostation;
    public static final int stampMessageManually = R.string.stampMessageManually;
    public static final int stampMessageNFCNotAvailable = R.string.stampMessageNFCNotAvailable;
    public static final int stampMessageStamping = R.string.stampMessageStamping;
    public static final int stampNFCManualAlertDescription = R.string.stampNFCManualAlertDescription;
    public static final int stampNFCManualButtonTitle = R.string.stampNFCManualButtonTitle;
    public static final int stampNFCTagNoSpecialPOICloseForThisNumberDescription = R.string.stampNFCTagNoSpecialPOICloseForThisNumberDescription;
    public static final int stampNFCTagPrefix = R.string.stampNFCTagPrefix;
    public static final int stampNFCTagStoredDescription = R.string.stampNFCTagStoredDescription;
    public static final int stampRedeemTagPrefix = R.string.stampRedeemTagPrefix;
    public static final int stampStatusAlertButtonEnter = R.string.stampStatusAlertButtonEnter;
    public static final int stampStatusAlertTextEnter = R.string.stampStatusAlertTextEnter;
    public static final int stampStatusAlertTextNFC = R.string.stampStatusAlertTextNFC;
    public static final int stampStatusAlertTitle = R.string.stampStatusAlertTitle;
    public static final int stampStatusTVBCodeAcceptedDescription = R.string.stampStatusTVBCodeAcceptedDescription;
    public static final int stampStatusTVBCodeInvalidDescription = R.string.stampStatusTVBCodeInvalidDescription;
    public static final int stampTitle = R.string.stampTitle;
    public static final int stampTitleInfostation = R.string.stampTitleInfostation;
}
