/*
 * Places one indeterminate ProgressBar, centred, over the activity's content frame on show and
 * takes it away on hide.
 */
package de.valrovik.lib.ui;

import android.app.Activity;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * A spinning progress sign shown over the middle of the activity's content.
 */
public class BusyIndicator {

    private final ViewGroup content;

    private final ProgressBar progress;


    public BusyIndicator(final Activity activity) {
        content = activity.findViewById(android.R.id.content);
        progress = new ProgressBar(activity);
        progress.setIndeterminate(true);
    }


    public void show() {
        // Checking the parent keeps a repeated show from adding the bar a second time. That would
        // throw, because a view can have only one parent.
        if (progress.getParent() == null) {
            content.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        }
    }


    /**
     * Calling hide while the bar is not shown has no effect.
     */
    public void hide() {
        content.removeView(progress);
    }

}
