/*
 * Holds the category names that group the settings fields into form sections. As compile-time
 * constants, they can be used as annotation values.
 */
package com.garvozo.ignition.gateway.audit.settings;

class FormCategoryConstants {
    public static final String DATABASE_SETTINGS = "DATABASE SETTINGS";
    public static final String COLUMNS = "COLUMNS";
    public static final String REMOTE_SETTINGS = "REMOTE SETTINGS";
    public static final String ADVANCED = "ADVANCED";

    private FormCategoryConstants() {}
}
