/*
 * Receives hover on and off so an implementer, such as Pin, can repaint itself highlighted.
 */
package com.garvozo.ignition.designer.blockandconnector;

public interface Hoverable {
    public void setHover(boolean hover);
}
