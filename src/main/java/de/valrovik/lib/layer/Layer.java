package de.valrovik.lib.layer;

/**
 * A layer of the map. No part of this app calls it.
 */
public interface Layer {
}
