/*
 * Renders one node of a JSON document tree as a Swing panel and builds child editors recursively
 * for object and array nodes. Each editor with a non-negative depth has a MainEditor row (gutter,
 * indent lines, expander, key field, then either a size label and inline add button or a colon and
 * value editor). Containers also get a ChildEditors panel whose rows are created in pages of
 * LOAD_LIMIT, and may end with a node-less placeholder row offering "load next" or "add child".
 * Editors listen to DocumentNode property changes, record each subscription so destroy() can
 * remove it, and rebuild themselves on the event thread when the node's type changes. Rows can be
 * dragged to reorder siblings: the static DRAGGING and the per-editor dragOffset drive both
 * highlighting and the DraggingLayout preview, and the drop calls repositionNode on the parent
 * node.
 */
package com.garvozo.ignition.client.jsonedit;

import com.google.common.collect.Streams;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.HoverTracker;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.AntialiasLabel;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.CommonMouseAdapter;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.FillingLayout;
import com.garvozo.ignition.client.util.gui.HolderPanel;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonParseException;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.gson.JsonPrimitive;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.jidesoft.filter.Filter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Path2D;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A negative depth marks a hidden root that has no MainEditor row and shows its children directly;
 * a null node marks a placeholder row that only carries a "load next" or "add child" button.
 */
@SuppressWarnings({"UseOfSystemOutOrSystemErr", "FieldAccessedSynchronizedAndUnsynchronized", "WeakerAccess"})
public class NodeEditor extends JPanel {

    // Background of a row whose node has validation errors; updateEditorState lets it override the
    // hover colour.
    private static final Color WARNING_COLOR = TypeUtilities.toColor("#fff0ee");

    // Row background while hovered, while its context menu is open, or while it is the row being
    // dragged.
    private static final Color HOVER_BACKGROUND = TypeUtilities.toColor("#f1fbff");
    // Colour of the vertical guide line that each Indenter paints.
    private static final Color INDENT_LINE = TypeUtilities.toColor("#ebebeb");

    // Page size for child rows: the starting limit of every non-root editor, the step loadNext
    // adds to it, and the number shown on the "Load next" button.
    private static final int LOAD_LIMIT = 50;

    // Preferred size of one Indenter; a row gets one per depth level, so a depth-3 row has 45 px
    // of indentation before its expander.
    static final Dimension INDENT_SIZE = new Dimension(15, 15);

    public static final Color GUTTER_BACKGROUND = TypeUtilities.toColor("#fafafb");
    // paintFauxGutter reads this border's matte colour so the gutter it paints matches the real
    // gutter panels.
    public static final MatteBorder GUTTER_BORDER = new MatteBorder(0, 0, 0, 1, TypeUtilities.toColor("#D8D8D8"));

    // 14x14 icon shared by the inline add button and the placeholder "add child" button.
    private static Icon ADD_BOX = new ShapeIcon(() -> {
        Path2D path = new Path2D.Double();
        path.moveTo(12.44, 0);
        path.lineTo(1.56, 0);
        path.curveTo(0.69, 0, 0, 0.7, 0, 1.56);
        path.lineTo(0, 12.44);
        path.curveTo(0, 13.3, 0.69, 14, 1.56, 14);
        path.lineTo(12.44, 14);
        path.curveTo(13.3, 14, 14, 13.3, 14, 12.44);
        path.lineTo(14, 1.56);
        path.curveTo(14, 0.7, 13.3, 0, 12.44, 0);
        path.closePath();
        path.moveTo(10.89, 7.78);
        path.lineTo(7.78, 7.78);
        path.lineTo(7.78, 10.89);
        path.lineTo(6.22, 10.89);
        path.lineTo(6.22, 7.78);
        path.lineTo(3.11, 7.78);
        path.lineTo(3.11, 6.22);
        path.lineTo(6.22, 6.22);
        path.lineTo(6.22, 3.11);
        path.lineTo(7.78, 3.11);
        path.lineTo(7.78, 6.22);
        path.lineTo(10.89, 6.22);
        path.lineTo(10.89, 7.78);
        path.closePath();

        return path;
    }, null, 14, 14);

    // Editor currently being dragged, shared by all editors; while present, updateEditorState
    // highlights only that row, even after the mouse leaves it.
    private static Optional<NodeEditor> DRAGGING = Optional.empty();

    private final JsonEditor jsonEditor;
    private final NodeEditor parentEditor;
    private final int depth;
    private final DocumentNode node;
    // Number of children turned into editors; Integer.MAX_VALUE for the hidden root and once every
    // child has been loaded.
    private int limit;
    private boolean expanded;
    // Null for the hidden root (depth < 0), which has no row of its own.
    private MainEditor main;
    // Null unless the node is an object or array; it exists even while collapsed but is only added
    // to the layout when expanded.
    private ChildEditors childPanel;
    // Present only while this editor is being dragged; holds start Y minus current Y, so dragging
    // upward gives a positive value.
    private Optional<Integer> dragOffset = Optional.empty();

    // Every node listener added through listenToNodeProperty, kept as name/listener pairs so
    // destroy() can remove them.
    private final List<Pair<String, PropertyChangeListener>> unsubOnDestroy = new LinkedList<>();

    // The initial expansion state depends on depth: the hidden root is always expanded, a depth-0
    // node only when it has fewer than 10 children (12 children starts collapsed), and deeper
    // nodes start collapsed.
    public NodeEditor(JsonEditor jsonEditor, int depth, @Nullable NodeEditor parentEditor, @Nullable DocumentNode node) {
        super(new BorderLayout());

        setBackground(Color.WHITE);

        this.jsonEditor = jsonEditor;
        this.parentEditor = parentEditor;

        // A hidden root has no row to show a leaf value in, so it must be a container.
        if (depth < 0 && (node == null || !node.isObjectOrArray())) {
            throw new IllegalArgumentException("Invalid node type for hidden root.");
        }

        this.depth = depth;
        expanded = node != null && (depth < 0 || (depth == 0 && node.getChildCount() < 10));
        limit = depth < 0 ? Integer.MAX_VALUE : LOAD_LIMIT;
        this.node = node;

        initComponents();

        // Placeholder rows (null node) are always visible; node rows follow the node's "visible"
        // flag, which a listener keeps in sync.
        setVisible(node == null || node.isVisible());
    }

