/*
 * Shows how many tracked points of interest are still unstamped and lets the user redeem a
 * complete set by reading an NFC tag. onCreate reads child mode from preferences, collects the NFC
 * tag ids of all tourist_info results and checks whether any of them was already recorded.
 * onViewCreated builds the list of marked POIs, counts them and fills the summary texts. A tag id
 * from the stamp dialog callback, or from the activity-scoped PoiViewModel while it is observed
 * between onResume and onPause, goes to onTagRead, which records a known tag and refreshes the
 * status.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.R;
import de.valrovik.lib.info.Poi;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.poi.PoiTrackRegistry;
import de.valrovik.lib.poi.PoiViewModel;
import de.valrovik.lib.poi.StampDialogs;
import de.valrovik.lib.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Fragment to show or redeem the current stamping status.
 * onConfigurationChanged sets {@link #configChanged} to true.
 */
public class StampingStatusFragment extends Fragment {

    /**
     * Static so it survives the fragment being recreated after a configuration change;
     * onViewCreated consumes it once to skip the reminder.
     */
    private static boolean configChanged;
    private PoiViewModel nfcViewModel;
    private ListView resultList;
    private TextView summaryText;
    private TextView messageText;
    private View imageView;
    private Button redeemButton;
    /**
     * Backs the StampAdapter; getView reads it directly by position, which matches because the
     * same list is passed to the adapter.
     */
    private ArrayList<Poi> markedPois;
    /**
     * Counts used by updateStatus: in child mode only POIs for children, otherwise all tracked
     * POIs; markedCountedPois is the marked share of the same set.
     */
    private int countedPois;
    private int markedCountedPois;
    private boolean childMode;
    private ArrayList<String> nfcTags;
    /**
     * Set by checkRecordedTags or by a matching read; once true, a complete set shows the
     * submitted state instead of the redeem button.
     */
    private boolean tagRecorded;

    private void loadNfcTags() {
        nfcTags = new ArrayList<>();
        // The search centre is a fixed zero coordinate; only the tag ids are kept, so result order
        // does not matter here.
        for (SearchResult result: JNIGlue.getInstance().findByProperty(
                new Coord(0.0, 0.0), "tourist_info")) {
            Poi poi = new Poi(result);
            // Results without an NFC tag are skipped, so nfcTags can be empty, and then no read
            // tag can match.
            if (poi.getNfcTag() != null)
                nfcTags.add(poi.getNfcTag());
        }
    }

    private void startNfcRead() {
        nfcViewModel.setDialogVisible(true);
        StampDialogs.getInstance().showStampDialog(getActivity(),
                1, nfcViewModel.isNfcUnavailable(), this::onTagRead);
    }

    private void onTagRead(String tagId) {
        // The LiveData also delivers null, including right after the reset below, so a null id
        // must be ignored to avoid re-entering this method.
        if (tagId == null)
            return;
        // Clearing the last tag consumes it, so when onResume observes again, LiveData replays
        // null instead of the same tag.
        nfcViewModel.setLastNfcTag(null);
        nfcViewModel.setDialogVisible(false);
        StampDialogs.getInstance().dismissDialog();
        // Only ids collected in loadNfcTags count; any other tag shows the negative result and
        // changes no state.
        if (nfcTags.contains(tagId)) {
            StampDialogs.getInstance().showTvbResult(getActivity(), true);
            JNIGlue.getInstance().markRecordedTag(tagId);
            tagRecorded = true;
            // Counts are unchanged, so the submitted state appears only if every counted POI is
            // already marked; otherwise the missing branches still apply.
            updateStatus();
        } else
            StampDialogs.getInstance().showTvbResult(getActivity(), false);
    }

    private void loadPois() {
        markedPois = new ArrayList<>();
        Set<Poi> poiSet = PoiTrackRegistry.getInstance().getPois();
        int childPois = 0;
        int markedChildPois = 0;
        for (Poi poi: poiSet) {
            if (poi.isForChild()) {
                ++childPois;
                if (poi.isMarked())
                    ++markedChildPois;
            }
            if (poi.isMarked())
                markedPois.add(poi);
        }
        // Sorted alphabetically by short description, which is also the second text line of each
        // row.
        Collections.sort(markedPois, (poi1, poi2) ->
                poi1.getShortDescription().compareTo(poi2.getShortDescription()));
        // Example: 10 tracked POIs, 4 for children with 3 of them marked, 7 marked in total; child
        // mode gives 4 and 3, otherwise 10 and 7, while the list always shows all 7 marked POIs.
        if (childMode) {
            this.countedPois = childPois;
            this.markedCountedPois = markedChildPois;
        } else {
            this.countedPois = poiSet.size();
            this.markedCountedPois = markedPois.size();
        }
        StampAdapter stampAdapter = new StampAdapter(getContext(),
                R.layout.row_stamp_result_infopoint, markedPois);
        resultList.setAdapter(stampAdapter);
    }

