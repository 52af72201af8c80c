/*
 * Writes the event at info level to the platform log, using the context's simple class name as the
 * tag.
 */
package com.TelbeVel.SecurityActivity.model;

import android.content.Context;
import android.util.Log;

// Logs screen events, tagged with the screen's class name
public class EventLogger {

    public static void log(String event, Context context) {
        Log.i(context.getClass().getSimpleName(), event);
    }
}