    // Adds 5 px above and 6 px below the root editor and paints the gutter strip across that
    // padding, so the gutter column looks unbroken.
    private class RootEditorBorder extends EmptyBorder {

        RootEditorBorder() {
            super(5, 0, 6, 0);
        }

        @Override
        public void paintBorder(Component c, Graphics graphics, int x, int y, int width, int height) {
            Graphics2D g = (Graphics2D) graphics;

            g.translate(x, y);
            paintFauxGutter(g, x, y, height);
        }
    }

    // Paints the 18 px gutter fill plus a 1 px line at x=18, for 19 px in total, matching the
    // "width 19px!" gutter of each MainEditor; it undoes its own translate before returning.
    private static void paintFauxGutter(Graphics g, int x, int y, int height) {
        g.translate(x, y);

        int gutterWidth = 18;

        g.setColor(GUTTER_BACKGROUND);
        g.fillRect(0, 0, gutterWidth, height);

        g.setColor(GUTTER_BORDER.getMatteColor());
        g.fillRect(gutterWidth, 0, 1, height);

        g.translate(-x, -y);
    }

    // Removes this editor's node listeners, releases the value editor, runs the subclass hook,
    // then destroys every child editor recursively. It does not remove this panel's own
    // components; reInitComponents calls removeAll() for that.
    public final void destroy() {
        unsubOnDestroy.forEach(kv -> node.removePropertyChangeListener(kv.getLeft(), kv.getRight()));
        unsubOnDestroy.clear();

        if (main != null) {
            main.destroy();
        }

        onDestroy();

        if (childPanel != null) {
            childPanel.destroyAll();
        }
    }

    // Hook for subclasses; called from destroy() after the main row is released and before the
    // children are destroyed.
    protected void onDestroy() {
    }

    protected String getPath() {
        return getNode().getPath().toString();
    }

    // Hook for subclasses, run later on the event thread once the row exists; afterOnInit follows
    // it. It is never called for the hidden root.
    protected void onInit() {
    }

    // Hook for subclasses, called only for menus of rows that have a node, after the change-type
    // submenu has been added.
    protected void initContextMenu(JPopupMenu menu) {
    }

    // Hook called for every context menu after the four standard actions. The menu's later
    // setEnabled calls touch only those four actions, so anything added here keeps its own enabled
    // state.
    protected void initContextMenuAdditionalActions(JPopupMenu menu) {
    }

    protected boolean isMutable() {
        return node!= null && node.isValueEditable();
    }

    // Rebuilds this editor after a type change. destroy() drops the old listeners before
    // initComponents registers new ones, so subscriptions are not duplicated; the current expanded
    // flag carries over to the new child panel.
    private void reInitComponents() {
        EventQueue.invokeLater(() -> {
            removeAll();
            destroy();
            initComponents();
            revalidate();
            repaint();
        });
    }

    private void initComponents() {
        if (depth >= 0) {
            main = new MainEditor();
            add(main, BorderLayout.NORTH);

            // Deferred so that onInit, which subclasses may override, runs after construction has
            // finished, including any subclass field initializers.
            EventQueue.invokeLater(() -> {
                onInit();
                main.afterOnInit();
            });
        }

        if (node != null && node.isObjectOrArray()) {
            // Passing expanded makes an initially expanded panel build its child rows immediately;
            // a collapsed one waits until load() is called.
            childPanel = new ChildEditors(expanded);
            if (expanded) {
                add(childPanel, BorderLayout.CENTER);
            }
        }

        if (node != null) {
            // handle mutations on this node's contents from below, over in DocumentModel-land
            listenToNodeProperty("type", e -> reInitComponents());
            listenToNodeProperty("valueType", e -> reInitComponents());
            listenToNodeProperty("visible", e -> setVisible((boolean) e.getNewValue()));
        }

        // Only the top-level editor gets the padded border with the painted gutter.
        if (parentEditor == null) {
            setBorder(new RootEditorBorder());
        }
    }

    public MainEditor getMainEditor() {
        return main;
    }

    public ChildEditors getChildPanel() {
        return childPanel;
    }

    public NodeEditor getParentEditor() {
        return parentEditor;
    }

    // Every subscription to the node should go through here; a listener added directly would not
    // be removed by destroy().
    private void listenToNodeProperty(String name, PropertyChangeListener listener) {
        node.addPropertyChangeListener(name, listener);
        unsubOnDestroy.add(Pair.of(name, listener));
    }

    public DocumentNode getNode() {
        return node;
    }

    @Override
    public String toString() {
        if (node == null) {
            return "NodeEditor(node=null)";
        } else {
            if (node.isObjectOrArray()) {
                // The reported child count is the number of child editors, which can include the
                // trailing placeholder row.
                return String.format("NodeEditor(node='%s', children=%d)", node.getPath(), childPanel.editors.size());
            } else {
                return String.format("NodeEditor(node='%s')", node.getPath());
            }
        }
    }

    // True when every child fits under the current limit; for example, 120 children with limit 50
    // gives false, and after two loadNext calls (limit 150) it gives true. A placeholder with no
    // node always counts as loaded.
    public boolean isFullyLoaded() {
        return node == null || node.getChildCount() <= limit;
    }

    // Depth-first, pre-order search that forces each child panel to load, which creates editors
    // without expanding them. Because load() honours limit, children beyond the loaded page are
    // not searched.
    Optional<NodeEditor> findEditor(Predicate<DocumentNode> predicate) {
        if (node != null && predicate.test(node)) {
            return Optional.of(this);
        }

        if (childPanel != null) {
            childPanel.load();

            for (NodeEditor childEditor : childPanel.editors) {
                Optional<NodeEditor> match = childEditor.findEditor(predicate);
                if (match.isPresent()) {
                    return match;
                }
            }
        }

        return Optional.empty();
    }

    // Expands the row first, then puts the key field into editing mode if there is one; for the
    // hidden root only the expansion happens.
    public void startEditing() {
        setExpanded(true);
        if (main != null && main.keyField != null) {
            main.keyField.startEditing();
        }
    }

