/*
 * wrap copies the current configuration, sets the locale on that copy and builds a new context
 * from it, so the configuration of the context passed in is left as it was.
 */
package com.TelbeVel.SecurityActivity.model;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;

import java.util.Locale;

// A context whose resources use a chosen locale (used in attachBaseContext)
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, Locale locale) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return new LocaleContextWrapper(context.createConfigurationContext(configuration));
    }
}
