/*
 * Provides a base design tool that registers layout actions for z-ordering, quarter-turn rotation,
 * edge and center alignment, and row or stack arrangement, and defines nudge actions that move or
 * scale the selection in keyboard-sized steps. Each alignment, rotation and z-order action adds
 * itself to a shared list when it is constructed. After install, a listener recomputes the enabled
 * state of every action in that list whenever the selection or the workspace's designTime property
 * changes. The actions read the workspace selection and work in interaction-layer coordinates,
 * then move items in offsetting-parent coordinates through the delegate and report the pre-move
 * bounds with notifyObjectsMoved. Z-order changes are grouped by parent and recorded in an undo
 * action handed to UndoManager.
 */
package com.garvozo.ignition.designer.designable.tools;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.designable.DesignableDelegate;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.IGridSettings;
import com.garvozo.ignition.designer.designable.controls.AbstractSelectionControls;
import com.garvozo.ignition.designer.designable.controls.ScaleControls;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings({"CloneableClassInSecureContext"})
public abstract class AbstractLayoutTool extends AbstractDesignTool {

    // Keys under which the constructor registers the layout actions with addAction.
    public static final String MOVE_FORWARD = "move forward";
    public static final String MOVE_BACKWARD = "move backward";
    public static final String MOVE_TO_FRONT = "move to front";
    public static final String MOVE_TO_BACK = "move to back";

    public static final String ROTATE_RIGHT = "rotate right";
    public static final String ROTATE_LEFT = "rotate left";

    public static final String ALIGN_TOP = "align top";
    public static final String ALIGN_LEFT = "align left";
    public static final String ALIGN_BOTTOM = "align bottom";
    public static final String ALIGN_RIGHT = "align right";
    public static final String ALIGN_CENTERSH = "align centersh";
    public static final String ALIGN_CENTERSV = "align centersv";

    public static final String ALIGN_CENTER_VERTICAL = "align center vertical";
    public static final String ALIGN_CENTER_HORIZONTAL = "align center horizontal";

    public static final String ALIGN_AS_ROW = "align as row";
    public static final String ALIGN_AS_ROW_NORMALIZE = "align as row - normalize";
    public static final String ALIGN_AS_STACK = "align as stack";
    public static final String ALIGN_AS_STACK_NORMALIZE = "align as stack - normalize";

    // Filled by the constructors of the alignment, rotation and z-order actions, which add
    // themselves to the enclosing tool's list; nudge actions are not added, so their enabled state
    // is not managed here.
    private List<EnabledUpdateAction> enabledListenerActions = new ArrayList<>();


    /**
     * A standard constructor that automatically adds some standard actions associated with move control,
     * rotation, alignment, and z-ordering.
     */
    protected AbstractLayoutTool() {
        // The boolean picks the direction: true means forward or to the front, false means
        // backward or to the back.
        addAction(MOVE_FORWARD, new MoveUpOrDownAction(true, VectorIcons.get("send-forward")));
        addAction(MOVE_BACKWARD, new MoveUpOrDownAction(false, VectorIcons.get("send-backward")));
        addAction(MOVE_TO_FRONT, new MoveToTopOrBottomAction(true, VectorIcons.get("send-front")));
        addAction(MOVE_TO_BACK, new MoveToTopOrBottomAction(false, VectorIcons.get("send-back")));

        // Angles are in radians, so a positive quarter turn is registered as right and a negative
        // one as left.
        addAction(ROTATE_RIGHT, new Rotate90Action("Designable.RotateRight", VectorIcons.get("rotate-right"),
            Math.PI / 2));
        addAction(ROTATE_LEFT, new Rotate90Action("Designable.RotateLeft", VectorIcons.get("rotate-left"),
            -Math.PI / 2));

        // Each AlignEdge builds its bundle key from the edge and takes its icon from that edge.
        addAction(ALIGN_TOP, new AlignEdge(EdgeHandler.Edge.Top));
        addAction(ALIGN_LEFT, new AlignEdge(EdgeHandler.Edge.Left));
        addAction(ALIGN_BOTTOM, new AlignEdge(EdgeHandler.Edge.Bottom));
        addAction(ALIGN_RIGHT, new AlignEdge(EdgeHandler.Edge.Right));
        addAction(ALIGN_BOTTOM, new AlignEdge(EdgeHandler.Edge.Bottom));
        addAction(ALIGN_CENTERSH, new AlignEdge(EdgeHandler.Edge.CentersH));
        addAction(ALIGN_CENTERSV, new AlignEdge(EdgeHandler.Edge.CentersV));

        // The flag is true for horizontal centering along X and false for vertical centering along
        // Y.
        addAction(ALIGN_CENTER_VERTICAL, new CenterAction(false));
        addAction(ALIGN_CENTER_HORIZONTAL, new CenterAction(true));

        // The first flag chooses a row (true) or a stack (false); the second makes every item copy
        // the master's size.
        addAction(ALIGN_AS_ROW, new RowStackAction(true, false));
        addAction(ALIGN_AS_ROW_NORMALIZE, new RowStackAction(true, true));
        addAction(ALIGN_AS_STACK, new RowStackAction(false, false));
        addAction(ALIGN_AS_STACK_NORMALIZE, new RowStackAction(false, true));
    }



