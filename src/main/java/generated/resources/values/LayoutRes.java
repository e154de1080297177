// Holds resource ids (stands in for generated code).
package generated.resources.values;

import de.valrovik.lib.R;

public final class LayoutRes {
    public static final int pref_volume = R.layout.pref_volume;
    public static final int dialog_stamp_manually = R.layout.dialog_stamp_manually;
}
