package de.valrovik.lib.search;

/**
 * Asked by a running native search whether to stop.
 */
public interface ICancelTester {

    boolean isCancelled();

}
