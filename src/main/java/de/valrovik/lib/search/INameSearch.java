package de.valrovik.lib.search;

/**
 * A name query for the native core's name searches.
 */
public interface INameSearch {
}
