/*
 * Shows any component in a Swing Popup near an invoker and toggles it on mouse press or release
 * once bind is called. The contents are built once, on demand, and reused for every showing. A
 * non-null popup field is the only record that the popup is open. While it is shown, a mouse
 * listener for the whole application hides it on any press outside the contents. hidePopup clears
 * the state, removes that listener and then runs the optional close listener.
 */
package com.garvozo.ignition.client.util.gui.popup;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

public class PopupHelper {
    public static final Insets DEFAULT_CLOSE_INSETS = new Insets(0, 0, 0, 0);

    private JComponent invoker;
    private Supplier<JComponent> contents;
    private Runnable closeListener;

    /**
     * Non-null only while shown; showPopup sets it and hidePopup clears it.
     */
    private Popup popup;
    /**
     * Registered with the toolkit only while the popup is shown.
     */
    private Grabber grabber;

    private PopupTrigger trigger = PopupTrigger.OnPress;
    private PopupLocation location = PopupLocation.UnderneathLeftAlign;

    /**
     * When true, the window holding the contents is made focusable so its fields can take keyboard
     * focus.
     */
    private boolean acceptInputFocus = false;

    public PopupHelper(JComponent invoker, JComponent popupContents) {
        this(invoker, Suppliers.ofInstance(popupContents), true, DEFAULT_CLOSE_INSETS);
    }

    public PopupHelper(JComponent invoker, JComponent popupContents, boolean addCloseButton, Insets closeInsets) {
        this(invoker, Suppliers.ofInstance(popupContents), addCloseButton, closeInsets);
    }

    public PopupHelper(JComponent invoker, Supplier<JComponent> popupContents) {
        this(invoker, popupContents, true, DEFAULT_CLOSE_INSETS);
    }

    public PopupHelper(JComponent invoker, Supplier<JComponent> popupContents, boolean addCloseButton) {
        this(invoker, popupContents, addCloseButton, DEFAULT_CLOSE_INSETS);
    }

    public PopupHelper(JComponent invoker, Supplier<JComponent> popupContents, boolean addCloseButton, Insets closeInsets) {
        this.invoker = invoker;

        // Memoized, so initializeContentPanel, the close-button wrapping and the border run only
        // once, on the first get, and every later call returns the same component.
        contents = Suppliers.memoize(() -> {
            JComponent content = initializeContentPanel(popupContents.get());
            if (addCloseButton) {
                // The close button hides the popup through hidePopup, so the close listener runs
                // just as it does after an outside click.
                content = new CloseButtonWrapper(content, closeInsets, e -> hidePopup());
            }
            content.setBorder(new LineBorder(IgnitionLookAndFeel.Colors.Base700));
            return content;
        });
    }

    /**
     * Subclasses can override this to wrap or replace the supplied contents before the close
     * button and border are added.
     */
    protected JComponent initializeContentPanel(JComponent content) {
        return content;
    }

    /**
     * Sets a runnable to be called when the popup is closed.
     * @param closeListener the listener to invoke
     */
    public void setCloseListener(Runnable closeListener) {
        this.closeListener = closeListener;
    }

    public Runnable getCloseListener() {
        return closeListener;
    }

    public void setTrigger(PopupTrigger trigger) {
        this.trigger = trigger;
    }

    public PopupTrigger getTrigger() {
        return trigger;
    }

    public void setLocation(PopupLocation location) {
        this.location = location;
    }

    public PopupLocation getLocation() {
        return location;
    }

    public boolean isAcceptInputFocus() {
        return acceptInputFocus;
    }

    public void setAcceptInputFocus(boolean acceptInputFocus) {
        this.acceptInputFocus = acceptInputFocus;
    }

    public void setInvoker(JComponent invoker) {
        this.invoker = invoker;
    }

    public void bind() {
        invoker.addMouseListener(mouseHandler);
    }

    public void unbind() {
        invoker.removeMouseListener(mouseHandler);
    }

    public boolean isShowing() {
        return popup != null;
    }

    public void doTogglePopup(MouseEvent e) {
        // A disabled invoker neither shows nor hides the popup; a press on an enabled invoker
        // while the popup is shown closes it.
        if (invoker.isEnabled()) {
            if (popup != null) {
                hidePopup();
            } else {
                showPopup(e);
            }
        }
    }

    public void hidePopup() {
        if (popup != null) {
            popup.hide();
            // State is cleared before the close listener runs, so isShowing is false inside that
            // listener and a second call does nothing.
            popup = null;
            java.awt.Toolkit.getDefaultToolkit().removeAWTEventListener(grabber);
            grabber = null;

            if (closeListener != null) {
                closeListener.run();
            }
        }
    }

