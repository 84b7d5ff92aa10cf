package com.garvozo.ignition.client.util.gui.popup;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.border.AbstractBorder;
import javax.swing.border.Border;

/**
 * A popup that casts a drop shadow below and to the right of its contents. While the popup shows,
 * the contents carry a shadow border around their own border; hiding the popup gives them their
 * own border back.
 */
public final class ShadowPopup extends Popup {
    /**
     * Width of the shadow, in pixels.
     */
    private static final int SHADOW_SIZE = 5;

    private final Popup popup;
    private final JComponent contents;
    private final Border contentsBorder;

    private ShadowPopup(Popup popup, JComponent contents, Border contentsBorder) {
        this.popup = popup;
        this.contents = contents;
        this.contentsBorder = contentsBorder;
    }

    /**
     * A popup showing {@code contents} at the screen location x, y with a drop shadow.
     *
     * @param owner    the component the popup belongs to
     * @param contents the contents of the popup
     * @param delegate a popup made for the same owner, contents and location; it is given up in
     *                 favour of one sized to fit the shadow as well. Contents that cannot carry a
     *                 border are shown in the delegate, without a shadow.
     */
    public static Popup getInstance(Component owner, Component contents, int x, int y, Popup delegate) {
        // Contents that are not a JComponent cannot take the shadow border, so the delegate is
        // returned unchanged.
        if (!(contents instanceof JComponent component)) {
            return delegate;
        }

        // The contents' own border is kept so hide() can restore it. It may be null.
        Border border = component.getBorder();
        // The delegate holds the same contents. It is hidden and abandoned before those contents
        // go into a new popup.
        delegate.hide();
        // The shadow border is set before the new popup is requested, so the popup is sized to
        // include the shadow insets.
        component.setBorder(BorderFactory.createCompoundBorder(new ShadowBorder(), border));
        Popup popup = PopupFactory.getSharedInstance().getPopup(owner, component, x, y);
        return new ShadowPopup(popup, component, border);
    }

    @Override
    public void show() {
        popup.show();
    }

    @Override
    public void hide() {
        popup.hide();
        // The border is restored only after the popup is gone, so the contents never show without
        // the shadow while the popup is visible.
        contents.setBorder(contentsBorder);
    }

    /**
     * Leaves room below and to the right of the contents, and paints a shadow there that fades
     * out towards its outer edge.
     */
    private static final class ShadowBorder extends AbstractBorder {
        @Override
        public Insets getBorderInsets(Component c, Insets insets) {
            // The shadow takes 5 px at the bottom and right, and nothing at the top or left.
            insets.set(0, 0, SHADOW_SIZE, SHADOW_SIZE);
            return insets;
        }

        @Override
        public boolean isBorderOpaque() {
            // The border is not opaque, so what lies beneath shows through the translucent shadow.
            return false;
        }

        @Override
        public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
            for (int i = 0; i < SHADOW_SIZE; i++) {
                // Alpha fades outward as i grows. With SHADOW_SIZE 5 the values are 60, 48, 36, 24
                // and 12.
                g.setColor(new Color(0, 0, 0, 60 - i * 60 / SHADOW_SIZE));
                // right edge, starting a shadow's width below the top, then the bottom edge,
                // starting a shadow's width right of the left side
                g.fillRect(x + width - SHADOW_SIZE + i, y + SHADOW_SIZE, 1, height - SHADOW_SIZE - (SHADOW_SIZE - i) + 1);
                // Each line is one pixel thick, and the outer lines run longer. For example, at
                // height 100 the right-hand column is 91 px tall for i = 0 and 95 px for i = 4.
                g.fillRect(x + SHADOW_SIZE, y + height - SHADOW_SIZE + i, width - SHADOW_SIZE - (SHADOW_SIZE - i), 1);
            }
        }
    }
}
