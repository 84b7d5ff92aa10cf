/*
 * Hosts the block components of one BlockDiagramModel, keeps them in step with the model, and
 * draws the routed connectors between them along with a preview while a new connector is dragged.
 * A model change runs updateBlocks. Its revalidate makes BlockLayout place each block at its model
 * location and schedule updateConnections. That starts a ConnectionRoutingTask, which routes off
 * the event thread and then, in done(), swaps in the new ConnectionUI list, rebuilds a directed
 * block graph and marks which blocks the model's root reaches. The graph then drives highlighting
 * of the paths from the root to the single selected block. Adding a connector takes three calls in
 * order, beginAddingConnector, updateAddingConnector and finishAddingConnector, which share the
 * adding* fields.
 */
package com.garvozo.ignition.designer.blockandconnector;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.IgnitionSwingUtilities;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.designer.UndoManager;
import com.garvozo.ignition.designer.blockandconnector.model.AnchorPoint;
import com.garvozo.ignition.designer.blockandconnector.model.Block;
import com.garvozo.ignition.designer.blockandconnector.model.BlockDiagramModel;
import com.garvozo.ignition.designer.blockandconnector.model.BlockListener;
import com.garvozo.ignition.designer.blockandconnector.model.Connection;
import com.garvozo.ignition.designer.blockandconnector.model.ConnectionPainter;
import com.garvozo.ignition.designer.blockandconnector.routing.EdgeRouter;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoAddConnection;
import com.garvozo.ignition.designer.blockandconnector.undo.UndoDeleteConnection;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceAdapter;
import com.garvozo.ignition.designer.designable.DesignableWorkspaceListener;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jgrapht.Graphs;
import org.jgrapht.alg.shortestpath.DijkstraShortestPath;
import org.jgrapht.graph.DefaultDirectedGraph;
import org.jgrapht.traverse.BreadthFirstIterator;

/**
 * A JPanel that contains all of the Designable children of the editor, and handles drawing the connectors between
 * them. This could be added to a ScrollPane to support a large number of blocks in the workspace.
 */
public class BlockDesignableContainer extends JPanel implements DesignableContainer {

    // This stroke is used to provide a dashed (broken) line effect for new connections being added.
    private static final BasicStroke NEW_CONNECTOR_DASH = new BasicStroke(
        2,
        BasicStroke.CAP_BUTT,
        BasicStroke.JOIN_MITER,
        4,
        new float[]{5, 5},
        0);

    /**
     * Colour of the dashed preview connector drawn in paintChildren while a connection is being
     * dragged.
     */
    public static final Color ORANGE = new Color(247, 144, 30);

    protected AbstractBlockWorkspace workspace;
    protected BlockDiagramModel model;
    protected EdgeRouter edgeRouter;
    protected ConnectionPainter connectionPainter;
    /**
     * One component per block id. updateBlocks keeps its key set equal to the model's block ids,
     * and graph vertices and selection highlighting are looked up through it.
     */
    private final Map<UUID, BlockComponent> blockComponents = new HashMap<>();
    /**
     * Routed connectors that are painted and hit-tested. The list is cleared when a routing pass
     * starts and replaced as a whole in ConnectionRoutingTask.done, so it is empty while a pass is
     * running.
     */
    private List<ConnectionUI> connections = new ArrayList<>();
    /**
     * Block-to-block graph rebuilt after each routing pass. It stays null until the first pass
     * finishes, which updateSelectedPath checks before using it.
     */
    private DefaultDirectedGraph<UUID, Edge> graph;
    /**
     * Edges on the highlighted root-to-selection paths. It is kept non-null, as an empty set
     * rather than null, so the deselect loop in setSelectedEdges can iterate it directly.
     */
    private Set<Edge> selectedEdges = Collections.emptySet();
    /**
     * Drag state for adding a connector: the start anchor, the candidate end anchor (null when no
     * compatible anchor is under the cursor) and the raw cursor point. finishAddingConnector
     * resets all three.
     */
    private AnchorPoint addingStartAnchor = null;
    private AnchorPoint addingEndAnchor = null;
    private Point addingEndPoint = null;
    private Connection selectedConnection = null;
    private Connection hoverConnection = null;
    /**
     * Read once per instance: only the exact string true in the EdgeRouter.DebugPaint system
     * property turns on debug painting.
     */
    private boolean debug = "true".equals(System.getProperty("EdgeRouter.DebugPaint"));

