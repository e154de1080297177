package de.valrovik.lib.app;

/**
 * Handles POI actions. No part of this app calls it.
 */
public interface PoiHandler {
}
