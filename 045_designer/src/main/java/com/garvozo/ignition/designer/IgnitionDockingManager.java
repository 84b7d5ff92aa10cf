package com.garvozo.ignition.designer;

import com.jidesoft.docking.ContainerContainer;
import com.jidesoft.docking.ContainerContainerDivider;
import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneDivider;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.RootPaneContainer;
import javax.swing.SwingConstants;

/**
 * Docking manager whose container dividers finish dragging when the mouse is released anywhere.
 */
public class IgnitionDockingManager extends DefaultDockingManager {

	public IgnitionDockingManager(RootPaneContainer rootPaneContainer, Container container) {
		super(rootPaneContainer, container);
	}

	@Override
	public ContainerContainer createContainerContainer() {
		// Every container built by this manager uses dividers that see releases outside
		// themselves.
		ContainerContainer container = new ContainerContainer(this) {
			@SuppressWarnings("JideAPIProfile")
			@Override
			protected JideSplitPaneDivider createSplitPaneDivider() {
				return new GlobalReleaseDivider(this);
			}
		};

		container.applyComponentOrientation(getDockedFrameContainer().getComponentOrientation());
		return container;
	}

	/**
	 * Divider that, while dragging, listens for mouse releases at the global level and makes sure
	 * the divider knows that we've let go.
	 */
	@SuppressWarnings({"JideAPIProfile", "NullableProblems"})
	private static class GlobalReleaseDivider extends ContainerContainerDivider {

		private MouseAdapter mouseHandler;

		private final AWTEventListener forwarder = e -> {
			if (MouseEvent.MOUSE_RELEASED == e.getID()) {
				MouseEvent me = (MouseEvent) e;
				// Assumes createMouseHandler has already run so mouseHandler is set.
				mouseHandler.mouseReleased(me);

				// The mouse release logic uses these internal values to manage the dragging state,
				// so we mimic that logic here
				if (_dragger == null && this.dragging) {
					Point loc = getLocationOnScreen();

					int delta;
					if (_jideSplitPane.getOrientation() == SwingConstants.HORIZONTAL) {
						// Release point converted to the divider's parent coordinates: divider y
						// plus how far the pointer is from the divider's top on screen.
						delta = getY() + (me.getYOnScreen() - loc.y);
					} else {
						delta = getX() + (me.getXOnScreen() - loc.x);
					}

					finishDraggingTo(delta);
				}
			}
		};

		private boolean dragging;

		public GlobalReleaseDivider(JideSplitPane jideSplitPane) {
			super(jideSplitPane);
		}

		@Override
		protected void prepareForDragging() {
			super.prepareForDragging();
			dragging = true;
			// Global listener lives only for the drag; finishDraggingTo removes it, so every drag
			// must end there or it leaks.
			Toolkit.getDefaultToolkit().addAWTEventListener(forwarder, AWTEvent.MOUSE_EVENT_MASK);
		}

		@Override
		protected void finishDraggingTo(int i) {
			super.finishDraggingTo(i);
			dragging = false;
			Toolkit.getDefaultToolkit().removeAWTEventListener(forwarder);
		}

		@Override
		protected MouseHandler createMouseHandler() {
			// Keeps the handler so the global forwarder can pass releases on to it.
			mouseHandler = super.createMouseHandler();
			return (MouseHandler) mouseHandler;
		}
	}
}