    private static final LoggerEx log = LogUtil.getLogger("BlockDiagramDesigner");

    public BlockDesignableContainer(
        AbstractBlockWorkspace workspace,
        BlockDiagramModel model,
        EdgeRouter edgeRouter,
        ConnectionPainter connectionPainter
    ) {
        // BlockLayout is an inner class that needs this, so it cannot be created inside the super
        // call, and the null layout is replaced straight away. Instance field initializers such as
        // modelListener, updateConnectionsLater and routingSemaphore have already run at this
        // point, so setModel can use them.
        super(null);
        setLayout(new BlockLayout());
        this.workspace = workspace;
        this.edgeRouter = edgeRouter;
        this.connectionPainter = connectionPainter;
        setModel(model);
        setBackground(Color.WHITE);
        // BlockLayout reports the container's current size as both its preferred and minimum size,
        // so this model size is what an enclosing scroll pane sees.
        setSize(model.getDiagramSize());
        setName(model.getDiagramName());
        // Selection changes in the workspace recompute the highlighted path. onClose removes this
        // listener again.
        workspace.addDesignableWorkspaceListener(selectionListener);
    }

    /**
     * Runs on every model change. updateBlocks comes last because its revalidate re-lays out the
     * blocks and, through BlockLayout, schedules re-routing using the refreshed size.
     */
    private ChangeListener modelListener = new ChangeListener() {
        @Override
        public void stateChanged(ChangeEvent e) {
            // update the name and size, and sync the block components with the model
            setName(model.getDiagramName());
            setSize(model.getDiagramSize());
            updateBlocks();
        }
    };

    private final DesignableWorkspaceListener selectionListener = new DesignableWorkspaceAdapter() {
        @Override
        public void itemSelectionChanged(List<JComponent> newSelection) {
            updateSelectedPath();
        }
    };

    /**
     * Detaches from the workspace so its selection changes no longer call updateSelectedPath on
     * this container.
     */
    public void onClose() {
        workspace.removeDesignableWorkspaceListener(selectionListener);
    }

    /**
     * Fires a selectedConnection property change with the old and new values, then repaints so
     * paintChildren draws the new connection highlighted.
     */
    public void setSelectedConnection(Connection selectedConnection) {
        Connection old = this.selectedConnection;
        this.selectedConnection = selectedConnection;
        firePropertyChange("selectedConnection", old, selectedConnection);
        repaint();
    }

    public Connection getSelectedConnection() {
        return selectedConnection;
    }

    /**
     * Unlike setSelectedConnection, this fires no property change. It only repaints so the hover
     * state is drawn.
     */
    public void setHoverConnection(Connection hoverConnection) {
        this.hoverConnection = hoverConnection;
        repaint();
    }

    public Connection getHoverConnection() {
        return hoverConnection;
    }

    /**
     * First step in user-based "adding" of a connector. Method called by AbstractBlockWorkspace when mouse button down occurs on an anchor.
     * Starts painting dashed connector line from block anchor, to cursor.
     *
     * @param start - the anchor point to be added - the origin of the connection.
     * @param end   - the current mouse cursor point to display the line end at.
     */
    public void beginAddingConnector(AnchorPoint start, Point end) {
        // addingEndAnchor is not touched here. updateAddingConnector sets it and
        // finishAddingConnector clears it.
        addingStartAnchor = start;
        addingEndPoint = end;
        repaint();
    }

