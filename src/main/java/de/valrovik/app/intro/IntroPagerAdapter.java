/*
 * Supplies the intro pager with two pages, each a title string resource plus an IntroFragment
 * created on first request and then cached; positions outside 0 to 1 get -1 or null.
 */
package de.valrovik.app.intro;

import androidx.fragment.app.Fragment;

import de.valrovik.guide.lappwald.hikewn.R;
import de.valrovik.lib.ui.PageProvider;

public class IntroPagerAdapter implements PageProvider
{
    // translation lookup keys for the fragments
    int[] titleIds = {
        R.string.intro_title_1,
        R.string.intro_title_2,
    };

    // cached fragments
    Fragment[] fragments;


    public IntroPagerAdapter() {
        fragments = new Fragment[ 2 ];
    }

    @Override
    public int getCount()
    {
        return  2;
    }

    @Override
    public int getTitle(int pos)
    {
        return (pos >= 0 && pos < getCount()) ?
                titleIds[pos] :
                -1;
    }

    @Override
    public Fragment getFragment(int pos)
    {
        if (pos >= 0 && pos < getCount()) {
            // Built once per position, so later calls return the same fragment with the same page
            // index.
            if (fragments[pos] == null)
                fragments[pos] = new IntroFragment(pos);
            return fragments[pos];
        }
        return null;
    }
}
