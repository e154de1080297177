package de.valrovik.lib.ui;

/**
 * A screen that runs its search when the user asks for one (search key).
 */
public interface SearchableFragment {

    void onSearchRequested();

}
