package com.garvozo.ignition.designer.designable.tools;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.SelectAllOnFocusListener;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.InteractionLayer;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.LineBorder;

/**
 * Base for design tools: every input callback is a no-op and every optional feature returns null
 * or false, so subclasses override only what they handle. Call install before any method that
 * reads workspace, designable or interactionLayer.
 */
public abstract class AbstractDesignTool implements IDesignTool {
    public static final String HANDLES_PROPERTY = "handles";

    protected DesignPanel panel;
    protected AbstractDesignableWorkspace workspace;
    protected InteractionLayer interactionLayer;
    protected DesignableContainer designable;

    protected InputMap inputMap;
    protected ActionMap actionMap;

    private ToolbarInitializer noToolbar = new ToolbarInitializer() {
        @Override
        public void initializeToolbar(DesignerToolbar toolbar) {
        }
    };

    protected PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);


    /**
     * Returns the first container among the objects under the point, or null if none is a
     * container. The order of findObjectsAt decides which container wins when several overlap.
     */
    protected JComponent findDropContainer(Point2D point) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        List<JComponent> objects = delegate.findObjectsAt(designable, DrawingUtilities.round(point));
        JComponent dropContainer = null;
        for (JComponent o : objects) {
            if (delegate.isContainer(o)) {
                dropContainer = o;
                break;
            }
        }
        return dropContainer;
    }

    public ToolbarInitializer getToolbarInitializer() {
        return noToolbar;
    }


    /**
     * Default spinner holds doubles from Integer.MIN_VALUE to Integer.MAX_VALUE, starting at 0.0
     * and stepping by 1.0.
     */
    protected JSpinner newToolbarSpinner() {
        return newToolbarSpinner(new SpinnerNumberModel(0.0, (double) Integer.MIN_VALUE, (double) Integer.MAX_VALUE, 1.0));
    }

    protected JSpinner newToolbarSpinner(SpinnerModel model) {
        return newToolbarSpinner(model, 75);
    }

    protected JSpinner newToolbarSpinner(SpinnerModel model, int width) {
        JSpinner spinner = new JSpinner(model);
        // The height is fixed at 14 so the spinner fits the toolbar row; only the width varies, 75
        // by default.
        spinner.setPreferredSize(new Dimension(width, 14));
        spinner.setBorder(new LineBorder(Color.GRAY));
        SelectAllOnFocusListener.install(spinner);
        return spinner;
    }


    public Cursor getCursor(Point point, int inputEventMask) {
        return Cursor.getDefaultCursor();
    }

    //----- Listeners -----//

    public void onPopupTrigger(Point p, int modifiers) {
    }

    public void onClick(Point p, int modifiers) {
    }

    public void onDoubleClick(Point p, int mofidiers) {
    }

    public void onMove(Point p, int modifiers) {
    }

    public void onPress(Point p, int modifiers) {
    }

    public void onRelease(Point p, int modifiers) {
    }

    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {
    }

    //-----------------------//


    /**
     * If the given event was a right click, we switch to the selection tool.
     *
     * @param modifiers extended on-mask
     * @return true if the event was a right click
     */
    protected boolean onRightClickSwitchToSelectionTool(int modifiers) {
        // Takes extended masks (BUTTON3_DOWN_MASK), not the old BUTTON3_MASK flags, so callers
        // must pass getModifiersEx values.
        if ((modifiers & InputEvent.BUTTON3_DOWN_MASK) != 0) {
            workspace.setCurrentTool(workspace.getSelectionTool());
            return true;
        }
        return false;
    }

    protected void onClickAlterSelection(Point p, int modifiers) {
        // Get all the items under the click point
        DesignableDelegate hitTester = workspace.getItemDelegate(designable);
        // The click point is unzoomed before hit testing, so hits are in designable coordinates at
        // any zoom level.
        List<JComponent> hits = hitTester.findObjectsAt(designable, panel.unzoom(p));

        // If we're alt-clicking, we always cycle through components underneath the click point
        boolean altDown = (modifiers & InputEvent.ALT_DOWN_MASK) == InputEvent.ALT_DOWN_MASK;

        // Else, if the CTRL key is down, we add or remove components from the selection
        boolean ctrlDown = (modifiers & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK;

        // Except for Mac, where we use META to do the same thing
        String s = System.getProperty("os.name").toLowerCase();
        // On macOS the Ctrl test is replaced by Meta, so Ctrl-click there no longer toggles the
        // selection.
        if (s.indexOf("mac") != -1) {
            ctrlDown = (modifiers & InputEvent.META_DOWN_MASK) == InputEvent.META_DOWN_MASK;
        }

        // Let's see if we're cycling through items, or if we currently have a single item selected
        Object currentSelection = null;
        // Cycling needs exactly one selected item; with zero or several selected, alt-click falls
        // through to the plain select path.
        if (workspace.getSelectedItemsCount() == 1) currentSelection = workspace.getSelectedItems().get(0);

        // Did we click on anything?
        if (!hits.isEmpty()) {

            // Okay, we clicked on something, let's see how many things we hit
            if (altDown && currentSelection != null) {
                // If we're cycling...we want to switch to the item below the item currently selected
                // Remember that hits are ordered top->down
                int indexToSelect = 0;
                // If the current selection is not under the click, indexToSelect stays 0 and the
                // top hit is selected. Example with 3 hits: selected at index 2 gives (2+1)%3 = 0,
                // wrapping back to the top.
                for (int i = 0; i < hits.size(); i++) {
                    if (hits.get(i) == currentSelection) {
                        indexToSelect = (i + 1) % hits.size();
                        break;
                    }
                }

                workspace.setSelectedItems(hits.get(indexToSelect));
            } else {
                // We're not cycling...just select the top component under the click point, maybe with ctrl
                JComponent clickedOn = hits.get(0);
                if (!ctrlDown) {
                    // Just select the top item and bail.
                    workspace.setSelectedItems(clickedOn);

                    // Make sure we switch to the selection tool...but only if the tool we're relinquishing
                    // control to isn't specific to this type of component (e.g., path drawing).
                    if (!isRelevantFor(clickedOn)) {
                        // Keeps this tool active when it is meant for the clicked component;
                        // otherwise control goes back to the selection tool.
                        workspace.setCurrentTool(workspace.getSelectionTool());
                    }
                } else {
                    // Control is down, toggle the item's selection state
                    workspace.toggleItemSelection(clickedOn);
                }
            }
        } else {
            // Clicking on nothing clears the current selection.
            workspace.setSelectedItems();
        }
    }

    /**
     * Allows subclasses to signal whether or not this tool is "registered" to work with a certain
     * component.  If this returns true when clicking on the given component, then the current tool
     * will not be switched to the selection tool.
     *
     * @param component the clicked component
     * @return true if the given component is relevant for this tool
     */
    public boolean isRelevantFor(JComponent component) {
        return false;
    }

    /**
     * Dispatches only when both maps exist. KEY_TYPED events are matched by character; the others
     * by code and modifiers, where a release (pressed == false) matches only strokes bound with
     * onKeyRelease set.
     */
    public void onKeyEvent(final KeyEvent e, boolean pressed) {
        if (this.inputMap != null && actionMap != null) {
            KeyStroke ks;
            if (e.getID() == KeyEvent.KEY_TYPED) {
                ks = KeyStroke.getKeyStroke(e.getKeyChar());
            } else {
                // getModifiers returns the old-style mask, which is what
                // KeyStroke.getKeyStroke(int, int, boolean) is given here; the ActionEvent below
                // is handed getModifiersEx instead.
                ks = KeyStroke.getKeyStroke(e.getKeyCode(), e.getModifiers(), !pressed);
            }
            Object actionKey = inputMap.get(ks);

            if (actionKey != null) {
                Action action = actionMap.get(actionKey);

                if (action != null) {
                    action.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, null,
                            e.getWhen(), e.getModifiersEx()));
                    // The event is consumed only when a bound action actually ran, so unbound keys
                    // still reach other handlers.
                    e.consume();
                }
            }
        }
    }

    protected void addKeyBinding(int keyCode, int modifiers, Object actionKey) {
        addKeyBinding(KeyStroke.getKeyStroke(keyCode, modifiers), actionKey);
    }

    /**
     * The accelerator is set on the action only if it was registered first. Call addAction before
     * addKeyBinding, or menus will not show the shortcut.
     */
    protected void addKeyBinding(KeyStroke keyStroke, Object actionKey) {
        if (inputMap == null) inputMap = new InputMap();
        inputMap.put(keyStroke, actionKey);

        if (actionMap != null) {
            Action action = actionMap.get(actionKey);
            if (action != null) {
                action.putValue(Action.ACCELERATOR_KEY, keyStroke);
            }
        }
    }

    protected void addAction(Object key, Action action) {
        if (actionMap == null) actionMap = new ActionMap();
        actionMap.put(key, action);
    }

    /**
     * Returns null both when no action has been added and when the key is unknown.
     */
    public Action getAction(Object key) {
        if (actionMap == null)
            return null;
        return actionMap.get(key);
    }

    public ISelectionControl newSelectionControl() {
        return null;
    }

    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {
        return null;
    }

    public IHighlight getDragHighlight() {
        return null;
    }

    //----- Lifecycle methods -----//

    public void install(DesignPanel panel) {
        // Passing null clears interactionLayer and designable through uninstall, but this.panel is
        // set to null and workspace keeps its old value.
        this.panel = panel;
        if (panel != null) {
            workspace = panel.getWorkspace();
            interactionLayer = panel.getInteractionLayer();
            designable = panel.getDesignable();
        } else {
            uninstall();
        }
    }

    public void uninstall() {
        interactionLayer = null;
        designable = null;
    }

    /**
     * Installed state is tracked only through interactionLayer, which install sets and uninstall
     * clears.
     */
    public boolean isInstalled() {
        return interactionLayer != null;
    }


    //----- Utilities -----//

    public static boolean movable(DesignableDelegate delegate, List<JComponent> objects) {
        // An empty list counts as not movable, so a move is never started with nothing selected.
        if (objects.size() <= 0) return false;
        for (JComponent o : objects) {
            if (!delegate.isMovable(o) || delegate.isLocked(o)) {
                return false;
            }
        }
        return true;
    }

    protected boolean itemMovable(JComponent item) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        return item != null && delegate.isMovable(item) && !delegate.isLocked(item);
    }

    /**
     * Gives each item's bounds relative to its offsetting parent. Example: item at (50,40) inside
     * a parent at (10,10) maps to (40,30).
     */
    protected Map<JComponent, Rectangle2D> getOriginalBounds(List<JComponent> items) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        Map<JComponent, Rectangle2D> originalPositions = new HashMap<>();

        Rectangle2D parentBounds = null;
        for (JComponent o : items) {
            JComponent parent = delegate.getOffsettingParent(o);
            // parentBounds from the previous iteration is passed back in as the target rectangle,
            // so one instance is reused; only the offsets are read from it.
            parentBounds = delegate.getBounds(parent, interactionLayer, parentBounds);
            Rectangle2D bounds = delegate.getBounds(o, interactionLayer, null);
            DrawingUtilities.moveRect(bounds, -parentBounds.getX(), -parentBounds.getY());
            originalPositions.put(o, bounds);
        }

        return originalPositions;
    }

    protected Rectangle2D getOffsettingBounds(DesignableDelegate delegate, JComponent dropContainer) {
        JComponent offsettingParent = dropContainer;
        // A drop container that is not itself an offsetting parent is measured from its own
        // offsetting parent instead.
        if (!delegate.isOffsettingParent(offsettingParent)) {
            offsettingParent = delegate.getOffsettingParent(dropContainer);
        }
        Rectangle2D parentBounds = delegate.getBounds(offsettingParent, interactionLayer, null);
        return parentBounds;
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    public static Cursor createCursor(ImageIcon image, String name, int anchorX, int anchorY) {
        Dimension dim = Toolkit.getDefaultToolkit()
                .getBestCursorSize(image.getIconWidth(), image.getIconHeight());

        // Repaint the icon onto an image of the best supported cursor size if it differs
        Image img = image.getImage();
        // The icon is repainted only when the platform reports a different non-zero best size. A
        // 0x0 result means custom cursors are unsupported, and the original image is kept. A
        // larger canvas pads the icon with transparent pixels; a smaller one crops it.
        if ((dim.width != image.getIconWidth() || dim.height != image.getIconHeight()) && dim.width > 0 && dim.height > 0) {
            BufferedImage bi = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = bi.createGraphics();
            image.paintIcon(null, g, 0, 0);
            g.dispose();
            img = bi;
        }

        return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(anchorX, anchorY), name);
    }

}
