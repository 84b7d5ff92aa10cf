/*
 * A split pane that can collapse one side, chosen by HideOption, and bring it back later.
 * hideComponent saves the divider position, makes that side invisible and shrinks the divider to
 * zero width. showComponent reverses both steps and puts the divider back at the saved position,
 * or at the initial proportion when none was saved. toggleVisibility picks between the two using
 * the componentToHideIsVisible flag. Each action checks the component's actual visibility first,
 * so a repeated call does nothing.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.Component;

import javax.swing.JSplitPane;

public class ToggleSplitPanel extends JSplitPane {

    public enum HideOption {
        LEFT_OR_TOP,
        RIGHT_OR_BOTTOM
    }

    private final HideOption hideOption;
    /**
     * A proportion of the pane's size, passed to setDividerLocation(double) on show only when no
     * positive position was saved.
     */
    private final double initialDividerPosition;
    private final int defaultSplitPaneDividerSize;
    private boolean componentToHideIsVisible = true;

    public ToggleSplitPanel(int orientation,
                            Component leftOrTopComponent,
                            Component righOrBottomtComponent,
                            HideOption hideOption,
                            double initialDividerPosition,
                            int defaultSplitPaneDividerSize,
                            boolean componentToHideIsVisible) {
        super(orientation, leftOrTopComponent, righOrBottomtComponent);
        this.hideOption = hideOption;
        this.initialDividerPosition = initialDividerPosition;
        this.defaultSplitPaneDividerSize = defaultSplitPaneDividerSize;
        this.componentToHideIsVisible = componentToHideIsVisible;
        setDividerSize(defaultSplitPaneDividerSize);
    }

    public void toggleVisibility() {
        if (componentToHideIsVisible) {
            hideComponent();
        } else {
            showComponent();
        }
    }

    public void hideComponent() {

        if (!getComponentToHide().isVisible()) {
            return;
        }

        componentToHideIsVisible = false;
        // Saves the position in the inherited lastDividerLocation field before the component
        // disappears, so showComponent can restore it.
        lastDividerLocation = getDividerLocation();
        getComponentToHide().setVisible(false); // hides the JComponent
        setDividerSize(0);
    }

    public void showComponent() {

        if (getComponentToHide().isVisible()) {
            return;
        }

        componentToHideIsVisible = true;

        getComponentToHide().setVisible(true); // shows the hidden component
        setDividerSize(defaultSplitPaneDividerSize);

        if (lastDividerLocation > 0) {
            setDividerLocation(lastDividerLocation);
        } else {
            // This is the initial divider location.
            setDividerLocation(initialDividerPosition);
        }
    }

    private Component getComponentToHide() {
        if (hideOption == HideOption.LEFT_OR_TOP) {
            return getLeftComponent();
        } else {
            return getRightComponent();
        }
    }

}
