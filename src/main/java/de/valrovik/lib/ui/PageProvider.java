package de.valrovik.lib.ui;

import androidx.fragment.app.Fragment;

/**
 * Provides the pages of the intro.
 */
public interface PageProvider {

    int getCount();

    /**
     * @return the title's string resource, -1 for a position out of range
     */
    int getTitle(int position);

    Fragment getFragment(int position);

}
