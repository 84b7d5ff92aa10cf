package com.garvozo.ignition.common;

/**
 * An unchecked exception whose message is a resource bundle key plus formatting arguments. The message is resolved
 * through {@link BundleUtil} in the default locale when it is read.
 */
public class LocalizedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String key;
    private final Object[] args;

    public LocalizedException(String key, Object... args) {
        // The key doubles as the stored message; getMessage resolves it again on every call.
        super(key);
        this.key = key;
        this.args = args;
    }

    @Override
    public String getMessage() {
        return BundleUtil.i18n(key, args);
    }
}
