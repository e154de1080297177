/*
 * Builds the HTML content of the details panel for one POI in the background and reports it to
 * registered listeners. setPosition must run before loadPoi, because loadPoi reuses the PoiRowInfo
 * it creates. loadPoi cancels any running load, clears the cached content and starts a new
 * LoadTask, which renders either native HTML for special POIs or a default title-and-distance
 * template. On completion the result is stored and listeners are notified, while a cancelled task
 * reports onLoadCancelled instead.
 */
package de.valrovik.lib.info;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import de.valrovik.domain.entity.pos.DirectedCoord;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.OptionsBuilder;
import de.valrovik.lib.PoiSource;
import de.valrovik.lib.R;

import java.util.ArrayList;
import java.util.List;

public class PoiInfoController {

    private final Context context;

    private final List<PoiInfoListener> listeners;

    private final PoiSource glue;

    /**
     * The same object the running LoadTask reads, so setPoi and clear change what that task sees.
     */
    private PoiRowInfo poiDetails;

    private CharSequence content;

    private LoadTask loadTask;


    public PoiInfoController(final Context context) {
        this.context = context;
        this.listeners = new ArrayList<>();
        this.glue = JNIGlue.getInstance();

        this.poiDetails = null;
        this.content = null;
        this.loadTask = null;
    }


    private void notifyCancelled(final LoadTask task) {
        // A task cancelled by loadPoi is no longer the current one.
        if (loadTask == task) {
            loadTask = null;
        }
        // All listeners hear of the cancellation even when a newer task has already replaced this
        // one.
        for (final PoiInfoListener listener : listeners) {
            listener.onLoadCancelled();
        }
    }


    /**
     * Runs on the main thread from onPostExecute; caching the content lets listeners added later
     * receive it at once.
     */
    private void notifyLoaded(final CharSequence content) {
        loadTask = null;
        this.content = content;
        for (final PoiInfoListener listener : listeners) {
            listener.onContentChanged(content);
        }
    }


    /**
     * A null listener is ignored; if content has already loaded, the new listener receives it
     * immediately, outside the lock.
     */
    public void addListener(final PoiInfoListener listener) {
        if (listener != null) {
            synchronized (PoiInfoController.this) {
                listeners.add(listener);
            }

            if (content != null) {
                listener.onContentChanged(content);
            }
        }
    }


    public void removeListener(final PoiInfoListener listener) {
        synchronized (PoiInfoController.this) {
            listeners.remove(listener);
        }
    }


    public void setPosition(final DirectedCoord pos) {
        poiDetails = new PoiRowInfo(pos, context.getResources());
    }


    public void loadPoi(final Poi poi) {
        synchronized (PoiInfoController.this) {
            if (loadTask != null) {
                // cancel(true) may interrupt the worker; its later onCancelled leaves any newer
                // loadTask in place.
                loadTask.cancel(true);
                loadTask = null;
            }
        }

        content = null;
        // With a null poi the details are cleared and content stays null, so listeners are not
        // notified.
        if (poi != null) {
            poiDetails.setPoi(poi);
            loadTask = new LoadTask(context, poiDetails);
            loadTask.execute();
        } else {
            poiDetails.clear();
        }
    }


    @SuppressLint("StaticFieldLeak")
    private class LoadTask extends AsyncTask<Void, Void, CharSequence> {

        private final Resources resources;

        private final PoiRowInfo details;


        public LoadTask(final Context context, final PoiRowInfo details) {
            this.resources = context.getResources();
            this.details = details;
        }


        /**
         * Template with the POI title and a custom <distance/> element, which is left for the tag
         * handler passed in doInBackground.
         */
        private String buildDefaultHtml() {
            return "<div>"
                    + "<h4>" + details.getTitle() + "</h4>\n"
                    + "<dl>"
                    + "<dt><b>" + resources.getString(R.string.infoDistanceFromPos) + "</b>\n"
                    + "<dd><distance/>"
                    + "</dl>"
                    + "</div>";
        }


        /**
         * For special POIs the native glue returns the whole HTML, given the info index and the
         * name of the distance unit.
         */
        private String buildSpecialHtml() {
            return glue.specialPOIInfo(details.getInfoIndex(),
                    OptionsBuilder.getDistanceUnit(resources).toString());
        }


        /**
         * Runs on a worker thread, so building the HTML and decoding inline images stays off the
         * main thread.
         */
        @Override
        protected CharSequence doInBackground(final Void... notUsed) {
            final HtmlImageGetter imageGetter = new HtmlImageGetter(context, details.getPoiTypeBitmap());

            return OptionsBuilder.buildHtml((details.isSpecial())
                    ? buildSpecialHtml()
                    : buildDefaultHtml(), imageGetter, new DetailsTagHandler(details));
        }


        @Override
        protected void onPostExecute(final CharSequence content) {
            notifyLoaded(content);
        }


        @Override
        protected void onCancelled() {
            notifyCancelled(this);
        }

    }


    public interface PoiInfoListener {
        void onLoadCancelled();

        void onContentChanged(final CharSequence message);

    }

}
