package de.valrovik.lib.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.Formatter;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import common.base.core.data.source.SourceEntry;
import de.valrovik.lib.R;
import de.valrovik.lib.app.ComponentRegistry;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lets the user choose the dataset source. The events go to the app handler's listener, so a
 * re-created dialog reaches the current activity.
 */
public class SourceSelectorFragment extends DialogFragment {

    public interface Listener {
        void onSourceChosen(SourceEntry source);

        void onSourceSelectorCancelled();

        void onSourceSelectorShown(SourceSelectorFragment fragment);
    }


    private List<SourceEntry> sources = new ArrayList<>();

    private ArrayAdapter<String> adapter;


    /**
     * Sets the sources to show; updates the list while the dialog is up.
     */
    public void setSources(final List<SourceEntry> sources) {
        this.sources = new ArrayList<>(sources);
        if (adapter != null) {
            fillAdapter();
        }
    }


    private static Listener listener() {
        return ComponentRegistry.getAppHandler().getSourceListener();
    }


    /**
     * One row "name (size, date)" per source, or a disabled row with a message when there is none.
     */
    private void fillAdapter() {
        final Context context = adapter.getContext();
        adapter.clear();
        for (SourceEntry source : sources) {
            adapter.add(source.getName() + " (" + Formatter.formatShortFileSize(context, source.getSize())
                    + ", " + DateFormat.getDateFormat(context).format(new Date(source.getTime())) + ")");
        }
        if (sources.isEmpty()) {
            adapter.add(context.getString(R.string.noSourcesFound));
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        adapter = new ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1) {
            @Override
            public boolean areAllItemsEnabled() {
                return !sources.isEmpty();
            }

            @Override
            public boolean isEnabled(final int position) {
                return !sources.isEmpty();
            }
        };
        fillAdapter();
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.titleSelectSource)
                .setAdapter(adapter, (dialog, which) -> listener().onSourceChosen(sources.get(which)))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .create();
    }


    @Override
    public void onStart() {
        super.onStart();
        listener().onSourceSelectorShown(this);
    }


    @Override
    public void onCancel(@NonNull final DialogInterface dialog) {
        super.onCancel(dialog);
        // Removed at once, so that a refresh that follows shows the dialog again.
        dismiss();
        getParentFragmentManager().executePendingTransactions();
        listener().onSourceSelectorCancelled();
    }

}
