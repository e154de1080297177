// Holds resource ids (stands in for generated code).
package generated.resources.values;

import de.valrovik.lib.R;

public final class IdRes {
    public static final int icon = R.id.icon;
    public static final int seekbar = R.id.seekbar;
    public static final int stamp_input = R.id.stamp_input;
    public static final int stamp_input_label = R.id.stamp_input_label;
}