    // If expanding here loads the panel for the first time, that load runs before r is queued, so
    // r waits for the next updateChildren, for example the one triggered by the next "children"
    // change.
    public void addAfterChildrenUpdateCallback(Runnable r) {
        if (!isExpanded()) {
            setExpanded(true);
        }

        if (childPanel != null) {
            childPanel.afterUpdatingChildrenCallbacks.add(r);
        }
    }

    public int getDepth() {
        return depth;
    }

    // Pre-order walk that loads every child panel on the way, so it reaches each loaded editor
    // even under collapsed rows.
    public void visit(Consumer<NodeEditor> visitor) {
        visitor.accept(this);

        if (childPanel != null) {
            childPanel.load();
            childPanel.editors.forEach(n -> n.visit(visitor));
        }
    }

    // Post-order filter that returns the number of matching rows in this subtree. Branches are
    // expanded only when a descendant matched, and collapsed otherwise unless they are the hidden
    // root. For example, a container whose key matches but whose children do not returns 1 and
    // ends up collapsed.
    public int applyFilter(Filter<String> filter) {
        int childMatch = 0;

        if (childPanel != null) {
            childPanel.load();

            for (NodeEditor editor : childPanel.editors) {
                childMatch += editor.applyFilter(filter);
            }
        }

        // Leaf editors have no child panel, so for them this only updates the flag and fires the
        // property change.
        setExpanded(depth < 0 || childMatch > 0);

        boolean match = (main != null && main.filter(filter));

        return (match ? 1 : 0) + childMatch;
    }

    // Clears the match highlights only; the expansion that applyFilter set is left as it is.
    public void clearFilter() {
        visit(editor -> {
            if (editor.main != null) {
                editor.main.filter(null);
            }
        });
    }

    public boolean isExpanded() {
        return expanded;
    }

    // Fires "expanded" first so the Expander swaps its icon, then attaches or detaches the child
    // panel, loading it before the first display. It only revalidates when the editor is already
    // in a hierarchy.
    public void setExpanded(boolean expanded) {
        boolean oldExpanded = this.expanded;
        this.expanded = expanded;

        firePropertyChange("expanded", oldExpanded, expanded);

        if (node != null && node.isObjectOrArray()) {
            if (expanded) {
                childPanel.load();
                add(childPanel, BorderLayout.CENTER);
            } else {
                remove(childPanel);
            }

            if (getParent() != null) {
                revalidate();
                repaint();
            }
        }
    }

    protected String getAddChildText(DocumentNode parent) {
        if (parent.isArray()) {
            return BundleUtil.i18n("JsonEditor.AddArrayChild");
        } else {
            return BundleUtil.i18n("JsonEditor.AddObjectChild");
        }
    }

    // Subclass hook for an extra component shown after the size label of an object row, chosen
    // from the row's schema; by default there is none.
    protected Optional<JComponent> getObjectHelper(@Nullable JsonSchema schema) {
        return Optional.empty();
    }

    // Array counterpart of getObjectHelper, with the same placement and default.
    protected Optional<JComponent> getArrayHelper(@Nullable JsonSchema schema) {
        return Optional.empty();
    }

    // If the returned component implements ValueEditorComponent, the row forwards schema changes,
    // blur and destroy calls to it.
    protected JComponent createValueEditor(DocumentNode node, MouseListener popupListener) {
        return new ValueEditor(node, popupListener);
    }

    protected KeyEditorField createKeyEditor(DocumentNode node) {
        return new KeyEditorField(node);
    }

    // Sets the node's type only; the node's resulting "type" change reaches the listener from
    // initComponents, which rebuilds this editor.
    protected void changeNodeType(NodeType type) {
        if (node != null) {
            node.setType(type);
        }
    }

    // One row of the tree: a 19 px gutter, one Indenter per depth level, the expander, the key
    // field, and then either the size label, helper and inline add button for containers or a
    // colon and value editor for leaves, followed by an icons panel.
    public class MainEditor extends JPanel {
        private final JPanel gutter;
        @Nullable
        private final JPanel icons;

        private KeyEditorField keyField;
        private FilterWrapper keyFilter;
        private FilterWrapper valueFilter;
        private JLabel colon;
        private IconButton inlineAdd;

        /**
         * Whether the inline add button may appear on hover; it is false for the root and for
         * nodes whose value is not editable.
         */
        private boolean inlineAddActive = false;

        /**
         * Set while this row's context menu is open, so the row stays highlighted even though the
         * mouse is over the menu.
         */
        private boolean fakeHover;
        private boolean hover;
        /**
         * True while the node has validation errors; it selects WARNING_COLOR as the background.
         */
        private boolean warning;

        private JsonSchema schema;
        private JComponent valueEditor;
        private HolderPanel<JComponent> objectOrArrayHelperHolder;

