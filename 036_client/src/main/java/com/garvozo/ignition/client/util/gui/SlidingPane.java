/*
 * Shows one child at a time by placing all children full-size side by side in a horizontal strip
 * and shifting the strip when the selection changes. The first child added becomes selected.
 * setSelectedPane records the previous index and runs the animator, which moves the layout's
 * animPct from 1 down to 0. layoutContainer puts child i at (i - selected) * width, plus (selected
 * - previous) * width * animPct. With a width of 300, going from 0 to 2 starts at an offset of
 * 600, which shows child 0 at x 0, and ends at 0 with child 2 at x 0.
 */
package com.garvozo.ignition.client.util.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.jdesktop.animation.timing.Animator;
import org.jdesktop.animation.timing.interpolation.PropertySetter;

/**
 * Special layout pane that will change which of its child components is
 * showing at a given time. To be used as an organizing element, where parallel
 * operations aren't necessary and usually forbidden.
 *
 * Components in the pane will slide in and out. Components should be of the same 
 * size.
 */
public class SlidingPane extends JPanel {

	public static final String SELECTED_PANE_PROPERTY = "selectedPane";
	
	
	private Animator anim;
    protected int previousSelection;
	protected int selectedPane = -1;
	
	public SlidingPane() {
		this(200);
	}

    public SlidingPane(int duration) {
    	super(null);
    	Layout layout = new Layout();
    	setLayout(layout);
    	anim = PropertySetter.createAnimator(duration, 
    		layout, "anim", Float.valueOf(1), Float.valueOf(0));
    	anim.setDeceleration(0.4f);
    }	
    
    @Override
	protected void addImpl(Component comp, Object constraints, int index) {
		super.addImpl(comp, constraints, index);
		// The first component added becomes the selection, and listeners see the change from -1 to
		// 0. Later additions leave the selection alone.
		if (selectedPane==-1) {
			selectedPane = 0;
			this.firePropertyChange(SELECTED_PANE_PROPERTY, -1, 0);
		}
	}
    
    @Override
    public void removeAll() {
    	super.removeAll();
        // Emptying the pane resets both indexes, so the next add selects index 0 again.
        previousSelection = 0;
    	int old = selectedPane;
    	selectedPane = -1;
    	firePropertyChange(SELECTED_PANE_PROPERTY, old, -1);
    }
	
	public void setSelectedPane(int selectedPane) {
		// Requests for the current index or an out-of-range index are ignored without an event.
		if(selectedPane==this.selectedPane || selectedPane<0 || 
				selectedPane>=getComponentCount()) 
		{
			return;
		}
		
        previousSelection = this.selectedPane;
		this.selectedPane = selectedPane;
		if (anim.isRunning()) {
			anim.stop();
		}
		anim.start();
		
		firePropertyChange(SELECTED_PANE_PROPERTY, previousSelection, selectedPane);
	}
    
    /**
     * Borders are discarded. The layout uses the full width and height with no insets.
     */
    public void setBorder(Border border) {}

    public int getSelectedPane() {
		return selectedPane;
	}


	protected class Layout implements LayoutManager {
    	
    	private float animPct=0;
    	
    	public void setAnim(float f) {
    		animPct = f;
    		doLayout();
    		// Paints right away on every frame rather than queueing a repaint, so each step of the
    		// slide is drawn.
    		paintImmediately(0, 0, getWidth(), getHeight());
    		if (f>=1) {
    			JComponent comp = (JComponent)getComponent(selectedPane);
    			comp.revalidate();
    		}
    	}

        public void layoutContainer(Container parent) {
        	int h = getHeight();
        	int w = getWidth();
        	int dx = (selectedPane-previousSelection)*w;
        	int dxa = Math.round(dx*animPct);
        	for(int i=0; i<getComponentCount(); i++) {
        		int x = (i-selectedPane)*w;
        		getComponent(i).setBounds(x+dxa, 0, w, h);
        	}
        }

        public void addLayoutComponent(String name, Component comp) {
        }

        public void removeLayoutComponent(Component comp) {
        }

        /**
         * Preferred and minimum sizes follow the selected child. An empty pane reports 100 by 100
         * and 0 by 0.
         */
        public Dimension preferredLayoutSize(Container parent) {
        	if (selectedPane<0) {
        		return new Dimension(100, 100); 
        	}
            return getComponent(selectedPane).getPreferredSize();
        }

        public Dimension minimumLayoutSize(Container parent) {
        	if (selectedPane<0) {
        		return new Dimension(0, 0);
        	}
            return getComponent(selectedPane).getMinimumSize();
        }

    }
}
