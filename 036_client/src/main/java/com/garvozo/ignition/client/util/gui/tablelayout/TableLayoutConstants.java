/*
 * Shared constants: integer alignment codes, with LEFT/TOP and BOTTOM/RIGHT sharing values, plus
 * negative sentinel sizes.
 */
package com.garvozo.ignition.client.util.gui.tablelayout;

public interface TableLayoutConstants {
    int LEFT = 0;
    int TOP = 0;
    int CENTER = 1;
    int FULL = 2;
    int BOTTOM = 3;
    int RIGHT = 3;
    int LEADING = 4;
    int TRAILING = 5;

    double FILL = -1.0;
    double PREFERRED = -2.0;
    double MINIMUM = -3.0;
}
