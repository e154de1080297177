package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

import java.util.Comparator;

/**
 * One hit of a native search. Type 1 is a POI, type 6 a tourist info.
 */
public class SearchResult {

    private final Coord pos;

    private final String name;

    private final int id;

    private final int category;

    private final int info;

    private final int type;

    private final boolean audio;


    public SearchResult(final double latitude, final double longitude, final String name, final int id,
                        final int category, final int info, final int type, final boolean audio) {
        this.pos = new Coord(latitude, longitude);
        this.name = name;
        this.id = id;
        this.category = category;
        this.info = info;
        this.type = type;
        this.audio = audio;
    }


    public Coord getPos() {
        return pos;
    }


    public String getName() {
        return name;
    }


    public int getId() {
        return id;
    }


    public int getCategory() {
        return category;
    }


    /**
     * @return the info index that keys the POI's content in the native core
     */
    public int getInfo() {
        return info;
    }


    public int getType() {
        return type;
    }


    public boolean hasAudio() {
        return audio;
    }


    /**
     * Orders results by their distance from a centre, nearest first.
     */
    public static class DistanceComparator implements Comparator<SearchResult> {

        private final Coord centre;


        public DistanceComparator(final Coord centre) {
            this.centre = centre;
        }


        @Override
        public int compare(final SearchResult lhs, final SearchResult rhs) {
            return Double.compare(centre.distanceTo(lhs.pos), centre.distanceTo(rhs.pos));
        }
    }

}
