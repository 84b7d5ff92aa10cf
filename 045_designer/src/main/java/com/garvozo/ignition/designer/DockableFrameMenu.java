/*
 * Builds the list of dockable panels, either as a menu-bar JMenu or as a JPopupMenu, with one
 * checkbox per frame from the designer's docking manager, sorted by displayed title. Both variants
 * share one rebuild through the MenuAdapter interface; only the popup adds a separator and a
 * reset-layout item. Checkbox changes go through a shared item listener to showFrame or hideFrame,
 * and frame events update the checkboxes back, guarded by a per-item flag. A change of the
 * workspace's "selected" property queues a rebuild, which first disposes the old items so they
 * stop listening to their frames.
 */
package com.garvozo.ignition.designer;

import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.docking.event.DockableFrameListener;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

@SuppressWarnings("UnusedDeclaration")
public class DockableFrameMenu {
	
	private final IgnitionDesigner designer;
	private final MenuAdapter adapter;
	
	private List<FrameMenuItem> frames;
	
	/**
	 * The constructor is private, so instances come only from the two factories; the workspace
	 * listener's reference to this keeps the instance reachable after the factory returns.
	 */
	private DockableFrameMenu(IgnitionDesigner designer, MenuAdapter adapter) {
		this.adapter = adapter;
		this.designer = designer;
		rebuild();
		
		// The rebuild is queued on the event dispatch thread rather than run inside the
		// property-change callback.
		designer.getWorkspace().addPropertyChangeListener("selected", evt -> EventQueue.invokeLater(this::rebuild));
	}

	private final Action resetLayout = new BaseAction("Actions.ResetPanels") {
		public void actionPerformed(ActionEvent e) {
			designer.resetLayout();
		}
	};
	
	public static JMenu createMenu(IgnitionDesigner designer) {
		Menu menu = new Menu();
		new DockableFrameMenu(designer, menu);
		return menu;
	}
	
	public static JPopupMenu createPopupMenu(IgnitionDesigner designer) {
		PopupMenu menu = new PopupMenu();
		new DockableFrameMenu(designer, menu);
		return menu;
	}
	
	/**
	 * JMenu and JPopupMenu already provide removeAll, add(JMenuItem) and addSeparator with these
	 * signatures, so each subclass implements only isResetActionVisible.
	 */
	private interface MenuAdapter {
		
		void removeAll();
		
		JMenuItem add(JMenuItem item);

		void addSeparator();
		
		boolean isResetActionVisible();
		
	}

	private static class Menu extends JMenu implements MenuAdapter {
		
		public Menu() {
			super(BundleUtil.get().getString("Menu.ViewPanels", IconUtil.getIcon("window_sidebar")));
		}
		
		@Override
		public boolean isResetActionVisible() {
			return false;
		}
		
	}

	private static class PopupMenu extends JPopupMenu implements MenuAdapter {
		
		@Override
		public boolean isResetActionVisible() {
			return true;
		}
		
	}
	
	private DockingManager getManager() {
		return designer.getDockingManager();
	}

	@SuppressWarnings("unchecked")
	void rebuild() {
		// frames is null on the first build; later builds unhook every old item from its frame
		// before the items are dropped.
		if (frames != null)
			frames.forEach(FrameMenuItem::dispose);
		
		adapter.removeAll();
		
		if (getManager() != null) {
			List<String> keys = getManager().getAllFrameNames();
			// Items are created before sorting because the sort key, the title, is only known once
			// an item has read its frame.
			frames = new ArrayList<>(keys.size());
			for (Object obj : keys) {
				FrameMenuItem item = new FrameMenuItem(obj.toString());
				frames.add(item);
                item.addItemListener(menuItemCallback);
			}
			
			// Sorts by displayed title ignoring case, not by frame key, e.g. titles "tags" and
			// "Console" give "Console" then "tags".
			Collections.sort(frames);
			
			for (FrameMenuItem item : frames) {
				adapter.add(item);
			}
			
			// Only the popup variant returns true here, so the menu-bar variant never shows the
			// reset item.
			if (adapter.isResetActionVisible()) {
				adapter.addSeparator();
				adapter.add(new JMenuItem(resetLayout));
			}
		}
	}

    private final ItemListener menuItemCallback = new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
            FrameMenuItem item = ((FrameMenuItem) e.getSource());
            
            // The flag is true only while a frame listener is calling setSelected, so changes that
            // came from the frame are not sent back to the manager.
            if (!item.updatingFromFrameEvent) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    getManager().showFrame(item.key);
                }
                else {
                    getManager().hideFrame(item.key);
                }
            }
        }
    };
    
    /**
     * Each item listens to its own frame from construction until dispose, and its title decides
     * its place in the sorted menu.
     */
    private class FrameMenuItem extends JCheckBoxMenuItem implements Comparable<FrameMenuItem>, DockableFrameListener {

        String key;
        String title;
        
       
        DockableFrame frame;

        boolean updatingFromFrameEvent = false;

        FrameMenuItem(String key) {
            this.key = key;
            
            frame = getManager().getFrame(key);
            title = frame.getTitle();
            
            // A non-null "menu.text" client property on the frame overrides the frame's title as
            // the menu text.
            if (frame.getClientProperty("menu.text") != null) {
                title = (String) frame.getClientProperty("menu.text");
            }
            
            setText(title);
            // The initial tick mirrors whether the frame is currently hidden.
            setSelected(!frame.isHidden());

            frame.addDockableFrameListener(this);
        }
        
        /**
         * Clearing frame makes a second dispose call do nothing.
         */
        void dispose() {
        	if (frame != null)
        		frame.removeDockableFrameListener(this);
        	
        	frame = null;
        }
        

        public int compareTo(FrameMenuItem o) {
            return title.compareToIgnoreCase(o.title);
        }
        
        public void dockableFrameActivated(DockableFrameEvent e) { }

        public void dockableFrameAdded(DockableFrameEvent e) { }
        
        public void dockableFrameAutohidden(DockableFrameEvent e) { }
        
        public void dockableFrameAutohideShowing(DockableFrameEvent e) { }
        
        public void dockableFrameDeactivated(DockableFrameEvent e) { }
        
        public void dockableFrameDocked(DockableFrameEvent e) { }
        
        public void dockableFrameFloating(DockableFrameEvent e) { }
        
        public void dockableFrameHidden(DockableFrameEvent e) {
            // Setting the flag around setSelected makes the shared item listener ignore the item
            // event this causes.
            updatingFromFrameEvent = true;
            setSelected(false);
            updatingFromFrameEvent = false;
        }
        
        public void dockableFrameMaximized(DockableFrameEvent e) { }
        
        public void dockableFrameRemoved(DockableFrameEvent e) { }
        
        public void dockableFrameRestored(DockableFrameEvent e) { }
        
        public void dockableFrameShown(DockableFrameEvent e) {
        	updatingFromFrameEvent = true;
            setSelected(true);
            updatingFromFrameEvent = false;
        }
        
        public void dockableFrameTabHidden(DockableFrameEvent e) { }
        
        public void dockableFrameTabShown(DockableFrameEvent e) { }
        
        public void dockableFrameTransferred(DockableFrameEvent e) { }
        
        public void dockableFrameMoved(DockableFrameEvent e) { }
    }
	
}
