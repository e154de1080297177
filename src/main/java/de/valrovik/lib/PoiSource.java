package de.valrovik.lib;

import android.util.SparseArray;

/**
 * The native core's POI content calls, keyed by a POI's info index.
 */
public interface PoiSource {

    SparseArray<String> poiCategoryKeys();

    SparseArray<String> poiCategories(String lang);

    SparseArray<String> poiTypeKeys();

    SparseArray<String> poiTypes(String lang);

    SparseArray<String> poiBitmapFiles();

    SparseArray<int[]> poiCategoryMembers();

    String specialPOIInfo(int contentRef, String key);

}
