package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import javax.swing.JLabel;

/**
 * A warning icon with a count of problems beside it. It shows only while the count is above zero;
 * subclasses word the tooltip for the count.
 */
public abstract class WarningCountLabel extends JLabel {
    protected WarningCountLabel() {
        super(IgnitionLookAndFeel.StatusIcons.WarningIcon);
        setForeground(IgnitionLookAndFeel.Colors.IconWarning);
        // Starts at zero, so the label is hidden until a count arrives.
        setErrorCount(0);
    }

    public void setErrorCount(int errorCount) {
        setText(Integer.toString(errorCount));
        // getTooltip is only asked for positive counts; zero or negative counts clear the tooltip
        // and hide the label.
        setToolTipText(errorCount > 0 ? getTooltip(errorCount) : null);
        setVisible(errorCount > 0);
    }

    /**
     * The tooltip while errorCount (above zero) problems are counted.
     */
    protected abstract String getTooltip(int errorCount);
}
