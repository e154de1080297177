package de.valrovik.lib.info;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.SparseArray;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.OptionsBuilder;
import de.valrovik.lib.ui.FormatUtils;

/**
 * What a list row or the info screen shows of a POI, seen from a position.
 */
public class PoiRowInfo {

    private final DirectedCoord position;

    private final Resources resources;

    /** Category -> its icon (null when it has none), decoded once. */
    private final SparseArray<Bitmap> typeBitmaps = new SparseArray<>();

    private Poi poi;


    public PoiRowInfo(final DirectedCoord position, final Resources resources) {
        this.position = position;
        this.resources = resources;
    }


    public void setPoi(final Poi poi) {
        this.poi = poi;
    }


    public Poi getPoi() {
        return poi;
    }


    public void clear() {
        poi = null;
    }


    public String getName() {
        return poi.getName();
    }


    /**
     * @return the short description
     */
    public String getInfo() {
        return poi.getShortDescription();
    }


    public String getTitle() {
        return poi.getName();
    }


    public int getInfoIndex() {
        return poi.getInfo();
    }


    /**
     * @return the formatted distance from the position
     */
    public String getDistance() {
        return FormatUtils.formatDistance(position.distanceTo(poi.getPos()), resources);
    }


    /**
     * @return false at the POI itself, where no direction leads to it
     */
    public boolean hasBearing() {
        return position.distanceTo(poi.getPos()) > 0;
    }


    /**
     * @return the direction to the POI in degrees, relative to the position's heading if it has one
     */
    public double getBearing() {
        final double bearing = position.bearingTo(poi.getPos());
        return position.hasBearing() ? (bearing - position.getBearing() + 360.0) % 360.0 : bearing;
    }


    public boolean hasIcon() {
        return getIcon() != null;
    }


    public Bitmap getIcon() {
        return getPoiTypeBitmap();
    }


    /**
     * @return the icon of the POI's category, null when it has none
     */
    public Bitmap getPoiTypeBitmap() {
        final int category = poi.getCategory();
        if (typeBitmaps.indexOfKey(category) < 0) {
            final String file = JNIGlue.getInstance().poiBitmapFiles().get(category);
            typeBitmaps.put(category, file == null ? null : BitmapFactory.decodeFile(file));
        }
        return typeBitmaps.get(category);
    }


    public Bitmap getPhoto() {
        return poi.getPhoto();
    }


    /**
     * @return whether the native core has a special info text for the POI
     */
    public boolean isSpecial() {
        return JNIGlue.getInstance().specialPOIInfo(poi.getInfo(),
                OptionsBuilder.getDistanceUnit(resources).toString()) != null;
    }

}
