/*
 * Label that shows the zoom percent of a ZoomableResourceEditor and lets the user change it
 * through a popup of preset levels or menu-shortcut key bindings for minus and plus. Zooming in or
 * out finds the preset nearest the editor's current zoom, steps to its neighbor, then refreshes
 * the label from the editor. Disabling the indicator saves the current zoom and resets the editor
 * to 100, and re-enabling restores the saved value. With a null editor, zoomIn, zoomOut, zoomReset
 * and setEnabled do nothing, and the label stays at --%.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.stream.Stream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class ZoomIndicator extends JLabel {

    /**
     * A property change fired on this label under this name makes it re-read the editor's zoom and
     * refresh its text.
     */
    public static final String ZOOM_PROP_CHANGE = "zoom-indicator-change";
    private ZoomableResourceEditor zoomableEditor;
    private JPopupMenu popupMenu;
    /**
     * Must stay ascending: zoomIn and zoomOut take index + 1 or index - 1 as the next larger or
     * smaller level.
     */
    private List<Integer> defaultZoomSizes = List.of(25, 50, 75, 100, 125, 150, 200, 250, 300, 400, 500);
    /**
     * Zoom saved by setEnabled(false) and handed back to the editor by setEnabled(true).
     */
    private int previousEnabledZoomValue = 100;

    public ZoomIndicator(ZoomableResourceEditor zoomableEditor) {
        super("--%");
        this.zoomableEditor = zoomableEditor;
        if (zoomableEditor != null) {
            setLabelValue(String.format("%d%%", zoomableEditor.getZoom()));
        }
        popupMenu = createZoomPopup();
        addMouseListener(new CommonMouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup opens only when an editor exists, the editor allows zooming and the
                // label is enabled.
                if (zoomableEditor != null && zoomableEditor.isZoomingEnabled() && ZoomIndicator.this.isEnabled()) {
                    popupMenu.show(ZoomIndicator.this, e.getX(), e.getY());
                }
            }
        });
        addPropertyChangeListener(ZOOM_PROP_CHANGE, evt -> {
            if (zoomableEditor != null) {
                setLabelPercent(zoomableEditor.getZoom());
            }
        });
        Action zoomInAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomIn();
            }
        };
        Action zoomOutAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                zoomOut();
            }
        };
        // WHEN_IN_FOCUSED_WINDOW lets these shortcuts fire while any component in the window has
        // focus, not only this label.
        int menuShortEx = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        getActionMap().put("zoomOutAction", zoomOutAction);
        KeyStroke zoomOutKey = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, menuShortEx);
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(zoomOutKey, "zoomOutAction");

        getActionMap().put("zoomInAction", zoomInAction);
        // Plus is matched both as Shift+= and as its own VK_PLUS key code, and plain = also zooms
        // in.
        Stream.of(KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, menuShortEx),
                KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, menuShortEx | InputEvent.SHIFT_DOWN_MASK),
                KeyStroke.getKeyStroke(KeyEvent.VK_PLUS, menuShortEx)).forEach(
                ks -> getInputMap(WHEN_IN_FOCUSED_WINDOW).put(ks, "zoomInAction")
        );
    }

    private void setLabelValue(String val) {
        setText(val);
        this.revalidate();
        this.repaint();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Acts only on a real state change. With a null editor the whole call is ignored, so the
        // label's enabled state stays as it was.
        if (zoomableEditor != null && enabled != isEnabled()) {
            if (enabled) {
                zoomableEditor.setZoom(previousEnabledZoomValue);
                setLabelPercent(zoomableEditor.getZoom());
            } else {
                // Hides an open popup so that no preset is picked while the indicator is disabled.
                popupMenu.setVisible(false);
                previousEnabledZoomValue = zoomableEditor.getZoom();
                // This runs before super.setEnabled(false) because zoomReset only acts while
                // isEnabled() still returns true.
                zoomReset();
            }
            super.setEnabled(enabled);
        }
    }

    public void setLabelPercent(int percent) {
        // Zero is shown as the --% placeholder instead of 0%.
        setLabelValue(percent != 0 ? String.format("%d%%", percent) : "--%");
    }

    private JPopupMenu createZoomPopup() {
        JPopupMenu menu = new JPopupMenu();

        for (Integer val : defaultZoomSizes) {
            // One action per preset. Each action captures its level, sets it on the editor and
            // labels the indicator with that level, without reading the zoom back from the editor.
            class ZoomItem extends AbstractAction {
                private int zoomLevel;

                private ZoomItem(int zoomLevel) {
                    super(zoomLevel + "%");
                    this.zoomLevel = zoomLevel;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    zoomableEditor.setZoom(zoomLevel);
                    setLabelValue(String.format("%d%%", zoomLevel));
                }
            }

            menu.add(new ZoomItem(val));
        }
        return menu;
    }

    /**
     * Affects only zoomIn, zoomOut and closest; the popup items were built in the constructor from
     * the list held at that time.
     */
    public void setDefaultZoomSizes(List<Integer> defaultZoomSizes) {
        this.defaultZoomSizes = defaultZoomSizes;
    }

    public void updateLabel() {
        if (zoomableEditor != null) {
            setLabelPercent(zoomableEditor.getZoom());
        }
    }

    public void zoomIn() {
        if (zoomableEditor != null && isEnabled()) {
            // Example: zoom 110 is not a preset, the nearest is 100 at index 3, so zoomIn sets
            // 125. At 500, the last index, nothing changes.
            int index = closest(zoomableEditor.getZoom());

            if (index < (defaultZoomSizes.size() - 1)) {
                zoomableEditor.setZoom(defaultZoomSizes.get(index + 1));
                setLabelPercent(zoomableEditor.getZoom());
            }
        }
    }

    public void zoomOut() {
        if (zoomableEditor != null && isEnabled()) {
            int index = closest(zoomableEditor.getZoom());

            // At index 0 (25%), zoomOut does nothing.
            if (index > 0) {
                zoomableEditor.setZoom(defaultZoomSizes.get(index - 1));
                setLabelPercent(zoomableEditor.getZoom());
            }
        }
    }

    public void zoomReset() {
        if (zoomableEditor != null && isEnabled()) {
            zoomableEditor.setZoom(100);
            setLabelPercent(zoomableEditor.getZoom());
        }
    }

    /**
     * Returns the list index of `of` when it is a preset, otherwise the index of the nearest
     * preset. The strict < keeps the first of two equal distances, so 225 resolves to 200 rather
     * than 250.
     */
    private int closest(int of) {
        int min = Integer.MAX_VALUE;
        int closest = of;

        if (zoomableEditor != null && !defaultZoomSizes.contains(of)) {
            for (int value : defaultZoomSizes) {
                final int diff = Math.abs(value - of);

                if (diff < min) {
                    min = diff;
                    closest = value;
                }
            }
        }

        return defaultZoomSizes.indexOf(closest);
    }
}
