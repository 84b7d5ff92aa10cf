package com.garvozo.ignition.common;

import java.awt.Color;
import java.util.Date;
import java.util.Set;

/**
 * Constants shared across the platform, grouped by the thing they describe.
 */
public final class Constants {

    /**
     * Never instantiated; it only groups nested constant classes.
     */
    private Constants() {
    }

    /**
     * Constants about datasets.
     */
    public static final class Dataset {

        /**
         * The column types a dataset may have and still be stored and read back: the scalar tag
         * data types plus byte arrays and colors, which the dataset XML format writes as Base64
         * and packed ARGB.
         */
        public static final Set<Class<?>> STORABLE_TYPES = Set.of(
            Byte.class,
            Short.class,
            Integer.class,
            Long.class,
            Float.class,
            Double.class,
            Boolean.class,
            String.class,
            Date.class,
            byte[].class,
            Color.class
        );

        /**
         * Only the static set is used; a type listed twice in Set.of above would fail class
         * initialization with IllegalArgumentException.
         */
        private Dataset() {
        }
    }
}
