package de.valrovik.lib.version;

/**
 * A licence notice of the dataset.
 */
public class LicenceInfo {
}
