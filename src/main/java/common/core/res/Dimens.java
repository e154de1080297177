// Holds resource ids (stands in for generated code).
package common.core.res;

import de.valrovik.lib.R;

public final class Dimens {
    public static final int text_width_max = R.dimen.text_width_max;
}