    protected void showPopup(MouseEvent e) {
        Point pt;
        // Any location other than UnderneathLeftAlign, UnderneathRightAlign included, falls
        // through to the mouse point.
        if (location == PopupLocation.UnderneathLeftAlign) {
            pt = new Point(invoker.getX(), invoker.getY() + invoker.getHeight());
            SwingUtilities.convertPointToScreen(pt, invoker.getParent());
        } else {
            pt = new Point(e.getPoint());
            SwingUtilities.convertPointToScreen(pt, invoker);
        }

        Point p = adjustPopupLocationToFitScreen(pt.x, pt.y);
        pt.x = p.x;
        pt.y = p.y;

        JComponent contents = this.contents.get();
        // The factory popup is created at the clamped screen point and passed to
        // ShadowPopup.getInstance; later show and hide calls act on the result.
        Popup rootPopup = PopupFactory.getSharedInstance().getPopup(invoker, contents, pt.x, pt.y);
        popup = ShadowPopup.getInstance(invoker, contents, pt.x, pt.y, rootPopup);

        if (isAcceptInputFocus()) {
            try {
                // A null window leaves everything unchanged; any exception is printed and the
                // popup is still shown.
                Window w = SwingUtilities.windowForComponent(contents);
                if (w != null) {
                    w.setFocusableWindowState(true);
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }

        popup.show();

        grabber = new Grabber();
        java.awt.Toolkit.getDefaultToolkit().addAWTEventListener(grabber, AWTEvent.MOUSE_EVENT_MASK);
    }

    private MouseListener mouseHandler = new MouseAdapter() {
        @Override
        public void mousePressed(MouseEvent e) {
            // The context gesture may arrive on press or on release depending on the platform, so
            // both handlers test it; OnPress and OnRelease use only the primary button.
            if (e.isPopupTrigger() && trigger == PopupTrigger.OnContext
                    || e.getButton() == MouseEvent.BUTTON1 && trigger == PopupTrigger.OnPress) {
                doTogglePopup(e);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e) {
            if (e.isPopupTrigger() && trigger == PopupTrigger.OnContext
                    || e.getButton() == MouseEvent.BUTTON1 && trigger == PopupTrigger.OnRelease) {
                doTogglePopup(e);
            }
        }
    };

    private class Grabber implements AWTEventListener {
        Point location = new Point(0, 0);
        Rectangle rect;

        public void eventDispatched(AWTEvent event) {
            if (event instanceof MouseEvent) {
                MouseEvent me = (MouseEvent) event;

                // Presses on the invoker are left to the mouse handler's toggle. A press inside a
                // JPopupMenu that was opened from within the contents, such as a dropdown, counts
                // as inside.
                if (me.getID() == MouseEvent.MOUSE_PRESSED && me.getComponent() != invoker
                        && !contentsIsAncestorOf(me.getComponent())) {
                    // location and rect are reused across events; the origin of the contents is
                    // converted to the screen because getBounds is relative to the parent.
                    location.setLocation(0, 0);
                    JComponent contents = PopupHelper.this.contents.get();
                    SwingUtilities.convertPointToScreen(location, contents);

                    rect = contents.getBounds(rect);
                    rect.setLocation(location);

                    Point mousePoint = me.getPoint();
                    SwingUtilities.convertPointToScreen(mousePoint, me.getComponent());

                    // Example: contents at screen point 500,300 that are 200 by 100 cover x from
                    // 500 to 699, so a press at 720,350 hides the popup.
                    if (!rect.contains(mousePoint)) {
                        hidePopup();
                    }
                }
            }
        }

        private boolean contentsIsAncestorOf(Component component) {
            JPopupMenu popup = IgnitionSwingUtilities.getAncestorOfClass(
                    JPopupMenu.class,
                    component);
            if (popup != null) {
                return contents.get().isAncestorOf(popup.getInvoker());
            }

            return false;
        }
    }

    /**
     * Adjust the x, y parameters (if necessary) to ensure that the popup is placed fully on the
     * screen.
     */
    Point adjustPopupLocationToFitScreen(int xposition, int yposition) {
        Point p = new Point(xposition, yposition);

        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        GraphicsConfiguration gc = null;

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        // The point's screen is found as in JPopupMenuHelper: the first raster screen containing
        // it, then the invoker's configuration, then the toolkit screen size at the origin.
        for (int i = 0; i < gd.length; i++) {
            if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc = gd[i].getDefaultConfiguration();
                if (dgc.getBounds().contains(p)) {
                    gc = dgc;
                    break;
                }
            }
        }
        if (gc == null && invoker != null) {
            gc = invoker.getGraphicsConfiguration();
        }

        Rectangle screenBounds;
        if (gc != null) {
            screenBounds = gc.getBounds();
        } else {
            screenBounds = new Rectangle(toolkit.getScreenSize());
        }

        // Builds the contents if this is the first call, since the size comes from their preferred
        // size.
        Dimension size = contents.get().getPreferredSize();

        // The sums are long so they cannot overflow int before the comparison.
        long pw = (long) p.x + size.width;
        long ph = (long) p.y + size.height;
        // Right and bottom are clamped before left and top, so an oversized popup aligns to the
        // top-left. Example: on a screen 1920 wide, a popup 300 wide at x=1800 moves to x=1620.
        if (pw > screenBounds.x + screenBounds.width) {
            p.x = screenBounds.x + screenBounds.width - size.width;
        }
        if (ph > screenBounds.y + screenBounds.height) {
            p.y = screenBounds.y + screenBounds.height - size.height;
        }
        if (p.x < screenBounds.x) {
            p.x = screenBounds.x;
        }
        if (p.y < screenBounds.y) {
            p.y = screenBounds.y;
        }

        return p;
    }
}
