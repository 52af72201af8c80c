/*
 * Gives the screen tests shared Robolectric steps: build an activity from an intent, advance
 * main-looper time, and read the intent a screen started.
 */
package com.TelbeVel.SecurityActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import java.time.Duration;

/** Steps the screen tests share: open a screen, let time pass, follow the screen it starts. */
final class Screens {
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup() takes the screen through create, start and resume before it is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The intent the screen started next; with expected given, it must be that screen's. */
    static Intent next(Activity a, Class<?> expected) {
        Intent i = shadowOf(a).getNextStartedActivity();
        // A missing intent compares as null, so the assertion fails instead of throwing a
        // NullPointerException.
        if (expected != null) assertEquals(expected.getName(), i == null ? null : i.getComponent().getClassName());
        return i;
    }
}
