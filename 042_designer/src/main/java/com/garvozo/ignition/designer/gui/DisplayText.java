/*
 * Anything that supplies a single text string for display.
 */
package com.garvozo.ignition.designer.gui;

public interface DisplayText {

    String getText();

}
