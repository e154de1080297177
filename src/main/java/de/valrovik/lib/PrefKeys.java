package de.valrovik.lib;

/**
 * Keys and defaults of the app's settings in the default shared preferences.
 */
public final class PrefKeys {

    private PrefKeys() {
    }


    public static String getRadiusKey() {
        return "searchRadius";
    }


    /**
     * The network type setting: "wlan" for Wi-Fi only, any other value allows mobile networks.
     */
    public static String networkTypeKey() {
        return "networkType";
    }


    public static String networkTypeDefault() {
        return "any";
    }


    public static String roamingKey() {
        return "roaming";
    }


    public static boolean roamingDefault() {
        return false;
    }

}
