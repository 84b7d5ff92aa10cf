/*
 * Acts as a design-panel tool in which clicks pick items, prime rotation or start an edit, and
 * drags move items, copy-move them, or draw a marquee or freehand fence that selects the children
 * of one container. onDragStart picks a DragMode through getDragMode, onDrag sends each mouse step
 * to the matching handler, and onDragEnd commits the result and resets the shared drag state
 * (mode, selectionParent, hits, originalBounds). Mouse points, the marquee and the fence path are
 * in zoomed view coordinates, while bounds from the delegate are unzoomed, so panel.zoom and
 * panel.unzoom convert wherever the two meet. The inner highlight classes draw the drag feedback,
 * and getStatusBarText reads the same fields to describe the current gesture.
 */
package com.garvozo.ignition.designer.designable.tools;

import com.google.common.base.Optional;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.beans.BeanInfoFactory;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.IDesignTool;
import com.garvozo.ignition.designer.designable.ISelectionControl;
import com.garvozo.ignition.designer.designable.controls.RotationControls;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;
import com.garvozo.ignition.designer.designable.highlights.IHighlight;
import com.garvozo.ignition.designer.designable.highlights.RectangularHighlight;
import com.garvozo.ignition.designer.gui.DesignerToolbar;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.BeanInfo;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * A tool for selecting and moving objects on event feedback layer.
 */
public class SelectionTool extends AbstractLayoutTool implements IDesignTool.ToolbarInitializer {

    /**
     * Outline colour for selection feedback; the fill variant below is the same blue at alpha 50
     * of 255, so items stay visible beneath it.
     */
    public static final Color SELECTION_COLOR = new Color(0, 100, 255);
    public static final Color SELECTION_COLOR_FILL = new Color(0, 100, 255, 50);

    /**
     * Idle means no drag is running, or a drag began with a button other than left or middle;
     * Marquee and Fence select, and Move relocates or copies items.
     */
    protected enum DragMode {
        Idle,
        Marquee,
        Fence,
        Move;

        /**
         * Marquee and Fence share setup and teardown, and onDrag can switch between them mid-drag,
         * so callers test this method instead of a single mode.
         */
        boolean isSelectionDrag() {
            return this == Marquee || this == Fence;
        }
    }

    /**
     * Set by onDragStart, switched between Marquee and Fence by onDrag, and put back to Idle by
     * onDragEnd.
     */
    private DragMode mode = DragMode.Idle;

    /**
     * Container whose children are the only candidates for a marquee or fence hit; when a
     * selection drag starts over no container it stays null and the drag selects nothing.
     */
    private JComponent selectionParent = null; // set at drag begin
    /**
     * True for a left-to-right marquee, which needs full containment, false for a right-to-left
     * one, where touching is enough; getStatusBarText and getDragHighlight both read it.
     */
    private boolean windowMode = true;
    /**
     * Marquee in zoomed view coordinates, cropped to the selection parent; crop creates it on
     * first use and later drags reuse the same object, which both marquee highlights return as
     * their rectangle.
     */
    private Rectangle2D marqueeRectangle = null;
    /**
     * Candidates from the latest marquee or fence test, refilled in place by the find methods and
     * cleared at drag end.
     */
    private List<JComponent> selectionDragHits = new ArrayList<JComponent>();

    /**
     * Yellow highlights keyed by the hit component, so that updateSelectionDragHighlights adds and
     * removes only the difference between successive drag steps.
     */
    private Map<Object, IHighlight> selectionDragHighlights = new HashMap<Object, IHighlight>();

    /**
     * Items a Move drag acts on; onDragMove snaps the first entry's bounds, which is why
     * getDragMode puts the item under the mouse first.
     */
    protected List<JComponent> toMove = new ArrayList<JComponent>();

    //for status bar
    private Point2D firstMove;
    /**
     * Together with firstMove, the zoomed start point and latest point of a Move; the status bar
     * shows their difference, and onDragMove measures each step from lastMove.
     */
    private Point2D lastMove;
    /**
     * Non-null only while Ctrl is held during a Move; while it exists the items stay put and only
     * the offset stored in it grows.
     */
    private CopyMoveHighlight copyHighlight;
    /**
     * Records whether live moves have been applied, so switching to copy mode knows whether the
     * items must be put back first.
     */
    private boolean componentsMoved;

    /**
     * Interaction-layer bounds captured at drag start, used to restore items when a move turns
     * into a copy and to report the old positions when the move ends.
     */
    private Map<JComponent, Rectangle2D> originalBounds;

    /**
     * Fill over the container that bounds a selection drag; onDragStart adds it and onDragEnd
     * removes it, both only when a selectionParent exists.
     */
    private RectangularHighlight selectionParentHighlight = new RectangularHighlight(
            null, true, SELECTION_COLOR_FILL, new BasicStroke(1f));
    private Rectangle2D selectionParentBoundsRect = null;



    // Reused List and Collection objects to save memory churn
    private List<IHighlight> highlightsToAdd = new ArrayList<IHighlight>();
    private List<IHighlight> highlightsToRemove = new ArrayList<IHighlight>();


    /**
     * Solid outline shown for a left-to-right marquee.
     */
    private WindowSelectionHighlight windowMarqueeHighlight = new WindowSelectionHighlight();

    /**
     * Dashed outline shown for a right-to-left marquee.
     */
    private WindowCrossingSelectionHighlight windowCrossingMarqueeHighlight = new WindowCrossingSelectionHighlight();

    /**
     * Freehand path drawn and hit-tested during an Alt (fence) drag.
     */
    private FenceSelectionHighlight fenceHighlight = new FenceSelectionHighlight();

    /**
     * Set by a click on a rotate-capable selection and consumed by the next newSelectionControl
     * call; rotationInstalled records whether the current control is the rotation one, so repeated
     * clicks alternate between the two kinds of handles.
     */
    protected boolean rotationPrimed = false;
    protected boolean rotationInstalled = false;

    public SelectionTool() {
        super();
        initKeyboardActions();
    }

    /**
     * Returns true for every component, so this tool does not filter by item type.
     */
    public boolean isRelevantFor(JComponent component) {
        return true;
    }

