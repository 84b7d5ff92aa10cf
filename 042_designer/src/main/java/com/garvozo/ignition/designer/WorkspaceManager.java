/*
 * Holds a set of designer workspaces as cards in one panel and switches among them, moving each
 * workspace's menu, dockable frames, toolbars and saved layout in and out as it is selected.
 * addWorkspace registers a workspace's bars and frames with the shared docking managers and adds
 * its component as a card named by its key. Selection flows from setSelectedWorkspace, or from a
 * SelectWorkspaceEvent posted on the UI event bus, into setSelected, which uninstalls the old
 * workspace before installing the new one. The selected index is the state that the layout reset
 * and visibility helpers read. startup must run before shutdown, because shutdown unregisters from
 * the context that startup stores.
 */
package com.garvozo.ignition.designer;

import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.PersistentProperties;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.garvozo.ignition.designer.model.ResourceWorkspaceFrame;
import com.jidesoft.action.CommandBar;
import com.jidesoft.action.DockableBarManager;
import com.jidesoft.docking.DockableFrame;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.swing.LayoutPersistence;

import java.awt.CardLayout;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuBar;
import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class WorkspaceManager extends JPanel {

    public static final String MOST_RECENT_WORKSPACE = "most-recent-workspace";

    // container for all of the workspaces. bound property 'selected' fires when a new workspace is selected.
	private List<ResourceWorkspace> workspaces = new ArrayList<>();
    /**
     * Index into workspaces of the installed workspace, or -1 when none is installed;
     * getSelectedWorkspace and resetToDefault treat -1 as no selection.
     */
    private int selected = -1;
    
    private JMenuBar menuBar;
    private LayoutPersistence persistenceManager;
    private DockingManager frameManager;
    private DockableBarManager barManager;
    private IgnitionDesigner designer;
    private DesignerContext context;
    
    /**
     * Notified after a workspace is activated in install or deactivated in uninstall; shutdown
     * empties it.
     */
    List<WorkspaceNavigationListener> navListeners = Lists.newArrayList();

    private final Logger log = Logger.getLogger(getClass());
    
    private final CardLayout layout = new CardLayout();

    public WorkspaceManager(IgnitionDesigner designer, LayoutPersistence persistenceManager,
                            DockingManager frameManager, DockableBarManager toolbarManager, JMenuBar menuBar) {
    	// The null layout given to the super constructor is replaced at once by the card layout,
    	// whose card names are the workspace keys passed to add in addWorkspace.
    	super(null);
        setLayout(layout);
   	    this.designer = designer;
        this.persistenceManager = persistenceManager;
        this.frameManager = frameManager;
        this.menuBar = menuBar;
        this.barManager = toolbarManager;
    }
    
    /**
     * Reached only after startup has registered this instance on the UI event bus.
     */
    @Subscribe
    public void onWorkspaceSelectionChange(SelectWorkspaceEvent event) {
        setSelectedWorkspace(event.workspaceKey);
    }

    public static class SelectWorkspaceEvent {
        public final String workspaceKey;
        public SelectWorkspaceEvent(String workspaceKey) {
            this.workspaceKey = workspaceKey;
        }
    }

    public static interface WorkspaceNavigationListener {
        void workspaceActivated(String workspaceKey);

        void workspaceDeactivated(String workspaceKey);
    }

    /**
     * Keys are matched ignoring case, and the card is shown with the workspace's registered key; an
     * unknown key changes nothing and is not saved as most recent.
     */
    public void setSelectedWorkspace(String key) {
        for (int i = 0; i < workspaces.size(); i++) {
        	if (TypeUtilities.equalsIgnoreCase(workspaces.get(i).getKey(), key)) {
                layout.show(this, workspaces.get(i).getKey());
                setSelected(i);

                PersistentProperties prefs = designer.getDesignerPrefs();
                if (prefs != null) {
                    // The preference stores the key as the caller spelled it, so passing "Foo" for
                    // a workspace keyed "foo" shows card "foo" but saves "Foo".
                    prefs.setProperty(WorkspaceManager.MOST_RECENT_WORKSPACE, key);
                }

                // Returns at the first match, so if two keys differ only in case the earlier
                // workspace wins.
                return;
            }
        }

    }

    public ResourceWorkspace getSelectedWorkspace() {
        return selected == -1 ? null : workspaces.get(selected);
    }

    public int getWorkspaceCount() {
    	return workspaces.size();
    }
    
    public ResourceWorkspace getWorkspace(int index) {
    	// With no workspaces, a fresh EmptyWorkspace is returned for any index; otherwise an index
    	// outside 0 to count-1 throws from List.get.
    	return workspaces.isEmpty() ? new EmptyWorkspace() : workspaces.get(index);
    }
    
    public boolean hasWorkspace(String key) {
    	// Unlike setSelectedWorkspace, this match is case-sensitive, and a null key yields false.
    	return key != null && workspaces.stream().anyMatch(workspace -> key.equals(workspace.getKey()));
    }

    /**
     * Adding does not select the workspace; its frames and bars are registered now, and in this
     * class only clear removes them again.
     */
    public void addWorkspace(ResourceWorkspace workspace) {
        workspaces.add(workspace);
        List<CommandBar> toolbars = workspace.getToolbars();
        if (toolbars != null) {
            for (CommandBar bar : toolbars) {
                addBar(bar);
            }
        }
        
        Collection<ResourceWorkspaceFrame> frames = workspace.getFrames();
        if (frames != null ) {
            for (ResourceWorkspaceFrame frame : frames) {
                addFrame(frame);
            }
        }
        
        add(workspace.getWorkspace(), workspace.getKey());
    }

    private void addBar(final CommandBar bar) {
        barManager.addDockableBar(bar);
    }

    private void addFrame(final ResourceWorkspaceFrame frame) {
        // The cast requires each frame a workspace returns to be a DockableFrame, or this throws
        // ClassCastException.
        final DockableFrame dockableFrame = (DockableFrame) frame;
        frameManager.addFrame(dockableFrame);
        designer.applyEditHandlingDockableFrameListener(dockableFrame);
    }

    private void setSelected(int i) {
        // Reselecting the current index does nothing, so no layout is saved or reloaded and no
        // property change fires.
        if (selected != i) {
            log.debug("Workspace.setSelected("+i+")");
            int oldValue = selected;
            // Both range checks let -1 mean deselect: the old workspace is uninstalled and nothing
            // is installed, which clear and shutdown rely on.
            if (selected >= 0 && selected < workspaces.size()) {
                uninstall(workspaces.get(selected));
            }
            selected = i;
            if (selected >= 0 && selected < workspaces.size()) {
                install(workspaces.get(selected));
            }
            // Fired after install finishes, with the old and new indices, for example 0 to 2, or 2
            // to -1 on shutdown.
            firePropertyChange("selected", oldValue, i);
        }
    }

    private void uninstall(final ResourceWorkspace workspace) {
        // Saving under the workspace key before deactivation is what lets install later find this
        // layout with isLayoutAvailable and restore it.
        persistenceManager.saveLayoutDataAs(workspace.getKey());
        workspace.onDeactivation();
        navListeners.forEach(l -> l.workspaceDeactivated(workspace.getKey()));
        if (workspace.getMenu() != null) {
            workspace.getMenu().uninstall(menuBar);
        }
    }

    /**
     * Does nothing when no workspace is selected; any failure during the reset is shown to the
     * user instead of being thrown.
     */
    public void resetToDefault() {
        if (selected != -1) {
            ResourceWorkspace workspace = workspaces.get(selected);
            log.debug("Resetting to default for workspace: " + workspace.getKey());
            try {
                persistenceManager.resetToDefault();
                // The default layout is written to an in-memory buffer and read straight back, so
                // it is applied through the same load path as a saved layout.
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                persistenceManager.saveLayoutTo(buffer);
                persistenceManager.loadLayoutFrom(new ByteArrayInputStream(buffer.toByteArray()));
                workspace.resetFrames(frameManager, barManager);
                // Every bar is made available first, then makeNonSelectedUnavailable hides and
                // disables those owned by other workspaces, so only their bars end up unavailable.
                barManager.getAllDockableBars().forEach(bar -> bar.setAvailable(true));
                makeNonSelectedUnavailable();
            } catch (Exception ex) {
            	ErrorUtil.showError(ex);
            }
        }
    }
    
    /**
     * Hides and then disables each frame and bar of every workspace except the selected one; it
     * does nothing when nothing is selected.
     */
    private void makeNonSelectedUnavailable() {
    	if (selected != -1) {
    		for (int i = 0 ; i < workspaces.size() ; i++) {
    			if (i == selected) {
    				continue;
    			}
    			Collection<ResourceWorkspaceFrame> frames = workspaces.get(i).getFrames();
    			if (frames != null) {
    				for (ResourceWorkspaceFrame frame : frames) {
                        log.debug("Setting frame "+frame.getKey()+" unavailable");
    					frameManager.hideFrame(frame.getKey());
                        frameManager.setFrameUnavailable(frame.getKey());
    				}
    			}
    			List<CommandBar> toolbars = workspaces.get(i).getToolbars();
    			if (toolbars != null) {
    				for(CommandBar bar : toolbars) {
                        log.debug("Setting bar "+bar.getKey()+" unavailable");
    					barManager.hideDockableBar(bar.getKey());
    					barManager.setDockableBarUnavailable(bar.getKey());
    				}
    			}
    		}
    	}
    }

    private void install(final ResourceWorkspace workspace) {
        if (workspace.getMenu() != null) {
            workspace.getMenu().install(menuBar);
        }
        
        // Checked before resetSharedLayout because the answer decides the order. With a saved
        // layout, resetFrames runs before the load, so the saved positions override the defaults.
        // Without one, it runs after the load, so the workspace gets its own defaults.
        boolean layoutExists = persistenceManager.isLayoutAvailable(workspace.getKey());

        designer.resetSharedLayout();
        if (layoutExists) {
            workspace.resetFrames(frameManager, barManager);
        }

        persistenceManager.loadLayoutDataFrom(workspace.getKey());

        if (!layoutExists) {
            workspace.resetFrames(frameManager, barManager);
        }
        workspace.onActivation();
        navListeners.forEach(l -> l.workspaceActivated(workspace.getKey()));
        // Runs after the layout load, so it has the last word on the frames and bars of other
        // workspaces.
        makeNonSelectedUnavailable();
    }

    public void clear() {
        // The cards are removed first; then setSelected(-1) uninstalls the current workspace,
        // saving its layout, before every frame and bar is removed from the docking managers.
        super.removeAll();
        setSelected(-1);
    	for (ResourceWorkspace workspace : workspaces) {
            Collection<ResourceWorkspaceFrame> frames = workspace.getFrames();
            if (frames != null) {

                for (ResourceWorkspaceFrame frame : frames) {
                    frameManager.removeFrame(frame.getKey());
                }

            }
            List<CommandBar> toolbars = workspace.getToolbars();
            if (toolbars != null) {
                for (CommandBar bar : toolbars) {
                    barManager.removeDockableBar(bar.getKey());
                }
            }
            workspace.onDeactivation();
            // Each workspace is disposed and the list is emptied, so the manager can be filled
            // again with addWorkspace.
            workspace.dispose();
		}
        workspaces.clear();
    }
    

    public void startup(DesignerContext context) {
    	this.context = context;
    	// Registration routes SelectWorkspaceEvent posts to onWorkspaceSelectionChange.
    	context.getUIEventBus().register(this);
    }

    public void shutdown() {
        // Deselecting first saves the current layout and notifies listeners of the deactivation,
        // before they are cleared.
        setSelected(-1);
        context.getUIEventBus().unregister(this);
        this.navListeners.clear();
    }

    public void addNavigationListener(WorkspaceNavigationListener l) {
        navListeners.add(l);
    }

    public void removeNavigationListener(WorkspaceNavigationListener l) {
        navListeners.remove(l);
    }


    
}
