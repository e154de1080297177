// Holds resource ids (stands in for generated code).
package generated.app.main;

import de.valrovik.lib.R;

public final class LayoutRes {
    public static final int fragment_find = R.layout.fragment_find;
    public static final int fragment_trackbrowse = R.layout.fragment_trackbrowse;
    public static final int row_tracksel = R.layout.row_tracksel;
    public static final int fragment_trackinfo = R.layout.fragment_trackinfo;
}
