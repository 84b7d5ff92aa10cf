/*
 * A base for painters that gives them the integer bounds of the on-screen rectangle at a document
 * offset, or null when the offset lies outside the document.
 */
package com.garvozo.ignition.designer.gui.attributetextpane;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;

public abstract class AbstractAttributeTextPanePainter implements AttributeTextPanePainter {

    protected static Rectangle getViewRectangle(JTextPane textPane, int offset) {
        try {
            Rectangle2D rect = textPane.modelToView2D(offset);
            return rect.getBounds();
        } catch (BadLocationException e) {
            return null;
        }
    }
}
