package de.valrovik.lib.search;

import common.base.util.ExecutorHolder;
import de.valrovik.domain.entity.pos.Coord;
import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's one search: runs a native search on a worker thread, keeps its results and the
 * selected result, and tells the listeners on the UI thread when a search finished.
 */
public class SearchState {

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private SearchResult[] results;

    private int selected = -1;

    private Search running;


    public void addListener(final Listener listener) {
        listeners.add(listener);
    }


    public void removeListener(final Listener listener) {
        listeners.remove(listener);
    }


    public boolean isRunning() {
        return running != null;
    }


    /**
     * @return the results of the last finished search, null before any search
     */
    public SearchResult[] getResults() {
        return results;
    }


    /**
     * Drops the results and the selection; a running search is cancelled.
     */
    public void reset() {
        close();
        results = null;
        selected = -1;
    }


    /**
     * Cancels a running search; its results are dropped.
     */
    public void close() {
        if (running != null) {
            running.cancelled = true;
            running = null;
        }
    }


    public void select(final int index) {
        selected = index;
    }


    public SearchResult getSelected() {
        return (results != null && selected >= 0 && selected < results.length) ? results[selected] : null;
    }


    /**
     * @return the selected result's position, the place whose surroundings its tour list holds
     */
    public DirectedCoord getSelectedTourList() {
        final SearchResult result = getSelected();
        return result == null ? null
                : new DirectedCoord(result.getPos().getLatitude(), result.getPos().getLongitude(), Double.NaN);
    }


    /**
     * Searches what lies within radiusMeters of the centre, unless a search runs.
     *
     * @return whether a search runs now
     */
    public boolean searchNearBy(final Coord centre, final int radiusMeters) {
        return start(search -> JNIGlue.getInstance().findNearBy(centre, radiusMeters, search));
    }


    /**
     * Searches the POIs having the property, unless a search runs.
     *
     * @return whether a search runs now
     */
    public boolean searchByProperty(final Coord centre, final String property) {
        return start(search -> JNIGlue.getInstance().findByProperty(centre, property));
    }


    private boolean start(final Query query) {
        if (running == null) {
            final Search search = new Search();
            running = search;
            new Thread(() -> {
                final SearchResult[] found = query.run(search);
                ExecutorHolder.getUiExecutor().post(() -> finish(search, found));
            }).start();
        }
        return isRunning();
    }


    private void finish(final Search search, final SearchResult[] found) {
        if (search != running) {
            return;
        }
        running = null;
        results = (found == null) ? new SearchResult[0] : found;
        selected = -1;
        for (final Listener listener : listeners) {
            listener.onSearchFinished();
        }
    }


    public interface Listener {
        void onSearchFinished();
    }


    private interface Query {
        SearchResult[] run(Search search);
    }


    private static class Search implements ICancelTester {

        private volatile boolean cancelled;


        @Override
        public boolean isCancelled() {
            return cancelled;
        }
    }

}
