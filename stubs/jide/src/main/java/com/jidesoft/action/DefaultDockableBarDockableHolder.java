// Stand-in for com.jidesoft.action.DefaultDockableBarDockableHolder (JIDE Action Framework, commercial, no registry serves it): a main window with tool bars and dockable frames.
package com.jidesoft.action;

import com.jidesoft.docking.DefaultDockingManager;
import com.jidesoft.docking.DockingManager;
import com.jidesoft.docking.LayoutPersistenceManager;

import javax.swing.JFrame;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A frame whose content pane holds, in its center, a bar area: its tool bars
 * ({@link #getDockableBarManager()}) stand on the sides of that area, and the docking layout
 * ({@link #getDockingManager()}) fills the rest. Both save their layouts together through
 * {@link #getLayoutPersistence()}. The other places of the content pane are free.
 */
public class DefaultDockableBarDockableHolder extends JFrame {

    private final DockingManager dockingManager;
    private final DockableBarManager dockableBarManager;
    private final LayoutPersistenceManager layoutPersistence = new LayoutPersistenceManager();

    public DefaultDockableBarDockableHolder() {
        this("");
    }

    public DefaultDockableBarDockableHolder(String title) {
        super(title);
        JPanel barArea = new JPanel(new BorderLayout());
        JPanel dockingArea = new JPanel(new BorderLayout());
        barArea.add(dockingArea, BorderLayout.CENTER);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(barArea, BorderLayout.CENTER);

        dockableBarManager = createDockableBarManager(barArea);
        dockingManager = createDockingManager(dockingArea);

        layoutPersistence.addLayoutPersistence("bars", new LayoutPersistenceManager.Part() {
            @Override
            public void resetToDefault() {
                dockableBarManager.resetToDefault();
            }

            @Override
            public void saveLayoutTo(OutputStream out) throws IOException {
                dockableBarManager.saveLayoutTo(out);
            }

            @Override
            public void loadLayoutFrom(InputStream in) throws IOException {
                dockableBarManager.loadLayoutFrom(in);
            }
        });
        layoutPersistence.addLayoutPersistence("frames", new LayoutPersistenceManager.Part() {
            @Override
            public void resetToDefault() {
                dockingManager.resetToDefault();
            }

            @Override
            public void saveLayoutTo(OutputStream out) throws IOException {
                dockingManager.saveLayoutTo(out);
            }

            @Override
            public void loadLayoutFrom(InputStream in) throws IOException {
                dockingManager.loadLayoutFrom(in);
            }
        });
    }

    /**
     * Makes the docking manager, which lays its frames out in the given container; subclasses may
     * return their own. Called from the constructor.
     */
    protected DockingManager createDockingManager(Container container) {
        return new DefaultDockingManager(this, container);
    }

    /**
     * Makes the bar manager, which puts its bars on the sides of the given bar area. Called from
     * the constructor.
     */
    protected DockableBarManager createDockableBarManager(Container barArea) {
        return new DefaultDockableBarManager(this, barArea);
    }

    public DockingManager getDockingManager() {
        return dockingManager;
    }

    public DockableBarManager getDockableBarManager() {
        return dockableBarManager;
    }

    public LayoutPersistenceManager getLayoutPersistence() {
        return layoutPersistence;
    }
}
