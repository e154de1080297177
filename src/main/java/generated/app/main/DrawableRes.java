// Holds resource ids (stands in for generated code).
package generated.app.main;

import de.valrovik.lib.R;

public final class DrawableRes {
    public static final int action_up = R.drawable.action_up;
    public static final int action_enter = R.drawable.action_enter;
    public static final int ic_folder = R.drawable.ic_folder;
    public static final int ic_file = R.drawable.ic_file;
}
