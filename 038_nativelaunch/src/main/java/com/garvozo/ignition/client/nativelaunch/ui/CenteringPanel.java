package com.garvozo.ignition.client.nativelaunch.ui;

import com.garvozo.ignition.client.nativelaunch.util.ClientLauncherUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.ResourceBundle;

import javax.swing.JPanel;

/**
 * A simple JPanel containing only one child JPanel. Its background is the fullscreen background
 * color, and it uses a basic layout to center its child in the panel.
 */
public class CenteringPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	Color bgColor = Color.LIGHT_GRAY;
	JPanel childPanel;
	
	public CenteringPanel(ResourceBundle bundle) {
		// The null layout is replaced on the next line by the centering layout, which places the
		// single child by hand.
		super(null);
		setLayout(new CenteringLayout());
		
		bgColor = ClientLauncherUtil.bundleColor(bundle, "SplashFrame.Fullscreen.Background");
	}
	
	@Override
	public Color getBackground() {
		return bgColor;
	}
	
	@Override
	public boolean isOptimizedDrawingEnabled() {
		return false;
	}
	
	public JPanel getChildPanel() {
		return childPanel;
	}
	
	/**
	 * Sets the child panel, removing any existing child panel inside it (such as for switching
	 * between different config panels).
	 */
	public void setChildPanel(JPanel childPanel) {
		
		// The old child is hidden before removal so it stops painting at once.
		if (this.childPanel != null) {
			this.childPanel.setVisible(false);
			this.remove(this.childPanel);
		}
		
		// Passing null removes the old child from the panel but keeps the field pointing at it, so
		// getChildPanel still returns it.
		if (childPanel != null) {
			this.childPanel = childPanel;
			childPanel.setVisible(true);
			this.add(childPanel);
		}
		
		// revalidate is needed so layoutContainer re-centers the new child.
		revalidate();
	}
	
	/**
	 * Calculates the bounds needed to contain a component of the given size and
	 * center it within this panel.
	 */
	private Rectangle getCenteredBounds(Dimension dim) {
		Rectangle rect = new Rectangle(getSize());
		
		int x = rect.x + (rect.width - dim.width) / 2;
	    int y = rect.y + (rect.height - dim.height) / 2;
	    
	    // Clamped at 0 so a child larger than the panel stays pinned top-left rather than going
	    // off screen; e.g. panel 800 wide and child 1000 wide gives -100, clamped to 0.
	    return new Rectangle((x < 0) ? 0 : x,
	    		 (y < 0) ? 0 : y,
	    		 dim.width, dim.height);
	}
	
	private class CenteringLayout implements LayoutManager {

		public void addLayoutComponent(String name, Component comp) {}

		public void layoutContainer(Container parent) {
			if (childPanel != null) {
				//command the child to be centered within this panel, and
				//the child will be sized according to its preferred size
				Rectangle centeredBounds = getCenteredBounds(childPanel.getPreferredSize());
				childPanel.setBounds(centeredBounds);
			}
		}

		public Dimension minimumLayoutSize(Container parent) {
			// Uses the panel's own preferred size, which the caller may have set, not the layout's
			// computed size.
			return getPreferredSize();
		}

		public Dimension preferredLayoutSize(Container parent) {
			return childPanel == null ? new Dimension(0, 0) : childPanel.getPreferredSize();
		}

		public void removeLayoutComponent(Component comp) {}
	}

}
