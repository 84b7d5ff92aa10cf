/*
 * A focus-less button that opens a popup on its action and hides it on the next one; subclasses
 * fill each newly made popup through initPopup. The popup field holds the open popup and is
 * cleared as the popup is about to become invisible, so every opening builds a fresh one.
 */
package com.garvozo.ignition.client.util.gui.popup;

import com.garvozo.ignition.client.util.gui.Listen;
import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.JideButton;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingConstants;

public abstract class AbstractJidePopupButton extends JideButton {
	private JidePopup popup = null;
	protected int alignEdge = SwingConstants.RIGHT;
	protected boolean openAbove;

	protected AbstractJidePopupButton(Action action) {
		super(action);
		setFocusable(false);
		Listen.toAction(this, this::togglePopup);
	}

	protected AbstractJidePopupButton(Icon icon) {
		super(icon);
		setFocusable(false);
		Listen.toAction(this, this::togglePopup);
	}

	public void setOpenAbove(boolean above) {
		this.openAbove = above;
	}

	public void hidePopup() {
		if (popup != null) {
			popup.hidePopup();
		}
	}

	protected JidePopup newPopup() {
		return new Popup();
	}

	protected abstract void initPopup(JidePopup popup);

	public void togglePopup() {
		if (popup != null) {
			popup.hidePopup();
		} else {
			popup = newPopup();
			initPopup(popup);

			popup.setOwner(this);
			// hide the popup when its owner moves
			popup.setDefaultMoveOperation(1);
			popup.showPopup();

			// Without this reset, togglePopup would keep hiding an already closed popup and never
			// open a new one.
			Listen.toPopupMenu(popup).onWillBecomeInvisible(() -> popup = null);
		}
	}

	protected class Popup extends JidePopup {
		@Override
		protected Point getPopupLocation(Point point, Dimension dimension, Component component) {
			if (alignEdge == SwingConstants.RIGHT) {
				// Example: point.x 500, popup width 200 and getWidth() 40 give newX 340, which is
				// used because it exceeds 200.
				int newX = (point.x - dimension.width) + getWidth();
				if (newX > dimension.width) {
					point.x = newX;
				}
			}

			Point pt = super.getPopupLocation(point, dimension, component);
			// If the popup would land at or below the anchor, it is moved up so its bottom edge
			// sits at point.y.
			if (openAbove && pt.getY() >= point.getY()) {
				pt.y = (int) (point.getY() - dimension.getHeight());
			}

			return pt;
		}
	}
}
