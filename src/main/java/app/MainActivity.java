/*
 * On creation, super.onCreate runs first, and only then is the window's Compose content set, with
 * null as the parent composition.
 */
package app;

import android.os.Bundle;

import androidx.activity.ComponentActivity;
import androidx.activity.compose.ComponentActivityKt;

import app.ui.composable.ComposableSingletons;

/** The app's start: shows the screen that ComposableSingletons holds. */
public class MainActivity extends ComponentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ComponentActivityKt.setContent(this, null, ComposableSingletons.INSTANCE.getComposable());
    }
}
