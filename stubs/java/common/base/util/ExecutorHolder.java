package common.base.util;

import android.os.Handler;
import android.os.Looper;

import common.base.core.thread.UiExecutor;

/**
 * Stand-in for the maker's base module: holds the app's executors.
 */
public final class ExecutorHolder {

    private static final UiExecutor uiExecutor = task -> new Handler(Looper.getMainLooper()).post(task);


    private ExecutorHolder() {
    }


    public static UiExecutor getUiExecutor() {
        return uiExecutor;
    }

}
