/*
 * Lets one side of a JSplitPane be hidden and shown again: hiding sets the divider width to zero
 * and remembers where the divider was, and showing restores that width and location. A pane passed
 * to the public four-argument constructor is set up at once. A pane created internally must first
 * be filled through initialize, which then applies the requested starting state. Toggle state, the
 * saved divider location and the default divider size are shared by every show and hide call.
 * Client properties are kept in a private map, and main runs a small demo.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.HashMap;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class SplitPaneToggleVisibilitySupport implements ClientPropertyAware {
    private final JSplitPane splitPane;
    private final HideOption hideOption;
    /**
     * A fraction of the pane size, used both as the first resize weight and as the divider
     * location when none has been saved.
     */
    private final double initialProportionalPosition;
    /**
     * Read after any custom divider size is applied, so showComponent can restore it after
     * hideComponent set the size to zero.
     */
    private final int defaultSplitPaneDividerSize;
    /**
     * Before initialization this holds the requested starting state; afterwards it follows the
     * hide and show calls.
     */
    private boolean componentToHideIsVisible = true;
    private final HashMap<Object, Object> clientProperty = new HashMap<>();
    /**
     * Zero means nothing has been saved yet, so showComponent falls back to the proportional
     * location.
     */
    private int lastDividerLocation;
    private boolean isInitialized;

    public enum HideOption {
        LEFT_OR_TOP,
        RIGHT_OR_BOTTOM
    }

    // Expects a non-"new" JSplitPane that has components set and other properties defined as they should be on shown
    public SplitPaneToggleVisibilitySupport(JSplitPane splitPane, HideOption hideOption, boolean componentToHideIsVisible, double initialProportionalLocation) {
        this(splitPane, hideOption, componentToHideIsVisible, initialProportionalLocation, true);
    }

    // Creates a new JSplitPane that can be toggled with defaults and initialized with the initialize() method later
    public SplitPaneToggleVisibilitySupport(HideOption hideOption, boolean componentToHideIsVisible, double initialProportionalLocation) {
        this(hideOption, componentToHideIsVisible, initialProportionalLocation, -1);
    }

    // Creates a new JSplitPane that can be toggled with custom initial divider size and initialized with the initialize() method later
    public SplitPaneToggleVisibilitySupport(HideOption hideOption, boolean componentToHideIsVisible, double initialProportionalLocation, int dividerSize) {
        this(new JSplitPane(), hideOption, componentToHideIsVisible, initialProportionalLocation, dividerSize, false);
    }

    private SplitPaneToggleVisibilitySupport(JSplitPane splitPane, HideOption hideOption, boolean componentToHideIsVisible, double initialProportionalLocation, boolean initialize) {
        this(splitPane, hideOption, componentToHideIsVisible, initialProportionalLocation, -1, initialize);
    }

    private SplitPaneToggleVisibilitySupport(JSplitPane splitPane, HideOption hideOption, boolean componentToHideIsVisible, double initialProportionalLocation, int dividerSize, boolean initialize) {
        this.splitPane = splitPane;
        this.hideOption = hideOption;
        this.initialProportionalPosition = initialProportionalLocation;
        // -1 means keep the divider size the pane already has.
        if (dividerSize != -1)
            splitPane.setDividerSize(dividerSize);

        defaultSplitPaneDividerSize = splitPane.getDividerSize();

        // A deferred pane has no components yet, so the requested state is only stored here for
        // initialize to apply.
        if (initialize)
            initializeInternal(componentToHideIsVisible);
        else
            this.componentToHideIsVisible = componentToHideIsVisible;
    }

    private void initializeInternal(boolean componentToHideIsVisible) {
        isInitialized = true;

        if (componentToHideIsVisible) {
            showComponent();
            // For example, a weight of 0.5 splits the extra space evenly during the first layout.
            splitPane.setResizeWeight(initialProportionalPosition);
            // The initial proportional resize weight applies only until the first resize; after that the
            // weight is switched so the hideable side keeps its size, and the listener removes itself.
            splitPane.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(ComponentEvent e) {
                    // A weight of 1 gives all extra space to the left or top side, so a hideable
                    // right or bottom side keeps its size; 0 does the reverse.
                    if (hideOption == HideOption.RIGHT_OR_BOTTOM)
                        splitPane.setResizeWeight(1);
                    else
                        splitPane.setResizeWeight(0.0);

                    // Removing itself limits this to the first resize.
                    splitPane.removeComponentListener(this);
                }
            });
        }
        else {
            hideComponent();
            // When the pane starts hidden there is no proportional first layout, so the lasting
            // weight is set at once.
            if (hideOption == HideOption.RIGHT_OR_BOTTOM)
                splitPane.setResizeWeight(1);
            else
                splitPane.setResizeWeight(0.0);
        }
    }

    public void toggleVisibility() {
        if (componentToHideIsVisible)
            hideComponent();
        else
            showComponent();
    }

    public void hideComponent() {
        // Repeat calls do nothing, which keeps an already saved divider location from being
        // overwritten.
        if (!getComponentToHide().isVisible())
            return;

        componentToHideIsVisible = false;
        // Saved before the component is made invisible, while the divider still sits at the user's
        // position.
        lastDividerLocation = splitPane.getDividerLocation();
        getComponentToHide().setVisible(false);
        // Without this a bare divider would stay visible next to the remaining component.
        splitPane.setDividerSize(0);
    }

    public void showComponent() {
        if (getComponentToHide().isVisible())
            return;

        componentToHideIsVisible = true;
        getComponentToHide().setVisible(true);
        splitPane.setDividerSize(defaultSplitPaneDividerSize);

        // If the side was hidden before any layout, the saved location may be 0, so the fraction
        // is used instead: 0.5 puts the divider at half the pane.
        if (lastDividerLocation > 0)
            splitPane.setDividerLocation(lastDividerLocation);
        else
            splitPane.setDividerLocation(initialProportionalPosition);
    }

    /**
     * In a vertical split the left component is the top one.
     */
    private Component getComponentToHide() {
        if (hideOption == HideOption.LEFT_OR_TOP)
            return splitPane.getLeftComponent();
        else
            return splitPane.getRightComponent();
    }

    public JSplitPane initialize(int orientation, Component topOrLeftComponent, Component bottomOrRightComponent) {
        return initialize(orientation, topOrLeftComponent, bottomOrRightComponent, true);
    }

    public JSplitPane initialize(int orientation, Component topOrLeftComponent, Component bottomOrRightComponent, boolean isOneTouchExpandable) {
        return initialize(orientation, topOrLeftComponent, bottomOrRightComponent, -1, isOneTouchExpandable);
    }

    public JSplitPane initialize(int orientation, Component topOrLeftComponent, Component bottomOrRightComponent, int dividerSize, boolean isOneTouchExpandable) {
        // The wrapping constructor also sets isInitialized, so a pane that was passed in is
        // rejected here too.
        if (isInitialized)
            throw new IllegalStateException("This method can only be called on a new JSplitPane that hasn't been initialized with components.");

        if (dividerSize != -1)
            splitPane.setDividerSize(dividerSize);

        splitPane.setOneTouchExpandable(isOneTouchExpandable);
        splitPane.setOrientation(orientation);
        splitPane.setLeftComponent(topOrLeftComponent);
        splitPane.setRightComponent(bottomOrRightComponent);

        boolean isVisible = componentToHideIsVisible;
        // showComponent and hideComponent check the component's own visibility, not this field.
        // Setting it to true matches the freshly added visible components, and the requested state
        // is passed separately.
        componentToHideIsVisible = true;
        initializeInternal(isVisible);
        return splitPane;
    }

    @Override
    public void putClientProperty(Object key, Object value) {
        clientProperty.put(key, value);
    }

    @Override
    public Object getClientProperty(Object key) {
        return clientProperty.get(key);
    }

    /**
     * Builds a vertical split whose top side starts hidden, with a button that toggles it.
     */
    public static void main(String[] args) {
        JLabel topPanel = new JLabel("TOP");
        topPanel.setHorizontalAlignment(SwingConstants.CENTER);
        topPanel.setOpaque(true);
        topPanel.setBackground(Color.decode("0xE7EFC5"));
        JLabel bottomPanel = new JLabel("BOTTOM");
        bottomPanel.setHorizontalAlignment(SwingConstants.CENTER);
        bottomPanel.setOpaque(true);
        bottomPanel.setBackground(Color.decode("0xBFD7B5"));
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, topPanel, bottomPanel);
        // This size of 50 is captured as the default before the constructor hides the top side, so
        // it comes back on show.
        splitPane.setDividerSize(50);
        SplitPaneToggleVisibilitySupport
            support = new SplitPaneToggleVisibilitySupport(splitPane, HideOption.LEFT_OR_TOP, false, 0.5);

        JButton button = new JButton("Toggle");
        button.addActionListener(e -> support.toggleVisibility());

        JFrame frame = new JFrame("SplitPane Toggling Demo");
        frame.setLayout(new BorderLayout());
        frame.add(splitPane, BorderLayout.CENTER);
        frame.add(button, BorderLayout.SOUTH);

        frame.pack();
        frame.setLocationRelativeTo(null);
        // The frame is shown on the event dispatch thread.
        SwingUtilities.invokeLater(() -> frame.setVisible(true));
    }
}