    // Implemented by actions whose enabled state follows the selection. evaluateEnabled may prune
    // the list it receives, so each caller must pass a list it is free to change.
    private interface EnabledUpdateAction {
        void setEnabled(boolean enabled);
        boolean evaluateEnabled(DesignableDelegate delegate, List<JComponent> selected);
    }

    // Makes sure the enabled listener is attached only once, even if install is called again.
    private boolean installed = false;

    // Both callbacks re-run evaluateEnabled. A selection event supplies the new selection, but a
    // designTime property change does not, so that path reads the current selection from the
    // workspace.
    private class EnabledListener extends DesignableWorkspaceAdapter implements PropertyChangeListener {

        @Override
        public void itemSelectionChanged(List<JComponent> newSelection) {
            evaluateEnabled(newSelection);
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            evaluateEnabled(workspace.getSelectedItems());
        }
    }

    @Override
    public void install(DesignPanel panel) {
        super.install(panel);
        // super.install runs on every call, and workspace is used straight after it; only the
        // listener registration is guarded.
        if( !installed ){
            EnabledListener enabledListener = new EnabledListener();

            workspace.addDesignableWorkspaceListener(enabledListener);
            workspace.addPropertyChangeListener("designTime", enabledListener);

            installed = true;
        }
    }

    /**
     * Convenience method for updating the enabled state of all layout controls.
     * @param newSelection new list of selected items on the panel
     */
    protected void evaluateEnabled(List<JComponent> newSelection) {
        // A single scratch list is refilled from newSelection before each action, because
        // alignment actions remove descendants from it and the next action must still see the
        // whole selection.
        List<JComponent> selected = new ArrayList<>(newSelection.size());

        // With no workspace, an empty selection or outside design time, every registered action is
        // disabled.
        if ((workspace != null) && !newSelection.isEmpty() && workspace.isDesignTime()) {

            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            for (EnabledUpdateAction action : enabledListenerActions) {
                selected.clear();
                selected.addAll(newSelection);
                action.setEnabled(action.evaluateEnabled(delegate, selected));
            }
        } else {
            for (EnabledUpdateAction action : enabledListenerActions) {
                action.setEnabled(false);
            }
        }
    }

    /**
     * Convenience method to remove any components from the list that have an ancestor in the list.
     * @param delegate a delegate
     * @param items the list of objects
     */
    static public void removeDescendents(DesignableDelegate delegate, List<JComponent> items) {

        // remove all items that have an ancestor also in the list
        Iterator<JComponent> iter = items.iterator();
        // The iterator's own remove is used so the list can shrink during the scan. For example,
        // selecting a container P, a button B inside P and an unrelated label L leaves [P, L].
        while (iter.hasNext()) {
            if (findAncestor(delegate, items, iter.next())) { iter.remove(); }
        }
    }

    // Walks up from the descendant's parent looking for any list member. A candidate with the same
    // parent is skipped, because a sibling cannot be an ancestor; this also skips the descendant
    // itself. The walk stops when getParent returns null.
    private static boolean findAncestor(DesignableDelegate delegate, List<JComponent> list, JComponent descendent) {
        for (JComponent o : list) {
            JComponent parent = delegate.getParent(descendent);
            if (parent == delegate.getParent(o)) { continue; }
            while (parent != null) {
                if (parent == o) { return true; }
                parent = delegate.getParent(parent);
            }
        }
        return false;
    }



    /** Provides a framework for making aligning actions that have multi/single and siblings-only functionality.
     * @see AlignEdge
     * @see CenterAction
     */
    protected abstract class AbstractAlignmentAction extends BaseAction implements EnabledUpdateAction {

        /**
         * Resolves the icon by name through IconUtil, then uses the Icon constructor.
         */
        protected AbstractAlignmentAction(String resourceBase, String icon) {
            this(resourceBase, IconUtil.getIcon(icon));
        }

        protected AbstractAlignmentAction(String resourceBase, Icon icon) {
            super(resourceBase, icon);

            // Registers this action in the enclosing tool's list. It starts disabled until the
            // first evaluation.
            enabledListenerActions.add(this);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {

            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            List<JComponent> items = workspace.getSelectedItems();

            // Nothing happens unless the delegate reports the whole selection as movable.
            if( !AbstractDesignTool.movable(delegate, items) ){ return; }

            // Prunes the selection list in place, so nested items are not moved twice: once on
            // their own and once with their ancestor. align may also reorder this list.
            removeDescendents(delegate, items);

            // don't fire if there is only one item and multi-align required
            if (items.size() == 1 && isMultiAlignment()) { return; }

            // don't fire if multiple items are selected and they aren't all siblings
            if (items.size() > 1 && isSiblingsOnly() && !componentsAreSiblings(delegate, items)) { return; }

            // At this point the list holds only top-level items that passed the single-item and
            // sibling checks.
            align(delegate, items);
        }

        /** does alignment */
        protected abstract void align(DesignableDelegate delegate, List<JComponent> items);

        @Override
        public boolean evaluateEnabled(DesignableDelegate delegate, List<JComponent> selected) {

            removeDescendents(delegate, selected);

            // A single item enables only actions where isMultiAlignment is false, such as
            // centering. Several items must all be movable and, for sibling-only actions, share
            // one parent.
            if (selected.size() <= 0) { return false; }
            if (selected.size() == 1) {
                return delegate.isMovable(selected.get(0)) && !isMultiAlignment();
            } else {
                for (JComponent o : selected) {
                    if (!delegate.isMovable(o)) { return false; }
                }
                if (isSiblingsOnly()) { return componentsAreSiblings(delegate, selected); }
                return true;
            }
        }

        /** @return <code>true</code> if more than one selected component need to be on the panel for this alignment to
         * take place. */
        protected boolean isMultiAlignment() { return true; }

        /** @return <code>true</code> if all target components must be siblings for this alignment to take place. */
        protected boolean isSiblingsOnly() { return false; }
    }

