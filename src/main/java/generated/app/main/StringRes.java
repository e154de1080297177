// Holds resource ids (stands in for generated code).
package generated.app.main;

import de.valrovik.lib.R;

public final class StringRes {
    public static final int findResultNone = R.string.findResultNone;
    public static final int findResultOne = R.string.findResultOne;
    public static final int findResultMany = R.string.findResultMany;
    public static final int empty = R.string.empty;
    public static final int folderUp = R.string.folderUp;
    public static final int labelLength = R.string.labelLength;
    public static final int labelAltGain = R.string.labelAltGain;
    public static final int askReplaceTrack = R.string.askReplaceTrack;
}
