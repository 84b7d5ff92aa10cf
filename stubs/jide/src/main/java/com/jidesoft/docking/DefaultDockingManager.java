// Stand-in for com.jidesoft.docking.DefaultDockingManager (JIDE Docking Framework, commercial, no registry serves it): lays dockable frames out in split panes, tabs and floating windows.
package com.jidesoft.docking;

import com.jidesoft.docking.event.DockableFrameEvent;
import com.jidesoft.swing.JideSplitPane;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The docking manager of a window. Docked frames stand on the four sides of the
 * {@link Workspace}: frames of one side are stacked in a {@link ContainerContainer} by their
 * index, and frames that share side and index share a place as tabs. Floating frames stand in
 * dialogs of their own, at their undocked bounds. Frames are laid out once a layout is loaded or
 * reset ({@link #resetToDefault()}, {@link #loadLayoutFrom(InputStream)}); frames added after that
 * take their initial place at once. The first layout loaded or reset shows the main window. The
 * frame holding the keyboard focus is the active one.
 * <p>
 * With an odd split priority ({@link #setInitSplitPriority(int)}) the east and west sides take the
 * whole height and the north and south sides stand between them; otherwise north and south take
 * the whole width.
 */
public class DefaultDockingManager implements DockingManager {

    private final RootPaneContainer rootPaneContainer;
    private final Container mainContainer;
    private final JPanel dockedFrameContainer = new JPanel(new BorderLayout());
    private final Workspace workspace = new Workspace();
    private final Map<String, DockableFrame> frames = new LinkedHashMap<>();
    private final Map<String, Properties> keptStates = new HashMap<>();
    private final Map<String, JDialog> floatingWindows = new HashMap<>();
    private final Map<DockableFrame, Component> placeOfFrame = new HashMap<>();
    private final List<ContainerContainer> sideStacks = new ArrayList<>();

    private DockableFrame activeFrame;
    private boolean layoutLoaded;
    private boolean initStateApplied;
    private boolean sizesPending;
    private boolean laying;

    private boolean heavyweightComponentEnabled;
    private int steps = 5;
    private int initSplitPriority;
    private int initState = Frame.NORMAL;
    private boolean groupAllowedOnSidePane = true;
    private boolean showDividerGripper;
    private boolean showGripper;

    public DefaultDockingManager(RootPaneContainer rootPaneContainer, Container mainContainer) {
        this.rootPaneContainer = rootPaneContainer;
        this.mainContainer = mainContainer;
        mainContainer.setLayout(new BorderLayout());
        mainContainer.add(dockedFrameContainer, BorderLayout.CENTER);
        dockedFrameContainer.add(workspace, BorderLayout.CENTER);
        dockedFrameContainer.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                if (sizesPending) {
                    applyDockedSizes();
                }
            }
        });
        PropertyChangeListener focusTracker = e -> {
            if (e.getNewValue() instanceof Component c) {
                focusMoved(c);
            }
        };
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("permanentFocusOwner", focusTracker);
    }

    // ---- frames ----

    @Override
    public void addFrame(DockableFrame frame) {
        String key = frame.getKey();
        if (frames.containsKey(key)) {
            removeFrame(key);
        }
        frames.put(key, frame);
        frame.setDockingManager(this);
        Properties kept = keptStates.remove(key);
        if (kept != null) {
            readState(frame, kept, "");
        } else if (layoutLoaded) {
            frame.getContext().applyInitState();
        }
        frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ADDED);
        if (!frame.isHidden()) {
            relayout();
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
        }
    }

    @Override
    public void removeFrame(String key) {
        removeFrame(key, false);
    }

    @Override
    public void removeFrame(String key, boolean keepState) {
        DockableFrame frame = frames.get(key);
        if (frame == null) {
            return;
        }
        if (keepState) {
            captureDockedSizes();
            Properties p = new Properties();
            writeState(frame, p, "");
            keptStates.put(key, p);
        }
        hideFrame(key);
        frames.remove(key);
        frame.setDockingManager(null);
        frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_REMOVED);
    }

    @Override
    public DockableFrame getFrame(String key) {
        return frames.get(key);
    }

    @Override
    public List<String> getAllFrameNames() {
        return new ArrayList<>(frames.keySet());
    }

    @Override
    public void showFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame == null || !frame.isAvailable()) {
            return;
        }
        if (frame.isHidden()) {
            DockContext context = frame.getContext();
            int mode = context.getShowMode();
            if (mode == DockContext.STATE_FLOATING && !frame.isFloatable()) {
                mode = DockContext.STATE_FRAMEDOCKED;
            } else if (mode != DockContext.STATE_FLOATING && !frame.isDockable()) {
                mode = DockContext.STATE_FLOATING;
            }
            context.setCurrentMode(mode);
            relayout();
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
            frame.fireDockableFrameEvent(mode == DockContext.STATE_FLOATING
                ? DockableFrameEvent.DOCKABLE_FRAME_FLOATING : DockableFrameEvent.DOCKABLE_FRAME_DOCKED);
        }
        activateFrame(key);
    }

    @Override
    public void hideFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame == null || frame.isHidden()) {
            return;
        }
        frame.commitEdit();
        if (frame == activeFrame) {
            setActiveFrame(null);
        }
        captureDockedSizes();
        frame.getContext().setCurrentMode(DockContext.STATE_HIDDEN);
        relayout();
        frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_HIDDEN);
    }

    @Override
    public void activateFrame(String key) {
        DockableFrame frame = frames.get(key);
        if (frame == null || !frame.isAvailable()) {
            return;
        }
        if (frame.isHidden()) {
            showFrame(key);
            return;
        }
        Component place = placeOfFrame.get(frame);
        if (place instanceof JTabbedPane tabs) {
            tabs.setSelectedComponent(frame);
        }
        JDialog window = floatingWindows.get(key);
        if (window != null) {
            window.toFront();
        }
        setActiveFrame(frame);
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getPermanentFocusOwner();
        if (focusOwner == null || !SwingUtilities.isDescendingFrom(focusOwner, frame)) {
            Component target = firstFocusable(frame.getContentPane());
            if (target != null) {
                target.requestFocusInWindow();
            }
        }
    }

    @Override
    public String getActiveFrameKey() {
        return activeFrame == null ? null : activeFrame.getKey();
    }

    @Override
    public void setFrameUnavailable(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            hideFrame(key);
            frame.setAvailable(false);
        }
    }

    @Override
    public void setFrameAvailable(String key) {
        DockableFrame frame = frames.get(key);
        if (frame != null) {
            frame.setAvailable(true);
        }
    }

    private void setActiveFrame(DockableFrame frame) {
        if (frame == activeFrame) {
            return;
        }
        DockableFrame old = activeFrame;
        activeFrame = frame;
        if (old != null) {
            old.commitEdit();
            old.setActive(false);
            old.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_DEACTIVATED);
        }
        if (frame != null) {
            frame.setActive(true);
            frame.fireDockableFrameEvent(DockableFrameEvent.DOCKABLE_FRAME_ACTIVATED);
        }
    }

    /**
     * Focus in a frame activates it; focus in the workspace leaves no frame active.
     */
    private void focusMoved(Component c) {
        for (Component p = c; p != null; p = p.getParent()) {
            if (p instanceof DockableFrame f && frames.get(f.getKey()) == f) {
                setActiveFrame(f);
                return;
            }
            if (p == workspace) {
                setActiveFrame(null);
                return;
            }
        }
    }

    static Component firstFocusable(Component c) {
        if (c.isFocusable() && c.isShowing() && c.isEnabled() && c instanceof JComponent && !(c instanceof JPanel)) {
            return c;
        }
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                Component found = firstFocusable(child);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    // ---- the layout ----

    @Override
    public Workspace getWorkspace() {
        return workspace;
    }

    @Override
    public Container getMainContainer() {
        return mainContainer;
    }

    /**
     * @return the panel inside the main container that holds the docked frames and the workspace
     */
    public Container getDockedFrameContainer() {
        return dockedFrameContainer;
    }

    @Override
    public RootPaneContainer getRootPaneContainer() {
        return rootPaneContainer;
    }

    @Override
    public ContainerContainer createContainerContainer() {
        return new ContainerContainer(this);
    }

    /**
     * Builds the docked arrangement anew from the frames' states and opens or closes the windows
     * of floating frames. A frame shown is made visible (frames hide themselves until shown).
     */
    protected void relayout() {
        if (laying) {
            return;
        }
        laying = true;
        try {
            for (DockableFrame f : frames.values()) {
                if ((f.isHidden() || !f.isAvailable()) && f.getParent() != null) {
                    f.getParent().remove(f);
                } else if (!f.isHidden() && f.isAvailable()) {
                    f.setVisible(true);
                }
            }
            placeOfFrame.clear();
            sideStacks.clear();

            Component west = buildSide(DockContext.DOCK_SIDE_WEST);
            Component east = buildSide(DockContext.DOCK_SIDE_EAST);
            Component north = buildSide(DockContext.DOCK_SIDE_NORTH);
            Component south = buildSide(DockContext.DOCK_SIDE_SOUTH);

            Component root;
            if (initSplitPriority % 2 != 0) {
                Component middle = split(JideSplitPane.VERTICAL_SPLIT, north, workspace, south);
                root = split(JideSplitPane.HORIZONTAL_SPLIT, west, middle, east);
            } else {
                Component middle = split(JideSplitPane.HORIZONTAL_SPLIT, west, workspace, east);
                root = split(JideSplitPane.VERTICAL_SPLIT, north, middle, south);
            }
            dockedFrameContainer.removeAll();
            dockedFrameContainer.add(root, BorderLayout.CENTER);
            dockedFrameContainer.revalidate();
            dockedFrameContainer.repaint();
            sizesPending = true;
            SwingUtilities.invokeLater(this::applyDockedSizes);

            updateFloatingWindows();
        } finally {
            laying = false;
        }
    }

    private Component buildSide(int side) {
        TreeMap<Integer, List<DockableFrame>> groups = new TreeMap<>();
        for (DockableFrame f : frames.values()) {
            DockContext c = f.getContext();
            // Frames in autohide mode are laid out here exactly like docked frames on their side.
            // In JIDE they collapse into the side bars and slide out on demand, and this stub has
            // no side bars at all.
            if (f.isAvailable() && (c.isDocked() || c.isAutohide()) && c.getCurrentDockSide() == side) {
                groups.computeIfAbsent(c.getCurrentIndex(), i -> new ArrayList<>()).add(f);
            }
        }
        if (groups.isEmpty()) {
            return null;
        }
        List<Component> places = new ArrayList<>();
        for (List<DockableFrame> group : groups.values()) {
            if (group.size() == 1) {
                DockableFrame f = group.get(0);
                placeOfFrame.put(f, f);
                places.add(f);
            } else {
                // Frames sharing a side and index are grouped in a plain Swing JTabbedPane with
                // the tabs at the bottom. In JIDE they go into the library's FrameContainer, a
                // JideTabbedPane, so code that looks for that container type finds none here.
                JTabbedPane tabs = new JTabbedPane(JTabbedPane.BOTTOM);
                for (DockableFrame f : group) {
                    tabs.addTab(f.getTabTitle(), f.getFrameIcon(), f);
                    placeOfFrame.put(f, tabs);
                }
                places.add(tabs);
            }
        }
        if (places.size() == 1) {
            return places.get(0);
        }
        boolean vertical = side == DockContext.DOCK_SIDE_WEST || side == DockContext.DOCK_SIDE_EAST;
        ContainerContainer stack = newContainer(vertical ? JideSplitPane.VERTICAL_SPLIT : JideSplitPane.HORIZONTAL_SPLIT);
        places.forEach(stack::addPane);
        stack.putClientProperty("dockSide", side);
        sideStacks.add(stack);
        return stack;
    }

    private Component split(int orientation, Component first, Component middle, Component last) {
        if (first == null && last == null) {
            return middle;
        }
        ContainerContainer container = newContainer(orientation);
        if (first != null) {
            container.addPane(first);
        }
        container.addPane(middle);
        if (last != null) {
            container.addPane(last);
        }
        return container;
    }

    private ContainerContainer newContainer(int orientation) {
        ContainerContainer container = createContainerContainer();
        container.setOrientation(orientation);
        container.setShowGripper(showDividerGripper);
        return container;
    }

    /**
     * Gives the docked sides their docked widths (east, west) and heights (north, south) once the
     * layout has a size.
     */
    private void applyDockedSizes() {
        if (dockedFrameContainer.getWidth() <= 0 || dockedFrameContainer.getHeight() <= 0) {
            return;
        }
        sizesPending = false;
        dockedFrameContainer.validate();
        applySizes(dockedFrameContainer.getComponentCount() == 0 ? null : dockedFrameContainer.getComponent(0));
        for (ContainerContainer stack : sideStacks) {
            int side = (Integer) stack.getClientProperty("dockSide");
            boolean vertical = side == DockContext.DOCK_SIDE_WEST || side == DockContext.DOCK_SIDE_EAST;
            double total = 0;
            double[] sizes = new double[stack.getPaneCount()];
            for (int i = 0; i < sizes.length; i++) {
                sizes[i] = Math.max(1, dockedSize(stack.getPaneAt(i), !vertical));
                total += sizes[i];
            }
            double[] proportions = new double[sizes.length - 1];
            for (int i = 0; i < proportions.length; i++) {
                proportions[i] = sizes[i] / total;
            }
            stack.setProportionalLayout(true);
            stack.setProportions(proportions);
        }
        dockedFrameContainer.revalidate();
    }

    private void applySizes(Component c) {
        if (!(c instanceof ContainerContainer container) || sideStacks.contains(container)) {
            return;
        }
        container.validate();
        boolean horizontal = container.getOrientation() == JideSplitPane.HORIZONTAL_SPLIT;
        int total = horizontal ? container.getWidth() : container.getHeight();
        int count = container.getPaneCount();
        int divider = container.getDividerSize();
        for (int i = 0; i < count; i++) {
            Component pane = container.getPaneAt(i);
            if (pane == workspace || containsWorkspace(pane)) {
                applySizes(pane);
                continue;
            }
            int size = dockedSize(pane, horizontal);
            if (i == 0) {
                container.setDividerLocation(0, size);
            } else if (i == count - 1) {
                container.setDividerLocation(count - 2, Math.max(0, total - size - divider));
            }
        }
        container.validate();
        for (int i = 0; i < count; i++) {
            if (containsWorkspace(container.getPaneAt(i))) {
                applySizes(container.getPaneAt(i));
            }
        }
    }

    private boolean containsWorkspace(Component c) {
        return c instanceof Container container && SwingUtilities.isDescendingFrom(workspace, container) && c != workspace;
    }

    /**
     * @return the largest docked width (or height) of the frames standing in a place of the layout
     */
    private int dockedSize(Component place, boolean width) {
        int size = 0;
        for (Map.Entry<DockableFrame, Component> e : placeOfFrame.entrySet()) {
            if (e.getValue() == place || (place instanceof Container c && SwingUtilities.isDescendingFrom(e.getValue(), c))) {
                DockContext ctx = e.getKey().getContext();
                size = Math.max(size, width ? ctx.getDockedWidth() : ctx.getDockedHeight());
            }
        }
        return size;
    }

    /**
     * Takes the sizes the user gave the docked frames into their docked width and height.
     */
    protected void captureDockedSizes() {
        if (sizesPending) {
            return;
        }
        for (Map.Entry<DockableFrame, Component> e : placeOfFrame.entrySet()) {
            Component place = e.getValue();
            if (place.isShowing() && place.getWidth() > 0 && place.getHeight() > 0) {
                e.getKey().getContext().setDockedWidth(place.getWidth());
                e.getKey().getContext().setDockedHeight(place.getHeight());
            }
        }
    }

    private void updateFloatingWindows() {
        for (String key : new ArrayList<>(floatingWindows.keySet())) {
            DockableFrame f = frames.get(key);
            if (f == null || !f.isFloated() || !f.isAvailable()) {
                JDialog window = floatingWindows.remove(key);
                window.getContentPane().removeAll();
                window.dispose();
            }
        }
        for (DockableFrame f : frames.values()) {
            if (f.isFloated() && f.isAvailable() && !floatingWindows.containsKey(f.getKey())) {
                openFloatingWindow(f);
            }
        }
    }

    private void openFloatingWindow(DockableFrame frame) {
        Window owner = rootPaneContainer instanceof Window w ? w : SwingUtilities.getWindowAncestor(mainContainer);
        JDialog window = new JDialog(owner);
        window.setTitle(frame.getTitle());
        window.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        window.getContentPane().add(frame, BorderLayout.CENTER);
        Rectangle bounds = frame.getUndockedBounds();
        if (bounds == null) {
            Dimension size = frame.getPreferredSize();
            window.setSize(size);
            window.setLocationRelativeTo(owner);
            bounds = window.getBounds();
            frame.getContext().setUndockedBounds(bounds);
        }
        window.setBounds(bounds);
        window.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                hideFrame(frame.getKey());
            }
        });
        window.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                frame.getContext().setUndockedBounds(window.getBounds());
            }

            @Override
            public void componentResized(ComponentEvent e) {
                frame.getContext().setUndockedBounds(window.getBounds());
            }
        });
        floatingWindows.put(frame.getKey(), window);
        window.setVisible(true);
    }

    void undockedBoundsChanged(DockableFrame frame) {
        JDialog window = floatingWindows.get(frame.getKey());
        Rectangle bounds = frame.getUndockedBounds();
        if (window != null && bounds != null && !bounds.equals(window.getBounds())) {
            window.setBounds(bounds);
        }
    }

    void frameTitleChanged(DockableFrame frame) {
        JDialog window = floatingWindows.get(frame.getKey());
        if (window != null) {
            window.setTitle(frame.getTitle());
        }
        if (placeOfFrame.get(frame) instanceof JTabbedPane tabs) {
            int i = tabs.indexOfComponent(frame);
            if (i >= 0) {
                tabs.setTitleAt(i, frame.getTabTitle());
            }
        }
    }

    // ---- layouts ----

    @Override
    public void resetToDefault() {
        Map<DockableFrame, Boolean> wasHidden = hiddenStates();
        for (DockableFrame f : frames.values()) {
            f.setAvailable(true);
            f.getContext().applyInitState();
        }
        layoutLoaded();
        fireVisibilityChanges(wasHidden);
    }

    @Override
    public boolean isLayoutLoaded() {
        return layoutLoaded;
    }

    /**
     * Writes the state of every frame (place, sizes, bounds, availability) as properties.
     */
    @Override
    public void saveLayoutTo(OutputStream out) throws IOException {
        captureDockedSizes();
        Properties p = new Properties();
        for (DockableFrame f : frames.values()) {
            writeState(f, p, "frame." + f.getKey() + ".");
        }
        p.store(out, "docking layout");
    }

    /**
     * Reads frame states written by {@link #saveLayoutTo(OutputStream)}; frames not in the layout
     * take their initial place.
     */
    @Override
    public void loadLayoutFrom(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(in);
        Map<DockableFrame, Boolean> wasHidden = hiddenStates();
        for (DockableFrame f : frames.values()) {
            String prefix = "frame." + f.getKey() + ".";
            if (p.containsKey(prefix + "mode")) {
                readState(f, p, prefix);
            } else {
                f.setAvailable(true);
                f.getContext().applyInitState();
            }
        }
        layoutLoaded();
        fireVisibilityChanges(wasHidden);
    }

    private void layoutLoaded() {
        layoutLoaded = true;
        if (activeFrame != null && (activeFrame.isHidden() || !activeFrame.isAvailable())) {
            setActiveFrame(null);
        }
        relayout();
        if (!initStateApplied && rootPaneContainer instanceof Frame f) {
            initStateApplied = true;
            f.setExtendedState(initState);
            if (f.getWidth() == 0 || f.getHeight() == 0) {
                // a window never sized takes the screen (where no window manager maximizes it)
                f.setBounds(GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds());
            }
            f.setVisible(true);
        }
    }

    private Map<DockableFrame, Boolean> hiddenStates() {
        Map<DockableFrame, Boolean> hidden = new HashMap<>();
        frames.values().forEach(f -> hidden.put(f, f.isHidden()));
        return hidden;
    }

    private void fireVisibilityChanges(Map<DockableFrame, Boolean> wasHidden) {
        for (DockableFrame f : new ArrayList<>(frames.values())) {
            Boolean before = wasHidden.get(f);
            if (before != null && before != f.isHidden()) {
                f.fireDockableFrameEvent(f.isHidden() ? DockableFrameEvent.DOCKABLE_FRAME_HIDDEN : DockableFrameEvent.DOCKABLE_FRAME_SHOWN);
            }
        }
    }

    private static void writeState(DockableFrame f, Properties p, String prefix) {
        DockContext c = f.getContext();
        p.setProperty(prefix + "mode", Integer.toString(c.getCurrentMode()));
        p.setProperty(prefix + "lastMode", Integer.toString(c.getLastVisibleMode()));
        p.setProperty(prefix + "side", Integer.toString(c.getCurrentDockSide()));
        p.setProperty(prefix + "index", Integer.toString(c.getCurrentIndex()));
        p.setProperty(prefix + "dockedWidth", Integer.toString(c.getDockedWidth()));
        p.setProperty(prefix + "dockedHeight", Integer.toString(c.getDockedHeight()));
        p.setProperty(prefix + "available", Boolean.toString(f.isAvailable()));
        Rectangle r = c.getUndockedBounds();
        if (r != null) {
            p.setProperty(prefix + "undockedBounds", r.x + "," + r.y + "," + r.width + "," + r.height);
        }
    }

    private static void readState(DockableFrame f, Properties p, String prefix) {
        DockContext c = f.getContext();
        c.setCurrentMode(intOf(p, prefix + "mode", c.getCurrentMode()));
        c.setLastVisibleMode(intOf(p, prefix + "lastMode", c.getLastVisibleMode()));
        c.setCurrentDockSide(intOf(p, prefix + "side", c.getCurrentDockSide()));
        c.setCurrentIndex(intOf(p, prefix + "index", c.getCurrentIndex()));
        c.setDockedWidth(intOf(p, prefix + "dockedWidth", c.getDockedWidth()));
        c.setDockedHeight(intOf(p, prefix + "dockedHeight", c.getDockedHeight()));
        f.setAvailable(Boolean.parseBoolean(p.getProperty(prefix + "available", "true")));
        String bounds = p.getProperty(prefix + "undockedBounds");
        if (bounds != null) {
            String[] v = bounds.split(",");
            c.setUndockedBounds(new Rectangle(Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])));
        }
    }

    private static int intOf(Properties p, String key, int dflt) {
        String v = p.getProperty(key);
        return v == null ? dflt : Integer.parseInt(v.trim());
    }

    // ---- options ----

    /**
     * @param enabled whether heavyweight components (native windows) may stand in frames; floating
     *                frames always stand in native windows here
     */
    @Override
    public void setHeavyweightComponentEnabled(boolean enabled) {
        this.heavyweightComponentEnabled = enabled;
    }

    @Override
    public boolean isHeavyweightComponentEnabled() {
        return heavyweightComponentEnabled;
    }

    @Override
    public void setSteps(int steps) {
        // The step count is only stored here. In JIDE it sets how many steps the sliding animation
        // of an autohidden frame takes, and this stub has no such animation.
        this.steps = steps;
    }

    @Override
    public int getSteps() {
        return steps;
    }

    @Override
    public void setInitSplitPriority(int priority) {
        this.initSplitPriority = priority;
        if (layoutLoaded) {
            relayout();
        }
    }

    @Override
    public int getInitSplitPriority() {
        return initSplitPriority;
    }

    @Override
    public void setInitState(int state) {
        this.initState = state;
    }

    @Override
    public int getInitState() {
        return initState;
    }

    @Override
    public void setGroupAllowedOnSidePane(boolean allowed) {
        // Only stored here. In JIDE, false puts every autohidden frame in a group of its own on
        // the side pane, and this stub has no side pane for it to affect.
        this.groupAllowedOnSidePane = allowed;
    }

    @Override
    public boolean isGroupAllowedOnSidePane() {
        return groupAllowedOnSidePane;
    }

    @Override
    public void setShowDividerGripper(boolean show) {
        this.showDividerGripper = show;
        if (layoutLoaded) {
            relayout();
        }
    }

    @Override
    public boolean isShowDividerGripper() {
        return showDividerGripper;
    }

    @Override
    public void setShowGripper(boolean show) {
        // Only stored here. In JIDE it paints a gripper on the title bars of dockable frames; this
        // flag is separate from the divider gripper, which this stub does apply to its split
        // panes.
        this.showGripper = show;
    }

    @Override
    public boolean isShowGripper() {
        return showGripper;
    }
}