    protected void initKeyboardActions() {
        // Two passes, one without Alt and one with it; the Alt pass builds the same bindings with
        // a "Super-" name prefix and true as the last argument.
        Collection<Integer> altFlavors = Arrays.asList(0, InputEvent.ALT_MASK);
        int shift = InputEvent.SHIFT_MASK;
        int ctrl = InputEvent.CTRL_MASK;
        for (int altMask : altFlavors) {
            // addKeyBinding uses each action's name as its action key, so the prefix gives the Alt
            // variants keys of their own instead of the plain ones.
            boolean alt = altMask != 0;

            // Translation
            addKeyBinding(KeyEvent.VK_UP, altMask, new MoveNudgeAction((alt ? "Super-" : "") + "Nudge Up", 0, -1, alt));
            addKeyBinding(KeyEvent.VK_DOWN, altMask, new MoveNudgeAction((alt ? "Super-" : "") + "Nudge Down", 0, 1, alt));
            addKeyBinding(KeyEvent.VK_LEFT, altMask, new MoveNudgeAction((alt ? "Super-" : "") + "Nudge Left", -1, 0, alt));
            addKeyBinding(KeyEvent.VK_RIGHT, altMask, new MoveNudgeAction((alt ? "Super-" : "") + "Nudge Right", 1, 0, alt));

            // South scaling
            addKeyBinding(KeyEvent.VK_UP, shift | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "South In", 5, -1, alt));
            addKeyBinding(KeyEvent.VK_DOWN, shift | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "South Out", 5, 1, alt));

