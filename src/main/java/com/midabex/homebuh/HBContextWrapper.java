/*
 * Builds a context whose configuration uses the locale and font scale held in HBApp's static
 * fields, so activities that wrap their base context in attachBaseContext render with that
 * language and text size. Before API 17 the given context is wrapped unchanged.
 */
package com.midabex.homebuh;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Locale;

public class HBContextWrapper extends ContextWrapper {

    public HBContextWrapper(Context base) {
        super(base);
    }

    public static HBContextWrapper wrap(Context context) {
        Configuration config = context.getResources().getConfiguration();
        if (Build.VERSION.SDK_INT >= 17) {
            if (HBApp.locale != null) {
                config.setLocale(HBApp.locale);
                // Also changes the default locale for the whole process, not only for this
                // context.
                Locale.setDefault(HBApp.locale);
                if (Build.VERSION.SDK_INT >= 24) {
                    LocaleList locales = new LocaleList(HBApp.locale);
                    LocaleList.setDefault(locales);
                    config.setLocales(locales);
                }
            }
            // A font scale of -1 leaves the system value in place.
            if (HBApp.fontScale != -1f)
                config.fontScale = HBApp.fontScale;
            context = context.createConfigurationContext(config);
        }
        return new HBContextWrapper(context);
    }
}
