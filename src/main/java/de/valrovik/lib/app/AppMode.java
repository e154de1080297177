/*
 * Declares the lifecycle contract of an app mode: reset, start, stop, readiness and setup state.
 */
package de.valrovik.lib.app;

public interface AppMode {

    ModeState getState();


    void reset();


    void start();


    boolean isActive();


    void stop();


    Installer getSourceManager();


    boolean isSetupDone();


    void markReady();

}
