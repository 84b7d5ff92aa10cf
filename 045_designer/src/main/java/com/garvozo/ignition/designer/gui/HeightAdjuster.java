/*
 * Provides a thin grip strip that is dragged up or down to change another component's preferred
 * height, then lays out the given parent again. The drag start records the target's preferred size
 * and the pointer position in screen coordinates. Each drag event measures the vertical distance
 * from that point and adds it to the recorded height. The strip changes colour while the pointer
 * is over it.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

public class HeightAdjuster extends JComponent {

    public HeightAdjuster(final JComponent toControl, final JComponent parent) {
        setPreferredSize(new Dimension(50, 5));
        setForeground(IgnitionLookAndFeel.Colors.Base500);
        setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));

        new CommonMouseAdapter() {
            Point safeStart;
            Dimension initialPref;

            @Override
            public void mouseEntered(MouseEvent e) {
                HeightAdjuster.this.setForeground(IgnitionLookAndFeel.Colors.Hover);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                HeightAdjuster.this.setForeground(IgnitionLookAndFeel.Colors.Base500);
            }

            protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                // This copy is taken once per drag, so each event adds its offset to the same
                // starting height, not to the height the previous event set.
                initialPref = new Dimension(toControl.getPreferredSize());

                //  convert to screen coords in order to not be thrown off by rect jumping around
                //  and thus changing our start point / end points accordingly
                safeStart = new Point(start);
                SwingUtilities.convertPointToScreen(safeStart, HeightAdjuster.this);
            }

            protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                Point safeEnd = new Point(end);
                SwingUtilities.convertPointToScreen(safeEnd, HeightAdjuster.this);

                // The offset counts from the start of the drag. A start at screen y 400 and a
                // pointer at 430 give dy 30, so a starting height of 120 becomes 150. Dragging
                // upward gives a negative dy and shrinks the height.
                int dy = safeEnd.y - safeStart.y;
                toControl.setPreferredSize(new Dimension(initialPref.width, initialPref.height + dy));
                parent.revalidate();
                parent.repaint();
            }
        }.install(this);
    }

    @Override
    protected void paintComponent(Graphics graphics) {
        super.paintComponent(graphics);
        Graphics2D g = (Graphics2D) graphics;
        g.setPaint(getForeground());
        // Three 3x3 grip squares sit at x 0, 6 and 12, one pixel below the top of the 5 px strip,
        // in the current hover or base colour.
        g.fillRect(0, 1, 3, 3);
        g.fillRect(6, 1, 3, 3);
        g.fillRect(12, 1, 3, 3);
    }
}
