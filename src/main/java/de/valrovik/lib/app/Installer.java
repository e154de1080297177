/*
 * Finds dataset archives and installs one into the "dataset" folder under the app's files dir.
 * startSetup, refresh and selectSource only queue work on one worker thread, so installs run one
 * after another and listeners are called from that thread. startSetup ends in DONE when a valid
 * dataset is there, otherwise it fetches the update server's descriptor and moves to
 * USERINTERVENTION. listSources then offers local zip files plus the network source, and
 * selectSource installs the chosen one. The last state is remembered so a late state listener
 * still hears it.
 */
package de.valrovik.lib.app;

import android.content.Context;
import android.os.Environment;
import android.util.Xml;

import common.base.core.data.source.SourceEntry;
import de.valrovik.lib.AccessDeniedException;
import de.valrovik.lib.JNIGlue;
import de.valrovik.lib.task.TaskObserver;

import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The source manager: lists dataset archives and installs one into the app's files folder. The
 * work runs on one worker thread, and the listeners are called from it.
 */
public class Installer {

    /**
     * During unzip, FONT and DATASET tag archive entries by folder; OTHER tags the download
     * progress of a network archive.
     */
    public enum InstallKind {
        FONT, DATASET, OTHER
    }


    public enum InstallState {
        INSTALLING, UNINSTALLING, RUNNING, USERINTERVENTION, DONE, FAILED, FAILED_NO_NETWORK
    }


    public interface InstallListener {
        void onProgress(InstallKind kind, String infoText, int percent);

        void onStep(InstallKind kind, String infoText);
    }


    public interface ReadyListener {
        void onReady();
    }


    private final Context context;

    private final File datasetDir;

    /**
     * A single thread: a second selectSource waits until the first install has ended, so two
     * installs never unpack into the same folder at once.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Copy-on-write lists let listeners be added or removed on another thread while the worker
     * iterates them, without ConcurrentModificationException.
     */
    private final List<InstallListener> listeners = new CopyOnWriteArrayList<>();

    private final List<TaskObserver> stateListeners = new CopyOnWriteArrayList<>();

    /** The update server's dataset, fetched on the worker thread; null when none was found. */
    private volatile SourceEntry networkSource;

    /** The last state reached and its error, told to a state listener when it is added. */
    private InstallState state;

    /**
     * Set only together with FAILED, where it holds the exception that ended the install; every
     * other setState call passes null.
     */
    private Throwable error;


    public Installer(final Context context) {
        this.context = context;
        this.datasetDir = getDatasetDir(context);
    }


    /**
     * @return the folder the dataset is installed in
     */
    public static File getDatasetDir(final Context context) {
        // Depends only on the context, so Database and Installer use the same folder without
        // sharing an instance.
        return new File(context.getFilesDir(), "dataset");
    }


    /**
     * @return whether an installed dataset checks out
     */
    public boolean isInstalled() {
        // Both checks must pass: an existing folder that the native core rejects counts as not
        // installed.
        return datasetDir.isDirectory() && JNIGlue.getInstance().checkDataset(datasetDir.getPath());
    }


    public void startSetup() {
        worker.execute(() -> {
            // Listeners see RUNNING first, then either DONE or USERINTERVENTION.
            setState(InstallState.RUNNING, null);
            if (isInstalled()) {
                setState(InstallState.DONE, null);
            } else {
                // The descriptor is fetched before USERINTERVENTION, so a listSources call made
                // once the user is asked already sees the network source when one was found.
                fetchNetworkSource();
                setState(InstallState.USERINTERVENTION, null);
            }
        });
    }


    /**
     * Asks the user again, with a fresh list of sources.
     */
    public void refresh() {
        worker.execute(() -> {
            fetchNetworkSource();
            setState(InstallState.USERINTERVENTION, null);
        });
    }