    // Parents are compared by identity against the first item's parent. An empty list gives false,
    // and a single item gives true.
    public static boolean componentsAreSiblings(DesignableDelegate delegate, List<JComponent> items) {
        boolean retVal = false;
        if (items.size() > 0) {
            JComponent parent = delegate.getParent(items.get(0));
            retVal = true;
            for (int i = 1; i < items.size(); i++) {
                if (delegate.getParent(items.get(i)) != parent) {
                    retVal = false;
                    break;
                }
            }
        }
        return retVal;
    }



    /** Converts the given bounds from interaction-layer-relative to offsetting-parent-relative. */

    public static Map<JComponent, Rectangle2D> convertBoundsToParent(Map<JComponent, Rectangle2D> originalBounds,
                                                                     JComponent interactionLayer,
                                                                     DesignableDelegate delegate) {
        // Subtracts the offsetting parent's origin from each rectangle. For example, an item at
        // (120, 80) in the layer, inside a parent at (100, 50), becomes (20, 30). Items with no
        // offsetting parent keep their layer coordinates.
        Map<JComponent, Rectangle2D> ret = new HashMap<>();
        for (Map.Entry<JComponent, Rectangle2D> entry : originalBounds.entrySet()) {
            JComponent obj = entry.getKey();
            JComponent parent = delegate.getOffsettingParent(obj);
            Rectangle2D rect = DrawingUtilities.copy(entry.getValue());
            if (parent != null) {
                Rectangle2D parentBounds = delegate.getBounds(parent, interactionLayer, null);
                rect.setRect(rect.getX() - parentBounds.getX(),
                    rect.getY() - parentBounds.getY(),
                    rect.getWidth(),
                    rect.getHeight());
            }
            ret.put(obj, rect);
        }
        return ret;
    }

    protected class AlignEdge extends AbstractAlignmentAction {

        /**
         * The edge that every item is aligned to.
         */
        EdgeHandler.Edge edge;

        protected AlignEdge(EdgeHandler.Edge edge) {
            super("Designable.Align" + edge, edge.getIcon());
            this.edge = edge;
        }

        /**
         * For edge alignment, items are sorted with the handler's compare so that the first item
         * becomes the master, whose edge position the others take. For center edges the sort is
         * skipped, so the master is the first item in selection order. The master is never moved.
         */
        protected void align(DesignableDelegate delegate, List<JComponent> items) {
            // Bounds are captured before any move, so notifyObjectsMoved receives the
            // pre-alignment state.
            Map<JComponent, Rectangle2D> originalBounds = getOriginalBounds(items);

            EdgeHandler handler = EdgeHandler.handler(edge);

            if (!edge.isCenter() ) {
                Collections.sort(items, new EdgeComparator(delegate, handler));
            }

            double masterPosition = handler.getPosition(delegate.getBounds(items.get(0), interactionLayer, null));
            Rectangle2D rect = null, parentRect = null;
            for (int i = 1; i < items.size(); i++) {
                // rect and parentRect are passed back into getBounds as its third argument on
                // later passes. The moved layer rectangle is then made relative to the item's
                // offsetting parent before its location is applied.
                rect = delegate.getBounds(items.get(i), interactionLayer, rect);
                handler.move(rect, masterPosition);

                JComponent parent = delegate.getOffsettingParent( items.get( i ) );
                parentRect = delegate.getBounds( parent, interactionLayer, parentRect );
                DrawingUtilities.makeRelative( rect, parentRect );
                delegate.moveObject(items.get(i), DrawingUtilities.location(rect));
            }
            delegate.notifyObjectsMoved(items, originalBounds);
        }

        /**
         * Orders items by the handler's edge position on their interaction-layer bounds; bounds
         * are fetched again for each comparison.
         */
        private class EdgeComparator implements Comparator<JComponent> {
            DesignableDelegate delegate;
            EdgeHandler edge;

            EdgeComparator(DesignableDelegate delegate, EdgeHandler handler) {
                this.delegate = delegate;
                edge = handler;
            }

            public int compare(JComponent o1, JComponent o2) {
                Rectangle2D r1 = delegate.getBounds(o1, interactionLayer, null);
                Rectangle2D r2 = delegate.getBounds(o2, interactionLayer, null);

                return edge.compare(edge.getPosition(r1), edge.getPosition(r2));
            }
        }
    }

    // Moves the union of the selected items so that it is centered inside the first item's
    // offsetting parent. Every item is shifted by the same amount, so their layout relative to
    // each other is kept. It works on a single item and requires siblings when several are
    // selected.
    protected class CenterAction extends AbstractAlignmentAction {
        boolean horizontal;

