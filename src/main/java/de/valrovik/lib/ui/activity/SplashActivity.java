/*
 * Shows a splash screen that runs first-time setup and then moves on to the navigation or intro
 * screen. onCreate either leaves at once when setup is already done or builds a SetupTask, and
 * onStart starts a copy of that task once the permission service reports access. The task ticks
 * every 100 ms on a background thread, and each tick runs advance() on the UI thread, which starts
 * installer setup and later database preparation. Installer callbacks set state bits and post
 * progress and source-selection updates back to the activity. When setup and a minimum delay have
 * both ended, SetupFinishedHandler either shows a failure dialog that kills the process or
 * launches the next screen.
 */
package de.valrovik.lib.ui.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import common.base.core.data.source.SourceEntry;
import common.base.core.thread.UiExecutor;
import common.base.res.R;
import common.base.util.ExecutorHolder;

import de.valrovik.lib.AccessDeniedException;
import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;
import de.valrovik.lib.app.Installer;
import de.valrovik.lib.permission.PermissionHelper;
import de.valrovik.lib.task.TaskObserver;
import de.valrovik.lib.ui.BaseActivity;
import de.valrovik.lib.ui.PageProvider;
import de.valrovik.lib.ui.SourceSelectorFragment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipException;

public class SplashActivity extends BaseActivity implements SourceSelectorFragment.Listener,
        PermissionHelper.Callback {
    /**
     * Pages for the intro screen; when null or empty the intro is skipped even if it was never
     * completed.
     */
    @Nullable
    PageProvider introPages;
    /**
     * Replaced by a copy in each onStart; SetupFinishedHandler and onSaveInstanceState read
     * whichever copy is current.
     */
    private SetupTask setupTask;
    private View progressContainer;
    private ProgressBar progressBar;
    private TextView progressKind;
    private SourceSelectorFragment sourceSelector;
    /**
     * Opens the database, loads settings, resets the track recorder and saves settings before
     * leaving; finish() removes the splash so Back from the next screen does not return to it.
     */
    private void launchNextScreen() {
        AppServices services = getAppServices();
        services.getDatabase().open();
        services.getSettings().load();
        services.getTrackRecorder().reset();
        services.getSettings().save();
        Class<? extends Activity> nextScreen = NavActivity.class;
        // A missing preference key counts as intro not done.
        boolean playIntro = !getSharedPreferences(getPackageName(), 0).getBoolean(getString(R.string.keyIntroDone), false);
        if (playIntro) {
            PageProvider provider = introPages;
            if (provider != null && provider.getCount() > 0) {
                nextScreen = IntroActivity.class;
            }
        }
        finish();
        startActivity(new Intent(this, nextScreen));
    }

    // Network sources first, then files; within a type larger, then newer entries first, then by name.
    private List<SourceEntry> loadSources() {
        List<SourceEntry> list = ComponentRegistry.getModeController().getSourceManager().listSources();
        Collections.sort(list, new Comparator<SourceEntry>() {
            @Override
            public int compare(SourceEntry entry1, SourceEntry entry2) {
                SourceEntry.SourceType type1 = entry1.getType(), type2 = entry2.getType();
                // Two differing types that are neither Network nor File fall through to the size
                // and time comparison.
                if (type1 != type2) {
                    if (type1 == SourceEntry.SourceType.Network) {
                        return -1;
                    }
                    if (type2 == SourceEntry.SourceType.Network) {
                        return 1;
                    }
                    if (type1 == SourceEntry.SourceType.File) {
                        return -1;
                    }
                    if (type2 == SourceEntry.SourceType.File) {
                        return 1;
                    }
                }
                long size1 = entry1.getSize(), size2 = entry2.getSize();
                if (size1 != size2) {
                    // For example, sizes 300 and 200 return -1, so the size-300 entry sorts first.
                    return size1 > size2 ? -1 : 1;
                }
                long time1 = entry1.getTime(), time2 = entry2.getTime();
                if (time1 != time2) {
                    return time1 > time2 ? -1 : 1;
                }
                return entry1.getName().compareTo(entry2.getName());
            }
        });
        return list;
    }
    private void hideProgress() {
        progressContainer.setVisibility(View.GONE);
    }
    /**
     * Shows an install or uninstall label for fonts and datasets, hides the label for any other
     * kind, and resets the bar to indeterminate at 0 until setProgressValue supplies a number.
     */
    private void showProgressFor(Installer.InstallKind kind, boolean install) {
        if (kind == Installer.InstallKind.FONT) {
            progressKind.setText(install ? R.string.installFont : R.string.uninstallFont);
            progressKind.setVisibility(View.VISIBLE);
        } else if (kind == Installer.InstallKind.DATASET) {
            progressKind.setText(install ? R.string.installDatasetInternal : R.string.uninstallDatasetInternal);
            progressKind.setVisibility(View.VISIBLE);
        } else {
            progressKind.setVisibility(View.GONE);
        }
        progressBar.setIndeterminate(true);
        progressBar.setProgress(0);
        progressContainer.setVisibility(View.VISIBLE);
    }
    /**
     * The first value switches the bar to determinate, and the container is shown again if
     * something hid it, for example after the RUNNING state.
     */
    private void setProgressValue(int value) {
        if (progressBar.isIndeterminate()) {
            progressBar.setIndeterminate(false);
        }
        progressBar.setProgress(value);
        if (!progressContainer.isShown()) {
            progressContainer.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Runs on the UI thread when the installer asks for user intervention; the sorted list is
     * refreshed each time, but the dialog is shown only if not already added, so repeated requests
     * do not stack dialogs.
     */
    private void showSourceSelector() {
        sourceSelector.setSources(loadSources());
        if (!sourceSelector.isAdded()) {
            sourceSelector.show(getSupportFragmentManager(), "SourceSelector");
        }
    }
    @Override
    public void onPermissionResult(PermissionHelper helper, boolean granted) {
        // Unregistering first means this callback handles one result per registration made in
        // onStart.
        helper.unregister(this);
        // On API 28 and lower a granted permission restarts the whole app; otherwise, including on
        // denial, the setup task starts in this process.
        if (granted && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Schedule a relaunch in one second and terminate the current process.
            Intent launchIntent = getIntent();
            // FLAG_CANCEL_CURRENT replaces any earlier pending relaunch for the same intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
            System.exit(0);
        } else {
            setupTask.start();
        }
    }
    @Override
    public void onSourceSelectorCancelled() {
        // Dismissing the selector only refreshes the source manager; the setup task keeps ticking.
        ComponentRegistry.getModeController().getSourceManager().refresh();
    }
    @Override
    public void onSourceSelectorShown(SourceSelectorFragment sourceSelectorFragment) {
        // Refills the list whenever the dialog appears, including one restored by the fragment
        // manager after recreation.
        sourceSelectorFragment.setSources(loadSources());
    }
    @Override
    public void onSourceChosen(SourceEntry source) {
        // The source manager is also the installer SetupTask listens to, so its state callbacks
        // reach the task.
        ComponentRegistry.getModeController().getSourceManager().selectSource(source);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentRegistry.getAppHandler().injectSplashActivity(this);
        ComponentRegistry.getAppHandler().addListener(this);
        setContentView(R.layout.activity_splash);
        // When setup is already done, no task or progress views are prepared.
        if (ComponentRegistry.getModeController().isSetupDone()) {
            launchNextScreen();
        } else {
            // Minimum splash time in milliseconds; SetupTask turns it into 100 ms ticks, so 5000
            // gives 50.
            int remainingDelay = 5 * 1000;
            int state = 0;
            if (savedInstanceState != null) {
                remainingDelay = savedInstanceState.getInt("remaining.delay", remainingDelay);
                // The bits name steps of the process that saved them; a new process sets up anew.
                if (savedInstanceState.getInt("pid") == Process.myPid())
                    state = savedInstanceState.getInt("state", state);
            }
            progressContainer = findViewById(R.id.progBar);
            progressBar = findViewById(R.id.progProgress);
            progressKind = findViewById(R.id.progKind);
            progressContainer.setVisibility(View.GONE);
            progressBar.setMax(100);
            progressBar.setIndeterminate(true);
            setupTask = new SetupTask(new SetupFinishedHandler(), this, remainingDelay, state);
        }
        // Reuses a selector restored under the same tag so later calls act on the dialog actually
        // on screen.
        Fragment f = getSupportFragmentManager().findFragmentByTag("SourceSelector");
        sourceSelector = (f == null) ? new SourceSelectorFragment() : (SourceSelectorFragment) f;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwards the results so the permission service sees the answer to the request it made in
        // onStart.
        getAppServices().getPermissionService().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate. The delay
        // and bits are saved so a recreated activity resumes the wait without restarting steps.
        outState.putInt("remaining.delay", setupTask.remainingDelay());
        outState.putInt("state", setupTask.getState());
        outState.putInt("pid", Process.myPid());
    }
    @Override
    protected void onStart() {
        super.onStart();
        // An AsyncTask can execute only once, so each start uses a fresh copy carrying the
        // progress, state bits and flags of the task stopped in onStop.
        setupTask = new SetupTask(setupTask);
        AppServices services = getAppServices();
        PermissionHelper perm = services.getPermissionService();
        if (perm.isGranted(this)) {
            setupTask.start();
        } else {
            perm.addCallback(this);
            perm.request(this);
        }
    }
    @Override
    protected void onStop() {
        super.onStop();
        // cancel(true) makes doInBackground leave at its next isCancelled check, within about 100
        // ms since SystemClock.sleep ignores interrupts; onCancelled then unregisters the
        // listeners.
        setupTask.cancel(true);
    }
    @SuppressLint("StaticFieldLeak")
    private static class SetupTask extends AsyncTask<Void, Integer, Void> implements Installer.InstallListener, Installer.ReadyListener, TaskObserver {
        private final SetupTask.SetupCallback listener;
        private final Installer installer;
        private final AppServices app;
        private final UiExecutor executor;
        private final SplashActivity activity;
        /**
         * Minimum run length in 100 ms ticks, never below 1.
         */
        private final int maxProgress;
        /**
         * Ticks elapsed so far, carried across copies.
         */
        private int progress;
        private int state;
        /**
         * done is set by success or failure and ready by onReady; both are guarded by the task's
         * own lock.
         */
        private boolean done;
        private boolean ready;
        private String errorMessage;
        /**
         * Chooses between the install and uninstall labels in showProgressFor.
         */
        private boolean installing;
        /**
         * Starts as OTHER so the first font or dataset step posts its label.
         */
        private Installer.InstallKind kind;
        public SetupTask(SetupTask.SetupCallback listener, SplashActivity activity, int remainingDelay, int state) {
            this.listener = listener;
            this.installer = ComponentRegistry.getModeController().getSourceManager();
            this.app = ComponentRegistry.getAppServices();
            this.executor = ExecutorHolder.getUiExecutor();
            this.activity = activity;
            // A restored delay of 0 or less still gives one tick.
            this.maxProgress = Math.max(1, remainingDelay / 100);
            this.progress = 0;
            this.state = state;
            this.done = false;
            this.ready = false;
            this.installing = true;
            // Kept as the message when a failure's exception matches none of the known types.
            this.errorMessage = activity.getString(R.string.failureOther);
            this.kind = Installer.InstallKind.OTHER;
        }
        public SetupTask(SetupTask from) {
            this.listener = from.listener;
            this.installer = from.installer;
            this.app = from.app;
            this.executor = from.executor;
            this.activity = from.activity;
            this.maxProgress = from.maxProgress;
            this.progress = from.progress;
            this.state = from.state;
            this.done = from.done;
            this.ready = from.ready;
            this.installing = from.installing;
            this.errorMessage = from.errorMessage;
            this.kind = from.kind;
        }
        // State bits: 0 = preparation started, 1 = preparation finished,
        // 2 = setup started, 3 = setup done, 4 = setup failed.
        private void advance() {
            // Called from onPreExecute and from each tick on the UI thread; setup starts only when
            // none of bits 2 to 4 is set, so restored bits stop a recreated task from starting it
            // again.
            if ((state & (1 << 2 | 1 << 3 | 1 << 4)) == 0) {
                state |= 1 << 2;
                installer.startSetup();
            } else if (((state & (1 << 3))) != 0 && ((state & (1 << 0 | 1 << 1))) == 0) {
                state |= 1 << 0;
                app.getDatabase().prepare();
            }
        }
        private boolean shouldContinue() {
            synchronized (this) {
                // Continues until both done and ready, or stops as soon as the failure bit is set;
                // the loop separately waits out the minimum ticks.
                return !(done && ready) && (state & 1 << 4) == 0;
            }
        }
        private void onRunning() {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.hideProgress();
                }
            });
        }
        /**
         * Posts only on a change of kind, so repeated progress calls for one kind do not reset the
         * bar to indeterminate.
         */
        private void setKind(Installer.InstallKind newKind) {
            if (!kind.equals(newKind)) {
                kind = newKind;
                executor.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showProgressFor(newKind, installing);
                    }
                });
            }
        }
        private void setProgress(final int progress) {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.setProgressValue(progress);
                }
            });
        }
        private void showSourceSelectorOnUi() {
            executor.post(new Runnable() {
                @Override
                public void run() {
                    activity.showSourceSelector();
                }
            });
        }
        @Override
        public void onReady() {
            synchronized (this) {
                // Set under the same lock that shouldContinue reads from the background thread.
                state |= 1 << 1;
                ready = true;
            }
        }
        @Override
        public void onProgress(Installer.InstallKind kind, String infoText, int percentage) {
            setKind(kind);
            setProgress(percentage);
        }
        @Override
        public void onStep(Installer.InstallKind kind, String infoText) {
            setKind(kind);
        }
        @Override
        public void onStateChanged(Installer.InstallState newState, Throwable error) {
            // Holding the lock makes the failure bit and done visible together to shouldContinue.
            synchronized (this) {
                if (newState == Installer.InstallState.DONE) {
                    state |= 1 << 3;
                    done = true;
                } else if (newState == Installer.InstallState.FAILED) {
                    Context context = app.getContext();
                    // FileNotFoundException, ZipException, SocketException and
                    // UnknownHostException are IOException subclasses, so they must be tested
                    // before the IOException branch or would get its generic message.
                    if (error instanceof ZipException) {
                        errorMessage = context.getString(R.string.failureHierarchy);
                    } else if (error instanceof FileNotFoundException) {
                        errorMessage = context.getString(R.string.failureFileNotFound);
                    } else if (error instanceof SocketException || error instanceof UnknownHostException) {
                        errorMessage = context.getString(R.string.failureNetwork);
                    } else if (error instanceof AccessDeniedException) {
                        errorMessage = context.getString(R.string.failureNoAccess, ((AccessDeniedException) error).getPath());
                    } else if (error instanceof IOException) {
                        errorMessage = context.getString(R.string.failureIOException);
                    } else if (error instanceof InterruptedException) {
                        errorMessage = context.getString(R.string.failureCancelled);
                    }
                    // The failure bit ends the loop once the minimum delay has passed, and
                    // SetupFinishedHandler then shows the failure dialog.
                    state |= 1 << 4;
                    done = true;
                } else if (newState == Installer.InstallState.FAILED_NO_NETWORK) {
                    Context context = app.getContext();
                    errorMessage = context.getString(R.string.failureNoNetwork);
                    state |= 1 << 4;
                    done = true;
                } else if (newState == Installer.InstallState.INSTALLING) {
                    // Resetting the kind to OTHER hides the label, so the next font or dataset
                    // step posts it again with the new direction.
                    installing = true;
                    setKind(Installer.InstallKind.OTHER);
                } else if (newState == Installer.InstallState.UNINSTALLING) {
                    installing = false;
                    setKind(Installer.InstallKind.OTHER);
                } else if (newState == Installer.InstallState.RUNNING) {
                    onRunning();
                } else if (newState == Installer.InstallState.USERINTERVENTION) {
                    showSourceSelectorOnUi();
                }
            }
        }
        // Ticks every 100 ms until setup has finished and the minimum delay has elapsed.
        @Override
        protected Void doInBackground(Void... voids) {
            // With maxProgress 50 and setup done after 20 ticks the loop runs 50 ticks, about 5 s;
            // if setup needs 70 ticks it runs 70 and progress passes maxProgress.
            while (shouldContinue() || progress < maxProgress) {
                if (isCancelled()) {
                    break;
                }
                SystemClock.sleep(100);
                // The published value is ignored; the call exists to run advance() on the UI
                // thread once per tick.
                publishProgress(0);
                progress++;
            }
            return null;
        }
        @TargetApi(11)
        public void start() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // The thread pool keeps the sleeping loop off the serial executor that execute()
                // uses on these versions.
                executeOnExecutor(THREAD_POOL_EXECUTOR);
            } else {
                execute();
            }
        }
        public String getErrorMessage() {
            return errorMessage;
        }
        public int getState() {
            return state;
        }
        @Override
        protected void onCancelled() {
            super.onCancelled();
            installer.removeListener(this);
            installer.removeStateListener(this);
            app.getDatabase().removeObserver(this);
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            installer.addListener(this);
            installer.addStateListener(this);
            app.getDatabase().addObserver(this);
            advance();
        }
        @Override
        protected void onCancelled(Void aVoid) {
            onCancelled();
        }
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reports completion before unregistering from the installer and database.
            listener.onSetupFinished();
            installer.removeListener(this);
            installer.removeStateListener(this);
            app.getDatabase().removeObserver(this);
        }
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            advance();
        }
        public int remainingDelay() {
            // With maxProgress 50 and 20 ticks done this gives 3000 ms; once progress passes
            // maxProgress it goes negative, and a task rebuilt from it gets one tick.
            return (maxProgress - progress) * 100;
        }
        public interface SetupCallback {
            void onSetupFinished();
        }
    }
    /**
     * Runs on the UI thread from onPostExecute and checks the failure bit of the current task
     * copy.
     */
    private class SetupFinishedHandler implements SetupTask.SetupCallback {
        @Override
        public void onSetupFinished() {
            if ((setupTask.getState() & (1 << 4)) != 0) {
                new AlertDialog.Builder(SplashActivity.this).setTitle(R.string.titleSetupFailed)
                        .setCancelable(false).setMessage(setupTask.getErrorMessage())
                        .setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                finish();
                                // The next launch runs in a new process, so the pid check in
                                // onCreate discards the saved bits.
                                Process.killProcess(Process.myPid());
                            }
                        }).show();
            } else {
                // Records completion with the mode controller before leaving the splash.
                ComponentRegistry.getModeController().markReady();
                launchNextScreen();
            }
        }
    }
}
