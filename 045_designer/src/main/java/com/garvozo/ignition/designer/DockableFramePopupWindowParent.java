/*
 * Hosts popup window contents inside a JIDE docking frame that its DockingManager shows, hides and
 * activates by the frame's key. Both open() and the frame-shown listener run the same steps: lazy
 * content initialisation, then one-time sizing of the undocked bounds centred over the main
 * window. The initialized and packed flags make both steps idempotent, so the listener repeating
 * them after open() does no extra work. Hiding the frame tells the contents it was closed, and
 * floating it installs the remembered default button.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.util.gui.LazyInitPopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowContents;
import com.garvozo.ignition.client.util.gui.PopupWindowParent;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameAdapter;
import com.jidesoft.docking.event.DockableFrameEvent;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.Toolkit;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * <code>DockableFrame</code> that can be used as a popup window.
 *
 */
public class DockableFramePopupWindowParent extends DockableFrame implements PopupWindowParent {

	protected DockingManager manager;
	protected PopupWindowContents contents;
	/**
	 * Becomes true only after lazyInit has run, so lazyInit runs at most once even though open()
	 * and the shown listener both reach it.
	 */
	protected boolean initialized = false;

	/**
	 * Never reset, so the centred bounds are computed once and later shows keep whatever undocked
	 * bounds the frame then has.
	 */
	protected boolean packed = false;

	/**
	 * Remembered so the floating listener can install it later, even when it was set while the
	 * frame was docked.
	 */
	JButton defaultButton;



	public DockableFramePopupWindowParent(String key, Icon frameIcon, DockingManager manager) {
		super(key, frameIcon);
		this.manager = manager;

		addDockableFrameListener(new Listener());
	}

	public void center() {
	}

	/**
	 * Example: parent at (100,50) sized 800x600 with preferred size 400x300 gives x = 100 +
	 * (800-400)/2 = 300 and y = 50 + (600-300)/2 = 200.
	 */
	public void centerAround(JFrame parent) {

		Dimension dim = getContentPane().getPreferredSize();

		Rectangle rect = parent.getBounds();
		int x = rect.x + (rect.width - dim.width) / 2;
		int y = rect.y + (rect.height - dim.height) / 2;

		setUndockedBounds(new Rectangle(x, y, dim.width, dim.height));

	}

	public void close() {
		manager.hideFrame(getKey());
	}

	public Component getComponent() {
		return this;
	}

	protected void notifyOpened() {

	}

	/**
	 * Null or non-lazy contents fail the instanceof test, so nothing happens and the flag stays
	 * false.
	 */
	protected void lazyInitializeContents() {
		if (!initialized && contents instanceof LazyInitPopupWindowContents) {
			((LazyInitPopupWindowContents)contents).lazyInit();
			initialized = true;
		}
	}

	public void open() {
		lazyInitializeContents();
		packInternal();
		manager.showFrame(getKey());
	}

	public void pack() {
	}

	private void packInternal() {

		if (packed) {
			return;
		}

		// Centres over the JFrame that holds the docking manager's main container, or over the
		// whole screen from (0,0) when there is none; a preferred size larger than that area gives
		// negative offsets.
		JFrame frame = (JFrame)SwingUtilities.getAncestorOfClass(JFrame.class, manager.getMainContainer());

		Rectangle rect;

		if (frame != null) {
			rect = frame.getBounds();
		} else {
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			rect = new Rectangle(0, 0, d.width, d.height);
		}

		Dimension dim = getContentPane().getPreferredSize();

		int x = rect.x + (rect.width - dim.width) / 2;
		int y = rect.y + (rect.height - dim.height) / 2;

		setUndockedBounds(new Rectangle(x, y, dim.width, dim.height));

		packed = true;
	}

	public void setContents(PopupWindowContents window) {
		contents = window;
		// The contents' preferred size drives packInternal, so contents must be set before the
		// first show for the frame to get a sensible size.
		setContentPane(window.getComponent());
	}

	public void setDefaultButton(JButton b) {
		defaultButton = b;

		/*
		 * Only set as the root pane's default button if we're a floating frame... docked frames
		 * steal enter and can cause unwanted window closing when in edit mode.
		 */
		if (!isHidden() && isFloated()) {
			// The default button is installed only when the frame is visible and floating;
			// otherwise the floating listener installs it later.
			getRootPane().setDefaultButton(b);
		}
	}

	public void setToolBar(AbstractButton[] buttons) {

		JToolBar bar = new JToolBar();
		bar.setFloatable(false);
		bar.setRollover(true);

		for (AbstractButton b : buttons) {
			bar.add(b);
		}

		setTitleBarComponent(bar);
	}

	private class Listener extends DockableFrameAdapter {

		@Override
		public void dockableFrameShown(DockableFrameEvent evt) {

			lazyInitializeContents();

			packInternal();
			// notifyOpened does nothing in this class; it runs after packing on every show.
			notifyOpened();

			// Make sure activation of the frame happens after it has
			// been shown, otherwise reset(UndockedBounds) that we do
			// in the packInternal() method can cause it to get
			// shoved behind other windows.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					manager.activateFrame(getKey());
				}
			});
		}

		@Override
		public void dockableFrameFloating(DockableFrameEvent evt) {
			if (defaultButton != null) {
				getRootPane().setDefaultButton(defaultButton);
			}
		}

		@Override
		public void dockableFrameHidden(DockableFrameEvent evt) {
			// Contents can still be null if setContents was never called before the frame was
			// hidden.
			if (contents != null) {
				contents.notifyClosed();
			}
		}


	} // End Listener inner class

}