    /**
     * Returns the connection of the first ConnectionUI, in routing order, whose widened route
     * contains the point, or null if none does. It finds nothing while a routing pass is running,
     * because connections is empty then.
     */
    public Connection findConnection(int x, int y) {
        for (ConnectionUI connection : connections) {
            if (connection.hitTest(x, y)) {
                return connection.getConnection();
            }
        }
        return null;
    }

    /**
     * Second step in user-based "adding" of a connector. Method called by AbstractBlockWorkspace when mouse drag occurs and addingStartAnchor has been set.
     * Continues painting dashed connector line from block anchor, to cursor.
     * Needs to take into account other pins and determine if this is a good anchor or not, and highlight appropriately.
     *
     * @param end - the current mouse cursor point to display the line end at.
     */
    public void updateAddingConnector(Point end) {
        addingEndPoint = end;
        // Anchor lookup uses block-local coordinates. With the block at (100, 40) and the cursor
        // at (130, 55), it asks for the anchor at (30, 15). If none is hit, it falls back to the
        // block's default drop anchor for this start.
        BlockComponent bc = findBlockComponent(end);
        if (addingStartAnchor != null && bc != null) {
            addingEndAnchor = bc.findAnchor(end.x - bc.getX(), end.y - bc.getY());
            if (addingEndAnchor == null) {
                addingEndAnchor = bc.getBlock().getDefaultDropAnchor(addingStartAnchor);
            }
            // These two checks enforce direction pairing: an origin start needs a terminus end,
            // and a terminus start needs an origin end. Any other candidate is dropped, so an
            // origin dragged onto an anchor that is not a terminus leaves addingEndAnchor null.
            if (addingEndAnchor != null && addingStartAnchor.isConnectorOrigin() && !addingEndAnchor.isConnectorTerminus()) {
                addingEndAnchor = null;
            }
            if (addingEndAnchor != null && addingStartAnchor.isConnectorTerminus() && !addingEndAnchor.isConnectorOrigin()) {
                addingEndAnchor = null;
            }
        } else {
            // If the cursor is not over a block, or no drag is in progress, there is no end
            // anchor, so the preview follows the raw cursor point.
            addingEndAnchor = null;
        }

        repaint();
    }

    /**
     * Last step in user-based "adding" of a connector. Method called by AbstractBlockWorkspace when mouse button up occurs.
     * Figures out where to add the connector, and what to do with the addingStartAnchor.
     * Based on mouse position, this possibly shows the "end connector" menu to allow the user to add a block to the workspace.
     *
     * @param end - the current point - could be used for menu placement, etc.
     */
    public void finishAddingConnector(Point end) {
        // A drag that was never begun does nothing here except reset state.
        if (addingStartAnchor != null) {
            if (addingEndAnchor != null) {
                // add connecting origin->terminus
                if (addingStartAnchor.isConnectorOrigin() && addingEndAnchor.isConnectorTerminus()) {
                    addConnection(addingStartAnchor, addingEndAnchor);
                } else if (addingStartAnchor.isConnectorTerminus() && addingEndAnchor.isConnectorOrigin()) {
                    // swap origin & terminus (ie addingStart was a terminus)
                    addConnection(addingEndAnchor, addingStartAnchor);
                }
            } else if (addingStartAnchor.isConnectorOrigin()) {
                // show menu popup to allow add block to end of connection
                JPopupMenu menu = workspace.createConnectorEndMenu(getModel(), addingStartAnchor, end);
                // createConnectorEndMenu may return null, in which case the drop just ends. A
                // terminus start dropped where no anchor is found gets no menu at all.
                if (menu != null) {
                    menu.show(this, end.x, end.y);
                }
            }
        }
        // The reset runs on every path, so the next press starts clean and the preview disappears
        // on the repaint.
        addingStartAnchor = null;
        addingEndAnchor = null;
        addingEndPoint = null;
        repaint();
    }

