/*
 * Reads the search screen's centre and radius out of a navigation arguments Bundle, once, into an
 * immutable holder.
 */
package de.valrovik.lib.ui.fragment;

import android.os.Bundle;

import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * The search destination's arguments: the centre and the radius in meters.
 */
public class SearchArgs {

    private final DirectedCoord coord;

    private final int radius;


    private SearchArgs(final DirectedCoord coord, final int radius) {
        this.coord = coord;
        this.radius = radius;
    }


    public static SearchArgs fromBundle(final Bundle bundle) {
        // The class loader is set first so getParcelable can unmarshal the DirectedCoord. A
        // missing "radius" reads as 0 and a missing "coord" as null.
        bundle.setClassLoader(SearchArgs.class.getClassLoader());
        return new SearchArgs(bundle.getParcelable("coord"), bundle.getInt("radius"));
    }


    public DirectedCoord getCoord() {
        return coord;
    }


    public int getRadius() {
        return radius;
    }

}
