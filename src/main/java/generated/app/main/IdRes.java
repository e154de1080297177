// Holds resource ids (stands in for generated code).
package generated.app.main;

import de.valrovik.lib.R;

public final class IdRes {
    public static final int progress = R.id.progress;
    public static final int resultListFragment = R.id.resultListFragment;
    public static final int search = R.id.search;
    public static final int searchString = R.id.searchString;
    public static final int altGain = R.id.altGain;
    public static final int icon = R.id.icon;
    public static final int length = R.id.length;
    public static final int more = R.id.more;
    public static final int pathName = R.id.pathName;
    public static final int pathNameCentered = R.id.pathNameCentered;
    public static final int photo = R.id.photo;
    public static final int tracks_list = R.id.tracks_list;
    public static final int busy = R.id.busy;
    public static final int load = R.id.load;
    public static final int trackInfo = R.id.trackInfo;
    public static final int radiusList = R.id.radiusList;
}