        protected CenterAction(boolean horizontal) {
            super("Designable.Align" + (horizontal ? "H" : "V") + "Center",
                "align_" + (horizontal ? "horizontal" : "vertical") + "_center");
            this.horizontal = horizontal;
        }

        protected void align(DesignableDelegate delegate, List<JComponent> items) {
            Map<JComponent, Rectangle2D> originalBounds = getOriginalBounds(items);

            Rectangle2D parentBounds = delegate.getBounds( delegate.getOffsettingParent( items.get( 0 ) ),
                                                           interactionLayer, null );

            // The union of all items' layer bounds is built up in outerBounds, which is passed as
            // the destination of Rectangle2D.union.
            Rectangle2D outerBounds = delegate.getBounds(items.get(0), interactionLayer, null);
            for (int i = 1; i < items.size(); i++) {
                Rectangle2D.union(outerBounds,
                    delegate.getBounds(items.get(i), interactionLayer, null),
                    outerBounds);
            }

            DrawingUtilities.makeRelative( outerBounds, parentBounds );

            // The union's parent-relative origin is saved before recentering, so the shift can be
            // computed as old origin minus new origin.
            Point2D.Double outerBoundsOrigin = DrawingUtilities.location(outerBounds);

            // Example: a parent 400 wide and a union 100 wide give a new x of 150. If the old
            // relative x was 30, each item's x changes by -(30 - 150), that is, it moves right by
            // 120.
            if (horizontal) {
                DrawingUtilities.setX( outerBounds,
                                       parentBounds.getWidth() / 2
                                           - outerBounds.getWidth() / 2 );
            } else {
                DrawingUtilities.setY( outerBounds,
                                       parentBounds.getHeight() / 2
                                           - outerBounds.getHeight() / 2 );
            }
            Rectangle2D.Double newRect = new Rectangle2D.Double();
            for (JComponent o : items) {
                // Only the centered axis has a nonzero shift, because setX or setY changes just
                // one coordinate of outerBounds; items keep their other coordinate.
                newRect.setRect( originalBounds.get(o) );
                newRect.x -= outerBoundsOrigin.x - outerBounds.getX();
                newRect.y -= outerBoundsOrigin.y - outerBounds.getY();
                delegate.moveObject( o, DrawingUtilities.location( newRect ) );
            }
            delegate.notifyObjectsMoved(items, originalBounds);
        }

        @Override
        protected boolean isMultiAlignment() { return false; }

        @Override
        protected boolean isSiblingsOnly() { return true; }
    }

    // The last padding entered. All RowStackAction instances of this tool share it; it fills the
    // prompt and is replaced by each valid entry.
    int pad = 5;

    protected class RowStackAction extends AbstractAlignmentAction {
        boolean row, normalize;

        /**
         * The bundle key and icon are chosen from the row and normalize flags.
         */
        protected RowStackAction(boolean row, final boolean normalize) {
            super("Designable.Align"
                + (row ? "Row" : "Stack")
                + (normalize ? "Normalize" : ""),
                VectorIcons.get("align-" + (row ? "row" : "column")));
            this.row = row;
            this.normalize = normalize;
        }

        @Override
        protected void align(DesignableDelegate delegate, List<JComponent> items) {

            // A blank reply, which StringUtils.isBlank also reports for null, cancels without
            // changes. Text that Integer.parseInt rejects shows an error and also cancels. Any
            // integer parseInt accepts, negatives included, is stored.
            String response = ErrorUtil.showInput("Padding between components:", pad + "");
            if (StringUtils.isBlank(response)) {
                return;
            } else {
                try {
                    pad = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                    ErrorUtil.showError("Bad input for padding.", e);
                    return;
                }
            }

            Map<JComponent, Rectangle2D> originalBounds = getOriginalBounds(items);

            // The item whose top-left corner is nearest the layer origin becomes the master and
            // keeps its place; the rest are laid out in order of that distance.
            Collections.sort(items, distanceToOrigin);

            JComponent master = items.get(0), parent = delegate.getOffsettingParent(master);
            Rectangle2D masterRect = delegate.getBounds(master, interactionLayer, null);
            Rectangle2D parentRect = delegate.getBounds( parent, interactionLayer, null );


            Rectangle2D.Double rect = new Rectangle2D.Double();
            double pos;
            // pos starts at the master's far edge and advances by each item's size plus pad.
            // Example: master x 10 and width 50 with pad 5 put the second item at 65; if that item
            // is 40 wide, pos becomes 105 and the third item starts at 110.
            if (row) { pos = masterRect.getX() + masterRect.getWidth(); }
            else { pos = masterRect.getY() + masterRect.getHeight(); }
            for (int i = 1; i < items.size(); i++) {
                JComponent item = items.get(i);
                // The cast requires getBounds to return a Rectangle2D.Double; the same rect is
                // passed back in on each pass.
                rect = (Rectangle2D.Double) delegate.getBounds(item, interactionLayer, rect);

                if (normalize) {
                    rect.height = masterRect.getHeight();
                    rect.width = masterRect.getWidth();
                }

                // A row aligns every item's top to the master's y; a stack aligns every item's
                // left edge to the master's x.
                if (row) {
                    rect.x = pos + pad;
                    rect.y = masterRect.getY();
                    pos += rect.width + pad;
                } else {
                    rect.x = masterRect.getX();
                    rect.y = pos + pad;
                    pos += rect.height + pad;
                }

                // Converts to parent coordinates using the master's offsetting parent for every
                // item, which relies on the siblings-only check giving all items one parent.
                rect.x -= parentRect.getX();
                rect.y -= parentRect.getY();

                // scaleObject is used instead of moveObject, so a normalized width and height are
                // applied along with the new position.
                delegate.scaleObject(item, rect);
            }
            delegate.notifyObjectsMoved(items, originalBounds);
        }

