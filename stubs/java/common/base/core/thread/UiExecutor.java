package common.base.core.thread;

/**
 * Stand-in for the maker's base module: runs tasks on the main (UI) thread.
 */
public interface UiExecutor {

    void post(Runnable task);

}
