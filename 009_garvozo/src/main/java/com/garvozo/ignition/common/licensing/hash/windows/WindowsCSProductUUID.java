/*
 * Reads the computer system product UUID through the command wmic csproduct get uuid /value, and
 * reports it under the key csproduct.uuid.
 */
package com.garvozo.ignition.common.licensing.hash.windows;

public class WindowsCSProductUUID extends WindowsSystemHashParameter {
    private static final String alias = "csproduct";
    private static final String option = "uuid";

    public WindowsCSProductUUID() {
        super(alias, option);
    }

    public String getKey() {
        return String.format("%s.%s", alias, option);
    }
}