        @Override
        protected boolean isSiblingsOnly() { return true; }

        /**
         * Compares the distance from the point (0, 0) to each rectangle's top-left corner in layer
         * coordinates. The delegate is looked up again on each comparison.
         */
        private Comparator<JComponent> distanceToOrigin = new Comparator<JComponent>() {
            public int compare(JComponent o1, JComponent o2) {
                DesignableDelegate delegate = workspace.getItemDelegate(designable);
                Rectangle2D r1 = delegate.getBounds(o1, interactionLayer, null);
                Rectangle2D r2 = delegate.getBounds(o2, interactionLayer, null);
                java.awt.Point origin = new java.awt.Point(0, 0);
                Double d1 = DrawingUtilities.dist(origin, DrawingUtilities.location(r1));
                Double d2 = DrawingUtilities.dist(origin, DrawingUtilities.location(r2));
                return d1.compareTo(d2);
            }
        };
    }

    /**
     * A base class for defining nudging functionality.  The {@link #delegate()} method is provided for convenience.
     */
    protected abstract class AbstractNudgeAction extends AbstractAction {

        /**
         * When true, the alternate nudge distance from the grid settings is used instead of the
         * normal one.
         */
        boolean superAction;

        /**
         * Creates a new instance of this class.
         * @param name the name of the action
         * @param superAction whether this is a super action
         */
        protected AbstractNudgeAction(String name, boolean superAction) {
            super(name);
            this.superAction = superAction;
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            DesignableDelegate delegate = delegate();
            // Works on a new list, so pruning descendants leaves the workspace's selection list
            // untouched.
            List<JComponent> items = new ArrayList<>(workspace.getSelectedItems());
            SelectionTool.removeDescendents(delegate, items);

            if( !AbstractDesignTool.movable(delegate, items) ){ return; }

            IGridSettings gridSettings = workspace.getGridSettings();
            // The step is never less than the minor grid spacing when grid snap is on. For
            // example, minor spacing 10 and nudge distance 1 give 10. Without snap the step is at
            // least 1.
            int gridSpacing = 1;
            if (gridSettings.isGridSnap()) {
                gridSpacing = gridSettings.getGridMinorSpacing();
            }

            int nudgeSpacing = Math.max(gridSpacing,
                    superAction ? gridSettings.getAltNudgeDist() :
                            gridSettings.getNudgeDist());

            nudge(items, nudgeSpacing);
            // Clears the status bar text after the nudge.
            workspace.updateStatusBarText(null, 0);
        }

        protected DesignableDelegate delegate() { return workspace.getItemDelegate(designable); }

        /**
         * The int form always snaps to the panel grid. The double form rounds and snaps only when
         * grid snap is enabled, and otherwise returns the value unchanged.
         */
        protected int snap(int i) { return panel.snapGrid(i); }

        protected double snap(double d) {
            return workspace.getGridSettings().isGridSnap() ? snap(DrawingUtilities.round(d)) : d;
        }

        protected abstract void nudge(List<JComponent> items, int dist);
    }

    protected class MoveNudgeAction extends AbstractNudgeAction  {

        /**
         * Unit direction components, multiplied by the nudge distance.
         */
        int dx, dy;

        public MoveNudgeAction(String direction, int dx, int dy, boolean alt) {
            super("Nudge " + direction, alt);
            this.dx = dx;
            this.dy = dy;
        }

        @Override
        protected void nudge(List<JComponent> items, int dist) {
            Map<JComponent, Rectangle2D> originalPositions = getOriginalBounds(items);

            // When movement is restricted to parent bounds, every item is checked before any item
            // moves, so the whole selection either moves together or not at all.
            boolean restrict = workspace.restrictMovementToParentBounds();
            Point point = new Point();

            Rectangle2D bounds = null, parentBounds = null;

            boolean legal = true;

            // Check if any of the selected items would cross the boundary case
            if (restrict) {
                for (JComponent o : items) {

                    parentBounds = delegate().getBounds(delegate().getOffsettingParent(o),
                            interactionLayer, parentBounds);

                    bounds = delegate().getBounds(o, interactionLayer, bounds);

                    // An item already outside its parent does not block the nudge; only an item
                    // that is inside now and would leave blocks it.
                    boolean wasLegal = parentBounds.contains(bounds);

                    // The trial position is rounded and snapped through the panel grid, then
                    // written into the reused bounds rectangle.
                    point.x = snap( DrawingUtilities.round( bounds.getX() + dx * dist ) );
                    point.y = snap( DrawingUtilities.round( bounds.getY() + dy * dist ) );
                    DrawingUtilities.setLocation(bounds, point.x, point.y);

                    boolean wouldBeLegal = parentBounds.contains(bounds);

                    //If a component is at the edge and would cross the boundary by this nudge,
                    //do not perform any nudging at all.
                    if (!wouldBeLegal && wasLegal) {
                        legal = false;
                        break;
                    }

                }
            }

            // Each target is the snapped layer position minus the offsetting parent's origin. For
            // example, with snap off, x 47 nudged right by 10 inside a parent at x 20 moves to 37.
            if ( legal )  {
                for( JComponent o : items ) {
                    JComponent parent = delegate().getOffsettingParent( o );

                    parentBounds = delegate().getBounds( parent, interactionLayer, parentBounds );
                    bounds = delegate().getBounds( o, interactionLayer, bounds );
                    java.awt.geom.Point2D.Double moveTo = new java.awt.geom.Point2D.Double();
                    moveTo.x = snap( bounds.getX() + dx * dist ) - parentBounds.getX();
                    moveTo.y = snap( bounds.getY() + dy * dist ) - parentBounds.getY();

                    delegate().moveObject( o, moveTo );
                }

                // A single notification covers all items, using the positions captured before any
                // move.
                delegate().notifyObjectsMoved( items, originalPositions );
            }
        }
    }

