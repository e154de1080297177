/*
 * Holds four process-wide static references (app handler, POI handler, mode controller and app
 * services) that other code reads through the getters. Each setter replaces the stored reference.
 * Nothing is set by default, so every getter returns null until its setter has run, and no access
 * is synchronized.
 */
package de.valrovik.lib.app;

public class ComponentRegistry {

    private static AppHandler appHandler;

    private static PoiHandler poiHandler;

    private static AppMode modeController;

    private static AppServices appServices;


    public static PoiHandler getPoiHandler() {
        return poiHandler;
    }


    public static AppHandler getAppHandler() {
        return appHandler;
    }


    public static AppServices getAppServices() {
        return appServices;
    }


    public static AppMode getModeController() {
        return modeController;
    }


    public static void setPoiHandler(final PoiHandler poiHandler) {
        ComponentRegistry.poiHandler = poiHandler;
    }


    public static void setAppHandler(final AppHandler appHandler) {
        ComponentRegistry.appHandler = appHandler;
    }


    public static void setAppServices(final AppServices appServices) {
        ComponentRegistry.appServices = appServices;
    }


    public static void setModeController(final AppMode modeController) {
        ComponentRegistry.modeController = modeController;
    }

}
