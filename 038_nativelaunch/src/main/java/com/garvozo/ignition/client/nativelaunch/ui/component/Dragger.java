/*
 * Lets the user move a window by dragging one of its components. mousePressed stores the pointer
 * position in screen coordinates, each mouseDragged shifts the window by how far the pointer has
 * moved since then, and mouseReleased clears the stored point. The press and drag handlers share
 * the start field, so the object must be added as both a mouse listener and a mouse motion
 * listener.
 */
package com.garvozo.ignition.client.nativelaunch.ui.component;

import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Simple MouseMotionListener that moves the window containing a JComponent.
 */
public class Dragger extends MouseAdapter implements MouseMotionListener {
	/**
	 * Last pointer position in screen coordinates, or null when no drag is in progress.
	 */
	Point start = null;
	JComponent panel;
	
	public Dragger(JComponent panel) {
		this.panel = panel;
	}
	
	public void mouseDragged(java.awt.event.MouseEvent e) {
		Window w = SwingUtilities.getWindowAncestor(panel);
		// Nothing moves without a preceding press or when the component is not in a window.
		if( start != null && w != null ) {
		
			Point p  = e.getLocationOnScreen();
			int dX = p.x - start.x;
			int dY = p.y - start.y;
	
			Point location = w.getLocation();
			location.x += dX;
			location.y += dY;
			w.setLocation(location);
			// Because start is moved to the current point, each event adds only the latest step;
			// for example, a press at (100,100) and drags to (105,100) then (110,102) move the
			// window by 5,0 and then 5,2.
			start = p;
		}
	}

	public void mouseMoved(java.awt.event.MouseEvent e) { }
	
	public void mousePressed(java.awt.event.MouseEvent e) {
		Point p = e.getPoint();
		// Screen coordinates are used because the window moves under the pointer, so
		// component-relative points would change as the drag goes on.
		SwingUtilities.convertPointToScreen(p, panel);
		start = p;
	}
	
	public void mouseReleased(java.awt.event.MouseEvent e) {
		start = null;
	}
}
