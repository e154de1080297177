package de.valrovik.lib.ui;

import android.content.Context;
import android.content.res.Resources;

/**
 * Formats distances and heights for display.
 */
public final class FormatUtils {

    private FormatUtils() {
    }


    /**
     * @return for example "5 km"
     */
    public static String formatKm(final int km, final Context context) {
        return km + " km";
    }


    /**
     * @return for example "850 m" under 1 km, "1.2 km" from 1 km on
     */
    public static String formatDistance(final double meters, final Context context) {
        return formatDistance(meters, context.getResources());
    }


    /**
     * As {@link #formatDistance(double, Context)}, the decimal separator of the resources' locale.
     */
    public static String formatDistance(final double meters, final Resources resources) {
        return meters < 1000 ? Math.round(meters) + " m"
                : String.format(resources.getConfiguration().locale, "%.1f km", meters / 1000);
    }


    /**
     * @return for example "350 m"
     */
    public static String formatHeight(final double meters, final Context context) {
        return Math.round(meters) + " m";
    }

}
