/*
 * Shows the information text for the track entry passed in navigation args. It may offer a button
 * that leads to track selection. onViewCreated shows a busy layout and asks the track manager for
 * info, and the manager answers through showInfo, which swaps in the text. The load button appears
 * only when the args mark the entry selectable and the answer reports a track. The listener is
 * registered in onStart and removed in onStop.
 */
package de.valrovik.lib.ui.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import generated.app.main.TrackSelectDirections;

import de.valrovik.domain.entity.track.TrackEntry;
import de.valrovik.lib.R;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.track.TrackController;
import de.valrovik.lib.ui.ActiveTextView;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.BusyIndicator;
import de.valrovik.lib.ui.LinkListener;

public class TrackInfoFragment extends Fragment implements TrackController.Listener {

  private AppServices appServices;
  private TrackController trackController;
  private TrackEntry entry;
  private boolean selectable;
  /**
   * It receives busyView in onViewCreated and is attached to the info text's links.
   */
  private final LinkListener linkListener = new LinkListener();

  private ActiveTextView infoView;
  private View loadButton;
  private BusyIndicator busyView;
  private View busyLayout;

  /**
   * Ist bereits ein Track vorhanden, wird vor dem Ersetzen nachgefragt.
   */
  private void confirmAndSelectTrack() {

    // With a track already active, selection waits for the user's yes in a dialog, and "no" does
    // nothing.
    if (appServices.getTrackRecorder().isTrackActive()) {
      new AlertDialog.Builder(getActivity()).
          setMessage(R.string.askReplaceTrack).
          setPositiveButton(android.R.string.yes, (dialog1, which) -> openTrackSelection()).
          setNegativeButton(android.R.string.no, null).show();
      return;
    }
    openTrackSelection();
  }

  /**
   * Navigiert mit dem aktuellen Eintrag zur Trackauswahl.
   */
  private void openTrackSelection() {
    NavController controller = NavHostFragment.findNavController(this);
    TrackSelectDirections.Builder builder = TrackSelectDirections.actionTrackSelect();
    builder.setMode(4);
    // The entry from the navigation args is passed on to the selection screen.
    builder.setEntry(entry);
    controller.navigate(builder);
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_trackinfo, container, false);
  }


  @Override
  public void onStart() {
    super.onStart();
    // Paired with removal in onStop, so showInfo is delivered only while the fragment is started.
    trackController.addListener(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    trackController.removeListener(this);
  }

  @Override
  public void onTrackLoading() {
  }

  @Override
  public void onViewCreated(@NonNull final View view,
                            @Nullable final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    busyView = new BusyIndicator(getActivity());
    linkListener.setIndicator(busyView);
    appServices = ((BaseActivity) getActivity()).getAppServices();

    loadButton = view.findViewById(R.id.load);
    // At first only the busy layout is visible, until showInfo swaps it for the text.
    loadButton.setVisibility(View.GONE);

    infoView = view.findViewById(R.id.trackInfo);
    infoView.setVisibility(View.GONE);
    infoView.setOnLinkListener(linkListener);

    busyLayout = view.findViewById(R.id.busy);
    busyLayout.setVisibility(View.VISIBLE);

    TrackInfoArgs trackInfoArgs = TrackInfoArgs.fromBundle(getArguments());
    entry = trackInfoArgs.getEntry();
    selectable = trackInfoArgs.isSelectable();

    trackController = appServices.getTrackManager();
    // The request is made before onStart registers this fragment as listener.
    trackController.requestInfo(entry);
    //noinspection ConstantConditions
    getActivity().setTitle(entry.getName());
  }

  @Override
  public void showInfo(final CharSequence text, final boolean hasTrack) {
    infoView.setText(text);
    infoView.setVisibility(View.VISIBLE);
    busyLayout.setVisibility(View.GONE);

    // Both the argument flag and the controller's hasTrack must be true for the load button to
    // appear.
    if (selectable && hasTrack) {
      loadButton.setOnClickListener(view -> confirmAndSelectTrack());
      loadButton.setVisibility(View.VISIBLE);
    }
  }

}
