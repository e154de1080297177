package de.valrovik.lib.map;

/**
 * The plotted picture: its size and ARGB pixels, filled by the native core.
 */
public class PlotResult {

    private final int width;

    private final int height;

    private final int[] pixels;


    public PlotResult(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }


    public int getWidth() {
        return width;
    }


    public int getHeight() {
        return height;
    }


    public int[] getPixels() {
        return pixels;
    }

}