            // East scaling
            addKeyBinding(KeyEvent.VK_LEFT, shift | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "East In", 3, -1, alt));
            // Shift alone acts on south and east: South In and East In pass -1, their Out bindings
            // pass 1.
            addKeyBinding(KeyEvent.VK_RIGHT, shift | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "East Out", 3, 1, alt));

            // North Scaling
            addKeyBinding(KeyEvent.VK_UP, shift | ctrl | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "North In", 1, 1, alt));
            // North and west add Ctrl to Shift and use the opposite signs to south and east: North
            // In passes 1 where South In passes -1, and the Out bindings pass -1.
            addKeyBinding(KeyEvent.VK_DOWN, shift | ctrl | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "North Out", 1, -1, alt));

            // West Scaling
            addKeyBinding(KeyEvent.VK_LEFT, shift | ctrl | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "West In", 7, 1, alt));
            addKeyBinding(KeyEvent.VK_RIGHT, shift | ctrl | altMask, new ScaleNudgeAction((alt ? "Super-" : "") + "West Out", 7, -1, alt));
        }

        // These keys are bound by action name only; the same names are fetched with getAction when
        // the toolbar is built.
        addKeyBinding(KeyEvent.VK_PAGE_UP, 0, "move forward");
        addKeyBinding(KeyEvent.VK_PAGE_DOWN, 0, "move backward");

        addKeyBinding(KeyEvent.VK_HOME, 0, "move to front");
        addKeyBinding(KeyEvent.VK_END, 0, "move to back");

    }

    /**
     * Registers the action under its own NAME value, then binds the key stroke to that name
     * through the key-based overload.
     */
    protected void addKeyBinding(int keyCode, int modifiers, Action action) {
        Object key = action.getValue(Action.NAME);
        addAction(key, action);
        addKeyBinding(keyCode, modifiers, key);
    }

    public Cursor getCursor(Point point, int inputEventMask) {
        return super.getCursor(point, inputEventMask);
    }

    /**
     * Z-order buttons come first, then a separator, then the alignment buttons, all looked up by
     * action key.
     */
    public void initializeToolbar(DesignerToolbar toolbar) {
        //insert order-based actions
        addZOrderActions(toolbar);
        toolbar.addSeparator();
        addAlignmentActions(toolbar);
    }

    protected void addAlignmentActions(DesignerToolbar toolbar) {
        toolbar.add(getAction("align left"));
        toolbar.add(getAction("align right"));
        toolbar.add(getAction("align top"));
        toolbar.add(getAction("align bottom"));
        toolbar.add(getAction("align centersh"));
        toolbar.add(getAction("align centersv"));
        toolbar.addSplitButton(getAction("align as row"), getAction("align as row"), getAction("align as row - normalize"));
        toolbar.addSplitButton(getAction("align as stack"), getAction("align as stack"), getAction("align as stack - normalize"));
        toolbar.add(getAction("align center horizontal"));
        toolbar.add(getAction("align center vertical"));
    }

    protected void addZOrderActions(DesignerToolbar toolbar) {
        toolbar.add(getAction("move to back"));
        toolbar.add(getAction("move backward"));
        toolbar.add(getAction("move forward"));
        toolbar.add(getAction("move to front"));
    }

    public ToolbarInitializer getToolbarInitializer() {
        return this;
    }

    /**
     * Returns rotation handles once after onClick has primed them, clearing the prime and marking
     * rotation installed; any other call clears the installed flag and returns scale handles. With
     * scale handles shown, a click on a rotate-capable selected item primes rotation, so the next
     * call returns rotation; a second such click leaves the prime false, so the call after that
     * returns scale again.
     */
    public ISelectionControl newSelectionControl() {
        if (rotationPrimed) {
            rotationPrimed = false;
            rotationInstalled = true;
            return newRotationControl();
        } else {
            rotationInstalled = false;
            return newScaleControl();
        }
    }

    /**
     * Factory hook for the scale handles; newRotationControl below is the matching hook for
     * rotation.
     */
    protected ISelectionControl newScaleControl() {
        return new ScaleControls();
    }

    protected ISelectionControl newRotationControl() {
        return new RotationControls();
    }

    private Rectangle2D statusBounds = new Rectangle2D.Double();
    private Rectangle2D statusBoundsP = new Rectangle2D.Double();

    /**
     * At zoom 100 or below, values round to whole units, so 10.5 shows as 11; above 100, or with
     * no panel, one decimal is kept, so 10.26 shows as 10.3.
     */
    private String format(Rectangle2D rect) {
        if (panel != null && panel.getZoom() <= 100) {
            return String.format("(%d,%d) [%dx%d]", //
                    Math.round(rect.getX()), Math.round(rect.getY()), // position
                    Math.round(rect.getWidth()), Math.round(rect.getHeight())); // and size
        }
        return String.format("(%.1f,%.1f) [%.1fx%.1f]", //
                rect.getX(), rect.getY(), // position
                rect.getWidth(), rect.getHeight()); // and size
    }

    /**
     * Builds HTML hint text. Marquee and Fence return at once whatever the selection; otherwise
     * the text describes the selection, with the move verb and delta added during a Move, and null
     * comes back when nothing is selected.
     */
    public String getStatusBarText(List<JComponent> selection, Point point, int inputMask) {

        // inputMask holds the extended *_DOWN_MASK bits, unlike the older SHIFT_MASK style used
        // for the key bindings.
        boolean shiftDown = (inputMask & KeyEvent.SHIFT_DOWN_MASK) == KeyEvent.SHIFT_DOWN_MASK;
        boolean ctrlDown = (inputMask & KeyEvent.CTRL_DOWN_MASK) == KeyEvent.CTRL_DOWN_MASK;
        String moveVerb = null;

        if (mode == DragMode.Marquee) {
            if (windowMode) {
                return String.format("<html><b>Window</b> selection %s. " +
                        "Drag <b>right-to-left</b> for window-crossing selection. " +
                        "<b>Alt</b> for touch selection.", format(marqueeRectangle));
            } else {
                return String.format("<html><b>Window-crossing</b> selection %s. " +
                        "Drag <b>left-to-right</b> for window selection. " +
                        "<b>Alt</b> for touch selection.", format(marqueeRectangle));
            }
        } else if (mode == DragMode.Fence) {
            return "<html><b>Touch</b> selection: drag over objects to select them. " +
                    "Release <b>Alt</b> for window selection.";
        } else if (mode == DragMode.Move) {
            // Ctrl means copy and Shift means axis-locked, the same meanings onDragMove gives
            // them.
            if (ctrlDown) {
                if (shiftDown) {
                    moveVerb = "Copy-ortho-moving";
                } else {
                    moveVerb = "Copy-moving";
                }
            } else {
                if (shiftDown) {
                    moveVerb = "Ortho-moving";
                } else {
                    moveVerb = "Moving";
                }
            }
        }

        if (!selection.isEmpty()) {

            DesignableDelegate delegate = workspace.getItemDelegate(designable);

            // True when the point lies inside the bounds of any movable selected item; temp is
            // handed back to getBounds so the loop reuses one rectangle.
            boolean mouseOverSelection = false;
            if (point != null) {
                Rectangle2D temp = null;
                for (JComponent o : selection) {
                    temp = delegate.getBounds(o, interactionLayer, temp);
                    if (delegate.isMovable(o) && temp.contains(point)) {
                        mouseOverSelection = true;
                        break;
                    }
                }
            }


            // dx and dy are in zoomed view coordinates because firstMove and lastMove are, and
            // they stay 0 outside a Move.
            double dx = 0., dy = 0.;
            if (mode == DragMode.Move && lastMove != null && firstMove != null) {
                dx = lastMove.getX() - firstMove.getX();
                dy = lastMove.getY() - firstMove.getY();
            }

            if (selection.size() == 1) {
                JComponent bean = selection.get(0);
                BeanInfo bi = BeanInfoFactory.getBeanInfo(bean.getClass());
                String type = bi.getBeanDescriptor().getDisplayName();
                String name = delegate.getName(bean);

                String message = "<html>";
                if (mode == DragMode.Move) {
                    message += moveVerb + " ";
                }
                if (name != null) {
                    message += String.format("<b>%s</b> \"<tt>%s</tt>\" ", type, name);
                } else {
                    message += String.format("<b>%s</b> ", type);
                }

                // Only movable beans show position and size.
                if (delegate.isMovable(bean)) {

                    // Position is shown relative to the offsetting parent: a bean at (120,80) in a
                    // parent at (100,50), both in layer coordinates, reads (20,30).
                    statusBounds = delegate.getBounds(bean, interactionLayer, statusBounds);
                    statusBoundsP = delegate.getBounds(
                            delegate.getOffsettingParent(bean),
                            interactionLayer, statusBoundsP);
                    message += formatLocation(bean,
                            statusBounds.getX() - statusBoundsP.getX(), statusBounds.getY() - statusBoundsP.getY(),
                            statusBounds.getWidth(), statusBounds.getHeight());
                }

                if (mode == DragMode.Move) {
                    // With Ctrl held the items have not moved, so no delta is printed.
                    if (!ctrlDown) {
                        message += String.format("by %.1f, %.1f; ", dx, dy);
                    }
                    // formatCommand picks the On or Off wording of each hint by whether its key is
                    // already held.
                    message += String.format("%s, %s.",
                            formatCommand("SelectionTool.Status.DragCtrlCopy", KeyEvent.CTRL_DOWN_MASK, inputMask),
                            formatCommand("SelectionTool.Status.DragShiftOrtho", KeyEvent.SHIFT_DOWN_MASK, inputMask)
                    );
                } else if (delegate.isLocked(bean)) {
                    message += " <i>Locked</i>";
                } else if (mouseOverSelection) {
                    // A non-container that is among the objects under the point, or any
                    // non-container when the point is null, gets the plain hint; containers get
                    // the container hint.
                    if (!delegate.isContainer(bean)
                            && (point == null || delegate.findObjectsAt(designable, point).contains(bean))) {
                        message += BundleUtil.get().getString("SelectionTool.Status.MouseOverSelected");
                    } else {
                        message += BundleUtil.get().getString("SelectionTool.Status.MouseOverSelectedContainer");
                    }
                }

                return message;

            } else {
                if (mode == DragMode.Move) {
                    String message = String.format("<html>%s %d components", moveVerb, selection.size());
                    if (!ctrlDown) {
                        message += String.format(" by %.1f, %.1f", dx, dy);
                    }
                    message += String.format("; %s, %s.",
                            formatCommand("SelectionTool.Status.DragCtrlCopy", KeyEvent.CTRL_DOWN_MASK, inputMask),
                            formatCommand("SelectionTool.Status.DragShiftOrtho", KeyEvent.SHIFT_DOWN_MASK, inputMask)
                    );
                    return message;
                } else {
                    String message = String.format("<html>%d components selected; ", selection.size());
                    // If movable reports the selection as not movable, the text says Locked
                    // instead of giving a drag hint.
                    if (movable(delegate, selection)) {
                        if (mouseOverSelection) {
                            message += BundleUtil.get().getString("SelectionTool.Status.MouseOverSelected");
                        } else {
                            message += "<b>Alt</b>-drag to move.";
                        }
                    } else {
                        message += "<i>Locked</i>";
                    }
                    return message;
                }
            }
        }
        return null;
    }



    /**
     * Hook for the location text; rounds to whole numbers and ends with a space so the following
     * text joins cleanly, e.g. "(20,30) [40x25] ".
     */
    protected String formatLocation(JComponent bean, double x, double y, double width, double height) {
        return String.format("(%.0f,%.0f) [%.0fx%.0f] ", x, y, width, height);
    }

    /**
     * mask must be exactly the Alt, Shift or Ctrl down mask, or it throws. MouseEvent inherits
     * these constants from InputEvent, so they equal the KeyEvent masks callers pass. A held key
     * selects the ".Off" text and a free one the ".On" text, each formatted with the bold key
     * name.
     */
    private String formatCommand(String resourceKey, int mask, int modifiers) {

        String keyName;
        switch (mask) {
            case MouseEvent.ALT_DOWN_MASK:
                keyName = "Alt";
                break;
            case MouseEvent.SHIFT_DOWN_MASK:
                keyName = "Shift";
                break;
            case MouseEvent.CTRL_DOWN_MASK:
                keyName = "Ctrl";
                break;
            default:
                throw new IllegalArgumentException("Unknown key mask: " + mask);
        }

        keyName = "<b>" + keyName + "</b>";

        if ((modifiers & mask) == mask) {
            return BundleUtil.get().getString(resourceKey + ".Off", keyName);
        } else {
            return BundleUtil.get().getString(resourceKey + ".On", keyName);
        }


    }

    public void onClick(Point p, int modifiers) {


        // Always check for a rotation gesture first      
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        // Rotation priming is checked only for clicks with no modifiers and a non-empty selection.
        if (modifiers == 0 && workspace.getSelectedItemsCount() > 0) {

            // A click that hits no object leaves top null, and the rotation check is skipped.
            List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(p));
            JComponent top = hits.isEmpty() ? null : hits.get(0);
            List<JComponent> currentSelection = workspace.getSelectedItems();

            // The topmost hit must be selected; then every selected item must be rotate-capable
            // and at least one must be among the hits, and the loop stops at the first item that
            // is not capable.
            if (top != null && currentSelection.contains(top)) {
                boolean rot = true;
                boolean foundHit = false;
                for (JComponent c : currentSelection) {
                    rot &= delegate.isRotateCapable(c);
                    if (!rot) {
                        break;
                    }
                    foundHit |= hits.contains(c);
                }
                if (rot && foundHit) {
                    // Primes only when rotation is not already installed, so a second click goes
                    // back to scale. The return skips the lastClick update, so this click does not
                    // count toward edit-click timing.
                    rotationPrimed = !rotationInstalled;
                    changeSupport.firePropertyChange("handles", false, true);
                    return;
                }
            }
        }

        // Any other click drops a pending rotation prime.
        rotationPrimed = false;


        long now = System.currentTimeMillis();
        // An edit click needs a single selection, a previous click 150 to 1000 ms earlier, and a
        // selection this click leaves unchanged. Click at 0 ms to select, then again at 400 ms on
        // the same item, and handleEditClick runs; a second click at 100 ms or at 1200 ms only
        // alters the selection.
        if (workspace.getSelectedItemsCount() == 1 && (now - lastClick) > 150 && (now - lastClick) < 1000) {
            List<JComponent> selectedBefore = workspace.getSelectedItems();
            onClickAlterSelection(p, modifiers);
            List<JComponent> selectedAfter = workspace.getSelectedItems();
            if (selectedBefore.equals(selectedAfter)) {
                workspace.handleEditClick(p);
            }
        } else {
            onClickAlterSelection(p, modifiers);
        }
        lastClick = now;
    }

    /**
     * Millisecond time of the last click that reached the selection logic; the starting 0 makes
     * the first click's gap far above 1000 ms.
     */
    protected long lastClick = 0;

    public void onDoubleClick(Point p, int mofidiers) {
        workspace.handleDoubleClick(p);
    }

    /**
     * Opens the selection menu for a popup click. If no hit under the point is both selected and
     * movable, the topmost hit becomes the selection first, so the menu covers what was clicked.
     * Empty space shows no menu, and the menu opens at the raw view point on the interaction
     * layer.
     */
    public void onPopupTrigger(Point p, int modifiers) {
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        List<JComponent> hits = delegate.findObjectsAt(designable, panel.unzoom(p));
        if (!hits.isEmpty()) {
            boolean hasSelected = false;
            for (JComponent hit : hits) {
                if (workspace.getSelectedItems().contains(hit) && delegate.isMovable(hit)) {
                    hasSelected = true;
                }
            }
            if (!hasSelected) {
                workspace.setSelectedItems(hits.get(0));
            }
            List<JComponent> items = workspace.getSelectedItems();

            JPopupMenu menu = workspace.getSelectionPopupMenu(items);
            if (menu != null) {
                menu.show(interactionLayer, p.x, p.y);
            }
        }
    }

    public void onDragStart(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        // Only left or middle button drags start a move or a selection drag.

        boolean middleMouseButtonDown = (modifiers & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK;

        // Any other button leaves mode Idle, so onDrag matches no case and onDragEnd only resets
        // state.
        if ((modifiers & MouseEvent.BUTTON1_DOWN_MASK) != MouseEvent.BUTTON1_DOWN_MASK && !middleMouseButtonDown) {
            mode = DragMode.Idle;
            return;
        }

        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        // Hits come from the unzoomed start point, and the first one is treated as the object
        // under the mouse.
        List<JComponent> objects = delegate.findObjectsAt(designable, panel.unzoom(startPoint));
        List<JComponent> selected = workspace.getSelectedItems();
        JComponent underMouse = objects.size() == 0 ? null : objects.get(0);

        // getDragMode appends to toMove, so it is emptied before the mode is chosen.
        toMove.clear();

        mode = getDragMode(panel.unzoom(startPoint), modifiers, delegate, selected, underMouse);

        if (mode == DragMode.Move) {
            assert !toMove.isEmpty();
            // removeDescendents prunes toMove in place after the move set is built.
            removeDescendents(delegate, toMove);
        }

        assert mode != DragMode.Move || !toMove.isEmpty();

        if (mode.isSelectionDrag()) {

            JComponent dropContainer = null;
            if (dropContainer == null) {
                // The first container among the hits bounds the selection drag; only its children
                // can be selected.
                for (JComponent o : objects) {
                    if (delegate.isContainer(o)) {
                        dropContainer = o;
                        break;
                    }
                }
            }

            selectionParent = dropContainer;

            if (selectionParent != null) {
                // Parent bounds are rounded to whole pixels and shrunk by one pixel in width and
                // height for the highlight.
                Rectangle pR = DrawingUtilities.round(delegate.getBounds(selectionParent, interactionLayer, null));
                pR.width--;
                pR.height--;
                selectionParentHighlight.setRectangle(pR);
                panel.getInteractionLayer().addHighlight(selectionParentHighlight);
            }

            // The fence path restarts on every selection drag, marquee included, because onDrag
            // can switch to Fence at any step and the path keeps growing in both modes.
            fenceHighlight.reset(startPoint);
        }

        switch (mode) {
            case Marquee:
                onDragMarquee(startPoint, r);
                break;
            case Fence:
                onDragFence(lastPoint);
                break;
            case Move:
                // Start point and original bounds are captured before the first onDragMove call,
                // which applies the initial step at once.
                firstMove = startPoint;
                lastMove = startPoint;
                componentsMoved = false;

                originalBounds = new HashMap<JComponent, Rectangle2D>();
                for (JComponent o : toMove) {
                    originalBounds.put(o, delegate.getBounds(o, interactionLayer, null));
                }

                onDragMove(startPoint, lastPoint, modifiers);
                break;
        }
    }

    /**
     * Rules are tried in order. Alt or middle-button with a movable selection moves the selection;
     * a movable item under the mouse without Shift, or with Ctrl, moves; otherwise a plain left
     * drag is a marquee and an Alt or middle drag is a fence. This method also fills toMove and
     * may change the selection.
     */
    protected DragMode getDragMode(Point startPoint, int modifiers, DesignableDelegate delegate, List<JComponent> selected, JComponent underMouse) {
        boolean middleMouseButtonDown = (modifiers & MouseEvent.BUTTON2_DOWN_MASK) == MouseEvent.BUTTON2_DOWN_MASK;
        boolean shiftDown = (modifiers & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK;
        boolean ctrlDown = (modifiers & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
        boolean altDown = (modifiers & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK;

        final DragMode mode;
        final boolean selectionMovable = movable(delegate, selected);
        // An unselected item counts if it is movable and not a container; a selected one counts if
        // the whole selection is movable and it is either not a container or part of a
        // multi-selection, so dragging a lone selected container starts a marquee inside it.
        final boolean underMouseMovable =
                (itemMovable(underMouse) && !delegate.isContainer(underMouse) && !selected.contains(underMouse)) ||
                (selectionMovable && (!delegate.isContainer(underMouse) || selected.size() > 1) && selected.contains(underMouse));

        // Alt or middle drag moves the whole movable selection from wherever the drag starts.
        if (selectionMovable && (altDown || middleMouseButtonDown))
        {
            mode = DragMode.Move;
            toMove.addAll(selected);
        } else if (underMouseMovable && (!shiftDown || ctrlDown))
        {
            // Shift without Ctrl never reaches here, so Shift-drag over an item falls through to a
            // marquee, while Ctrl-Shift still moves.
            mode = DragMode.Move;
            if (selected.contains(underMouse)) {
                toMove.addAll(selected);
                toMove.remove(underMouse);
                // Putting the dragged item first makes it the one onDragMove snaps, and the rest
                // follow by the same delta.
                toMove.add(0, underMouse); // undermouse upfront
            } else {
                toMove.add(underMouse);
                // Dragging an unselected item replaces the selection with that item.
                workspace.setSelectedItems(underMouse);
            }
        } else if (!altDown && !middleMouseButtonDown)
        {
            mode = DragMode.Marquee;
        } else
        {
            mode = DragMode.Fence;
        }
        return mode;
    }

    public void onDrag(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        if (mode.isSelectionDrag()) {
            boolean altDown = (modifiers & MouseEvent.ALT_DOWN_MASK) == MouseEvent.ALT_DOWN_MASK;
            // Holding or releasing Alt mid-drag switches between Fence and Marquee; the fence path
            // is extended in both modes, so a switch to Fence keeps the whole stroke.
            mode = altDown ? DragMode.Fence : DragMode.Marquee;
            fenceHighlight.update(lastPoint);
        }

        switch (mode) {
            case Marquee:
                onDragMarquee(startPoint, r);
                break;
            case Fence:
                onDragFence(lastPoint);
                break;
            case Move:
                onDragMove(startPoint, lastPoint, modifiers);
                break;
        }
    }

    /**
     * Without a selection parent the rectangle is not recomputed and the hit list comes back
     * empty.
     */
    private void onDragMarquee(Point startPoint, Rectangle r) {
        if (selectionParent != null) {
            marqueeRectangle = crop(r, selectionParent, marqueeRectangle);
        }
        // Recomputed each step, so reversing direction mid-drag flips between window and crossing
        // selection.
        windowMode = ltr(startPoint, r);
        findMarqueeHits(selectionDragHits, selectionParent, marqueeRectangle, windowMode);
        updateSelectionDragHighlights();
    }

    private void onDragFence(Point point) {
        findFenceHits(selectionDragHits, selectionParent, fenceHighlight.getPath());
        updateSelectionDragHighlights();
    }

    /**
     * Applies one Move step. It works out the unzoomed delta from lastMove to nextPoint,
     * constrains it by Shift, parent bounds and snapping, then either moves each item or grows the
     * copy offset.
     */
    private void onDragMove(Point startPoint, Point nextPoint, int modifiers) {
        boolean ctrlDown = (modifiers & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
        boolean shiftDown = (modifiers & MouseEvent.SHIFT_DOWN_MASK) == MouseEvent.SHIFT_DOWN_MASK;
        int userSnapMask = 0;

        boolean restrict = workspace.restrictMovementToParentBounds();

        Rectangle2D parentBounds = new Rectangle2D.Double();
        Rectangle2D itemBounds = new Rectangle2D.Double();
        Point2D.Double point = new Point2D.Double();
        DesignableDelegate delegate = workspace.getItemDelegate(designable);

        // First step with Ctrl held: live moves turn into a copy preview.
        if (ctrlDown && copyHighlight == null) {
            // start copy drag
            if (componentsMoved) { // if we started with ctrl, we haven't moved objects yet
                // undo the move from the move handler, because we're going to do the copy
                for (JComponent o : toMove) {
                    parentBounds = delegate.getBounds(delegate.getOffsettingParent(o), interactionLayer, parentBounds);
                    Rectangle2D ob = originalBounds.get(o);
                    // originalBounds are in layer coordinates, so the parent's position is
                    // subtracted to get the parent-relative location moveObject takes.
                    point.x = ob.getX() - parentBounds.getX();
                    point.y = ob.getY() - parentBounds.getY();
                    delegate.moveObject(o, point);
                }
                componentsMoved = false;
            }

            copyHighlight = new CopyMoveHighlight(delegate, toMove);
            panel.getInteractionLayer().addHighlight(copyHighlight);
            // Resetting lastMove to startPoint measures the copy offset from the drag start rather
            // than from where the live move had reached.
            lastMove = startPoint;
        } else if (!ctrlDown && copyHighlight != null) {
            // shift to move
            panel.getInteractionLayer().removeHighlight(copyHighlight);
            copyHighlight = null;
            // The items are still at their original places during a copy, so restarting from
            // startPoint lets the live move cover the whole drag.
            lastMove = startPoint;
        }

        if (shiftDown) {
            //restrict x or y movement depending on previous movement
            if (Math.abs(nextPoint.x - startPoint.x) > Math.abs(nextPoint.y - startPoint.y)) {
                nextPoint.y = startPoint.y; // lock to x
            } else {
                nextPoint.x = startPoint.x; // lock to y
            }
        }

        // Both points are unzoomed so the delta matches the units of item bounds; at a zoom where
        // one unit spans two pixels, a 10-pixel drag gives a 5-unit delta.
        Point2D nextPointZ = panel.unzoom((Point2D) nextPoint);
        Point2D lastMoveZ = panel.unzoom(lastMove);

        double dXz = nextPointZ.getX() - lastMoveZ.getX();
        double dYz = nextPointZ.getY() - lastMoveZ.getY();

        // Shrinks the delta so each moved item stays inside its offsetting parent. In copy mode
        // the bounds are first shifted by the copy offset, because the items themselves never
        // moved. Example: parent x 100, item x 105, dXz -12 gives 93 < 100, so dXz += 7 and
        // becomes -5.
        if (restrict) {
            for (JComponent o : toMove) {
                parentBounds = delegate.getBounds(delegate.getOffsettingParent(o), interactionLayer, parentBounds);
                itemBounds = delegate.getBounds(o, interactionLayer, itemBounds);
                if (ctrlDown) {
                    DrawingUtilities.moveRect(itemBounds, copyHighlight.getOffsetX(), copyHighlight.getOffsetY());
                }
                if (DrawingUtilities.right(itemBounds, dXz) > DrawingUtilities.right(parentBounds)) {
                    dXz -= DrawingUtilities.right(itemBounds, dXz) - DrawingUtilities.right(parentBounds);
                }
                if (DrawingUtilities.bottom(itemBounds, dYz) > DrawingUtilities.bottom(parentBounds)) {
                    dYz -= DrawingUtilities.bottom(itemBounds, dYz) - DrawingUtilities.bottom(parentBounds);
                }
                if (itemBounds.getX() + dXz < parentBounds.getX()) {
                    dXz += parentBounds.getX() - (itemBounds.getX() + dXz);
                }
                if (itemBounds.getY() + dYz < parentBounds.getY()) {
                    dYz += parentBounds.getY() - (itemBounds.getY() + dYz);
                }
            }

        }

        // Snapping tests the first item at its would-be bounds; the returned correction is added
        // to the shared delta, so all items shift by the same amount and keep their spacing.
        itemBounds = delegate.getBounds(toMove.get(0), interactionLayer, itemBounds);
        if (ctrlDown) {
            DrawingUtilities.moveRect(itemBounds, copyHighlight.getOffsetX(), copyHighlight.getOffsetY());
        }
        DrawingUtilities.moveRect(itemBounds, dXz, dYz);
        Point2D snap = panel.snapLocation(itemBounds, userSnapMask, null);
        dXz += snap.getX();
        dYz += snap.getY();

        if (!ctrlDown) {
            for (JComponent o : toMove) {

                parentBounds = delegate.getBounds(delegate.getOffsettingParent(o), interactionLayer, parentBounds);
                itemBounds = delegate.getBounds(o, interactionLayer, itemBounds);

                // Parent-relative target: an item at layer x 120 in a parent at 100, with dXz 5,
                // goes to x 25.
                point.x = itemBounds.getX() + dXz - parentBounds.getX();
                point.y = itemBounds.getY() + dYz - parentBounds.getY();
                delegate.moveObject(o, point);
            }
            componentsMoved = true;
        } else {
            // A copy only grows the preview offset; nothing moves until onDragEnd.
            copyHighlight.offset(dXz, dYz);
            panel.getInteractionLayer().updateHighlight(copyHighlight);
        }

        // dXz and dYz may have been adjusted by the parent bounds restriction and by snapping;
        // carry that adjustment into lastMove so the next drag step starts from the constrained point.

        double adjustedDXz = nextPointZ.getX() - lastMoveZ.getX();
        // These equal the delta before clamping and snapping, so dXz - adjustedDXz is the total
        // correction: an unconstrained 12 clamped to 5 sets lastMove 7 units short of the pointer,
        // zoomed back to view coordinates.
        double adjustedDYz = nextPointZ.getY() - lastMoveZ.getY();

        lastMove = new Point2D.Double(
                panel.zoom(nextPointZ.getX() + (dXz - adjustedDXz)),
                panel.zoom(nextPointZ.getY() + (dYz - adjustedDYz)));
    }

    public void onDragEnd(Point startPoint, Point lastPoint, Rectangle r, int modifiers) {

        if (mode.isSelectionDrag()) {
            clearSelectionDragHighlights();
            if (selectionParent != null) {
                // Hits are recomputed from the release rectangle or path, so the result matches
                // the final pointer position.
                if (mode == DragMode.Marquee) {
                    boolean windowMode = ltr(startPoint, r);
                    marqueeRectangle = crop(r, selectionParent, marqueeRectangle);
                    findMarqueeHits(selectionDragHits, selectionParent, marqueeRectangle, windowMode);
                } else if (mode == DragMode.Fence) {
                    findFenceHits(selectionDragHits, selectionParent, fenceHighlight.getPath());
                }

                // Empty hits leave the selection unchanged; with Ctrl the hits are toggled in or
                // out, otherwise they replace the selection.
                if (!selectionDragHits.isEmpty()) {
                    boolean ctrlDown = (modifiers & MouseEvent.CTRL_DOWN_MASK) == MouseEvent.CTRL_DOWN_MASK;
                    if (ctrlDown) {
                        workspace.toggleItemSelection(selectionDragHits.toArray(new JComponent[selectionDragHits.size()]));
                    } else {
                        workspace.setSelectedItems(selectionDragHits);
                    }
                }

                // Removed only inside this branch, matching onDragStart, which adds it only when a
                // parent exists.
                panel.getInteractionLayer().removeHighlight(selectionParentHighlight);
            }
        }

        if (mode == DragMode.Move) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            if (copyHighlight != null) {
                // A copy is committed with the total offset in unzoomed units; a plain move
                // reports the original bounds, converted to parent-relative form, so the change
                // can be recorded.
                delegate.copyMove(toMove, copyHighlight.getOffsetX(), copyHighlight.getOffsetY());
                panel.getInteractionLayer().removeHighlight(copyHighlight);
                copyHighlight = null;
            } else {
                delegate.notifyObjectsMoved(toMove, convertBoundsToParent(originalBounds, interactionLayer, delegate));
            }
        }

        // Resets the drag state for the next gesture; toMove is left as it is and cleared at the
        // next drag start.
        mode = DragMode.Idle;
        selectionParent = null;
        selectionDragHits.clear();
        originalBounds = null;
    }

    /**
     * Tests each child of the parent, with its shape zoomed to match the view-coordinate marquee.
     * Window mode needs full containment, and crossing mode also accepts an intersection, so a
     * child half inside the marquee is picked only by a right-to-left drag. A null parent yields
     * an empty list.
     */
    private void findMarqueeHits(List<JComponent> toSelect, JComponent parent, Rectangle2D marquee, boolean windowMode) {

        toSelect.clear();
        if (parent != null) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Iterator<? extends JComponent> childIter = delegate.findChildren(parent);
            Rectangle rect = new Rectangle();
            Shape childBounds = null;

            while (childIter.hasNext()) {
                JComponent child = childIter.next();
                childBounds = delegate.getShapeBounds(child, interactionLayer, rect);
                childBounds = panel.zoom(childBounds);
                if ((DrawingUtilities.rectangleContains(marquee, childBounds)) ||
                        !windowMode && DrawingUtilities.rectangleIntersects(marquee, childBounds)) {
                    toSelect.add(child);
                }
            }
        }
    }

    /**
     * Picks each child of the parent whose zoomed shape the fence path crosses; the path is in
     * view coordinates, so the zoom makes both sides match.
     */
    private void findFenceHits(List<JComponent> toSelect, JComponent parent, Shape fence) {
        toSelect.clear();
        if (parent != null) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            Iterator<? extends JComponent> childIter = delegate.findChildren(parent);
            Rectangle rect = new Rectangle();
            Shape childBounds = null;
            while (childIter.hasNext()) {
                JComponent child = childIter.next();
                childBounds = delegate.getShapeBounds(child, interactionLayer, rect);
                childBounds = panel.zoom(childBounds);
                if (DrawingUtilities.pathsIntersect(fence, childBounds)) {
                    toSelect.add(child);
                }
            }
        }
    }

    /**
     * Removes every drag highlight and forgets the component keys, leaving the map ready for the
     * next drag.
     */
    private void clearSelectionDragHighlights() {
        panel.getInteractionLayer().removeHighlights(selectionDragHighlights.values(), true);
        selectionDragHighlights.clear();
    }

    /**
     * Diffs the current hits against the highlighted ones: new hits get a yellow outline, and
     * stale entries are dropped from the map and the layer. Because the map is keyed by component,
     * an item that stays hit keeps its existing highlight.
     */
    private void updateSelectionDragHighlights() {

        highlightsToAdd.clear();
        highlightsToRemove.clear();

        for (JComponent o : selectionDragHits) {
            if (!selectionDragHighlights.containsKey(o)) {
                Rectangle2D itemBounds = workspace.getItemDelegate(designable).getBounds(o, interactionLayer, null);
                IHighlight h = new RectangularHighlight(
                        itemBounds, true,
                        Color.yellow, RectangularHighlight.THICK_LINE);
                highlightsToAdd.add(h);
                selectionDragHighlights.put(o, h);
            }
        }

        Iterator<Map.Entry<Object, IHighlight>> iter = selectionDragHighlights.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Object, IHighlight> entry = iter.next();
            if (!selectionDragHits.contains(entry.getKey())) {
                highlightsToRemove.add(entry.getValue());
                iter.remove();
            }
        }

        panel.getInteractionLayer().addHighlights(highlightsToAdd, false);
        panel.getInteractionLayer().removeHighlights(highlightsToRemove, false);

        // Repaints only when something was added or removed, so steps that change no hits cost no
        // repaint.
        if (!highlightsToAdd.isEmpty() || !highlightsToRemove.isEmpty()) {
            panel.getInteractionLayer().repaint();
        }
    }

    /**
     * Intersects the rectangle with the container's zoomed bounds, reusing result and
     * selectionParentBoundsRect. Parent 0..100 and marquee x 80 width 50 give x 80 and width
     * min(130,100) - 80 = 20; a marquee entirely outside the parent yields a negative width or
     * height.
     */
    private Rectangle2D crop(Rectangle2D original, JComponent boundingContainer, Rectangle2D result) {
        if (result == null) {
            result = new Rectangle2D.Double();
        }
        DesignableDelegate delegate = workspace.getItemDelegate(designable);
        selectionParentBoundsRect = delegate.getBounds(boundingContainer, interactionLayer, selectionParentBoundsRect);
        selectionParentBoundsRect = panel.zoom(selectionParentBoundsRect);
        double x = Math.max(selectionParentBoundsRect.getX(), original.getX());
        double y = Math.max(selectionParentBoundsRect.getY(), original.getY());
        double width = Math.min(original.getX() + original.getWidth(), selectionParentBoundsRect.getX() + selectionParentBoundsRect.getWidth()) - x;
        double height = Math.min(original.getY() + original.getHeight(), selectionParentBoundsRect.getY() + selectionParentBoundsRect.getHeight()) - y;
        result.setRect(x, y, width, height);
        return result;
    }

    /**
     * The drag rectangle's left edge stays at the start point while dragging right: start x 50
     * dragged to 90 gives r.x 50, so true; dragged to 20 gives r.x 20 < 50, so false.
     */
    private boolean ltr(Point start, Rectangle rect) {
        return start.x <= rect.x;
    }

    /**
     * Feedback exists only during a selection drag with a parent; Move and Idle return null.
     */
    public IHighlight getDragHighlight() {
        if (selectionParent != null) { //must set in start
            if (mode == DragMode.Marquee) {
                return windowMode ? windowMarqueeHighlight : windowCrossingMarqueeHighlight;
            } else if (mode == DragMode.Fence) {
                return fenceHighlight;
            }
        }
        return null;
    }

    /**
     * Copy-drag preview: red outlines of the moved items, drawn shifted by the accumulated offset,
     * which onDragEnd reads to place the copies.
     */
    private class CopyMoveHighlight implements IHighlight {
        Point2D originalLocation;
        Rectangle2D boundingRect;
        List<Rectangle2D> rects = new ArrayList<Rectangle2D>();
        double dx = 0., dy = 0.;

        /**
         * Snapshots each item's unzoomed bounds once, unions them into boundingRect and keeps its
         * top-left corner; toMove is non-empty in Move mode, as onDragStart asserts.
         */
        public CopyMoveHighlight(DesignableDelegate delegate, List<JComponent> toMove) {
            for (JComponent o : toMove) {
                Rectangle2D objectRect = delegate.getBounds(o, interactionLayer, null);
                rects.add(objectRect);
                if (boundingRect == null) {
                    boundingRect = new Rectangle2D.Double();
                    boundingRect.setRect(objectRect);
                } else {
                    boundingRect.add(objectRect);
                }
            }
            originalLocation = DrawingUtilities.location(boundingRect);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }

        public Rectangle2D getRectangle() {
            return boundingRect;
        }

        /**
         * Offsets accumulate: (3,0) then (2,1) gives dx 5 and dy 1, and boundingRect is placed at
         * its original corner plus those totals, keeping its size.
         */
        public void offset(double dx, double dy) {
            this.dx += dx;
            this.dy += dy;
            boundingRect.setRect(
                    originalLocation.getX() + this.dx,
                    originalLocation.getY() + this.dy,
                    boundingRect.getWidth(),
                    boundingRect.getHeight());
        }

        public double getOffsetX() {
            return dx;
        }

        public double getOffsetY() {
            return dy;
        }

        public boolean isZoomed() {
            return true;
        }

        /**
         * Outlines stay at their captured places; the graphics is translated by the zoomed offset,
         * the zoomed outlines are drawn, and the same translation is undone so later painting is
         * unaffected.
         */
        public void paint(DesignPanel panel, Graphics2D g) {
            g.setStroke(DrawingUtilities.THIN_LINE);
            g.translate(panel.zoom(dx), panel.zoom(dy));
            g.setColor(Color.RED);
            for (Rectangle2D rect : rects) {
                g.draw(panel.zoom(rect));
            }
            g.translate(panel.zoom(-dx), panel.zoom(-dy));
        }

    }

    /**
     * Fence stroke kept in view coordinates, which is why isZoomed is false and the hit test zooms
     * child shapes to meet it.
     */
    private class FenceSelectionHighlight implements IHighlight {

        GeneralPath path;
        Point lastPoint;

        FenceSelectionHighlight() {
            path = new GeneralPath();
        }

        void reset(Point startPoint) {
            path.reset();
            path.moveTo(startPoint.x, startPoint.y);
            lastPoint = startPoint;
        }

        /**
         * A vertex is added only once the pointer is at least 5 pixels from the last one kept, so
         * a slow drag does not flood the path; moving 3 pixels and then 3 more adds one vertex at
         * the second point, if that is 5 or more away.
         */
        void update(Point p) {
            if (DrawingUtilities.dist(lastPoint, p) >= 5) {
                path.lineTo(p.x, p.y);
                lastPoint = p;
            }
        }

        Shape getPath() {
            return path;
        }

        public Rectangle getRectangle() {
            return path.getBounds();
        }

        public boolean isZoomed() {
            return false;
        }

        /**
         * Antialiasing is switched on for the curve and the previous hint is restored afterwards,
         * leaving the graphics as it was found for other painting.
         */
        public void paint(DesignPanel panel, Graphics2D g) {

            Object oldHint = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            g.setRenderingHint(
                    RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);

            g.setColor(SELECTION_COLOR);
            g.setStroke(RectangularHighlight.THICK_LINE);
            g.draw(path);

            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldHint);
        }

        public Optional<String> getTooltip() {
            return Optional.absent();
        }
    }

    /**
     * Returns the shared marqueeRectangle, so each repaint shows the latest crop without copying
     * it.
     */
    private class WindowSelectionHighlight extends RectangularHighlight {
        WindowSelectionHighlight() {
            super(
                    null, false, SELECTION_COLOR,
                    THIN_LINE);
            fillColor = SELECTION_COLOR_FILL;
        }

        /**
         * Both marquee highlights use a fill pass count of 1 with the translucent selection fill
         * set in their constructors.
         */
        protected int getFillPassCount() {
            return 1;
        }

        public Rectangle2D getRectangle() {
            return marqueeRectangle;
        }
    }

    /**
     * Same as the window highlight except for a dashed outline, 6 on and 6 off, which marks
     * crossing mode.
     */
    private class WindowCrossingSelectionHighlight extends RectangularHighlight {
        WindowCrossingSelectionHighlight() {
            super(
                    null, false, SELECTION_COLOR,
                    new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[]{6, 6}, 0));
            fillColor = SELECTION_COLOR_FILL;
        }

        protected int getFillPassCount() {
            return 1;
        }

        public Rectangle2D getRectangle() {
            return marqueeRectangle;
        }
    }
}
