// Stand-in for com.jidesoft.docking.DockingManager (JIDE Docking Framework, commercial, no registry serves it): docks, floats, hides and activates dockable frames.
package com.jidesoft.docking;

import java.awt.Container;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import javax.swing.RootPaneContainer;

/**
 * Manages the {@link DockableFrame}s of one window: it lays the docked ones out around the
 * {@link Workspace}, shows floating ones in windows of their own, and keeps one frame active.
 * Frames are named by their keys.
 */
public interface DockingManager {

    void addFrame(DockableFrame frame);

    void removeFrame(String key);

    /**
     * @param keepState whether the frame's state is kept, so that it comes back where it was when
     *                  it is added again
     */
    void removeFrame(String key, boolean keepState);

    DockableFrame getFrame(String key);

    /**
     * @return the keys of all frames, in the order they were added
     */
    List<String> getAllFrameNames();

    void showFrame(String key);

    void hideFrame(String key);

    void activateFrame(String key);

    /**
     * @return the key of the active frame, or null
     */
    String getActiveFrameKey();

    /**
     * Hides the frame and keeps it hidden until {@link #setFrameAvailable(String)}.
     */
    void setFrameUnavailable(String key);

    void setFrameAvailable(String key);

    Workspace getWorkspace();

    /**
     * @return the container that holds the docking layout
     */
    Container getMainContainer();

    RootPaneContainer getRootPaneContainer();

    /**
     * @return a new split pane for the docking layout; subclasses may return their own
     */
    ContainerContainer createContainerContainer();

    /**
     * Puts every frame where its initial values place it.
     */
    void resetToDefault();

    /**
     * @return whether a layout was loaded or reset, so that frames are laid out
     */
    boolean isLayoutLoaded();

    void saveLayoutTo(OutputStream out) throws IOException;

    void loadLayoutFrom(InputStream in) throws IOException;

    void setHeavyweightComponentEnabled(boolean enabled);

    boolean isHeavyweightComponentEnabled();

    /**
     * @param steps how many steps the slide of an autohidden frame takes
     */
    void setSteps(int steps);

    int getSteps();

    void setInitSplitPriority(int priority);

    int getInitSplitPriority();

    /**
     * @param state the extended state (as {@link java.awt.Frame#setExtendedState(int)}) the main
     *              window starts in
     */
    void setInitState(int state);

    int getInitState();

    void setGroupAllowedOnSidePane(boolean allowed);

    boolean isGroupAllowedOnSidePane();

    void setShowDividerGripper(boolean show);

    boolean isShowDividerGripper();

    void setShowGripper(boolean show);

    boolean isShowGripper();
}
