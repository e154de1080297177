package de.valrovik.lib;

import android.content.Context;

import de.valrovik.lib.app.Installer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The installed dataset, as loaded into the native core.
 */
public class Database {

    private final Context context;

    private final List<Installer.ReadyListener> observers = new CopyOnWriteArrayList<>();

    private boolean appDataPathSet;

    /** Set once prepare has opened the dataset; an observer added later hears onReady at once. */
    private boolean ready;


    public Database(final Context context) {
        this.context = context;
    }


    /**
     * Loads the installed dataset into the native core unless one is loaded.
     */
    public synchronized void open() {
        final JNIGlue glue = JNIGlue.getInstance();
        if (!appDataPathSet) {
            glue.setAppDataPath(context.getFilesDir().getPath());
            appDataPathSet = true;
        }
        final String dir = Installer.getDatasetDir(context).getPath();
        if (!glue.hasDataset() && glue.checkDataset(dir)) {
            glue.setDataset(dir);
        }
    }


    /**
     * Opens the dataset on a worker thread, then tells every observer.
     */
    public void prepare() {
        new Thread(() -> {
            open();
            synchronized (this) {
                ready = true;
                for (Installer.ReadyListener observer : observers) {
                    observer.onReady();
                }
            }
        }).start();
    }


    /**
     * Reloads when the installed dataset is not the loaded one.
     */
    public synchronized void sync() {
        final JNIGlue glue = JNIGlue.getInstance();
        if (glue.hasDataset() && !Installer.getDatasetDir(context).getPath().equals(glue.datasetPath())) {
            glue.releaseDataset();
        }
        open();
    }


    public synchronized void addObserver(final Installer.ReadyListener observer) {
        observers.add(observer);
        if (ready) {
            observer.onReady();
        }
    }


    public void removeObserver(final Installer.ReadyListener observer) {
        observers.remove(observer);
    }

}
