/*
 * Search screen that adds a radius spinner to the base search. The spinner's selection sets
 * radiusKm, which subclasses read in meters through getRadiusMeters. The chosen radius is stored
 * in default preferences under PrefKeys.getRadiusKey() and restored to the nearest offered step.
 * Results are sorted by distance from the origin.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import de.valrovik.lib.PrefKeys;
import de.valrovik.lib.R;
import de.valrovik.lib.search.SearchResult;
import de.valrovik.lib.ui.FormatUtils;

import java.util.Arrays;

public abstract class RadiusSearchFragment extends BaseSearchFragment {

  /**
   * Offered radii in km, in ascending order; restoreSettings depends on that order.
   */
  private static final Integer[] RADIUS_STEPS_KM =
      new Integer[] {1, 2, 3, 5, 10, 15, 20, 30, 50};
  private Spinner radiusSpinner;
  /**
   * -1 means no radius selected, and getRadiusMeters then returns -1000.
   */
  private int radiusKm = -1;

  protected int getRadiusMeters() {
    return radiusKm * 1000;
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Nullable
  @Override
  public View onCreateView(final @NonNull LayoutInflater inflater,
                           final @Nullable ViewGroup container,
                           final @Nullable Bundle savedInstanceState) {
    return super.onCreateView(inflater, container, savedInstanceState);
  }

  @Override
  public void onItemSelected(final AdapterView<?> parent, final View view, final int position,
                             final long id) {
    if (parent.getId() == R.id.radiusList) {
      // An ArrayAdapter's item id equals its position, so the id indexes the steps directly, e.g.
      // id 4 gives 10 km.
      radiusKm = RADIUS_STEPS_KM[(int) id];
    } else {
      super.onItemSelected(parent, view, position, id);
    }
  }

  @Override
  public void onNothingSelected(final AdapterView<?> parent) {
    if (parent.getId() == R.id.radiusList) {
      radiusKm = -1;
    } else {
      super.onNothingSelected(parent);
    }
  }

  @Override
  public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);

    radiusSpinner = view.findViewById(R.id.radiusList);
    radiusSpinner.setAdapter(new RadiusAdapter(getActivity(), RADIUS_STEPS_KM));
    radiusSpinner.setOnItemSelectedListener(this);
  }

  @Override
  protected void restoreSettings(final SharedPreferences sp) {
    // A missing preference reads as -1.
    int savedRadiusKm = sp.getInt(PrefKeys.getRadiusKey(), -1);
    int radiusIndex = 0;

    // The loop stops at the first step at least as large as the saved value and is capped at the
    // last index. Saved 7 gives index 4 (10 km), saved -1 gives index 0 (1 km), and saved 100
    // gives index 8 (50 km).
    while (radiusIndex < RADIUS_STEPS_KM.length - 1 &&
        RADIUS_STEPS_KM[radiusIndex] < savedRadiusKm) {
      radiusIndex++;
    }

    // The spinner reports this selection through onItemSelected, which then sets radiusKm.
    radiusSpinner.setSelection(radiusIndex);
  }

  @Override
  protected boolean saveSettings(final SharedPreferences.Editor editor) {

    // Only a positive radius is stored. Returning false makes onPause skip applying the editor.
    if (radiusKm > 0) {
      editor.putInt(PrefKeys.getRadiusKey(), radiusKm);
      return true;
    }
    return false;
  }

  @Override
  protected void sortResults(final SearchResult[] searchResults) {
    // Sorts in place with a comparator built around the origin captured in onViewCreated.
    Arrays.sort(searchResults, new SearchResult.DistanceComparator(getOrigin()));
  }

  private class RadiusAdapter extends ArrayAdapter<Integer> {

    private final Integer[] values;

    public RadiusAdapter(final @NonNull Context context, final @NonNull Integer[] objects) {
      super(context, android.R.layout.simple_spinner_item, objects);
      setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      // The array is kept so bindRadiusText can read the number for each position.
      values = objects;
    }

    @Override
    public View getDropDownView(final int position, final @Nullable View convertView,
                                final @NonNull ViewGroup parent) {
      View view = super.getDropDownView(position, convertView, parent);
      return bindRadiusText(view, position);
    }

    @Override
    public View getView(final int position, final @Nullable View convertView,
                        final @NonNull ViewGroup parent) {
      View view = super.getView(position, convertView, parent);
      return bindRadiusText(view, position);
    }

    /**
     * Beschriftet die Zeile mit dem formatierten Radius.
     *
     * @return same view
     */
    private View bindRadiusText(final View view, final int index) {
      if (view instanceof TextView) {
        TextView textView = (TextView) view;
        // Each row shows its step formatted as a distance through FormatUtils.formatKm, both in
        // the closed spinner and in its drop-down.
        textView.setText(FormatUtils.formatKm(values[index], view.getContext()));
      }
      return view;
    }
  }

}
