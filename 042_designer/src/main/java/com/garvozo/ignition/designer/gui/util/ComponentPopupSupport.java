/*
 * Shows a lazily built content component inside a JIDE popup with OK and Cancel buttons, anchored
 * to an owner component. The content and the popup are each memoized, so the first toggle builds
 * them and later toggles reuse them. Each toggle records a width, then on the event queue hides
 * the popup if it is visible or shows it at the current preferred size. An optional Handler can
 * veto closing and is told before and after the popup shows.
 */
package com.garvozo.ignition.designer.gui.util;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.Listen;
import com.jidesoft.popup.JidePopup;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.function.Supplier;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * This is a component that can show a popup menu with any component inside it, and has OK/Cancel buttons.
 *
 * @param <C> the type of the component inside the popup.
 */
public class ComponentPopupSupport<C extends JComponent> {

    private static final int DEFAULT_MAX_HEIGHT = 600;

    public enum Orientation {
        LEFT, RIGHT;
    }

    private final JComponent popupOwner;
    private final Supplier<C> contentComponentSupplier;
    private final Supplier<JidePopup> popupSupplier;
    private final Handler<C> handler;
    private final Orientation orientation;

    /**
     * Replaced on each resize; showPopup hands the current value to the popup on every show.
     */
    private Dimension preferredPopupSize;

    public ComponentPopupSupport(Supplier<C> contentComponentSupplier,
                                 JComponent popupOwner,
                                 Handler<C> handler) {
        this(contentComponentSupplier, popupOwner, handler, new Dimension(200, 300), Orientation.RIGHT);
    }

    public ComponentPopupSupport(Supplier<C> contentComponentSupplier,
                                 JComponent popupOwner,
                                 Handler<C> handler,
                                 Dimension preferredPopupSize,
                                 Orientation orientation) {
        this.popupOwner = popupOwner;
        // Memoized: the component is created on first request, and the same instance is returned
        // afterwards, including the one placed inside the popup.
        this.contentComponentSupplier = Suppliers.memoize(contentComponentSupplier::get);
        this.handler = handler;
        this.orientation = orientation;
        this.setPreferredPopupSize(preferredPopupSize.width, preferredPopupSize.height);
        // Built on the first get, not here; its content panel keeps the preferred size current at
        // that moment, while later sizes reach only the popup itself.
        popupSupplier = Suppliers.memoize(() -> createPopup(getContentComponent(), popupOwner));
    }

    public C getContentComponent() {
        return contentComponentSupplier.get();
    }

    public void togglePopup() {
        togglePopup(preferredPopupSize.width);
    }

    public void togglePopup(int width) {
        setWidth(width);
        performToggle();
    }

    private void performToggle() {
        // Deferred to the event queue, so popup creation and the visibility check run on the
        // dispatch thread after the caller returns.
        EventQueue.invokeLater(() -> {
            JidePopup popup = popupSupplier.get();
            if (popup.isPopupVisible()) {
                hidePopup();
            } else {
                showPopup();
            }
        });
    }

    private void setWidth(int width) {
        this.setPreferredPopupSize(width, preferredPopupSize.height);
    }

    private void setPreferredPopupSize(int width, int height) {
        // Only the height is capped: 200 by 800 becomes 200 by 600, while 200 by 300 is kept.
        int adjustedHeight = Math.min(height, DEFAULT_MAX_HEIGHT);
        preferredPopupSize = new Dimension(width, adjustedHeight);
    }

    private void hidePopup() {
        getPopup().hidePopup();
    }

    private void showPopup() {
        JidePopup popup = getPopup();
        popup.setOwner(popupOwner);
        popup.setPreferredPopupSize(preferredPopupSize);
        popup.showPopup();
        // The shown callback runs later through EDTUtil with a delay argument of 50, not inline
        // after showPopup.
        EDTUtil.invokeLater(this::handleOnPopupShown, 50);
    }

    private JidePopup getPopup() {
        return popupSupplier.get();
    }

