/*
 * Wires a search button and an EditText to one Listener. The constructor installs itself as both
 * the click listener and the editor-action listener. Either event passes this helper to the
 * listener, which reads the text through getQuery. Both view listeners are set rather than added,
 * so any listener set on these views before is replaced.
 */
package de.valrovik.lib;

import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Reports a query when the search button is pressed or the keyboard's search action is chosen.
 */
public class QueryHelper implements View.OnClickListener, TextView.OnEditorActionListener {

    private final Listener listener;

    private final EditText searchText;


    public QueryHelper(final Listener listener, final View searchButton, final EditText searchText) {
        this.listener = listener;
        this.searchText = searchText;
        searchButton.setOnClickListener(this);
        searchText.setOnEditorActionListener(this);
    }


    public String getQuery() {
        return searchText.getText().toString();
    }


    public void setQuery(final String query) {
        searchText.setText(query);
    }


    @Override
    public void onClick(final View view) {
        listener.onQueryUpdated(this);
    }


    @Override
    public boolean onEditorAction(final TextView view, final int actionId, final KeyEvent event) {
        if (actionId != EditorInfo.IME_ACTION_SEARCH) {
            // Other IME actions return false so the system handles them as usual; only the search
            // action is consumed and reported.
            return false;
        }
        listener.onQueryUpdated(this);
        return true;
    }


    public interface Listener {
        void onQueryUpdated(QueryHelper helper);
    }

}
