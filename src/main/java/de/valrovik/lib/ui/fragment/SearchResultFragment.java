package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.MainNavDirections;
import de.valrovik.lib.OptionsBuilder;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.info.PoiRowInfo;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.search.SearchState;
import de.valrovik.lib.ui.DirectionView;

/**
 * Shows search results in a list. A tap plays audio directly, opens the info screen when
 * showInfoDirectly is set, or else offers an option dialog built from optionEnabled.
 */
public class SearchResultFragment extends Fragment implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener {

    /**
     * true, wenn die Info-Activity direkt geöffnet werden soll.
     */
    boolean showInfoDirectly;

    /**
     * true, wenn die aktuelle Position gesetzt werden darf.
     */
    boolean canSetHomePos;

    private NavController navController;
    private @LayoutRes int layoutRes = R.layout.row_search_result;
    private SearchState searchState;
    private Parcelable listState;
    /**
     * Keyed by the string resource of each dialog option. onItemClick rewrites the entries for the
     * current selection before every dialog.
     */
    private final SparseBooleanArray optionEnabled = new SparseBooleanArray(3);
    /**
     * Filled by OptionsBuilder.build. It maps a dialog item index to the string resource of that
     * option, which onClick compares against.
     */
    private final SparseIntArray optionIds = new SparseIntArray();
    private @StringRes int titleRes = R.string.title_findPlaces;

    private void showInMap() {
        // Needs a selected result. Unlike showInfo, there is no null check here.
        Poi poi = new Poi(searchState.getSelected());
        MainNavDirections.HomeAction action = MainNavDirections.homeAction();
        action.setPoi(poi);
        action.setMode(2);
        navController.navigate(action);
    }

    private void showInfo() {
        // With no selection, nothing happens.
        if (searchState.getSelected() == null) {
            return;
        }
        // A tourist info result opens a new search over its tour list instead of the info screen.
        if (isTouristInfo()) {
            NavHostFragment.findNavController(this)
                    .navigate(MainNavDirections.searchAction(searchState.getSelectedTourList()));
        } else {
            Poi poi = new Poi(searchState.getSelected());
            NavController controller = NavHostFragment.findNavController(this);
            MainNavDirections.InfoAction action = MainNavDirections.infoAction(poi);
            action.setTitleRes(titleRes);
            controller.navigate(action);
        }
    }

    private ListView getResultList(){
        // Looked up in the activity, not in this fragment's view. It needs an attached activity
        // whose layout contains resultList.
        return getActivity().findViewById(R.id.resultList);
    }

    private boolean isAudioOnly() {
        SearchResult r = searchState.getSelected();
        // The short-circuit means the native audio-only check runs only for type 1 results that
        // have audio.
        return r != null && r.getType() == 1 && r.hasAudio()
                && JNIGlue.getInstance().isAudioOnlyPOI(r.getInfo());
    }

    private boolean isTouristInfo() {
        SearchResult r = searchState.getSelected();
        return r != null && r.getType() == 6;
    }

    private void showSetHomePos() {
        Poi poi = new Poi(searchState.getSelected());
        MainNavDirections.HomeAction action = MainNavDirections.homeAction();
        action.setPoi(poi);
        action.setMode(3);
        navController.navigate(action);
    }

    /**
     * Set the title passed to the info screen.
     * @param titleRes Resource of the title.
     */
    public void setTitleRes(int titleRes) {
        this.titleRes = titleRes;
    }

    /**
     * Set the resource for the list row layout.
     * @param layoutRes The resource for the list row layout.
     */
    public void setLayoutRes(@LayoutRes int layoutRes) {
        this.layoutRes = layoutRes;
    }

    /**
     * Set the searchState.
     * @param searchState holds the search result.
     */
    public void setSearchState(SearchState searchState) {
        this.searchState = searchState;
    }

