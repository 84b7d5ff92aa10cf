package com.garvozo.ignition.common.project;

/**
 * A class containing constants indicating the keys of the projects permission list that indicate what is and isn't
 * being blocked by a particular permission setting.
 */
@SuppressWarnings({"WeakerAccess", "unused"})
public class ClientPermissionsConstants {
    public static final String LEGACYDB_PERMISSION_ID = "legacy-db";
    public static final String TAGEDIT_PERMISSION_ID = "tag-edit";
    public static final String ALARM_PERMISSION_ID = "alarm";
    public static final String OPC_PERMISSION_ID = "opc";
    public static final String USER_PERMISSION_ID = "user";
    public static final String DATASOURCE_PERMISSION_ID = "datasource";
    public static final String DEVICE_PERMISSION_ID = "device";
    public static final String TRANSLATION_PERMISSION_ID = "translation";

    // Throwing also blocks creating an instance through reflection.
    private ClientPermissionsConstants() {
        throw new IllegalStateException("Utility class");
    }
}
