package com.garvozo.factorypmi.application.i18n;

import com.garvozo.ignition.client.model.ClientLocalizationManager;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Component;
import java.util.Locale;

/**
 * Looks up the texts that components show.
 */
public final class TranslationUtils {

    /**
     * The class holds only static helpers and has no instances.
     */
    private TranslationUtils() {
    }

    /**
     * The bundle text of the key, formatted with the arguments, in the client's current locale (the
     * component's own locale when no localization manager is installed). A missing key comes back
     * as "¿key?".
     */
    public static String _t(Component component, String key, Object... args) {
        ClientLocalizationManager manager = ClientLocalizationManager.get();
        // The component is read only when no manager is installed; then it must not be null.
        Locale locale = manager != null ? manager.getCurrentLocale() : component.getLocale();
        return BundleUtil.i18n(locale, key, args);
    }
}
