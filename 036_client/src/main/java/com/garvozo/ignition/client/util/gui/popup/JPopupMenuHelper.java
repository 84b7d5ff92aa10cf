/*
 * Shows a JPopupMenu next to a component when the mouse is pressed or released, once bind has made
 * this object both the component's mouse listener and the menu's popup-menu listener. A mouse
 * event picks a screen point from the chosen PopupLocation. The point is then clamped to the
 * usable screen area, and the menu is shown relative to the component's parent. The menu is either
 * given up front or built from a supplier on first show. The time the menu last hid is recorded,
 * so a click that closes the menu does not reopen it at once.
 */
package com.garvozo.ignition.client.util.gui.popup;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class JPopupMenuHelper implements MouseListener, PopupMenuListener {
    protected Component component;
    protected JPopupMenu popup;
    protected Supplier<JPopupMenu> popupMaker;

    protected PopupTrigger trigger = PopupTrigger.OnPress;
    protected PopupLocation location = PopupLocation.UnderneathLeftAlign;
    /**
     * When true the supplier runs once and its menu is reused; when false a new menu is built on
     * every show.
     */
    protected boolean memoizePopup = true;

    /**
     * Millisecond time of the last hide; -1 makes the elapsed time on a first show far above the
     * default threshold.
     */
    protected long lastHidden = -1;
    protected long threshold = 20;

    public JPopupMenuHelper(Component component, JPopupMenu popup) {
        this.component = component;
        this.popup = popup;
    }

    /**
     * With this constructor the menu is null at bind time, so only the mouse listener is added
     * then; setPopup attaches the menu listener on first show.
     */
    public JPopupMenuHelper(Component component, Supplier<JPopupMenu> popupMaker) {
        this.component = component;
        this.popupMaker = popupMaker;
    }

    public void bind() {
        component.addMouseListener(this);
        if (popup != null) popup.addPopupMenuListener(this);
    }

    public void unbind() {
        component.removeMouseListener(this);
        if (popup != null) popup.removePopupMenuListener(this);
    }

    public static void bind(Component c, JPopupMenu pm) {
        new JPopupMenuHelper(c, pm).bind();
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

    /**
     * Gets the threshold time that must pass between successive pressing of a button looking to
     * open this popup and that actually opens it. This allows the user to click to open the popup,
     * then click again to close the popup and not have it reopen.
     *
     * @return the current threshold, in milliseconds, defaulting to 20
     */
    public long getThreshold() {
        return threshold;
    }

    /**
     * Set the threshold time that must pass between successive pressings of a button looking to
     * open this popup and that actually opens it. This allows the user to click to open the popup,
     * then click again to close the popup and not have it reopen.
     *
     * @param threshold new threshold time, in milliseconds, default 20ms.
     */
    public void setThreshold(long threshold) {
        this.threshold = threshold;
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    public Component getComponent() {
        return component;
    }

    /**
     * Moves the hide listener from the old menu to the new one, so lastHidden keeps tracking
     * whichever menu is current.
     */
    public void setPopup(JPopupMenu popup) {
        if (this.popup != null) {
            this.popup.removePopupMenuListener(this);
        }
        this.popup = popup;
        if (popup != null) {
            this.popup.addPopupMenuListener(this);
        }
    }

    public JPopupMenu getPopup() {
        return popup;
    }

    public void setMemoizePopup(boolean memoizePopup) {
        this.memoizePopup = memoizePopup;
    }

    public boolean isMemoizePopup() {
        return memoizePopup;
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
    }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
        // A click on the component while the menu is open first hides the menu here and then
        // reaches mousePressed; this timestamp lets doShowPopup refuse to reopen it within
        // threshold milliseconds.
        lastHidden = System.currentTimeMillis();
    }

    public void popupMenuCanceled(PopupMenuEvent e) {
    }

    @Override
    public void mouseClicked(MouseEvent e) {

    }

    public void doShowPopup(MouseEvent e) {
        // The supplied menu goes through setPopup so its hide listener is attached; clearing
        // popupMaker afterwards makes later shows reuse that menu.
        if (popupMaker != null) {
            setPopup(popupMaker.get());
            if (memoizePopup) {
                popupMaker = null;
            }
        }

        // Example with the default threshold of 20: the menu hides at t=1000, and a press at
        // t=1012 gives 12, which is not above 20, so nothing opens. A press at t=1500 opens it.
        if (component.isEnabled() && !popup.isVisible() &&  (System.currentTimeMillis() - lastHidden) > threshold) {
            Point pt;
            if (location == PopupLocation.UnderneathLeftAlign) {
                // The component's bounds are in parent coordinates, so its bottom-left corner is
                // converted to the screen from the parent.
                pt = new Point(component.getX(), component.getY() + component.getHeight());
                SwingUtilities.convertPointToScreen(pt, component.getParent());
            }
            else if (location == PopupLocation.UnderneathRightAlign) {
                // A menu that has never been shown can still report zero width, so the preferred
                // width is used. Example: a component at x=100 that is 80 wide and a menu 120 wide
                // give x=60, so the right edges line up.
                int popupWidth = popup.getWidth();
                if (popupWidth == 0) {
                    popupWidth = popup.getPreferredSize().width;
                }
                pt = new Point(
                        component.getX() + component.getWidth() - popupWidth,
                        component.getY() + component.getHeight());
                SwingUtilities.convertPointToScreen(pt, component.getParent());
            }
            else {
                // AtMouseLocation uses the event point, which is relative to the component itself.
                pt = new Point(e.getPoint());
                SwingUtilities.convertPointToScreen(pt, component);
            }

            Point p = adjustPopupLocationToFitScreen(pt.x, pt.y);
            // The point is turned back into parent coordinates because show places the menu
            // relative to the invoker it is given, here the parent.
            SwingUtilities.convertPointFromScreen(p, component.getParent());
            popup.show(component.getParent(), p.x, p.y);
        }
    }

    @Override
    public void mousePressed(MouseEvent e) {
        // The platform popup-trigger flag may be set on press or on release, so both handlers
        // check it for OnContext; OnPress and OnRelease react only to the primary button.
        if (e.isPopupTrigger() && trigger == PopupTrigger.OnContext) {
            doShowPopup(e);
        } else if (e.getButton() == MouseEvent.BUTTON1 && trigger == PopupTrigger.OnPress) {
            doShowPopup(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger() && trigger == PopupTrigger.OnContext) {
            doShowPopup(e);
        } else if (e.getButton() == MouseEvent.BUTTON1 && trigger == PopupTrigger.OnRelease) {
            doShowPopup(e);
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {

    }

    @Override
    public void mouseExited(MouseEvent e) {

    }

    /**
     * Adjust the x, y parameters (if necessary) to ensure that the popup is placed fully on the
     * screen.
     */
    protected Point adjustPopupLocationToFitScreen(int xPosition, int yPosition) {
        Point popupLocation = new Point(xPosition, yPosition);
        // With no screen available, the requested point is returned unchanged.
        if (GraphicsEnvironment.isHeadless()) {
            return popupLocation;
        }

        java.awt.Toolkit toolkit = java.awt.Toolkit.getDefaultToolkit();
        GraphicsConfiguration gc = null;

        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice[] gd = ge.getScreenDevices();
        // Picks the first raster screen whose bounds contain the point. If none does, it falls
        // back to the component's configuration, and then to the toolkit screen size at the
        // origin.
        for (int i = 0; i < gd.length; i++) {
            if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
                GraphicsConfiguration dgc = gd[i].getDefaultConfiguration();
                if (dgc.getBounds().contains(popupLocation)) {
                    gc = dgc;
                    break;
                }
            }
        }
        if (gc == null && component != null) {
            gc = component.getGraphicsConfiguration();
        }

        Rectangle scrBounds;
        if (gc != null) {
            scrBounds = gc.getBounds();
        }
        else {
            scrBounds = new Rectangle(toolkit.getScreenSize());
        }

        Dimension popupSize = popup.getPreferredSize();

        // Sums are taken as long so that a point near Integer.MAX_VALUE plus the menu size cannot
        // overflow before the comparison.
        long popupRightX = (long) popupLocation.x + popupSize.width;
        long popupBottomY = (long) popupLocation.y + popupSize.height;

        int scrWidth = scrBounds.width;
        int scrHeight = scrBounds.height;

        // The insets cover areas such as taskbars; shrinking the bounds by them keeps the menu off
        // those areas.
        Insets scrInsets = toolkit.getScreenInsets(gc);

        scrBounds.x += scrInsets.left;
        scrBounds.y += scrInsets.top;
        scrWidth -= scrInsets.left + scrInsets.right;
        scrHeight -= scrInsets.top + scrInsets.bottom;

        // Compute coordinates of right/bottom edges of the screen.
        int scrRightX = scrBounds.x + scrWidth;
        int scrBottomY = scrBounds.y + scrHeight;

        // Right and bottom edges are clamped before left and top, so a menu larger than the screen
        // ends up aligned to the top-left. Example: in a usable width of 0 to 1920, a 300-wide
        // menu at x=1800 reaches 2100, so x becomes 1620.
        if (popupRightX > scrRightX) {
            popupLocation.x = scrRightX - popupSize.width;
        }
        if (popupBottomY > scrBottomY) {
            popupLocation.y = scrBottomY - popupSize.height;
        }
        if (popupLocation.x < scrBounds.x) {
            popupLocation.x = scrBounds.x;
        }
        if (popupLocation.y < scrBounds.y) {
            popupLocation.y = scrBounds.y;
        }

        return popupLocation;
    }

    /**
     * Adjust the x, y parameters (if necessary) to ensure that the popup is placed fully on the
     * component's root window.
     */
    protected Point adjustPopupLocationToFitWindow(int xPosition, int yPosition) {
        // Adjust location to be within the frame
        JRootPane root = ((JComponent) component).getRootPane();
        // The cast requires component to be a JComponent that sits inside a root pane.
        Point rootPt = new Point(root.getX(), root.getY());
        SwingUtilities.convertPointToScreen(rootPt, root.getContentPane());
        long rootRightX = (long) rootPt.x + root.getWidth();
        long rootBottomY = (long) rootPt.y + root.getHeight();

        Point popupLocation = new Point(xPosition, yPosition);
        Dimension popupSize = popup.getPreferredSize();

        long popupRightX = (long) popupLocation.x + popupSize.width;
        long popupBottomY = (long) popupLocation.y + popupSize.height;

        // A right or bottom overflow moves the menu back by its preferred size. Example: with a
        // root right edge of 800, a 200-wide menu at x=700 moves to x=600.
        if (popupRightX > rootRightX) popupLocation.x = (int) rootRightX - popupSize.width;
        if (popupBottomY > rootBottomY) popupLocation.y = (int) rootBottomY - popupSize.height;
        if (popupLocation.x < root.getX()) popupLocation.x = root.getX();
        if (popupLocation.y < root.getY()) popupLocation.y = root.getY();
        return popupLocation;
    }

}