    protected class ScaleNudgeAction extends AbstractNudgeAction {

        /**
         * side must be 1, 3, 5 or 7, meaning the top, right, bottom or left edge; dir is 1 to grow
         * and -1 to shrink.
         */
        private int side;
        private int dir;

        /**
         * State kept between calls so that quick repeats scale from the rectangle captured at the
         * start of the run instead of adding up rounding from each step.
         */
        private long lastNudgeTime = 0;
        private int count;
        private List<JComponent> lastNudgeItems = null;
        private Rectangle2D lastOriginalRectangle = null;
        private Map<JComponent, Rectangle2D> lastOriginalBounds = null;
        private Map<JComponent, Rectangle2D> lastScaledBounds = null;

        /**
         * Create a scale nudging action.
         * @param direction The name of the direction, used in the action name.
         * @param side The index of the side or corner in question.
         * @param dir The direction of scaling: 1 == out, -1 == in.
         * @param alt true if this is the alt nudge action, false otherwise.
         */
        public ScaleNudgeAction(String direction, int side, int dir, boolean alt) {
            super("Scale " + direction, alt);
            this.side = side;
            this.dir = dir;
        }

        @Override
        protected void nudge(List<JComponent> items, int dist) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);

            long now = System.currentTimeMillis();

            // *******************************************
            // Keep track of state
            // *******************************************

            Rectangle2D originalRectangle;
            Map<JComponent, Rectangle2D> originalBounds;
            Map<JComponent, Rectangle2D> scaledBounds;

            // A call within 65 ms of the last one, with an equal item list, reuses the original
            // rectangle and bounds maps and raises count. Otherwise a new run starts with count 1.
            // The stored list is the new copy built in actionPerformed.
            if ((now - lastNudgeTime < 65) && items.equals(lastNudgeItems)) {
                originalRectangle = lastOriginalRectangle;
                originalBounds = lastOriginalBounds;
                scaledBounds = lastScaledBounds;
                count++;
            } else {
                count = 1;

                lastNudgeItems = items;

                lastOriginalRectangle = originalRectangle  =
                        AbstractSelectionControls.getBoundingRect( panel, delegate, items, null );
                // Both maps start from the same layer bounds; originalBounds is kept for the
                // notification, and scaledBounds is passed to ScaleControls.scale.
                lastOriginalBounds = originalBounds =
                        new HashMap<>();
                lastScaledBounds = scaledBounds =
                        new HashMap<>();

                for ( JComponent o : items ) {
                    originalBounds.put(o, delegate.getBounds(o,
                            panel.getInteractionLayer(), null));
                    scaledBounds.put(o, delegate.getBounds(o,
                            panel.getInteractionLayer(), null));
                }
            }
            // Updated on every call, so a held key keeps the run going as long as each gap stays
            // under 65 ms.
            lastNudgeTime = now;

            // *******************************************
            // Perform Scaling
            // *******************************************

            Point anchor = new Point(), handle = new Point();

            // Integer corners and midpoints of the run's original bounding rectangle; these give
            // the anchor, the handle and the drag point.
            int x1, x2, y1, y2, mx, my;
            x1 = DrawingUtilities.round(originalRectangle.getMinX());
            y1 = DrawingUtilities.round(originalRectangle.getMinY());
            x2 = DrawingUtilities.round(originalRectangle.getMaxX());
            y2 = DrawingUtilities.round(originalRectangle.getMaxY());
            mx = DrawingUtilities.round(originalRectangle.getCenterX());
            my = DrawingUtilities.round(originalRectangle.getCenterY());
            Point n = new Point(mx, y1),
                    s = new Point(mx, y2),
                    e = new Point(x2, my),
                    w = new Point(x1, my),
                    drag;

            // The opposite edge's midpoint is the anchor, and the drag point is moved
            // dir*dist*count away from the handle. Example: y1 of 100 with dir 1, dist 5 and a
            // third repeat puts the drag at y 85, so the top edge ends 15 above where the run
            // began.
            switch (side) {
                case 1:
                    anchor = s;
                    handle = n;
                    drag = new Point(mx, y1 - dir*dist*count);
                    break;
                case 3:
                    anchor = w;
                    handle = e;
                    drag = new Point(x2 + dir*dist*count, my);
                    break;
                case 5:
                    anchor = n;
                    handle = s;
                    drag = new Point(mx, y2 + dir*dist*count);
                    break;
                case 7:
                    anchor = e;
                    handle = w;
                    drag = new Point(x1 - dir*dist*count, my);
                    break;
                // Corner indices and any other value are rejected.
                default:
                    throw new IllegalArgumentException("side: " + side);
            }

