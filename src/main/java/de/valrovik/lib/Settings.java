package de.valrovik.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import de.valrovik.domain.entity.pos.Coord;

/**
 * The app's own settings (the home position), kept in the default SharedPreferences.
 */
public class Settings {

    private static final String KEY_HOME_LAT = "homeLat";

    private static final String KEY_HOME_LON = "homeLon";

    private final SharedPreferences prefs;

    private Coord homePosition;

    @SuppressWarnings("deprecation")
    public Settings(final Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private SharedPreferences.Editor edit() {
        final SharedPreferences.Editor editor = prefs.edit();
        if (homePosition != null) {
            editor.putLong(KEY_HOME_LAT, Double.doubleToRawLongBits(homePosition.getLatitude()));
            editor.putLong(KEY_HOME_LON, Double.doubleToRawLongBits(homePosition.getLongitude()));
        }
        return editor;
    }

    /**
     * Reads the home position and hands it to the plotter.
     */
    public void load() {
        if (prefs.contains(KEY_HOME_LAT) && prefs.contains(KEY_HOME_LON)) {
            setHomePosition(new Coord(Double.longBitsToDouble(prefs.getLong(KEY_HOME_LAT, 0)),
                    Double.longBitsToDouble(prefs.getLong(KEY_HOME_LON, 0))));
        }
    }

    public void save() {
        edit().commit();
    }

    public void apply() {
        edit().apply();
    }

    /**
     * @return the home position, null when none is set
     */
    public Coord getHomePosition() {
        return homePosition;
    }

    /**
     * Sets the home position and hands it to the plotter; save() or apply() stores it.
     */
    public void setHomePosition(final Coord position) {
        homePosition = position;
        JNIGlue.getInstance().setPlotHomePosition(position);
    }

}
