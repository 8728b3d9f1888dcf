/*
 * Holds one shared composable lambda which, when the Compose runtime invokes it, renders the
 * Content composable, wrapping that call in trace events while tracing is active.
 */
package app.ui.composable;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.internal.ComposableLambdaKt;

import content.ContentKt;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class ComposableSingletons {
    public static final ComposableSingletons INSTANCE = new ComposableSingletons();

    /**
     * The key passed here is reused in traceEventStart below, so trace events match this lambda's
     * group.
     */
    public static Function2 composable = ComposableLambdaKt.composableLambdaInstance(1444132476, false,
            (Function2) (composer, changed) -> renderContent((Composer) composer, (Integer) changed));

    public static final Unit renderContent(Composer composer, int changed) {
        // When shouldExecute rejects the changed flags, skipToGroupEnd skips the body.
        if (composer.shouldExecute((changed & 3) != 2, changed & 1)) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1444132476, changed, -1,
                        "com.example.clientapp.ComposableSingletons$AppKt.lambda$1444132476.<anonymous> (App.kt:44)");
            }
            ContentKt.Content(1473, null, composer, 6, 2);
            // Guarded by the same check as traceEventStart, keeping start and end paired.
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd();
            }
        } else {
            composer.skipToGroupEnd();
        }
        return Unit.INSTANCE;
    }

    public final Function2 getComposable() {
        return composable;
    }
}