            // Scaling is kept inside the parent only when the items are siblings and the workspace
            // restricts movement to parent bounds.
            boolean siblings = componentsAreSiblings(delegate, items);
            boolean restrict = workspace.restrictMovementToParentBounds();

            ScaleControls.scale(panel, delegate, items, originalRectangle,
                    originalBounds, scaledBounds,
                    anchor, handle, drag, side,
                    siblings && restrict, false, false);

            // The stored bounds are in interaction-layer coordinates, so they are converted to
            // parent-relative bounds before notification. During a repeat run the same original
            // map is reported each time.
            delegate.notifyObjectsMoved(items, convertBoundsToParent(originalBounds,
                    interactionLayer, delegate));
        }
    }

    /** Performs rotational moves on a collection of components in the panel
     * by using the shared center of the combined selection rectangles as the 
     * meeting point for the angles.
     */
    protected class Rotate90Action extends BaseAction implements EnabledUpdateAction {
        /**
         * Rotation angle in radians, applied to every selected item.
         */
        private double angle;

        public Rotate90Action(String bundleKey, Icon icon, double angle) {
            super(bundleKey, icon);
            this.angle = angle;

            enabledListenerActions.add(this);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            List<JComponent> items = workspace.getSelectedItems();

            if(items.size() < 1) { return; }

            if( !AbstractDesignTool.movable(delegate, items) ){ return; }

            // The center is taken from the bounding rectangle of the selection, made relative to
            // the first item's parent. Example: a rectangle at (100, 100) of size 50×30 inside a
            // parent at (40, 20) gives the center (85, 95).
            Rectangle2D parentRect = delegate.getBounds( delegate.getParent( items.get( 0 ) ), interactionLayer,
                                                         null );
            Rectangle2D rect = AbstractSelectionControls.getBoundingRect( panel, delegate, items, null );
            DrawingUtilities.makeRelative( rect, parentRect );

            Point2D centerPoint = new Point2D.Double(rect.getCenterX(), rect.getCenterY());

            // Every item is rotated about the same point, followed by one notification for the
            // whole selection.
            for (JComponent o : items) {
                delegate.rotateObject(o, angle, centerPoint);
            }
            delegate.notifyObjectsRotated(items, angle, centerPoint);
        }

        @Override
        public boolean evaluateEnabled(DesignableDelegate delegate, List<JComponent> selected) {
            // Enabled only for a non-null, non-empty selection whose items are all rotate-capable
            // and share the first item's parent.
            boolean enabled = (selected != null) && (selected.size() > 0);

            if (enabled) {
                Object commonParent = delegate.getParent(selected.get(0));

                for (JComponent o : selected) {
                    enabled &= delegate.isRotateCapable(o);
                    enabled &= delegate.getParent(o) == commonParent;
                }
            }
            return enabled;
        }
    }

    // Base for stacking-order actions. The selection is split by parent, each group is sorted by
    // z-order, and each group is handed to doAction with its parent's child count.
    protected abstract class AbstractZOrderAction extends BaseAction implements EnabledUpdateAction {

        protected AbstractZOrderAction(String resourceBase, Icon icon) {
            super(resourceBase, icon);

            enabledListenerActions.add(this);
            setEnabled(false);
        }

        @Override
        public void actionPerformed(ActionEvent ae) {
            DesignableDelegate delegate = workspace.getItemDelegate(designable);
            List<JComponent> items = workspace.getSelectedItems();

            if( !AbstractDesignTool.movable( delegate, items ) ){ return; }

            // The selected items are grouped by parent. ArrayListMultimap returns lists from get,
            // which is what the raw List casts rely on.
            Multimap<JComponent, JComponent> grouping = ArrayListMultimap.create();

            for (JComponent o : items) { grouping.put(delegate.getParent(o), o); }

            for (JComponent o : grouping.keySet()) {
                // The sort direction comes from the subclass through reverseOrder.
                Collections.sort((List) grouping.get(o),
                        new ZOrderComparator(delegate, reverseOrder()));
            }

            for (JComponent o : grouping.keySet()) {
                List<JComponent> list = (List) grouping.get(o);
                JComponent parent = delegate.getParent(list.get(0));
                // The group's parent is found again from its first item, and that parent's child
                // count is passed on so a subclass can address the last position.
                doAction(delegate, list, delegate.getChildCount(parent));
            }
        }

        @Override
        public boolean evaluateEnabled(DesignableDelegate delegate, List<JComponent> selected) {
            // Enabled for any non-empty selection in which every item is movable. Mixed parents
            // are allowed because actionPerformed groups the items by parent.
            if( selected.size() > 0 ){
                for (JComponent o : selected) {
                    if( !delegate.isMovable( o ) ){ return false; }
                }
                return true;
            }
            return false;
        }

        /**
         * items come from a single parent, sorted by z-order; parentCount is that parent's number
         * of children.
         */
        abstract void doAction(DesignableDelegate delegate, List<JComponent> items, int parentCount);

        abstract boolean reverseOrder();
    }




    // Moves each item one step past the nearest sibling that overlaps it. Position 0 is the front,
    // as the move-to-front action uses it.
    protected class MoveUpOrDownAction extends AbstractZOrderAction {

        boolean up;

        public MoveUpOrDownAction(boolean up, Icon icon) {
            super("Designable.ZOrder." + (up ? "MoveForward" : "MoveBackward"), icon);
            this.up = up;
        }

        @Override
        void doAction(DesignableDelegate designableDelegate, List<JComponent> items, int parentCount) {
            final JComponent parent = designableDelegate.getParent(items.get(0));

            ZOrderChangeUndoAction undo = new ZOrderChangeUndoAction(designableDelegate);

            Rectangle2D oRect = null, sibRect = null;
            for (JComponent o : items) {
                // if we're up, we want nextPosition to be the maximum; if we're not up, we want it to be the min
                oRect = designableDelegate.getBounds(o, interactionLayer, oRect);
                int oPosition = ZOrderComparator.getZOrder(designableDelegate, o);
                int nextPosition = oPosition;

                Iterator<? extends JComponent> iter = designableDelegate.findChildren(parent);
                while (iter.hasNext()) {
                    JComponent sib = iter.next();
                    // Other selected items are skipped, so the selection does not leapfrog itself.
                    // Only siblings whose bounds intersect the item count.
                    if (items.contains(sib)) { continue; }
                    sibRect = designableDelegate.getBounds(sib, interactionLayer, sibRect);
                    int sibPosition = ZOrderComparator.getZOrder(designableDelegate, sib);

                    if (sibRect.intersects(oRect)) {
                        if ((up && (sibPosition < oPosition)) || (!up && (sibPosition > oPosition))) {
                            if (nextPosition == oPosition) {
                                nextPosition = sibPosition;
                            } else {
                                if (up) {
                                    nextPosition = Math.max(sibPosition, nextPosition);
                                } else {
                                    nextPosition = Math.min(sibPosition, nextPosition);
                                }
                            }
                        }
                    }
                }

                // An item with no overlapping sibling in the chosen direction keeps its position
                // and records no change.
                if (nextPosition != oPosition) {
                    designableDelegate.setZOrderPosition(o, nextPosition);
                    undo.addChange(o, oPosition, nextPosition);
                }
            }

            // One undo entry holds every change made for this parent group.
            UndoManager.getInstance().add(undo);
        }

        @Override
        boolean reverseOrder() { return !up; }
    }


    // Records z-order changes in the order they were applied. Each old position was read after the
    // earlier changes had already run, so undo replays old positions in reverse and execute
    // replays new positions forward.
    public static class ZOrderChangeUndoAction implements UndoManager.UndoAction {

        DesignableDelegate delegate;
        List<Change> changes;

        public ZOrderChangeUndoAction(DesignableDelegate designableDelegate) {
            this.delegate = designableDelegate;
            changes = new LinkedList<>();
        }

        public void addChange(JComponent item, int oldPosition, int newPosition) {
            changes.add(new Change(item, oldPosition, newPosition));
        }

        public String getDescription() {
            return BundleUtil.get().getString("Designable.ZOrder.Undo");
        }

        public boolean undo() {
            ListIterator<Change> iter = changes.listIterator(changes.size());
            while (iter.hasPrevious()) {
                Change c = iter.previous();
                delegate.setZOrderPosition(c.item, c.oldPosition);
            }
            return true;
        }

        public boolean execute() {
            ListIterator<Change> iter = changes.listIterator();
            while (iter.hasNext()) {
                Change c = iter.next();
                delegate.setZOrderPosition(c.item, c.newPosition);
            }
            return true;
        }

        public boolean isGroupSequenceIndependent() { return false; }

        /**
         * One item's position before and after a single z-order change.
         */
        private static class Change {
            JComponent item;
            int oldPosition;
            int newPosition;

            public Change(JComponent item, int oldPosition, int newPosition) {
                this.item = item;
                this.oldPosition = oldPosition;
                this.newPosition = newPosition;
            }
        }
    }


    // Sends every selected item to position 0 when top is set, otherwise to parentCount - 1. The
    // sort order from reverseOrder decides which selected item ends up at that extreme position.
    protected class MoveToTopOrBottomAction extends AbstractZOrderAction {
        boolean top;

        public MoveToTopOrBottomAction(boolean top, Icon icon) {
            super("Designable.ZOrder." + (top ? "MoveFront" : "MoveBack"), icon);
            this.top = top;
        }

        @Override
        void doAction(DesignableDelegate designableDelegate, List<JComponent> items, int parentCount) {
            ZOrderChangeUndoAction undo = new ZOrderChangeUndoAction(designableDelegate);

            for (JComponent o : items) {
                // The old position is read just before this item moves, after earlier items in the
                // loop have been placed, which is what the undo replay order expects.
                int oldPos = ZOrderComparator.getZOrder( designableDelegate, o );
                int newPos = top ? 0 : parentCount - 1;
                designableDelegate.setZOrderPosition( o, newPos );
                undo.addChange(o, oldPos, newPos);
            }

            UndoManager.getInstance().add(undo);
        }

        @Override
        boolean reverseOrder() { return top; }
    }
}