        MainEditor() {
            super(new MigLayout("ins 0, gap 0"));

            setBackground(Color.WHITE);

            gutter = new JPanel(new MigLayout("ins 0"));
            gutter.setBackground(GUTTER_BACKGROUND);
            gutter.setBorder(GUTTER_BORDER);
            // The fixed 19 px width matches the 18 px fill plus 1 px line that paintFauxGutter
            // draws for the root's padding.
            add(gutter, "width 19px!, shrink 0, growy");

            for (int i = 0; i < depth; i++) {
                add(new Indenter(), "shrink 0, growy");
            }

            Expander expander = new Expander();
            // With hidemode 0, an invisible expander still takes up its size, so leaf keys line up
            // with their container siblings.
            add(expander, "hidemode 0");

            expander.setVisible(node != null && node.isObjectOrArray());

            if (node != null) {
                keyField = createKeyEditor(node);
                keyFilter = new FilterWrapper(keyField);
                add(keyFilter, "shrink 0");

                // the wholly invisible, yet critical inline editor resizer
                installResizer(this, keyField);

                // The row-level popup listener is attached to each child widget too, because mouse
                // events on a child do not reach the row's own listener.
                keyField.addMouseListener(popupListener);

                if (node.isObjectOrArray()) {
                    SizeLabel sizeLabel = new SizeLabel();
                    add(sizeLabel);

                    objectOrArrayHelperHolder = new HolderPanel<>();
                    objectOrArrayHelperHolder.setOpaque(false);
                    add(objectOrArrayHelperHolder);

                    inlineAdd = new IconButton(ADD_BOX, null, onLeftClick(e -> onInsertEmpty(e, node)));
                    inlineAdd.setToolTipText(getAddChildText(node));
                    inlineAdd.setColor(IgnitionLookAndFeel.Colors.Base800);
                    inlineAdd.setHoverColor(IgnitionLookAndFeel.Colors.Hover);
                    inlineAdd.setVisible(false);

                    // Hidemode 1 shrinks the hidden button to zero size; pushx lets this cell take
                    // the row's spare width.
                    add(inlineAdd, "gapleft 4px, hidemode 1, pushx");

                    inlineAddActive = !node.isRoot() && isMutable();
                } else {
                    colon = new JLabel(":") {
                        @Override
                        public JToolTip createToolTip() {
                            return new MultiLineTooltip(this);
                        }
                    };
                    colon.addMouseListener(popupListener);
                    add(colon);

                    valueEditor = createValueEditor(node, popupListener);
                    valueEditor.addMouseListener(popupListener);
                    valueFilter = new FilterWrapper(valueEditor);
                    add(valueFilter, "growx, pushx");
                }

                // The root gets no schema. For other nodes the schema is resolved again whenever
                // the key changes, because the lookup is repeated on each "key" event.
                if (!node.isRoot()) {
                    setSchema(node.findSchema().orElse(null));
                    listenToNodeProperty("key", evt -> setSchema(node.findSchema().orElse(null)));
                }

                icons = new JPanel(new MigLayout("ins 0, gapx 0"));
                icons.setOpaque(false);
                add(icons, "gapright 4px");

                // An empty error collection clears the warning; otherwise the messages are joined
                // with newlines, so errors "a" and "b" give the tooltip "a\nb", shown by
                // MultiLineTooltip.
                listenToNodeProperty("validationErrors", e -> {
                    @SuppressWarnings("unchecked")
                    Collection<ValidationResults.ValidationError> errors =
                        (Collection<ValidationResults.ValidationError>) e.getNewValue();
                    if (errors.isEmpty()) {
                        setWarning(null);
                    } else {
                        setWarning(errors.stream().map(error -> error.message).collect(Collectors.joining("\n")));
                    }
                });

                // F2 starts renaming the key whenever focus is anywhere inside this row.
                getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), "key-rename");
                getActionMap().put("key-rename", new AbstractAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        keyField.startEditing();
                    }
                });
            }
            // no node, just a "load next" or "add child" button
            else {
                // A placeholder row shows "Load next" while its parent still has unloaded
                // children, and otherwise an add-child button that is disabled when the parent is
                // not editable.
                if (parentEditor != null) {
                    if (!parentEditor.isFullyLoaded()) {
                        IconButton loadMore = new IconButton(VectorIcons.get("expand-all"),
                            null,
                            onLeftClick(e -> onLoadMore())
                        );

                        // The label always shows LOAD_LIMIT; with 70 children and limit 50 it
                        // reads "Load next 50" although 20 children remain.
                        loadMore.setText(String.format("Load next %s", LOAD_LIMIT));
                        loadMore.setColor(IgnitionLookAndFeel.Colors.Primary);
                        loadMore.setHoverColor(IgnitionLookAndFeel.Colors.Hover);

                        add(loadMore);
                    } else {
                        IconButton add = new IconButton(ADD_BOX,
                            null,
                            onLeftClick(e -> onInsertEmpty(e, parentEditor.getNode()))
                        );
                        add.setText(getAddChildText(parentEditor.getNode()));
                        add.setColor(IgnitionLookAndFeel.Colors.Primary);
                        add.setHoverColor(IgnitionLookAndFeel.Colors.Hover);
                        add.setEnabled(parentEditor.isMutable());

                        add(add);
                    }
                }

                icons = null;
            }

            // popupListener is declared further down, but as a field initializer it is assigned
            // before this constructor body runs, so it is already set here.
            addMouseListener(popupListener);
        }

        public void blurEditor() {
            if (valueEditor instanceof ValueEditorComponent) {
                ((ValueEditorComponent) valueEditor).blur();
            }
        }

        @Override
        public JToolTip createToolTip() {
            MultiLineTooltip tooltip = new MultiLineTooltip();
            tooltip.setComponent(this);
            return tooltip;
        }

        /**
         * The equality check skips identical schemas, so the helper component is not rebuilt for
         * every key event. The deprecated flag is set only when the schema marks the key as
         * deprecated.
         */
        private void setSchema(JsonSchema schema) {
            if (Objects.equals(this.schema, schema)) {
                return;
            }

            this.schema = schema;

            setToolTipText(schema == null ? null : schema.getDescription());

            if (schema != null && schema.isDeprecated()) {
                keyField.setDeprecated(true);
            }

            if (node.isObjectOrArray()) {
                final JComponent helper;
                if (node.isObject()) {
                    helper = getObjectHelper(schema).orElse(null);
                } else {
                    helper = getArrayHelper(schema).orElse(null);
                }

                if (helper != null) {
                    helper.addMouseListener(popupListener);
                }

                objectOrArrayHelperHolder.setComponentLater(helper);
            } else if (valueEditor instanceof ValueEditorComponent) {
                ((ValueEditorComponent) valueEditor).setSchema(schema);
            }
        }

        /**
         * Hover tracking and drag handling are installed only on rows that have a node. Attaching
         * popupListener to the icons happens here, after onInit, so icons that a subclass adds in
         * onInit are included.
         */
        private void afterOnInit() {
            if (node != null) {
                new HoverTracker(this, () -> setHover(true), () -> setHover(false));

                DragHandler dragHandler = new DragHandler();
                dragHandler.install(this);

                assert icons != null;
                Arrays.stream(icons.getComponents()).forEach(c -> c.addMouseListener(popupListener));
            }
        }

        protected void destroy() {
            if (valueEditor != null &&
                valueEditor instanceof ValueEditorComponent) {

                ((ValueEditorComponent) valueEditor).destroy();

            }
        }

        /**
         * A placeholder row belongs to its parent's child panel, so it asks that panel for the
         * next page.
         */
        private void onLoadMore() {
            parentEditor.getChildPanel().loadNext();
        }

        /**
         * New items are appended after the last child, so a parent with 3 children inserts at
         * index 3. When insertDefaultItem reports that it did not insert, an AddNodeMenu opens at
         * the click point so the user can pick what to add.
         */
        private void onInsertEmpty(MouseEvent e, DocumentNode parentNode) {
            int insertPt = parentNode.getChildCount();
            if (!jsonEditor.insertDefaultItem(parentNode, insertPt)) {
                JsonEditor.AddNodeMenu menu = jsonEditor.new AddNodeMenu(parentNode, insertPt);
                menu.show((Component) e.getSource(), e.getX(), e.getY());
            }
        }

        public JPanel getGutter() {
            return gutter;
        }

        @Nullable
        public JPanel getIcons() {
            return icons;
        }

        /**
         * Converts the click point from whichever child widget received it into row coordinates,
         * so the menu opens where the user clicked.
         */
        private final MouseListener popupListener = new CommonMouseAdapter() {
            @Override
            protected void onPopupTrigger(MouseEvent event, Point point, int modifiers) {
                MainEditor dest = MainEditor.this;
                Point pt = SwingUtilities.convertPoint((Component) event.getSource(), event.getPoint(), dest);
                new NodeContextMenu().show(dest, pt.x, pt.y);
            }
        };

        /**
         * Tooltip priority is the warning text first, then the schema description, then nothing;
         * the background is then recomputed.
         */
        private void setWarning(String warning) {
            if (warning != null) {
                setToolTipText(warning);
            } else if (schema != null) {
                setToolTipText(schema.getDescription());
            } else {
                setToolTipText(null);
            }

            this.warning = warning != null;
            updateEditorState();
        }

        /**
         * Copies the tooltip to the key field, colon and value wrapper so it shows wherever the
         * mouse rests on the row.
         */
        @Override
        public void setToolTipText(String text) {
            super.setToolTipText(text);
            if (keyField != null) {
                keyField.setToolTipText(text);
            }
            if (colon != null) {
                colon.setToolTipText(text);
            }
            if (valueFilter != null) {
                valueFilter.setToolTipText(text);
            }
        }

        private void setHover(boolean hover) {
            boolean oldHover = this.hover;
            this.hover = hover;
            updateEditorState();
            firePropertyChange("hover", oldHover, hover);
        }

        void setFakeHover(boolean fakeHover) {
            this.fakeHover = fakeHover;
            updateEditorState();
        }

        /**
         * During any drag only the dragged row is highlighted, whatever the mouse is over. The
         * inline add button is hidden on an expanded empty container, because its placeholder row
         * already shows an add button there.
         */
        private void updateEditorState() {
            boolean hover = this.hover || fakeHover;

            // if we're being dragged, we should look dragged even on mouse out
            if (DRAGGING.isPresent()) {
                hover = DRAGGING.get() == NodeEditor.this;
            }

            Color bg = hover ? HOVER_BACKGROUND : Color.WHITE;

            setBackground(warning ? WARNING_COLOR : bg);

            if (inlineAdd != null) {
                inlineAdd.setVisible(inlineAddActive &&
                                         hover &&
                                         (node.getChildCount() > 0 || !isExpanded()));
            }
        }

        /**
         * A null filter removes all highlights. Otherwise the key matches when the filter lets it
         * through, and the value counts only for leaves. Each matching part is highlighted by
         * making its FilterWrapper opaque, which shows the wrapper's green background.
         */
        private boolean filter(Filter<String> filter) {
            if (filter == null) {
                if (keyFilter != null) {
                    keyFilter.setOpaque(false);
                }
                if (valueFilter != null) {
                    valueFilter.setOpaque(false);
                }

                return false;
            }

            boolean matchKey = node != null &&
                node.getKey() != null &&
                !filter.isValueFiltered(TypeUtilities.toString(node.getKey()));

            boolean matchValue = node != null &&
                !node.isObjectOrArray() &&
                !filter.isValueFiltered(TypeUtilities.toString(node.getValue()));

            if (keyFilter != null) {
                keyFilter.setOpaque(matchKey);
            }
            if (valueFilter != null) {
                valueFilter.setOpaque(matchValue);
            }

            return matchKey || matchValue;
        }

        /**
         * Built fresh on each popup trigger, so the enabled states and the clipboard contents
         * reflect the moment the menu opens.
         */
        class NodeContextMenu extends JPopupMenu {

            NodeContextMenu() {
                // The root and nodes whose value is not editable cannot be changed through this
                // menu.
                boolean mutable = (node != null &&
                    !node.isRoot() &&
                    isMutable());

                PasteAction pasteAction = new PasteAction();

                add(new JLabel(BundleUtil.i18n("JsonEditor.Actions")));
                add(duplicate);
                add(copy);
                add(pasteAction);
                add(remove);

                initContextMenuAdditionalActions(this);

                copy.setEnabled(node != null);
                pasteAction.setEnabled(mutable);
                remove.setEnabled(mutable);
                duplicate.setEnabled(mutable);

                if (node != null) {
                    add(new JLabel(BundleUtil.i18n("JsonEditor.Structure")));

                    if (!node.isRoot()) {
                        DocumentNode parent = node.getParent();

                        // Add-before and add-after exist only for array elements: for an element
                        // at index 2 they insert at 2 and at 3.
                        if (parent.isArray()) {
                            int nodeIndex = parent.indexOf(node);

                            JMenu addBefore = new JMenu(BundleUtil.i18n("JsonEditor.AddBefore"));
                            jsonEditor.createInsertMenuItems(parent, nodeIndex).forEach(addBefore::add);
                            addBefore.setEnabled(mutable);
                            add(addBefore);

                            JMenu addAfter = new JMenu(BundleUtil.i18n("JsonEditor.AddAfter"));
                            jsonEditor.createInsertMenuItems(parent, nodeIndex + 1).forEach(addAfter::add);
                            addAfter.setEnabled(mutable);
                            add(addAfter);
                        }
                    }

                    if (node.isObjectOrArray()) {
                        JMenu insertMenu = new JMenu(BundleUtil.i18n("JsonEditor.Insert"));
                        // Insert always appends after the current last child.
                        jsonEditor.createInsertMenuItems(node, node.getChildCount()).forEach(insertMenu::add);
                        insertMenu.setEnabled(mutable);
                        add(insertMenu);
                    }

                    List<ChangeTypeAction> typeActions = createTypeMenuActions();
                    JMenu typeMenu = new JMenu(BundleUtil.i18n("JsonEditor.ChangeType"));
                    typeMenu.setEnabled(mutable);
                    typeActions.forEach(typeMenu::add);
                    add(typeMenu);

                    initContextMenu(this);
                }

                // Keeps the row highlighted while its menu is showing, then clears the highlight
                // when the menu closes.
                addPopupMenuListener(new PopupMenuListener() {
                    @Override
                    public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                        setFakeHover(true);
                    }

                    @Override
                    public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                        setFakeHover(false);
                    }

                    @Override
                    public void popupMenuCanceled(PopupMenuEvent e) {
                    }
                });
            }

            /**
             * Offers the three node types; ChangeTypeAction marks the node's current type with a
             * check icon.
             */
            private List<ChangeTypeAction> createTypeMenuActions() {
                List<ChangeTypeAction> menu = new ArrayList<>();

                menu.add(new ChangeTypeAction(NodeType.Value));
                menu.add(new ChangeTypeAction(NodeType.Object));
                menu.add(new ChangeTypeAction(NodeType.Array));

                return menu;
            }

            /**
             * Inserts a copy made by DocumentNode's copy constructor directly after the original,
             * at its index + 1.
             */
            Action duplicate = new AbstractAction(BundleUtil.i18n("words.duplicate"),
                VectorIcons.get("duplicate")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (node != null && !node.isRoot()) {
                        DocumentNode parent = node.getParent();
                        int index = parent.indexOf(node);

                        jsonEditor.insertNewNode(parent, new DocumentNode(node), index + 1);
                    }
                }
            };
            /**
             * Copies the node as pretty-printed JSON, keeping null members, to the system
             * clipboard; the enablement allows any node row, but the action does nothing on the
             * root.
             */
            Action copy = new AbstractAction(BundleUtil.i18n("words.copy"),
                VectorIcons.get("copy")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (node != null && !node.isRoot()) {
                        JsonElement element = node.toJson();
                        String string = new GsonBuilder().setPrettyPrinting()
                                                         .serializeNulls()
                                                         .create()
                                                         .toJson(element);

                        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(string), null);
                    }
                }
            };
            /**
             * Reads and parses the clipboard once, when the menu is built. The menu's later
             * setEnabled(mutable) replaces whatever state this constructor set, which is why
             * actionPerformed checks pastedElement again.
             */
            class PasteAction extends AbstractAction {
                private JsonElement pastedElement;

                PasteAction() {
                    super(BundleUtil.i18n("words.paste"), VectorIcons.get("paste"));
                    if (node != null && !node.isRoot()) {
                        try {
                            String jsonString = (String) Toolkit.getDefaultToolkit().getSystemClipboard()
                                                                            .getData(DataFlavor.stringFlavor);

                            try {
                                // should be JSON
                                pastedElement = new JsonParser().parse(jsonString);
                            } catch (JsonParseException je) {
                                pastedElement = new JsonPrimitive(jsonString);
                            }

                            setEnabled(true);
                        } catch (Exception e) {
                            setEnabled(false);
                        }
                    } else {
                        setEnabled(false);
                    }
                }

                /**
                 * Replaces the node in place: the new node takes the old key and is set at the old
                 * index in the parent.
                 */
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (node != null && pastedElement != null) {
                        Object key = node.getKey();
                        int index = node.getParent().indexOf(node);

                        DocumentNode pastedNode = DocumentModel.fromGson(pastedElement);
                        pastedNode.setKey(key);

                        node.getParent().setChild(index, pastedNode);
                    }
                }
            }

            Action remove = new AbstractAction(BundleUtil.i18n("words.delete"),
                VectorIcons.get("delete")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    if (node != null && !node.isRoot()) {
                        node.getParent().removeChild(node);
                    }
                }
            };

            /**
             * One entry in the change-type submenu; selecting it calls changeNodeType, which
             * subclasses may override.
             */
            class ChangeTypeAction extends AbstractAction {
                final NodeType type;

                ChangeTypeAction(NodeType type) {
                    super(type.name());
                    if (node != null && node.getType() == type) {
                        putValue(AbstractAction.SMALL_ICON, VectorIcons.get("check"));
                    }
                    this.type = type;
                }

                @Override
                public void actionPerformed(ActionEvent e) {
                    changeNodeType(type);
                }
            }
        }

        /**
         * Y values are converted into the child panel's coordinates because the row itself moves
         * during the drag. For example, a start of 100 and a current position of 70 give an offset
         * of 30 (moved up).
         */
        private class DragHandler extends CommonMouseAdapter {

            int dragStartY;

            @Override
            protected void onDragStart(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                dragStartY = getCommonY(start);
                DRAGGING = Optional.of(NodeEditor.this);
                setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            }

            @Override
            protected void onDrag(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                setDragOffset(dragStartY - getCommonY(end));
            }

            @Override
            protected void onDragEnd(MouseEvent event, Point start, Point end, Rectangle rect, int modifiers) {
                // onDrop runs before notifyDragStopped because getDragIndex throws once dragOffset
                // is empty; the root has no ChildEditors parent and is skipped.
                if (node != null && !node.isRoot()) {
                    ChildEditors parent = (ChildEditors) NodeEditor.this.getParent();
                    parent.onDrop(NodeEditor.this);
                }
                notifyDragStopped();
                DRAGGING = Optional.empty();
                setCursor(Cursor.getDefaultCursor());
            }

            private int getCommonY(Point pt) {
                return SwingUtilities.convertPoint(MainEditor.this, pt, NodeEditor.this.getParent()).y;
            }
        }

        /**
         * Shows "[n]" for arrays and "{n}" for objects, for example "[3]", and refreshes on every
         * "children" change.
         */
        class SizeLabel extends AntialiasLabel {

            public SizeLabel() {
                super("");

                update(node);

                listenToNodeProperty("children", e -> update(node));

                addMouseListener(popupListener);

                setForeground(Color.lightGray);
            }

            private void update(DocumentNode node) {
                int childCount = node.getChildCount();

                if (node.isArray()) {
                    setText(String.format("[%d]", childCount));
                    setToolTipText(String.format("Array containing %d items", childCount));
                } else {
                    setText(String.format("{%d}", childCount));
                    setToolTipText(String.format("Object containing %d items", childCount));
                }
            }
        }
    }

    // Revalidating the child panel makes DraggingLayout reposition the rows to preview the drop.
    private void setDragOffset(int offset) {
        dragOffset = Optional.of(offset);
        if (getParent() != null) {
            getParent().revalidate();
            getParent().repaint();
        }
    }

    // Only clears the offset; a drop that changes the order triggers a node "children" event, and
    // that rebuilds the rows.
    private void notifyDragStopped() {
        dragOffset = Optional.empty();
    }

    class Indenter extends JComponent {
        Indenter() {
            setPreferredSize(INDENT_SIZE);
            setForeground(INDENT_LINE);
        }

        @Override
        protected void paintComponent(Graphics g) {
            // Draws the guide just right of centre: with the 15 px indent width, x = 15/2 + 1 = 8.
            int x = getWidth() / 2 + 1;
            int height = getHeight();

            g.setColor(getForeground());

            ((Graphics2D) g).setStroke(DrawingUtilities.THIN_LINE);
            g.drawLine(x, 0, x, height);
        }
    }

    private final Icon expandIcon = JsonEditor.COLLAPSED;
    private final Icon collapseIcon = JsonEditor.EXPANDED;

    // Toggles expansion on click and follows this editor's "expanded" property to swap its icon;
    // that listener is registered on the editor, not the node, so it is not in unsubOnDestroy.
    class Expander extends IconButton {
        Expander() {
            super(expanded ? collapseIcon : expandIcon, null, new Runnable() {
                @Override
                public void run() {
                    setExpanded(!expanded);
                }
            });

            NodeEditor.this.addPropertyChangeListener("expanded", evt -> {
                boolean expanded = (boolean) evt.getNewValue();

                setIcon(expanded ? collapseIcon : expandIcon);
            });
        }
    }

    // Holds the child rows. Its editors list follows the panel's component order, including any
    // trailing placeholder, and both DraggingLayout and getDragIndex read that list.
    class ChildEditors extends JPanel {

        final List<NodeEditor> editors = new ArrayList<>();
        /**
         * Run on every "children" change of the node; EDTUtil.memoize wraps updateChildren.
         */
        final Runnable updateChildrenLater = EDTUtil.memoize(this::updateChildren);
        /**
         * Callbacks run once each, in the order they were queued, at the end of updateChildren.
         */
        final LinkedList<Runnable> afterUpdatingChildrenCallbacks = new LinkedList<>();

        /**
         * Set by the first load(). The "children" listener runs updateChildrenLater whether or not
         * the panel has been loaded.
         */
        boolean loaded = false;

        ChildEditors(boolean loadNow) {
            super(new DraggingLayout());

            setBackground(Color.WHITE);

            if (loadNow) {
                load();
            }

            listenToNodeProperty("children", e -> updateChildrenLater.run());
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);

            // the root editor has no gutter of its own below its main editor, so paint one here
            if (NodeEditor.this.parentEditor == null) {
                NodeEditor.paintFauxGutter(g, 0, 0, getHeight());
            }
        }

        public void load() {
            if (!loaded) {
                loaded = true;
                updateChildren();
            }
        }

        /**
         * Appends the next page. With 120 children the panel first shows rows 0–49 plus the
         * placeholder; loadNext removes the placeholder, adds rows 50–99 and raises limit to 100,
         * then adds a new placeholder. The next call adds rows 100–119, limit becomes 150, which
         * counts as fully loaded, so limit is set to Integer.MAX_VALUE.
         */
        private void loadNext() {
            NodeEditor parent = NodeEditor.this;

            // The placeholder is always the last component, so it is removed both from editors and
            // from the panel.
            Component loadNext = getComponent(getComponentCount() - 1);

            editors.remove(loadNext);
            remove(getComponentCount() - 1);

            Streams.stream(node.getChildren())
                .skip(limit)
                .limit(LOAD_LIMIT)
                .forEach(n -> {
                    NodeEditor subEditor = jsonEditor.newNodeEditor(depth + 1, parent, n);
                    editors.add(subEditor);
                    add(subEditor);
                });

            limit += LOAD_LIMIT;

            if (NodeEditor.this.isFullyLoaded()) {
                limit = Integer.MAX_VALUE;
            } else {
                NodeEditor empty = jsonEditor.newNodeEditor(depth + 1, parent, null);
                editors.add(empty);
                add(empty);
            }

            revalidate();
            repaint();
        }

        /**
         * Returning false makes Swing paint these children without assuming they never overlap.
         */
        @Override
        public boolean isOptimizedDrawingEnabled() {
            return false;
        }

        /**
         * Rebuilds every child row from the node, keeping the expansion state by key. For arrays
         * the keys are indices, so after inserting at 0 the row now at index 1 is expanded if the
         * row formerly at index 1 was.
         */
        void updateChildren() {
            Set<Object> previouslyExpanded = editors.stream()
                .filter(editor -> editor.getNode() != null)
                .filter(NodeEditor::isExpanded)
                .map(editor -> editor.getNode().getKey())
                .collect(Collectors.toSet());

            destroyAll();

            NodeEditor parent = NodeEditor.this;

            // At most limit rows are created; for example 120 children with limit 50 gives 50
            // rows.
            int childCount = node.getChildCount();
            if (childCount > 0) {
                Streams.stream(node.getChildren())
                    .limit(limit)
                    .forEach(n -> {
                        NodeEditor subEditor = jsonEditor.newNodeEditor(depth + 1, parent, n);
                        if (previouslyExpanded.contains(n.getKey())) {
                            subEditor.setExpanded(true);
                        }
                        editors.add(subEditor);
                        add(subEditor);
                    });
            }

            // if we have no children, are the root, or aren't fully loaded,
            // create an empty node editor for adding a child or loading more
            if (childCount == 0 ||
                node.isRoot() ||
                node.isObjectOrArray() && !isFullyLoaded()
            ) {
                NodeEditor empty = jsonEditor.newNodeEditor(depth + 1, parent, null);
                editors.add(empty);
                add(empty);
            }

            // Drained in FIFO order; a callback queued while draining also runs before the loop
            // ends.
            while (!afterUpdatingChildrenCallbacks.isEmpty()) {
                afterUpdatingChildrenCallbacks.removeFirst().run();
            }

            revalidate();
            repaint();
        }

        public List<NodeEditor> getEditors() {
            return editors;
        }

        /**
         * Destroys each child editor recursively and clears both the list and the panel's
         * components, which keeps them in step.
         */
        void destroyAll() {
            editors.forEach(NodeEditor::destroy);
            editors.clear();
            removeAll();
        }

        /**
         * Moves the node only when the computed slot differs from its current position; the
         * rebuild then follows from the node's "children" change.
         */
        void onDrop(NodeEditor editor) {
            int oldIndex = editors.indexOf(editor);
            int newIndex = getDragIndex(editor);

            if (oldIndex != newIndex) {
                node.repositionNode(editor.node, newIndex);
            }
        }

        /**
         * Works from actual row heights in editors order. For example, three 20 px rows sit at 0,
         * 20 and 40; dragging the third up by 25 gives y = 15, which falls in [0, 20), so the
         * result is index 0. y is clamped so the row's top stays within the panel.
         */
        int getDragIndex(NodeEditor drag) {
            if (drag.dragOffset.isEmpty()) {
                throw new IllegalArgumentException("Cannot calculate drag index of editor not being dragged");
            }

            // calculate the preferred layout y value of each child
            int[] yPositions = new int[editors.size()];

            int runningY = 0;
            for (int i = 0; i < editors.size(); i++) {
                int height = editors.get(i).getHeight();
                yPositions[i] = runningY;
                runningY += height;
            }

            // find the editor's preferred layout y value
            int originalIndex = editors.indexOf(drag);

            int height = drag.getHeight();
            int maxY = getHeight() - height;

            // adjust it according to the offset, restricted to the range our y value can go
            int y = Math.max(0, Math.min(maxY, yPositions[originalIndex] - drag.dragOffset.orElse(0)));

            for (int i = 0; i < editors.size(); i++) {
                boolean isLast = i == editors.size() - 1;

                // find the index that matches the y value.
                if (y >= yPositions[i] && (isLast || y < yPositions[i + 1])) {
                    return i;
                }
            }

            // fall back to current position
            return originalIndex;
        }
    }

    // Stacks the visible editors at full width, each at its preferred height. During a drag it
    // moves the dragged editor to its candidate index in a copied order so the siblings shift to
    // preview the drop, while editors itself keeps the real order.
    private class DraggingLayout implements LayoutManager {

        @Override
        public void layoutContainer(Container parentContainer) {
            ChildEditors parent = (ChildEditors) parentContainer;
            List<NodeEditor> editors = parent.editors;

            Optional<NodeEditor> editorBeingDragged = editors.stream()
                .filter(e -> e.dragOffset.isPresent())
                .findFirst();

            List<NodeEditor> renderOrder = editors;

            if (editorBeingDragged.isPresent()) {
                NodeEditor drag = editorBeingDragged.get();

                int originalIndex = editors.indexOf(drag);
                int dragIndex = parent.getDragIndex(drag);

                if (dragIndex != originalIndex) {
                    renderOrder = new ArrayList<>(editors);

                    renderOrder.remove(drag);
                    renderOrder.add(dragIndex, drag);
                }
            }

            int runningY = 0;

            for (NodeEditor editor : renderOrder) {
                if (editor.isVisible()) {
                    int height = editor.getPreferredSize().height;
                    editor.setBounds(0, runningY, parent.getWidth(), height);
                    runningY += height;
                }
            }
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            List<NodeEditor> editors = ((ChildEditors) parent).editors;

            int width = 0;
            int height = 0;

            for (NodeEditor child : editors) {
                if (child.isVisible()) {
                    Dimension childPref = child.getPreferredSize();

                    width = Math.max(width, childPref.width);
                    height += childPref.height;
                }
            }

            return new Dimension(width, height);
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return preferredLayoutSize(parent);
        }

        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }
    }

    // Wraps one widget with FillingLayout. It is transparent by default; filter() makes it opaque
    // to show its green background as a match highlight, and setOpaque repaints immediately so the
    // change shows at once.
    class FilterWrapper extends JPanel {

        FilterWrapper(JComponent component) {
            super(new FillingLayout());

            add(component);
            setOpaque(false);
            setBackground(Color.GREEN);
        }

        @Override
        public void setOpaque(boolean isOpaque) {
            super.setOpaque(isOpaque);
            repaint();
        }

        @Override
        public void setToolTipText(String text) {
            super.setToolTipText(text);
            ((JComponent) getComponent(0)).setToolTipText(text);
        }
    }

    // Optional interface for widgets returned by createValueEditor; the row uses it to pass schema
    // changes and to blur and destroy the editor.
    interface ValueEditorComponent {
        void setSchema(@Nullable JsonSchema schema);

        void destroy();

        void blur();
    }

    // Wraps a handler so only primary-button (BUTTON1) clicks reach it; used for the inline add,
    // add-child and load-more buttons.
    private static java.util.function.Consumer<MouseEvent> onLeftClick(java.util.function.Consumer<MouseEvent> run) {
        return e -> {
            if (e.getButton() == MouseEvent.BUTTON1) {
                run.accept(e);
            }
        };
    }

    // Revalidates the row on every text change so the key field's column grows and shrinks with
    // its content.
    private void installResizer(JComponent container, JTextField field) {
        field.getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                container.revalidate();
            }
        });
    }

}