    /**
     * Show the received search results in a list so that the user can select an item.
     * @param position the current position of the user.
     */
    public void showResults(DirectedCoord position){
        // Sets a new adapter on every call, so cached Poi rows start over. searchState must be set
        // before this call.
        ListView resultList = getResultList();
        resultList.setOnItemClickListener(this);
        resultList.setAdapter(new SearchResultAdapter(getActivity(), position, searchState.getResults()));
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // An index with no mapping gives -1, which matches no option, so the click does nothing.
        int optionId = optionIds.get(which, -1);
        if (optionId == R.string.actionInfo)
            showInfo();
        else if (optionId == R.string.actionShowInMap) {
            showInMap();
        } else if (optionId == R.string.actionSetHomePos) {
            showSetHomePos();
        } else if (optionId == R.string.load) {
            // This option is enabled only for tourist info results. It hands their tour list to
            // the home screen.
            MainNavDirections.HomeAction action = MainNavDirections.homeAction();
            action.setMode(4);
            action.setTourList(searchState.getSelectedTourList());
            navController.navigate(action);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentRegistry.getAppHandler().inject(this);
        // onItemClick overwrites this entry before each dialog, combining canSetHomePos with the
        // result type.
        optionEnabled.put(R.string.actionSetHomePos, canSetHomePos);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_searchresult, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Must come first, because isAudioOnly, isTouristInfo and showInfo all read the selection.
        searchState.select(position);
        if (isAudioOnly()) {
            int infoIndex = searchState.getSelected().getInfo();
            String[] urls = JNIGlue.getInstance().poiAudioLinks(infoIndex);
            // With no audio links, the tap falls through to the normal info or dialog handling.
            if (urls.length > 0) {
                Intent intent = new Intent("de.valrovik.ui.PLAY_AUDIO", Uri.parse(urls[0]));
                MainNavDirections.HomeAction action = MainNavDirections.homeAction();
                action.setMode(5);
                action.setIntent(intent);
                navController.navigate(action);
                // Stops here so no dialog opens on top of the navigation.
                return;
            }
        }
        if (showInfoDirectly) {
            showInfo();
        } else {
            boolean isTouristInfo = isTouristInfo();
            // Drops the index mapping of the previous dialog before OptionsBuilder fills it again.
            optionIds.clear();
            // Tourist info results can only be loaded. Other results can be shown in the map, and
            // set as home position if canSetHomePos allows it.
            optionEnabled.put(R.string.actionShowInMap, !isTouristInfo);
            optionEnabled.put(R.string.actionSetHomePos, canSetHomePos && !isTouristInfo);
            optionEnabled.put(R.string.load, isTouristInfo);
            CharSequence[] optionTexts = OptionsBuilder.build(getResources(),
                    R.array.actionOptions, optionEnabled, optionIds);

            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.action_)
                    .setItems(optionTexts, this)
                    .create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll state so onResume can restore it after returning from a navigation
        // target.
        listState = getResultList().onSaveInstanceState();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (listState != null) {
            getResultList().onRestoreInstanceState(listState);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Cached for the menu actions, so those actions work only after the view has been created.
        navController = NavHostFragment.findNavController(this);
    }

    /**
     * An array adapter to keep a bunch of Poi.
     */
    private class SearchResultAdapter extends ArrayAdapter<SearchResult> {

        /**
         * One PoiRowInfo is shared by all rows. getView calls setPoi right before bindRow, so the
         * binders always read the row currently being bound.
         */
        private final PoiRowInfo info;
        private final Poi[] pois;
        private final Context context;

        /**
         * Creates a new SearchResultAdapter.
         * @param context        a context.
         * @param position       the user's position.
         * @param searchResult A search result.
         */
        public SearchResultAdapter(Context context, DirectedCoord position,
                                   SearchResult[] searchResult) {
            super(context, SearchResultFragment.this.layoutRes, searchResult);
            info = new PoiRowInfo(position, context.getResources());
            // Sized after super() from the adapter count, one lazily built Poi per result
            // position.
            pois = new Poi[getCount()];
            this.context = context;
        }

        /**
         * Called for each row: Sets contents, icons and direction.
         * @param view A row.
         */
        private void bindRow(View view){
            // Every binder skips a view the row layout lacks, since setLayoutRes allows other row
            // layouts.
            bindIcon(view.findViewById(R.id.resultIcon));
            bindStamp(view.findViewById(R.id.stampStatus));
            bindForChild(view.findViewById(R.id.forChild));
            bindPhoto(view.findViewById(R.id.resultPhoto));
            bindText(view.findViewById(R.id.resultName), info.getName());
            bindText(view.findViewById(R.id.resultInfo), info.getInfo());
            bindText(view.findViewById(R.id.resultDist), info.getDistance());
            bindDirection(view.findViewById(R.id.resultDir));
        }

        /**
         * Called when poi gets bound to a view: Set the direction arrow of a row.
         * @param directionView The direction view in a list row.
         */
        private void bindDirection(DirectionView directionView) {
            if (directionView == null)
                return;
            if (info.hasBearing()) {
                directionView.setVisibility(View.VISIBLE);
                directionView.setBearing(info.getBearing());
            } else
                directionView.setVisibility(View.INVISIBLE);
        }

        /**
         * Called when poi gets bound to a view: Set the for child icon of a row if appropriate.
         * @param forChildIcon The for child icon view.
         */
        private void bindForChild(ImageView forChildIcon) {
            if (forChildIcon == null)
                return;
            if (info.getPoi().isInfoPoint() && info.getPoi().isForChild()) {
                forChildIcon.setVisibility(View.VISIBLE);
                Drawable icon = getResources().
                        getDrawable(R.drawable.stamp_children);
                forChildIcon.setImageDrawable(icon);
            } else
                forChildIcon.setVisibility(View.GONE);
        }

        /**
         * Called when poi gets bound to a view: Set the contents of a text image (icon) of a row if appropriate.
         * @param iconView The text image (icon) in a list row.
         */
        private void bindIcon(ImageView iconView) {
            if (iconView == null)
                return;
            if (info.hasIcon()) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageBitmap(info.getIcon());
            } else
                iconView.setVisibility(View.GONE);
        }

        /**
         * Called when poi gets bound to a view: Set the stamp status for info points.
         * @param stampView The stamp image in a list row.
         */
        private void bindStamp(ImageView stampView) {
            if (stampView == null)
                return;
            if (info.getPoi().isInfoPoint()) {
                stampView.setVisibility(View.VISIBLE);
                int stamp = R.drawable.elmi_plain_circled;
                if (info.getPoi().isMarked()) {
                    stamp = R.drawable.elmi_colored_circled;
                }
                stampView.setImageDrawable(getResources().getDrawable(stamp));
            } else
                stampView.setVisibility(View.GONE);
        }

        private void bindPhoto(ImageView photoView) {
            if (photoView == null)
                return;
            Bitmap photo = info.getPhoto();
            if (photo != null) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(photo);
            } else
                photoView.setVisibility(View.GONE);
        }

        /**
         * Called when poi gets bound to a view: Set the contents of a text field of a row.
         * @param field The text field in a list row.
         * @param text  The text to be set.
         */
        private void bindText(TextView field, String text){
            if (field == null)
                return;
            field.setText(text);
        }

        @Override
        public @NonNull View getView(int position,
                                     @Nullable View view, @NonNull ViewGroup parent) {
            // A recycled row view is reused. A new one is inflated against the parent without
            // being attached.
            if (view == null) {
                LayoutInflater vi =
                        (LayoutInflater) context.
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(layoutRes, parent, false);
            }
            // A Poi is built at most once per position and kept for later scrolls.
            if (pois[position] == null) {
                SearchResult r = getItem(position);
                if (r != null) {
                    pois[position] = new Poi(r);
                }
            }
            // When the item is null, the view is returned as it came, without binding.
            if (pois[position] != null) {
                info.setPoi(pois[position]);
                bindRow(view);
            }
            return view;
        }
    }
}
