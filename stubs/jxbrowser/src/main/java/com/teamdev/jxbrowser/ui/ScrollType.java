// Stand-in for the engine's kinds of mouse wheel scrolling.
package com.teamdev.jxbrowser.ui;

/**
 * What a mouse wheel step scrolls by.
 */
public enum ScrollType {
    PIXEL,
    LINE,
    PAGE
}
