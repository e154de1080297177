/*
 * Folder browser for recorded tracks that runs on the TrackBrowser held by the track recorder.
 * onViewCreated sets JNIGlue as the browser's source, builds the list adapter and registers this
 * fragment as the browser's listener. When a folder loads, onBrowseLoaded sorts the entries and
 * hands them to the adapter. The adapter then asks JNIGlue for each track's metadata and primary
 * image and redraws as answers arrive. Clicks enter folders, go up through the extra first row, or
 * navigate to the track info screen.
 */
package de.valrovik.lib.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import de.valrovik.lib.R;
import de.valrovik.lib.info.Image;
import de.valrovik.domain.entity.track.MetaData;
import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.domain.interactor.track.GetTrackImage;
import de.valrovik.domain.interactor.track.GetTrackMetaData;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.track.TrackBrowser;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.FormatUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrackBrowseFragment extends Fragment implements AdapterView.OnItemClickListener, TrackBrowser.Listener {

  private static final String LOG_TAG = TrackBrowseFragment.class.getSimpleName();

  private AppServices mainComponent;
  private TrackBrowser browser;
  /**
   * Sorted copy of the browser's entries, in the same order the adapter shows them after the
   * optional up row.
   */
  private List<TrackEntry> entries;
  private TrackAdapter adapter;

  private void navigateToTrack(final TrackEntry entry) {
    NavController controller = NavHostFragment.findNavController(this);
    controller.navigate(TrackInfoDirections.actionTrackInfo(entry));
  }

  private void setupList() {
    ListView trackList = getActivity().findViewById(R.id.tracks_list);
    adapter = new TrackAdapter(getActivity(), browser);
    trackList.setOnItemClickListener(this);
    trackList.setAdapter(adapter);
  }

  /**
   * TrackBrowser.Listener
   */
  @Override
  public void onBrowseError() {
    Log.w(LOG_TAG, "onBrowseError");
  }

  /**
   * TrackBrowser.Listener: Ordner zuerst, danach Tracks, jeweils nach Namen sortiert.
   */
  @Override
  public void onBrowseLoaded() {

    // Sorting a copy leaves the browser's own list in its original order.
    entries = new ArrayList<>(browser.getEntries());
    // Folders come before tracks, and names are compared ignoring case. For example, track "b",
    // folder "Alpen" and track "a" become Alpen, a, b.
    Collections.sort(entries, new Comparator<TrackEntry>() {
      @Override
      public int compare(final TrackEntry lhs, final TrackEntry rhs) {
        if (lhs.isLeaf() == rhs.isLeaf()) {
          return lhs.getName().compareToIgnoreCase(rhs.getName());
        }
        return lhs.isLeaf() ? 1 : -1;
      }
    });

    adapter.setEntries(entries);
  }

  /**
   * Fragment life cycle: hier werden die AppServices der Activity geholt.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    mainComponent = ((BaseActivity) getActivity()).getAppServices();
    setHasOptionsMenu(true);

  }

  /**
   * Fragment life cycle: hier wird das Layout kreiert.
   */
  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater,
                           @Nullable final ViewGroup container,
                           @Nullable final Bundle savedInstanceState) {

    return inflater.inflate(R.layout.fragment_trackbrowse, container, false);
  }

  @Override
  public void onItemClick(final AdapterView<?> parent, final View view, int index, final long id) {
    // Below the top folder, row 0 is the up row, so the position is shifted by one. Position 0
    // becomes -1 and goes up, and position 3 opens entries[2].
    if (!browser.getCurrentFolder().isTop()) {
      index--;
    }
    if (index < 0) {
      browser.goUp();
      return;
    }
    TrackEntry entry = entries.get(index);
    if (entry.isLeaf()) {
      navigateToTrack(entry);
    } else {
      browser.enter(entry);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // The home button returns the browser to its home folder, and the item is still passed on to
    // super.
    if (item.getItemId() == android.R.id.home) {
      browser.navigateHome();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Fragment life cycle. Hier bekommt der Browser JNIGlue als Quelle und wird angezeigt.
   */
  @Override
  public void onViewCreated(@NonNull final View view,
                            @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The source must be set before setBrowser registers the listener and loads entries through
    // it.
    mainComponent.getTrackRecorder().getTrackBrowser().setSource(JNIGlue.getInstance());

    setBrowser(mainComponent.getTrackRecorder().getTrackBrowser());
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Clearing the listener keeps later browse callbacks from reaching an adapter whose view is
    // gone.
    browser.setListener(null);
  }

  /**
   * Setzt den Browser, baut die Liste auf und meldet das Fragment als Listener an.
   *
   * @param browser Neuer Browser
   */
  public void setBrowser(final TrackBrowser browser) {
    this.browser = browser;
    // The adapter is built before the listener is registered, so onBrowseLoaded always finds it.
    setupList();
    browser.setListener(this);
  }

  /**
   * List adapter with an optional up row first, then folder and track rows. Track metadata arrives
   * through callbacks into a map that lock guards against concurrent use by setEntries.
   */
  private class TrackAdapter extends ArrayAdapter<TrackEntry>
      implements GetTrackMetaData.Callback {

    private final Object lock = new Object();
    private final TrackBrowser browser;
    private final ColorStateList primaryTextColor;
    /**
     * 1 when the current folder is not the top folder, else 0; getCount and getView offset
     * positions by it.
     */
    private int extraRowCount;
    /**
     * True while setEntries runs, so that metadata callbacks do not refresh the list one by one.
     */
    private boolean updating;
    private List<TrackEntry> entries;
    private Map<TrackEntry, MetaData> metaDataByEntry;

    TrackAdapter(final Context context, final TrackBrowser browser) {
      // getView inflates row_tracksel itself, so the layout passed here is not used for list rows.
      super(context, R.layout.fragment_trackbrowse);
      this.browser = browser;
      primaryTextColor = getResources().getColorStateList(android.R.color.primary_text_light);
    }

    private View bindFolderRow(final View row, final int iconId, final int moreId,
                               final String displayedName) {

      ImageView photoView = row.findViewById(R.id.photo);
      ImageView icon = row.findViewById(R.id.icon);
      ImageView more = row.findViewById(R.id.more);

      TextView pathNameView = row.findViewById(R.id.pathName);
      TextView pathNameCenteredView = row.findViewById(R.id.pathNameCentered);
      TextView lengthView = row.findViewById(R.id.length);
      TextView altGainView = row.findViewById(R.id.altGain);

      photoView.setImageResource(iconId);
      photoView.setVisibility(View.VISIBLE);
      // Folder rows set the photo to icon size, and track rows set it to photo size, so a recycled
      // row always gets the right size.
      photoView.getLayoutParams().width =
          (int) getResources().getDimension(R.dimen.track_list_icon_width);
      photoView.getLayoutParams().height =
          (int) getResources().getDimension(R.dimen.track_list_icon_height);

      // INVISIBLE keeps the icon slot's space, so folder names line up with track names.
      icon.setVisibility(View.INVISIBLE);
      more.setImageResource(moreId);
      lengthView.setVisibility(View.GONE);
      altGainView.setVisibility(View.GONE);
      more.setVisibility(View.VISIBLE);
      pathNameView.setVisibility(View.GONE);
      pathNameCenteredView.setVisibility(View.VISIBLE);
      // A null name shows the empty string resource and leaves the text color as it was.
      if (displayedName == null) {
        pathNameCenteredView.setText(R.string.empty);
      } else {
        pathNameCenteredView.setText(displayedName);
        pathNameCenteredView.setTextColor(primaryTextColor);
      }
      // The up row's text is centered, while folder names are left-aligned.
      pathNameCenteredView.setGravity(iconId == R.drawable.action_up ?
          Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL :
          Gravity.LEFT | Gravity.CENTER_VERTICAL);

      return row;
    }

    private MetaData getMetaData(final TrackEntry entry) {
      synchronized (lock) {
        return metaDataByEntry.get(entry);
      }
    }

    private View bindRow(final View row, final TrackEntry entry) {

      // A null entry is what getView passes for the up row.
      if (entry == null) {
        bindFolderRow(row, R.drawable.action_up, R.drawable.action_up,
            getContext().getString(R.string.folderUp));
        return row;
      }

      if (entry.isLeaf()) {
        byte[] iconBuffer = null;
        Double altGainKm = null;
        Double lengthKm = null;

        // Until real metadata arrives, the map holds the placeholder from setEntries, so length,
        // gain and icon stay null.
        MetaData metaData = getMetaData(entry);
        if (metaData != null) {
          if (metaData.hasLength()) {
            lengthKm = metaData.getLength();
          }
          if (metaData.hasAltGain()) {
            altGainKm = metaData.getAltGain();
          }
          if (metaData.hasImage()) {
            iconBuffer = metaData.getImage().getData();
          }
        }

        final ImageView photoView = row.findViewById(R.id.photo);
        photoView.getLayoutParams().width =
            (int) getResources().getDimension(R.dimen.track_list_photo_width);
        photoView.getLayoutParams().height =
            (int) getResources().getDimension(R.dimen.track_list_photo_height);

        // The photo is requested again on every bind. Missing image data or either error hides it.
        JNIGlue.getInstance().primaryTrackImage(entry, new GetTrackImage.Callback() {
          @Override
          public void onTrackImage(final TrackEntry trackEntry, final Image image) {
            if (image.getData() == null) {
              photoView.setVisibility(View.GONE);
              return;
            }
            photoView.setVisibility(View.VISIBLE);
            Bitmap bitmap =
                BitmapFactory.decodeByteArray(image.getData(), 0, image.getData().length);
            photoView.setImageBitmap(bitmap);
          }

          @Override
          public void onErrorNotFound(final TrackEntry trackEntry) {
            row.findViewById(R.id.photo).setVisibility(View.GONE);
          }

          @Override
          public void onErrorWrongKind(final TrackEntry trackEntry) {
            row.findViewById(R.id.photo).setVisibility(View.GONE);
          }
        });
        bindTrackDetails(row, iconBuffer, entry.getName(), lengthKm, altGainKm);
        return row;
      }

      bindFolderRow(row, R.drawable.ic_folder, R.drawable.action_enter, entry.getName());
      return row;
    }

    private View bindTrackDetails(final View row, final byte[] iconBuffer, final String name,
                                  final Double lengthKm, final Double altGainKm) {
      ImageView icon = row.findViewById(R.id.icon);
      ImageView more = row.findViewById(R.id.more);

      TextView pathNameView = row.findViewById(R.id.pathName);
      TextView pathNameCenteredView = row.findViewById(R.id.pathNameCentered);
      TextView lengthView = row.findViewById(R.id.length);
      TextView altGainView = row.findViewById(R.id.altGain);

      // Without an icon in the metadata, the generic file icon is used.
      if (iconBuffer == null) {
        icon.setImageResource(R.drawable.ic_file);
      } else {
        Bitmap bitmap = BitmapFactory.decodeByteArray(iconBuffer, 0, iconBuffer.length);
        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        drawable.setFilterBitmap(true);
        icon.setImageDrawable(drawable);
      }
      icon.setVisibility(View.VISIBLE);

      more.setImageResource(android.R.color.transparent);
      more.setVisibility(View.GONE);

      // The name is centered when it is null or when neither number is known. For example, "Tour"
      // with length 12.5 and no gain uses pathNameView and leaves altGainView invisible.
      final boolean centered = name == null || lengthKm == null && altGainKm == null;
      final TextView displayedNameView = centered ? pathNameCenteredView : pathNameView;
      final TextView ignoredNameView = centered ? pathNameView : pathNameCenteredView;

      if (name == null) {
        displayedNameView.setText(R.string.empty);
      } else {
        displayedNameView.setText(name);
        displayedNameView.setTextColor(primaryTextColor);
      }
      displayedNameView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
      displayedNameView.setVisibility(View.VISIBLE);
      ignoredNameView.setVisibility(View.GONE);

      if (lengthKm == null) {
        // INVISIBLE keeps the field's space so rows keep the same layout.
        lengthView.setVisibility(View.INVISIBLE);
      } else {
        lengthView.setVisibility(View.VISIBLE);
        // The length is converted from km to meters before formatting; 12.5 becomes 12500.
        lengthView.setText(getContext().getString(R.string.labelLength,
            FormatUtils.formatDistance(lengthKm * 1000, getContext())));
      }
      if (altGainKm == null) {
        altGainView.setVisibility(View.INVISIBLE);
      } else {
        altGainView.setVisibility(View.VISIBLE);
        altGainView.setText(getContext().getString(R.string.labelAltGain,
            FormatUtils.formatHeight(altGainKm, getContext())));
      }

      return row;
    }

    @Override
    public TrackEntry getItem(final int position) {
      // Positions past the entries return null instead of throwing.
      return entries != null && position < entries.size() ? entries.get(position) : null;
    }

    public void setEntries(final List<TrackEntry> entries) {
      synchronized (lock) {
        updating = true;
        this.entries = entries;
        // The up row is decided when the entries are set and is read by getCount and getView.
        extraRowCount = browser.getCurrentFolder().isTop() ? 0 : 1;
        metaDataByEntry = new HashMap<>();
        MetaData.Builder builder = new MetaData.Builder();
        for (TrackEntry entry : entries) {
          if (entry.isLeaf()) {
            // A placeholder from an empty builder gives each track a map entry before its metadata
            // arrives.
            metaDataByEntry.put(entry, builder.build());
            // A callback that JNIGlue makes at once on this thread re-enters the lock and skips
            // notifying because updating is true. A callback from another thread waits until the
            // lock is released.
            JNIGlue.getInstance().trackMetaData(entry, this);
          }
        }
        // One refresh covers all placeholders and any metadata that was delivered during the loop.
        notifyDataSetChanged();
        updating = false;
      }
    }

    @Override
    public int getCount() {
      // For example, 5 entries in a subfolder give 6 rows.
      return entries == null ? 0 : entries.size() + extraRowCount;
    }

    @Override
    public View getView(final int position, final View row, final ViewGroup parent) {
      View rowView;
      if (row == null) {
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rowView = inflater.inflate(R.layout.row_tracksel, parent, false);
      } else {
        rowView = row;
      }
      // Position 0 with an up row binds a null entry. Otherwise, in a subfolder, position 3 binds
      // entries[2].
      boolean first = position == 0 && extraRowCount > 0;
      TrackEntry entry = first ? null : entries.get(position - extraRowCount);
      return bindRow(rowView, entry);
    }

    @Override
    public void onErrorWrongKind(final TrackEntry trackEntry) {
      Log.w(LOG_TAG, "MetaData: wrong kind for " + trackEntry.getName());
    }

    @Override
    public void onTrackMetaData(final TrackEntry entry, final MetaData metaData) {
      synchronized (lock) {
        // Replaces the placeholder, and redraws only when setEntries is not running.
        metaDataByEntry.put(entry, metaData);
        if (!updating) {
          notifyDataSetChanged();
        }
      }
    }
  }

}
