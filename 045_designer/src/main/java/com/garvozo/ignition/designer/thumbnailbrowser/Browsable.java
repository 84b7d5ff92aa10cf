/*
 * Describes an item the gallery can show: its name, its category name and a thumbnail icon, and
 * makes items comparable.
 */
package com.garvozo.ignition.designer.thumbnailbrowser;

import javax.swing.ImageIcon;

public interface Browsable extends Comparable<Browsable> {
    String getName();

    String getCategory();

    ImageIcon getThumbnail();
}
