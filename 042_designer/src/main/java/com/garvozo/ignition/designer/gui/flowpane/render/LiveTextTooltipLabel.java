package com.garvozo.ignition.designer.gui.flowpane.render;

import java.awt.Insets;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

import org.apache.commons.lang3.StringUtils;

/**
 * A label whose tooltip also carries its live text when that text is cut short: a flow cell's
 * status line is narrow, so while it has a tooltip and its current text does not fit, the tooltip
 * shows the whole text above the tooltip text. The text is read each time the tooltip is asked
 * for, so it follows the label's changes.
 */
class LiveTextTooltipLabel extends JLabel {

    LiveTextTooltipLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    private boolean isTextClipped() {
        String text = getText();
        // No text, or a label not yet laid out (width 0 or less), counts as not clipped.
        if (StringUtils.isEmpty(text) || getWidth() <= 0) {
            return false;
        }
        Insets insets = getInsets();
        int textWidth = getFontMetrics(getFont()).stringWidth(text);
        // The room for text is the width less the left and right insets. For example, width 120
        // with insets 4 and 4 leaves 112, so text measuring 113 is clipped.
        return textWidth > getWidth() - insets.left - insets.right;
    }

    @Override
    public String getToolTipText(MouseEvent event) {
        String tooltip = super.getToolTipText(event);
        // With no tooltip nothing is added, even when the text is clipped.
        if (tooltip == null || !isTextClipped()) {
            return tooltip;
        }
        return "<html>" + escape(getText()) + "<br>" + escape(tooltip) + "</html>";
    }

    private static String escape(String s) {
        // Text that is already HTML is unwrapped rather than escaped, so its markup survives
        // inside the combined tooltip.
        if (s.regionMatches(true, 0, "<html>", 0, 6)) {
            return s.substring(6).replaceAll("(?i)</html>", "");
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
