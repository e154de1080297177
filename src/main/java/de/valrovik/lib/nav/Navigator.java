package de.valrovik.lib.nav;

/**
 * Handles routing. No part of this app calls it.
 */
public interface Navigator {
}
