package de.valrovik.lib.track;

/**
 * A position matched onto a track by the native core.
 */
public class TrackMatch {
}
