// Stand-in for the engine's drawing surface of a browser in Swing. The stand-in has no renderer to
// draw the page: the surface shows a plain background with a note that nothing is rendered.
package com.teamdev.jxbrowser.view.swing.internal;

import com.teamdev.jxbrowser.browser.internal.BrowserWidget;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

abstract class RenderWidget extends JComponent implements BrowserComponent {

    private static final String NOTE = "This browser engine stand-in renders no web content.";

    private final BrowserWidget widget;
    private volatile boolean dragAndDropEnabled = true;
    private volatile boolean externalDragEnabled = true;

    RenderWidget(BrowserWidget widget) {
        this.widget = widget;
        setOpaque(true);
        setBackground(Color.WHITE);
        setFocusable(true);
    }

    BrowserWidget widget() {
        return widget;
    }

    /**
     * Paints only a fixed note on the background, unlike JxBrowser, which draws the loaded page
     * here.
     */
    @Override
    protected void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(Color.GRAY);
        FontMetrics metrics = g.getFontMetrics();
        int x = Math.max(4, (getWidth() - metrics.stringWidth(NOTE)) / 2);
        int y = Math.max(metrics.getAscent(), getHeight() / 2);
        g.drawString(NOTE, x, y);
    }

    @Override
    public JComponent asComponent() {
        return this;
    }

    @Override
    public void enableDragAndDrop() {
        dragAndDropEnabled = true;
    }

    @Override
    public void disableDragAndDrop() {
        dragAndDropEnabled = false;
    }

    @Override
    public void setEnabledExternalDrag(boolean enabled) {
        externalDragEnabled = enabled;
    }

    boolean isDragAndDropEnabled() {
        return dragAndDropEnabled && externalDragEnabled;
    }
}
