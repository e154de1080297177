// Holds resource ids (stands in for generated code).
package generated.resources.values;

import de.valrovik.lib.R;

public final class DrawableRes {
    public static final int elmi_colored = R.drawable.elmi_colored;
}