    private void updateStatus() {
        // With nothing to count, the texts keep their layout defaults.
        if (countedPois == 0)
            return;
        // Example: 4 counted and 3 marked gives remaining 1, the one-missing text and a hidden
        // button; 4 of 4 marked falls to the submitted or complete branch.
        int remaining = countedPois - markedCountedPois;
        if (remaining > 1) {
            summaryText.setText(getString(R.string.stampStatusMultipleMissing, remaining));
            messageText.setText(R.string.stampStatusDescription);
        } else if (remaining == 1) {
            summaryText.setText(getString(R.string.stampStatusOneMissing));
            messageText.setText(R.string.stampStatusDescription);
        } else if (tagRecorded) {
            summaryText.setText(getString(R.string.stampStatusSubmitted));
            messageText.setVisibility(View.GONE);
            imageView.setVisibility(View.GONE);
            redeemButton.setVisibility(View.GONE);
            return;
        } else {
            summaryText.setText(getString(R.string.stampStatusComplete));
            messageText.setText(R.string.stampStatusCompleteDescription);
            redeemButton.setVisibility(View.VISIBLE);
            return;
        }
        // Only the two missing branches reach here; the complete and submitted branches return
        // after setting the button themselves.
        redeemButton.setVisibility(View.GONE);
    }

    private void checkRecordedTags() {
        JNIGlue glue = JNIGlue.getInstance();
        // Reset first so a tag recorded earlier but not known any more does not count; the scan
        // stops at the first recorded tag.
        tagRecorded = false;
        for (String tagId: nfcTags) {
            if (glue.isTagRecorded(tagId)) {
                tagRecorded = true;
                return;
            }
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        configChanged = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences defs = getActivity().getSharedPreferences(
                getActivity().getPackageName(), Context.MODE_PRIVATE);
        childMode = defs.getBoolean(getString(R.string.keyChild), false);
        loadNfcTags();
        // Depends on loadNfcTags having filled nfcTags just before.
        checkRecordedTags();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stampstatus, container, false);
    }

    @Override
    public void onPause() {
        StampDialogs.getInstance().dismissDialog();
        // The dialog is closed on pause so the visible flag in the shared view model does not stay
        // set while this fragment is in the background.
        nfcViewModel.setDialogVisible(false);
        // onResume observes again.
        nfcViewModel.getLastNfcTag().removeObservers(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The view model belongs to the activity, so a tag read elsewhere in the activity while
        // this fragment is resumed is handled here too.
        nfcViewModel.getLastNfcTag().observe(this, this::onTagRead);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Created here, so onResume and onPause rely on the view having been created before them.
        nfcViewModel = new ViewModelProvider(getActivity()).
                get(PoiViewModel.class);
        resultList = view.findViewById(R.id.stamp_results_list);
        summaryText = view.findViewById(R.id.stamp_status_summary);
        messageText = view.findViewById(R.id.stamp_status_message);
        imageView = view.findViewById(R.id.stamp_status_image);
        redeemButton = view.findViewById(R.id.redeem_stamps_button);
        redeemButton.setOnClickListener(v -> startNfcRead());
        // Must run before updateStatus, since it sets the counts that updateStatus reads.
        loadPois();
        updateStatus();
        // After a configuration change the reminder is skipped once and the flag reset; otherwise
        // it is shown when every counted POI is marked and no tag has been recorded yet.
        if (configChanged)
            configChanged = false;
        else if (countedPois > 0 && markedCountedPois == countedPois && !tagRecorded) {
            ((BaseActivity) getActivity()).getAppServices().getStampReminder().show();
        }
    }

    /**
     * An array adapter to keep a bunch of Poi.
     */
    private class StampAdapter extends ArrayAdapter<Poi> {

        /**
         * Creates a new StampAdapter.
         * @param context a context.
         * @param resource the row layout.
         * @param objects the list.
         */
        public StampAdapter(
                @NonNull Context context,
                int resource,
                @NonNull List<Poi> objects) {
            super(context, resource, objects);
        }

        private void bindForChild(ImageView forChildIcon, Poi poi) {
            if (forChildIcon == null)
                return;
            if (poi.isInfoPoint() && poi.isForChild()) {
                forChildIcon.setVisibility(View.VISIBLE);
                Drawable icon = getResources().
                        getDrawable(R.drawable.stamp_children);
                forChildIcon.setImageDrawable(icon);
            } else
                forChildIcon.setVisibility(View.GONE);
        }

        private void bindIcon(ImageView iconView) {
            if (iconView == null)
                return;
            // The list holds only marked POIs, so every row gets the coloured stamp.
            int iconRes = R.drawable.elmi_colored_circled;
            iconView.setImageDrawable(getResources().getDrawable(iconRes));
        }

        private void bindPhoto(ImageView photoView, Poi poi) {
            if (photoView == null)
                return;
            Bitmap photo = poi.getPhoto();
            if (photo != null) {
                photoView.setVisibility(View.VISIBLE);
                photoView.setImageBitmap(photo);
            } else
                photoView.setVisibility(View.GONE);
        }

        private void bindText(TextView field, String text){
            if (field == null)
                return;
            field.setText(text);
        }

        @Override
        public @NonNull View getView(int position,
                                     @Nullable View view, @NonNull ViewGroup parent) {
            if (view == null) {
                LayoutInflater vi =
                        (LayoutInflater) getContext().
                        getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = vi.inflate(R.layout.row_stamp_result_infopoint, parent, false);
            }
            // The same list was passed to the super constructor, so this matches
            // getItem(position).
            Poi poi = markedPois.get(position);
            bindIcon(view.findViewById(R.id.stampStatus));
            bindForChild(view.findViewById(R.id.forChild), poi);
            bindPhoto(view.findViewById(R.id.resultPhoto), poi);
            bindText(view.findViewById(R.id.resultName), poi.getName());
            bindText(view.findViewById(R.id.resultInfo), poi.getShortDescription());
            return view;
        }
    }
}
