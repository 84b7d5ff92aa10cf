/*
 * Mutable, in-memory implementation of IGridSettings that starts with fixed defaults and has a
 * getter and setter for each value. It keeps no other state and fires no change events, and no
 * method depends on another.
 */
package com.garvozo.ignition.designer.designable;

import java.awt.Color;

public class BasicGridSettings implements IGridSettings {

    /**
     * Grid and guides both start hidden and both snap flags start off, so a fresh instance changes
     * nothing until a caller turns them on.
     */
    private boolean gridVisible = false;
    private boolean guidesVisible = false;

    private Color gridMajorColor = Color.GRAY;
    private Color gridMinorColor = Color.LIGHT_GRAY;
    private Color guideColor = Color.BLUE;

    /**
     * Per the interface, spacings are pixels between gridlines, so the defaults make the major
     * spacing four times the minor one (20 / 5 = 4).
     */
    private int gridMajorSpacing = 20;
    private int gridMinorSpacing = 5;

    private boolean gridSnap = false;
    private boolean guideSnap = false;
    /**
     * The nudge distances default to one pixel and five pixels.
     */
    private int nudgeDist = 1;
    private int altNudgeDist = 5;

    public BasicGridSettings() {
    }

    public boolean isGridVisible() {
        return gridVisible;
    }

    public void setGridVisible(boolean gridVisible) {
        this.gridVisible = gridVisible;
    }

    public boolean isGuidesVisible() {
        return guidesVisible;
    }

    public void setGuidesVisible(boolean guidesVisible) {
        this.guidesVisible = guidesVisible;
    }

    public Color getGridMajorColor() {
        return gridMajorColor;
    }

    public void setGridMajorColor(Color gridMajorColor) {
        this.gridMajorColor = gridMajorColor;
    }

    public Color getGridMinorColor() {
        return gridMinorColor;
    }

    public void setGridMinorColor(Color gridMinorColor) {
        this.gridMinorColor = gridMinorColor;
    }

    public Color getGuideColor() {
        return guideColor;
    }

    public void setGuideColor(Color guideColor) {
        this.guideColor = guideColor;
    }

    public int getGridMajorSpacing() {
        return gridMajorSpacing;
    }

    /**
     * Setters store the value as given, with no range or null check, so zero or negative spacing,
     * or a null colour, is passed on to whatever reads these settings.
     */
    public void setGridMajorSpacing(int gridMajorSpacing) {
        this.gridMajorSpacing = gridMajorSpacing;
    }

    public int getGridMinorSpacing() {
        return gridMinorSpacing;
    }

    public void setGridMinorSpacing(int gridMinorSpacing) {
        this.gridMinorSpacing = gridMinorSpacing;
    }

    public boolean isGridSnap() {
        return gridSnap;
    }

    public void setGridSnap(boolean gridSnap) {
        this.gridSnap = gridSnap;
    }

    public boolean isGuideSnap() {
        return guideSnap;
    }

    public void setGuideSnap(boolean guideSnap) {
        this.guideSnap = guideSnap;
    }

    public int getNudgeDist() {
        return nudgeDist;
    }

    public void setNudgeDist(int nudgeDist) {
        this.nudgeDist = nudgeDist;
    }

    public int getAltNudgeDist() {
        return altNudgeDist;
    }

    public void setAltNudgeDist(int altNudgeDist) {
        this.altNudgeDist = altNudgeDist;
    }

}
