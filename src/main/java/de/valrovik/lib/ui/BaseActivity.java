package de.valrovik.lib.ui;

import androidx.appcompat.app.AppCompatActivity;

import de.valrovik.lib.app.AppServices;
import de.valrovik.lib.app.ComponentRegistry;

/**
 * Base of the app's activities: gives access to the app services.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public AppServices getAppServices() {
        return ComponentRegistry.getAppServices();
    }

}
