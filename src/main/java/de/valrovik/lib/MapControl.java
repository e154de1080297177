package de.valrovik.lib;

/**
 * Map set-up calls of the native core.
 */
public interface MapControl {

    void enableTrackMatching(long trackHandle);

    void setPlotDisplayOptions(boolean showTracks, boolean showPois, boolean[] selectedItems);

    boolean initPlotter(String dataPath, String mapName);

    int resizePlotCanvas(int width, int height);

}
