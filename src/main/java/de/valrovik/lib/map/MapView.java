package de.valrovik.lib.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.view.View;

import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.location.LocationProvider;

/**
 * The map screen's view: draws what the native plotter paints around the map centre, and redraws
 * on each location fix while attached.
 */
public class MapView extends View implements LocationProvider.LocationListener {

    private Coord jumpPosition;

    public MapView(final Context context) {
        super(context);
    }

    /**
     * Centres the map on the position; null centres it on the user again.
     */
    public void jumpTo(final Coord position) {
        jumpPosition = position;
        invalidate();
    }

    /**
     * Plots the map at the view's size around the jump position, else the user's position, else
     * where the plotter centres a map by itself (the dataset's area).
     *
     * @return the plotted picture, null when the plotter painted nothing
     */
    public PlotResult plot() {
        final DirectedCoord centre = jumpPosition == null
                ? ComponentRegistry.getAppServices().getLocationSource().getKnownPosition()
                : new DirectedCoord(jumpPosition.getLatitude(), jumpPosition.getLongitude(), Double.NaN);
        final JNIGlue glue = JNIGlue.getInstance();
        glue.setPlotPosition(centre);
        final PlotResult result = new PlotResult(getWidth(), getHeight());
        return glue.plotMap(result) ? result : null;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        JNIGlue.getInstance().setMetrics(w, h, getResources().getDisplayMetrics().densityDpi);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final PlotResult result = getWidth() > 0 && getHeight() > 0 ? plot() : null;
        if (result != null) {
            canvas.drawBitmap(Bitmap.createBitmap(result.getPixels(), result.getWidth(), result.getHeight(),
                    Bitmap.Config.ARGB_8888), 0, 0, null);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ComponentRegistry.getAppServices().getLocationProvider().addListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ComponentRegistry.getAppServices().getLocationProvider().removeListener(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onLocationUpdate(final Location location) {
        invalidate();
    }

}
