// Holds resource ids (stands in for generated code).
package generated.app.main;

import de.valrovik.lib.R;

public final class DimenRes {
    public static final int track_list_icon_width = R.dimen.track_list_icon_width;
    public static final int track_list_icon_height = R.dimen.track_list_icon_height;
    public static final int track_list_photo_width = R.dimen.track_list_photo_width;
    public static final int track_list_photo_height = R.dimen.track_list_photo_height;
}