    /**
     * The undo entry is recorded only after model.addConnection returns. Any exception from the
     * model is shown as a warning with its message, and the undo history is left unchanged.
     */
    public void addConnection(AnchorPoint origin, AnchorPoint terminus) {
        if (origin.isConnectorOrigin() && terminus.isConnectorTerminus()) {
            try {
                model.addConnection(origin, terminus);
                UndoManager.getInstance().add(new UndoAddConnection(this, origin, terminus));
            } catch (Exception ex) {
                ErrorUtil.showWarning(ex.getMessage());
            }
        } else {
            ErrorUtil.showWarning("Pins cannot be attached");
        }
    }

    /**
     * The routed connectors are cleared before the model deletes the block, so nothing is drawn or
     * hit-tested until the next routing pass refills the list.
     */
    public void deleteBlock(Block block) {
        connections.clear();
        model.deleteBlock(block);
    }

    /**
     * The model deletion comes first, and the undo entry is then recorded from the same origin and
     * terminus.
     */
    public void deleteConnection(Connection connection) {
        model.deleteConnection(connection.getOrigin(), connection.getTerminus());
        UndoManager.getInstance().add(new UndoDeleteConnection(this, connection.getOrigin(), connection.getTerminus()));
    }

    public BlockDiagramModel getModel() {
        return model;
    }

    /**
     * On the first call, from the constructor, there is no previous model. Only later calls remove
     * the old components and the old model's listener.
     */
    public void setModel(BlockDiagramModel model) {
        if (this.model != null) {
            removeAll();
            this.model.removeChangeListener(modelListener);
        }
        this.model = model;
        this.model.addChangeListener(modelListener);
        // Both caches are emptied so updateBlocks builds a component for every block of the new
        // model. Routing is also scheduled directly rather than left to the layout pass.
        connections.clear();
        blockComponents.clear();
        updateBlocks();
        EDTUtil.coalescingInvokeLater(updateConnectionsLater);
    }

    @Override
    public ResourcePath getResourcePath() {
        return model.getResourcePath();
    }

    //Keep the layout manager informed of added and removed components
    @Override
    public Component add(Component comp) {
        // Container.add(Component) passes no string constraint, so a plain LayoutManager would not
        // otherwise be told about the component. Calling it here lets BlockLayout attach its move
        // listener.
        getLayout().addLayoutComponent(null, comp);
        return super.add(comp);
    }

    @Override
    public void remove(Component comp) {
        // BlockLayout detaches its move listener from the block before the component leaves the
        // container.
        getLayout().removeLayoutComponent(comp);
        super.remove(comp);
    }

    public BlockComponent findBlockComponent(Point point) {
        // findComponentAt returns the deepest child under the point, which may be a part inside a
        // block. The enclosing BlockComponent is therefore looked up from it.
        Component c = findComponentAt(point);
        return IgnitionSwingUtilities.getAncestorOfClass(BlockComponent.class, c);
    }

    public BlockComponent findBlockComponent(UUID id) {
        return blockComponents.get(id);
    }

    /**
     * Builds the component for a block and lets the block install its own UI on it before the
     * component is added.
     */
    protected BlockComponent newBlockComponent(Block block) {
        BlockComponent ui = new BlockComponent(block);
        block.initUI(ui);
        return ui;
    }

