/*
 * Holds a prompt and an alert message for a Swing component and paints whichever applies as an
 * overlay; the host calls paintTextOverlay from its own painting when it shows no value. Alert
 * text takes priority over the prompt. Info alerts also recolor the host's foreground and save the
 * original in a client property, which clearAlert restores; warn alerts only change the overlay
 * color. Every setter repaints the host.
 */
package com.garvozo.ignition.designer.mvvm.messagedisplay;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

public final class MessageDisplayComponentSupport {

    public enum VerticalTextAlignment {
        TOP,
        CENTER,
        BOTTOM
    }

    /**
     * Pixel offsets from the left inset and, for top alignment, from the top inset.
     */
    private static final int PADDING_LEFT = 5;
    private static final int PADDING_TOP = 8;
    private final VerticalTextAlignment alignment;

    // Have to repaint on prompt text change or alert text change
    private final JComponent component;
    private String promptText;
    private String alertText;
    private Color activeAlertColor;
    // Client property key holding the component's foreground before an info alert
    private static final String DEFAULT_COLOR_KEY = "defaultColorKey";

    // Top alignment by default
    public MessageDisplayComponentSupport(JComponent component) {
        this(component, VerticalTextAlignment.TOP);
    }

    public MessageDisplayComponentSupport(JComponent component, VerticalTextAlignment alignment) {
        this.component = component;
        this.alignment = alignment;
    }

    public void setPromptText(String text) {
        this.promptText = text;
        triggerRepaint();
    }

    public void setInfoText(String text) {
        activeAlertColor = IgnitionLookAndFeel.Colors.DisabledForeground;
        // The original foreground is saved only once, so repeated info alerts keep the first saved
        // color instead of overwriting it with the alert color.
        if (component.getClientProperty(DEFAULT_COLOR_KEY) == null) {
            component.putClientProperty(DEFAULT_COLOR_KEY, component.getForeground());
        }
        component.setForeground(activeAlertColor);
        alertText = text;
        triggerRepaint();
    }

    public void setWarnText(String text) {
        activeAlertColor = IgnitionLookAndFeel.Colors.IndicatorError;
        alertText = text;
        triggerRepaint();
    }

    public void clearAlert() {
        // An empty string makes hasAlertText false, so the prompt shows again.
        alertText = "";
        // The color is restored only if an info alert saved one, and the key is cleared so the
        // next info alert saves afresh.
        if (component.getClientProperty(DEFAULT_COLOR_KEY) instanceof Color color) {
            component.setForeground(color);
            component.putClientProperty(DEFAULT_COLOR_KEY, null);
        }
        triggerRepaint();
    }

    private void triggerRepaint() {
        component.repaint();
    }

    public void paintTextOverlay(Graphics g) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        drawAlertText(g2);
    }

    private void drawAlertText(Graphics2D g2) {
        if (!hasAlertText() && !hasPromptText()) {
            return;
        }

        // Alert text takes precedence over prompt text
        String text = hasAlertText() ? alertText : promptText;

        // Prompt text uses the disabled foreground; alert text uses the color set by the last
        // setInfoText or setWarnText.
        Color foreground = hasAlertText() ? activeAlertColor : IgnitionLookAndFeel.Colors.DisabledForeground;

        FontMetrics fm = g2.getFontMetrics();

        g2.setColor(foreground);
        //With swing top left is 0, 0
        switch (alignment) {
            case TOP -> drawAlertTextTopAlignment(g2, fm, text);
            case CENTER -> drawAlertTextCenterAlignment(g2, fm, text);
            case BOTTOM -> throw new UnsupportedOperationException("Not implemented yet");
            default -> throw new IllegalStateException("Unexpected value: " + alignment);
        }
    }

    private void drawAlertTextTopAlignment(Graphics2D g2, FontMetrics fm, String text) {
        int x = component.getInsets().left + PADDING_LEFT;
        int y = component.getInsets().top + PADDING_TOP;
        // The baseline sits half an ascent below the padded top, less one pixel; with top inset 2
        // and ascent 12 that is 2 + 8 + 6 - 1 = 15.
        g2.drawString(text, x, y + fm.getAscent() / 2 - 1);
    }

    private void drawAlertTextCenterAlignment(Graphics2D g2, FontMetrics fm, String text) {
        int x = component.getInsets().left + PADDING_LEFT;
        // Integer division gives the middle; with height 23 and ascent 12 the baseline is 11 + 6 -
        // 1 = 16, so the text of that ascent straddles the middle.
        int y = component.getHeight() / 2;
        // Draw the text based on y down
        // No support here for 'above' y location for multi line. doesn't make sense with centered alignment
        g2.drawString(text, x, y + fm.getAscent() / 2 - 1);
    }

    private boolean hasAlertText() {
        return alertText != null && !alertText.isEmpty();
    }

    private boolean hasPromptText() {
        return promptText != null && !promptText.isEmpty();
    }

}