    private JidePopup createPopup(C content, JComponent owner) {
        JPanel contentPanel = createContentPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(content, BorderLayout.CENTER);
        contentPanel.add(createButtonPanel(), BorderLayout.SOUTH);

        JidePopup popup = new JidePopup() {

            @Override
            protected void internalShowPopup(int x, int y, Component component) {
                super.internalShowPopup(getOrientationAdjustedX(x), y, component);
            }
        };
        popup.getContentPane().add(contentPanel);
        popup.setOwner(owner);
        popup.setDefaultFocusComponent(content);

        // Before each show, the nearest JidePopup among the owner and its ancestors is recorded as
        // a client property, linking a popup opened inside another popup to the outer one; an
        // exception in this search is swallowed and the handler is still notified.
        Listen.toPopupMenu(popup).onWillBecomeVisible(() -> {
            try {
                JidePopup parentPopup = null;
                Component p = owner;
                while (p != null) {
                    if (p instanceof JidePopup) {
                        parentPopup = (JidePopup) p;
                        break;
                    }
                    p = p.getParent();
                }
                if (parentPopup != null) {
                    popup.putClientProperty("JidePopup.actualOwner", parentPopup);
                }
            } catch (Exception e) {
            }
            handleOnWillBecomeVisible();
        });
        return popup;
    }

    /**
     * RIGHT keeps x. LEFT puts the popup's right edge half the owner's width to the right of x: x
     * 100, width 200 and owner width 40 give 100 - 200 + 20 = -80.
     */
    private int getOrientationAdjustedX(int x) {
        if (orientation == Orientation.RIGHT) {
            return x;
        }
        int width = preferredPopupSize.width;
        return x - width + (popupOwner.getWidth() / 2);
    }

    private JPanel createContentPanel() {
        JPanel panel = new JPanel();
        panel.setPreferredSize(preferredPopupSize);
        return panel;
    }

    private JPanel createButtonPanel() {
        // Each button closes the popup only when its handler callback returns true.
        Action ok = new BaseAction("Actions.OK") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (handleOnOK()) {
                    hidePopup();
                }
            }
        };

        Action cancel = new BaseAction("Actions.Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (handleOnCancel()) {
                    hidePopup();
                }
            }
        };

        // One centered, growing column; the split puts OK and Cancel side by side in a single
        // cell.
        JPanel panel = new JPanel(new MigLayout("ins 4", "[grow, center]", ""));
        panel.add(new JButton(ok), "split 2, center");
        panel.add(new JButton(cancel));
        return panel;
    }

    /**
     * Without a handler, OK and Cancel always close the popup.
     */
    private boolean handleOnOK() {
        if (this.handler == null) {
            return true;
        }
        return this.handler.onOK(this);
    }

    private boolean handleOnCancel() {
        if (this.handler == null) {
            return true;
        }
        return this.handler.onCancel(this);
    }

    private void handleOnWillBecomeVisible() {
        if (this.handler == null) {
            return;
        }
        this.handler.onWillBecomeVisible(this);
    }

    private void handleOnPopupShown() {
        if (this.handler == null) {
            return;
        }
        this.handler.onPopupShown(this);
    }

    /**
     * Only onOK is required; by default Cancel closes the popup and the visibility callbacks do
     * nothing.
     */
    public interface Handler<C extends JComponent> {

        boolean onOK(ComponentPopupSupport<C> source);

        default boolean onCancel(ComponentPopupSupport<C> source) {
            return true;
        }

        default void onWillBecomeVisible(ComponentPopupSupport<C> source) {
        }

        default void onPopupShown(ComponentPopupSupport<C> source) {
        }
    }

    /**
     * Carries a typed reference to its content without adding it as a child; callers must add it
     * and lay it out themselves.
     */
    public static class ContentPanel<T> extends JPanel {

        private final T content;

        private ContentPanel(T content) {
            this.content = content;
        }

        public T getContent() {
            return content;
        }

    }

    public static <T> ContentPanel<T> createContentPanel(T content) {
        return new ContentPanel<>(content);
    }

}
