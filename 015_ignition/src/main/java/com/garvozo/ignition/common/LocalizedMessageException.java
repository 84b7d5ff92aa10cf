package com.garvozo.ignition.common;

import java.util.Locale;

/**
 * An exception whose message is a bundle key. {@link #getMessage()} looks the key up in
 * {@link BundleUtil} for the default locale and formats it with the arguments given here.
 */
public class LocalizedMessageException extends Exception {

    private static final long serialVersionUID = 1L;

    private Object[] args;

    public LocalizedMessageException(String message, Throwable cause, Object... args) {
        super(message, cause);
        this.args = args;
    }

    public LocalizedMessageException(String message, Object... args) {
        super(message);
        this.args = args;
    }

    /**
     * This constructor stores no arguments.
     */
    public LocalizedMessageException(String message) {
        super(message);
    }

    @Override
    public String getMessage() {
        // The message given to a constructor is a bundle key; the shown text is produced here on
        // each read, in the default locale of that moment.
        String key = super.getMessage();
        Locale locale = Locale.getDefault();
        // A key missing from the bundles is returned leniently instead of failing; only a present
        // key is formatted with the arguments.
        if (!BundleUtil.get().isKeyPresent(key)) {
            return BundleUtil.get().getStringLenient(locale, key);
        } else {
            return BundleUtil.get().getString(locale, key, args);
        }
    }
}
