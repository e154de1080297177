// Holds resource ids (stands in for generated code).
package common.core.res;

import de.valrovik.lib.R;

public final class StringRes {
    public static final int prefNetworkTypeWLAN = R.string.prefNetworkTypeWLAN;
    public static final int infoDistanceFromPos = R.string.infoDistanceFromPos;
}
