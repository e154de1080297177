/*
 * Declares the native map renderer's calls: keys, canvas size, metrics, zoom, scale, the centre
 * and the GPS, home and jump positions, and plotMap, which fills a PlotResult and returns a flag.
 */
package de.valrovik.lib.map;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;

/**
 * The native core's map renderer.
 */
public interface Plotter {

    void setKeys(int... keys);

    int getPlotCanvasSize();

    void setMetrics(int width, int height, int dpi);

    int setPlotZoom(int zoom);

    void setScale(int preferredScale, int dynamicScale, int manualScaleDPI);

    void setPlotPosition(DirectedCoord position);

    void setPlotGPSPosition(Coord gpsPosition);

    void setPlotHomePosition(Coord homePosition);

    void setPlotJumpPosition(Coord jumpPosition);

    boolean plotMap(PlotResult result);

}
