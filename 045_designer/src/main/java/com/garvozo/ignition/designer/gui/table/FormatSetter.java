/*
 * Callback that receives a chosen format pattern string.
 */
package com.garvozo.ignition.designer.gui.table;

public interface FormatSetter {
    public void setFormatString(String formatString);
}