    /**
     * Works in two passes. First, every model block without a component gets one, and all model
     * ids are recorded. Then any component whose id is no longer in the model is removed. For
     * example, with model ids {A, B} and components for {B, C}, A is added and C is removed.
     */
    private void updateBlocks() { //Compare model and UI sets of blocks
        Set<UUID> ids = new HashSet<>();

        // Add missing UIs
        for (Block block : model.getBlocks()) {
            UUID id = block.getId();
            ids.add(id);
            if (!blockComponents.containsKey(id)) {
                BlockComponent ui = newBlockComponent(block);
                //Revalidate when the block's UI changes
                block.addBlockListener(blockStructureListener);
                blockComponents.put(id, ui);
                add(ui);
            }
        }

        // Remove unknown UIs
        Iterator<Map.Entry<UUID, BlockComponent>> iter = blockComponents.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<UUID, BlockComponent> entry = iter.next();
            if (!ids.contains(entry.getKey())) {
                remove(entry.getValue());
                iter.remove();
            }
        }
        // revalidate leads to BlockLayout.layoutContainer, which positions the blocks and
        // schedules a re-route.
        revalidate();
    }

    //Coalesced on the EDT to limit how often connections are re-routed
    private Runnable updateConnectionsLater = EDTUtil.memoize(this::updateConnections);

    //When a block's UI changes : revalidate, which re-lays out the blocks and re-routes the connectors
    private BlockListener blockStructureListener = new BlockListener() {
        @Override
        public void blockUIChanged(Block block) {
            // A change to a block's UI can change its preferred size, which layoutContainer uses
            // for the block's bounds.
            revalidate();
        }

        @Override
        public void blockMoved(Block block) {

        }
    };

    private void updateConnections() {
        // The semaphore allows one routing task at a time and is released in that task's done().
        // If a task is still running, the update is rescheduled instead of blocking the event
        // thread, so a later pass still routes with the newest bounds.
        if (routingSemaphore.tryAcquire()) { // non blocking
            connections.clear();
            // Bounds are gathered here on the event thread and handed to the worker together with
            // the model's connections.
            new ConnectionRoutingTask(gatherBlockBounds(), model.getConnections()).execute();
        } else {
            // try again in a bit
            EDTUtil.coalescingInvokeLater(updateConnectionsLater);
        }
    }

    /**
     * One permit, held from the start of a routing task until its done() finishes, whether routing
     * succeeded or failed.
     */
    private Semaphore routingSemaphore = new Semaphore(1);

    /**
     * Routes the connections off the event thread, then publishes the result and rebuilds the
     * block graph back on the event thread in done().
     */
    private class ConnectionRoutingTask extends SwingWorker<List<ConnectionUI>, Void> {
        Map<UUID, Rectangle> blockBounds;
        Collection<Connection> connections;

        public ConnectionRoutingTask(Map<UUID, Rectangle> blockBounds, Collection<Connection> connections) {
            this.blockBounds = blockBounds;
            // The connections are copied so later model changes do not alter the list being
            // routed.
            this.connections = new ArrayList<>(connections);
        }

        @Override
        protected List<ConnectionUI> doInBackground() throws Exception {
            edgeRouter.setup(blockBounds);
            // Routes are paired with the copied connections by position: the route at index i
            // belongs to the i-th connection.
            List<Path2D> routes = edgeRouter.routeAll(connections);
            List<ConnectionUI> uis = new ArrayList<>(connections.size());
            int index = 0;
            for (Connection connection : connections) {
                Path2D route = routes.get(index++);
                uis.add(new ConnectionUI(connection, route));
            }
            return uis;
        }

        @Override
        protected void done() {
            try {
                // get() rethrows any exception from doInBackground, and the catch below logs it.
                List<ConnectionUI> uis = get();
                if (uis == null) {
                    // This early return still runs the finally block, so the selection is
                    // refreshed and the semaphore is released.
                    return;
                }
                // this is set when the task is complete --but doubtful we need to synchronize access as this
                // is complete and no one else will read or write to "connections" except for here.
                BlockDesignableContainer.this.connections = uis;
                // An unweighted graph with no vertex or edge suppliers, so each Edge object is
                // passed in explicitly. It gets one vertex per block component.
                graph = new DefaultDirectedGraph<>(null, null, false);
                for (UUID id : blockComponents.keySet()) {
                    graph.addVertex(id);
                }
                // Here connections is the task's own copied list, which shadows the container's
                // field. DefaultDirectedGraph keeps at most one edge per ordered pair of blocks,
                // so a second connection between the same two blocks adds no new edge.
                for (Connection connection : connections) {
                    UUID source = connection.getOrigin().getBlock().getId();
                    UUID target = connection.getTerminus().getBlock().getId();
                    graph.addEdge(source, target, new Edge(source, target));
                }

                //Determine which blocks are connected to root
                if (model.getConnectedSetRoot() != null) {
                    Set<UUID> connected = new HashSet<>();

                    // Breadth-first search follows edges in their direction, so only blocks
                    // downstream of the root are marked connected, and every other component is
                    // marked not connected.
                    BreadthFirstIterator<UUID, Edge> bfs = new BreadthFirstIterator<>(graph, model.getConnectedSetRoot());
                    while (bfs.hasNext()) {
                        connected.add(bfs.next());
                    }

                    for (Map.Entry<UUID, BlockComponent> entry : blockComponents.entrySet()) {
                        entry.getValue().setConnected(connected.contains(entry.getKey()));
                    }
                }
            } catch (Exception ex) {
                // Failures in routing or in building the graph are logged, and the finally block
                // still refreshes the selection and frees the semaphore for the next pass.
                log.warn("Error while routing connections", ex);
            } finally {
                updateSelectedPath();
                repaint();
                routingSemaphore.release();
            }
        }
    }

    private boolean pathExists(UUID from, UUID to) {
        // A block counts as reachable from itself. Otherwise, Dijkstra's search returns null when
        // no directed path exists.
        return from.equals(to) || DijkstraShortestPath.findPathBetween(graph, from, to) != null;
    }

    /**
     * Highlights the edges that lie on any directed path from the root to the single selected
     * block. It walks backwards from the selection through predecessors, keeping only those the
     * root can reach. For example, with R->A->S, R->B->S and C->S where nothing reaches C,
     * selecting S highlights R->A, A->S, R->B and B->S, and leaves out C->S.
     */
    private void updateSelectedPath() {
        List<JComponent> newSelection = workspace.getSelectedItems();

        UUID first = model.getConnectedSetRoot();

        // Highlighting needs a built graph, a root, and exactly one selected item that is a
        // BlockComponent. Anything else clears the highlight.
        if (graph != null && first != null && newSelection.size() == 1 && newSelection.get(0) instanceof BlockComponent) { //selected item is a block component
            BlockComponent block = (BlockComponent) newSelection.get(0);

            UUID last = block.getBlock().getId();

            Set<Edge> edges = new HashSet<>();

            // A selected block that is not a vertex of the last built graph, or that the root
            // cannot reach, yields no edges.
            if (graph.containsVertex(last) && pathExists(first, last)) {
                LinkedList<UUID> toProcess = new LinkedList<>();
                Set<UUID> processedVertices = new HashSet<>();
                toProcess.add(last);

                while (toProcess.size() > 0) {
                    UUID v = toProcess.poll();
                    // processedVertices stops a vertex from being expanded twice when it lies on
                    // several paths or in a cycle.
                    if (!processedVertices.contains(v)) {
                        processedVertices.add(v);
                        for (UUID predecessor : Graphs.predecessorListOf(graph, v)) {
                            if (pathExists(first, predecessor)) {
                                edges.add(new Edge(predecessor, v));
                                toProcess.add(predecessor);
                            }
                        }
                    }
                }
            }
            // Adds a marker edge with a null source so the root block is selected too, including
            // when the root itself is the selection. The marker's null end matches no component in
            // select.
            if (!edges.isEmpty() || first.equals(last)) { // edge to start, if connected to root
                edges.add(new Edge(null, first));
            }

            setSelectedEdges(edges);

        } else {
            setSelectedEdges(null);
        }
    }

    /**
     * Only acts when the set changes. Every block in the old set is deselected first and then
     * every block in the new set is selected, so a block present in both ends up selected. A null
     * argument means no highlight and is stored as an empty set.
     */
    private void setSelectedEdges(Set<Edge> newSet) {

        if (!TypeUtilities.equals(selectedEdges, newSet)) {
            for (Edge edge : selectedEdges) {
                select(edge.source, false);
                select(edge.target, false);
            }

            if (newSet != null) {
                for (Edge edge : newSet) {
                    select(edge.source, true);
                    select(edge.target, true);
                }
                selectedEdges = newSet;
            } else {
                selectedEdges = Collections.emptySet();
            }
        }
    }

    private void select(UUID uuid, boolean selected) {
        // Ids with no component, including the null source of the root marker, are ignored because
        // the HashMap lookup returns null for them.
        BlockComponent c = blockComponents.get(uuid);
        if (c != null) {
            c.setSelected(selected);
        }
    }

    @Override
    protected void paintChildren(Graphics graphics) {
        // Connectors are drawn after the children so they lie on top of the blocks. A copy of the
        // Graphics is used so stroke, hints and translation do not leak, and the finally block
        // disposes it.
        super.paintChildren(graphics);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

            //When "adding" a connection : paint a highlight to indicate whether valid/invalid connection
            if (addingStartAnchor != null && addingEndPoint != null) {
                // During a drag, the router is set up from the current bounds on every paint so
                // the preview routes around blocks at their present positions.
                edgeRouter.setup(gatherBlockBounds());
                Path2D path;
                if (addingEndAnchor != null) {
                    path = edgeRouter.route(addingStartAnchor, addingEndAnchor);
                } else {
                    //If dragged to a position that doesn't yet have a block component OR isn't an anchor : fallback to mouse position
                    path = edgeRouter.route(addingStartAnchor, addingEndPoint);
                }

                if (path != null) {
                    g.setStroke(NEW_CONNECTOR_DASH);
                    g.setColor(BlockDesignableContainer.ORANGE);
                    g.draw(path);
                }
                // A compatible end anchor that the model rejects gets a red circle with a slash at
                // the anchor, drawn in block coordinates via translate. For an anchor at (10, 20),
                // the circle's box spans x 5 to 21 and y 11 to 27, and the slash runs from (7, 25)
                // to (18, 14). The translate is undone afterwards.
                if (addingEndAnchor != null && !model.isConnectionValid(addingStartAnchor, addingEndAnchor)) {
                    g.setStroke(DrawingUtilities.THICK_LINE);
                    g.setColor(Color.RED);
                    Point location = addingEndAnchor.getBlock().getLocation();
                    g.translate(location.x, location.y);
                    Point pt = addingEndAnchor.getAnchor();
                    g.drawOval(pt.x - 5, pt.y - 9, 16, 16);
                    g.drawLine(pt.x - 3, pt.y + 5, pt.x + 8, pt.y - 6);
                    g.translate(-location.x, -location.y);
                }
            }

            // Paint the existing connector lines --note we use ConnectionPainter at this point
            for (ConnectionUI con : connections) {
                AnchorPoint origin = con.getConnection().getOrigin();
                AnchorPoint terminus = con.getConnection().getTerminus();
                // A connection is drawn highlighted if its pair of blocks is on the selected path
                // or it is the selected connection. The hover state is passed separately.
                if (origin != null && terminus != null) {
                    Edge e = new Edge
                        (con.getConnection().getOrigin().getBlock().getId(), con.getConnection().getTerminus().getBlock().getId());
                    connectionPainter.paintConnection(g, con.getConnection(), con.getRoute(),
                        selectedEdges.contains(e) || con.getConnection().equals(selectedConnection),
                        con.getConnection().equals(hoverConnection));
                }
            }
            // Debug painting also marks each anchor of the first selected block with a 3x3 square
            // and outlines its hot spot, both shifted from block coordinates to container
            // coordinates.
            if (debug) {
                edgeRouter.paintDebug(g);
                if (workspace.getSelectedItemsCount() > 0 && workspace.getSelectedItems().get(0) instanceof BlockComponent) {
                    g.setColor(Color.RED);
                    g.setStroke(DrawingUtilities.THIN_LINE);
                    for (AnchorPoint ap : ((BlockComponent) workspace.getSelectedItems().get(0)).getBlock().getAnchorPoints()) {
                        Point pt = ap.getAnchor();
                        g.fillRect(pt.x + ap.getBlock().getLocation().x - 1, pt.y + ap.getBlock().getLocation().y - 1, 3, 3);
                        Rectangle r = (Rectangle) ap.getHotSpot();
                        g.drawRect(r.x + ap.getBlock().getLocation().x, r.y + ap.getBlock().getLocation().y, r.width, r.height);
                    }
                }
            }
        } finally {
            g.dispose();
        }
    }

    /**
     * Pairs a connection with its route and a widened shape used for hit testing.
     */
    private static class ConnectionUI {
        /**
         * Stroking the route at width 10 gives a hit area reaching 5 pixels on either side of the
         * line. The shape is built once, in the constructor.
         */
        private static final Stroke THICK = new BasicStroke(10);
        private Connection connection;
        private Path2D route;
        private Shape hitTestPath;

        ConnectionUI(Connection connection, Path2D route) {
            this.connection = connection;
            this.route = route;
            this.hitTestPath = THICK.createStrokedShape(route);
        }

        public Path2D getRoute() {
            return route;
        }

        public boolean hitTest(int x, int y) {
            return hitTestPath.contains(x, y);
        }

        public Connection getConnection() {
            return connection;
        }
    }

    // Generates the block bounds map for routing, from all child components of type BlockComponent
    private Map<UUID, Rectangle> gatherBlockBounds() {
        // Bounds are in this container's coordinates and keyed by block id. Children that are not
        // blocks are skipped.
        Map<UUID, Rectangle> map = new HashMap<>();
        for (int c = 0; c < getComponentCount(); c++) {
            Component component = getComponent(c);
            if (component instanceof BlockComponent) {
                UUID id = ((BlockComponent) component).getBlock().getId();
                Rectangle bounds = component.getBounds();
                map.put(id, bounds);
            }
        }
        return map;
    }

    /**
     * Positions each block at its model location with its preferred size, and after each layout
     * schedules a re-route.
     */
    private class BlockLayout implements LayoutManager {
        /**
         * Moves are coalesced into a revalidate run on the event thread rather than one revalidate
         * per move event.
         */
        private final Runnable onBlockMoved = EDTUtil.memoize(BlockDesignableContainer.this::revalidate);
        private final BlockListener listener = new BlockListener() {
            @Override
            public void blockMoved(Block block) { //Registered via BlockLayout.addLayoutComponent for each BlockComponent
                EDTUtil.coalescingInvokeLater(onBlockMoved);
            }

            @Override
            public void blockUIChanged(Block block) {

            }
        };

        @Override
        public void addLayoutComponent(String name, Component comp) {
            if (comp instanceof BlockComponent) {
                ((BlockComponent) comp).getBlock().addBlockListener(listener);
            }
        }

        @Override
        public void removeLayoutComponent(Component comp) {
            if (comp instanceof BlockComponent) {
                ((BlockComponent) comp).getBlock().removeBlockListener(listener);
            }
        }

        @Override
        public void layoutContainer(Container parent) {
            // All we really care about here is getting the BlockComponents in the right place
            for (int c = 0; c < parent.getComponentCount(); c++) {
                Component comp = parent.getComponent(c);
                if (comp instanceof BlockComponent) {
                    BlockComponent block = (BlockComponent) comp;
                    Point pt = block.getBlock().getLocation();
                    Dimension size = comp.getPreferredSize();
                    comp.setBounds(pt.x, pt.y, size.width, size.height);
                }
            }

            // reroute the connectors (delayed)
            EDTUtil.coalescingInvokeLater(updateConnectionsLater);
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return parent.getSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return parent.getSize();
        }
    }
}
