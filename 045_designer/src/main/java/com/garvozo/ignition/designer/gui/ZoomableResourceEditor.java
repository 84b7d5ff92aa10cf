/*
 * Contract that ZoomIndicator uses to read, set and gate an editor's zoom percent.
 */
package com.garvozo.ignition.designer.gui;

public interface ZoomableResourceEditor {

    void setZoom(int percent);

    int getZoom();

    boolean isZoomingEnabled();

}
