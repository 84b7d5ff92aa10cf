/*
 * Callback that receives the newly chosen locale when the locale changes.
 */
package com.garvozo.ignition.client.model;

import java.util.Locale;

public interface LocaleListener {

    void localeChanged(Locale newLocale);

}
