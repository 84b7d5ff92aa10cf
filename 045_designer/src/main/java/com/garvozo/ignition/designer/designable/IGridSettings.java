package com.garvozo.ignition.designer.designable;

import java.awt.Color;

public interface IGridSettings {

    boolean isGridVisible();

    boolean isGuidesVisible();

    Color getGridMajorColor();

    Color getGridMinorColor();

    Color getGuideColor();

    /** @return the number of pixels between major gridlines */
    int getGridMajorSpacing();

    /** @return the number of pixels between minor gridlines */
    int getGridMinorSpacing();

    boolean isGridSnap();

    boolean isGuideSnap();
    
    /**
     * Nudge distances are in pixels; the alternate distance is the larger step in the defaults.
     */
    int getNudgeDist();

    int getAltNudgeDist();
}