    /**
     * @return a new list of the archives found and, while online, the update server's dataset
     */
    public List<SourceEntry> listSources() {
        final List<SourceEntry> list = new ArrayList<>();
        // Looks in the app's external files folder and the public Downloads folder.
        // getExternalFilesDir can return null when storage is unavailable, and addArchives skips a
        // null folder.
        addArchives(list, context.getExternalFilesDir(null));
        addArchives(list, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
        // Read into a local once, because the worker may replace the volatile field between the
        // null check and the add. The network entry is left out while offline, even when it was
        // fetched earlier.
        final SourceEntry network = networkSource;
        if (network != null && isOnline()) {
            list.add(network);
        }
        return list;
    }


    public void selectSource(final SourceEntry source) {
        worker.execute(() -> {
            try {
                // On any exception the partly filled dataset folder is deleted, so isInstalled is
                // false afterwards, and FAILED carries the exception. FAILED_NO_NETWORK returns
                // normally and does not reach this path.
                install(source);
            } catch (Exception e) {
                deleteTree(datasetDir);
                setState(InstallState.FAILED, e);
            }
        });
    }


    public void addListener(final InstallListener listener) {
        listeners.add(listener);
    }


    public void removeListener(final InstallListener listener) {
        listeners.remove(listener);
    }


    /**
     * A listener added after a state was reached hears that state at once.
     */
    public synchronized void addStateListener(final TaskObserver observer) {
        // Synchronized like setState, so a state change cannot fall between the add and the
        // replay: the new listener hears each state once, not zero or two times.
        stateListeners.add(observer);
        if (state != null) {
            observer.onStateChanged(state, error);
        }
    }


    public void removeStateListener(final TaskObserver observer) {
        stateListeners.remove(observer);
    }


    private static void addArchives(final List<SourceEntry> list, final File dir) {
        // listFiles returns null for a missing or unreadable folder, hence the check.
        final File[] files = (dir == null) ? null : dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // Matches ".zip" in any letter case, e.g. "Data.ZIP". Folders named like archives
                // are skipped by isFile.
                if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                    list.add(new SourceEntry(file));
                }
            }
        }
    }


    private static boolean isOnline() {
        return ComponentRegistry.getAppServices().getNetworkState().isOnline();
    }


    /**
     * Reads the update server's descriptor, {@code <dataset name="" file="" size="" time=""/>}
     * with the file relative to the descriptor. A failure leaves the Network source out.
     */
    private void fetchNetworkSource() {
        // The early return leaves networkSource as it was, so a source fetched while online
        // survives; listSources still hides it while offline.
        if (!isOnline()) {
            return;
        }
        final UpdateUrls urls = ComponentRegistry.getAppServices().getUpdateUrls();
        SourceEntry found = null;
        try {
            final URL descriptor = new URL(urls.getDatasetUrl(urls.getVersionPath()));
            try (InputStream in = descriptor.openStream()) {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                // Stops at the first dataset element; any later ones are ignored.
                while (found == null && parser.next() != XmlPullParser.END_DOCUMENT) {
                    if (parser.getEventType() == XmlPullParser.START_TAG && "dataset".equals(parser.getName())) {
                        // The file attribute is resolved against the descriptor URL, so a plain
                        // name like d.zip means the file next to the descriptor. A missing or
                        // non-numeric size or time makes parseLong throw, which is caught below
                        // and leaves no network source.
                        found = new SourceEntry(parser.getAttributeValue(null, "name"),
                                Long.parseLong(parser.getAttributeValue(null, "size")),
                                Long.parseLong(parser.getAttributeValue(null, "time")),
                                new URL(descriptor, parser.getAttributeValue(null, "file")).toString());
                    }
                }
            }
        } catch (Exception ignore) {
        }
        // Assigned even when nothing was found, so a failed online fetch clears an earlier network
        // source.
        networkSource = found;
    }


    private void install(final SourceEntry source) throws IOException {
        // Only network sources need a connection. Offline, FAILED_NO_NETWORK is reported and the
        // method returns without touching the installed dataset.
        final boolean network = source.getType() == SourceEntry.SourceType.Network;
        if (network && !isOnline()) {
            setState(InstallState.FAILED_NO_NETWORK, null);
            return;
        }
        setState(InstallState.INSTALLING, null);
        // When a dataset exists, the native core releases it before its files are deleted.
        // Listeners get one onStep with the folder path, and the state goes UNINSTALLING and then
        // back to INSTALLING.
        if (datasetDir.exists()) {
            setState(InstallState.UNINSTALLING, null);
            JNIGlue.getInstance().releaseDataset();
            for (InstallListener listener : listeners) {
                listener.onStep(InstallKind.DATASET, datasetDir.getPath());
            }
            deleteTree(datasetDir);
            setState(InstallState.INSTALLING, null);
        }
        final File archive;
        if (network) {
            // The download goes to the first temp file from the app services and is deleted after
            // unpacking. The descriptor's size drives the OTHER progress percentages.
            archive = ComponentRegistry.getAppServices().getTempFiles().get(0);
            copy(new URL(source.getUrl()).openStream(), archive, source.getName(), source.getSize());
        } else {
            archive = source.getFile();
            // Local archives are checked first, so a missing file gives FileNotFoundException and
            // an unreadable one AccessDeniedException. Both are IOExceptions that selectSource
            // turns into FAILED.
            if (!archive.exists()) {
                throw new FileNotFoundException(archive.getPath());
            }
            if (!archive.canRead()) {
                throw new AccessDeniedException(archive.getPath());
            }
        }
        unzip(archive);
        if (network) {
            archive.delete();
        }
        // The unpacked folder must pass the native check. If it does not, the ZipException makes
        // selectSource delete the folder and report FAILED.
        if (!JNIGlue.getInstance().checkDataset(datasetDir.getPath())) {
            throw new ZipException("not a dataset");
        }
        setState(InstallState.DONE, null);
    }


    /**
     * Unpacks the archive into the dataset folder; entries under fonts/ count as FONT.
     */
    private void unzip(final File archive) throws IOException {
        // The trailing separator keeps a sibling folder whose name merely starts with "dataset"
        // from passing the prefix test below.
        final String root = datasetDir.getCanonicalPath() + File.separator;
        try (ZipFile zip = new ZipFile(archive)) {
            // max(1, …) avoids division by zero for an empty archive, which then reports no
            // progress at all.
            final int count = Math.max(1, zip.size());
            int index = 0;
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements(); ) {
                final ZipEntry entry = entries.nextElement();
                final File target = new File(datasetDir, entry.getName());
                // Canonical paths resolve ".." and links, so an entry such as "../x" resolves
                // outside root and aborts the whole install.
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new ZipException("entry outside the dataset: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // Parent folders are created here because an archive need not contain separate
                    // folder entries.
                    target.getParentFile().mkdirs();
                    // A total of 0 turns off byte progress in copy; progress for unpacking is
                    // counted per entry instead.
                    copy(zip.getInputStream(entry), target, entry.getName(), 0);
                }
                final InstallKind kind = entry.getName().startsWith("fonts/") ? InstallKind.FONT : InstallKind.DATASET;
                // index is incremented before use, and integer division truncates. Example with 3
                // entries: 100·1/3 = 33, then 66, then 100.
                final int percent = 100 * ++index / count;
                for (InstallListener listener : listeners) {
                    listener.onProgress(kind, entry.getName(), percent);
                }
            }
        }
    }


    /**
     * Copies the stream into the file and closes it; with a total size it reports the progress
     * as OTHER.
     */
    private void copy(final InputStream input, final File target, final String name, final long total) throws IOException {
        // try-with-resources closes both streams even when a write fails, including the input
        // stream handed in by the caller.
        try (InputStream in = input; OutputStream out = new FileOutputStream(target)) {
            final byte[] buffer = new byte[8192];
            long done = 0;
            // read blocks until at least one byte arrives or the stream ends, so with a non-empty
            // buffer the loop stops only at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                if (total > 0) {
                    // Computed in long, so large files do not overflow. Example: total 1000 and
                    // done 250 give 25. min caps the value at 100 if more bytes arrive than the
                    // descriptor announced.
                    final int percent = (int) Math.min(100, 100 * done / total);
                    for (InstallListener listener : listeners) {
                        listener.onProgress(InstallKind.OTHER, name, percent);
                    }
                }
            }
        }
    }


    /**
     * Depth-first: children are removed before their folder, since File.delete fails on a
     * non-empty directory; failed deletes are ignored.
     */
    private static void deleteTree(final File file) {
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }


    /**
     * Stores the state and error before telling observers, under the same lock addStateListener
     * uses for its replay.
     */
    private synchronized void setState(final InstallState state, final Throwable error) {
        this.state = state;
        this.error = error;
        for (TaskObserver observer : stateListeners) {
            observer.onStateChanged(state, error);
        }
    }

}
