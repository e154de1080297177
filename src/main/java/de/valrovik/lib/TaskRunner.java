package de.valrovik.lib;

/**
 * Runs background tasks of the app core. No part of this app calls it.
 */
public interface TaskRunner {
}
