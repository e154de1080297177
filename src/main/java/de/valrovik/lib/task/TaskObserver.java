package de.valrovik.lib.task;

import de.valrovik.lib.app.Installer;

public interface TaskObserver {

    /**
     * @param state the installer's new state
     * @param error the cause when the state is FAILED, else null
     */
    void onStateChanged(Installer.InstallState state, Throwable error);

}
