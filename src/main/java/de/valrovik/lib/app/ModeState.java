package de.valrovik.lib.app;

/**
 * The state of the app mode.
 */
public enum ModeState {
    IDLE, ACTIVE
}
