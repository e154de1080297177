package de.valrovik.lib.search;

import de.valrovik.domain.entity.pos.Coord;

/**
 * The native core's search calls.
 */
public interface SearchSource {

    SearchResult[] findCategory(Coord position, int categoryId, int maxHits, ICancelTester cancelTester);

    /** The POIs that have the given property, nearest to the position first. */
    SearchResult[] findByProperty(Coord position, String searchString);

    /** The POIs within maxDistance meters of the position. */
    SearchResult[] findNearBy(Coord position, int maxDistance, ICancelTester cancelTester);

    SearchResult[] findName(Coord position, INameSearch nameSearch, int maxDistance, ICancelTester cancelTester);

    SearchResult[] findCity(Coord position, INameSearch nameSearch, ICancelTester cancelTester);

}
