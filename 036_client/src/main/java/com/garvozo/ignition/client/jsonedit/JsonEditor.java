/*
 * Shows a DocumentModel as a tree of NodeEditor components, wrapped in a scroll pane when
 * isScrollable allows it and topped by an optional toolbar with expand, collapse and a quick
 * filter field. setModel rebuilds the root editor and the center component for each new model,
 * then fires a "model" property change that listeners such as JsonEditorErrorLabel use to rebind.
 * Inserting a child changes the model first. It then registers a callback on the parent's editor,
 * so the new node's editor starts editing once the parent has rebuilt its children. Subclasses
 * tune behaviour through isToolbarVisible, isScrollable, newNodeEditor and newValueValue.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.ShapeIcon;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.ScrollablePanel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.JsonPath;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonArray;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.gson.JsonParser;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.jidesoft.filter.Filter;
import com.jidesoft.grid.GridIconsFactory;
import com.jidesoft.grid.QuickFilterField;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * A JSON editor that presents a disclosure triangle style view
 */
public class JsonEditor extends JPanel {

    /**
     * Number of pixels to scroll by for one incremental unit of scrolling within the attached JScrollPane.
     */
    public static final int SCROLL_UNIT_INCREMENT = 22;

    /**
     * The number of pixels to scroll by for one full page of scrolling within the attached JScrollPane.
     */
    public static final int SCROLL_BLOCK_INCREMENT = 100;

    /**
     * Replaced only through setModel, which also rebuilds rootEditor and the center component so
     * that the two always match.
     */
    protected DocumentModel model;
    /**
     * Chooses the root editor's depth: 0 shows the root, -1 hides it, and collapseAll skips depth
     * -1 editors.
     */
    private boolean showRoot;

    /**
     * Stays null when isToolbarVisible returns false, so every use checks for null first.
     */
    private Toolbar toolbar; // configurable
    private NodeEditor rootEditor;
    /**
     * Assigned only when isScrollable is true; otherwise it stays null and centerComponent returns
     * rootEditor instead.
     */
    private JScrollPane scrollPane;

    public JsonEditor(String json, boolean showRoot) {
        this(new DocumentModel(json), showRoot);
    }

    public JsonEditor(DocumentModel model, boolean showRoot) {
        super(new BorderLayout());
        this.showRoot = showRoot;
        // isToolbarVisible and, through setModel, isScrollable and newNodeEditor run from this
        // constructor, so subclass overrides run before the subclass's own fields are initialized.
        if (isToolbarVisible()) {
            toolbar = new Toolbar();
        }
        // On this first call centerComponent returns null, so nothing is removed and no revalidate
        // happens.
        setModel(model);

        if (toolbar != null) {
            add(toolbar, BorderLayout.NORTH);
        }

        setBackground(Color.WHITE);
    }

    /**
     * Matches by node identity, so it finds the editor for this exact DocumentNode instance.
     */
    private Optional<NodeEditor> findEditorFor(DocumentNode node) {
        return rootEditor.findEditor(n -> n == node);
    }

    /**
     * Matches by path, which lets a node be found after its editor was rebuilt; the first editor
     * whose node has an equal path wins.
     */
    private Optional<NodeEditor> findEditorFor(JsonPath path) {
        return rootEditor.findEditor(n -> Objects.equals(path, n.getPath()));
    }

    /**
     * Set an entirely new model for this editor. The default implementation sets up a new model and root editor.
     * Override for more/different logic.
     *
     * @param model new model
     */
    public void setModel(DocumentModel model) {
        // Kept only so the property change event can report the previous model.
        DocumentModel oldModel = this.model;

        boolean revalidate = false;
        // Removes the previous scroll pane or bare root editor so that only one component sits in
        // CENTER; the flag records that a visible component was replaced.
        if (centerComponent() != null) {
            remove(centerComponent());
            revalidate = true;
        }

        this.model = model;

        // Depth -1 hides the root row when showRoot is false; the root editor has no parent
        // editor.
        rootEditor = newNodeEditor(showRoot ? 0 : -1, null, model.getRoot());
        if (isScrollable()) {
            // A new scroll pane is made for each model because the old one was removed above along
            // with its root editor.
            JScrollPane scrollPane = new JScrollPane(rootEditor);
            scrollPane.getVerticalScrollBar().setUnitIncrement(SCROLL_UNIT_INCREMENT);
            scrollPane.getVerticalScrollBar().setBlockIncrement(SCROLL_BLOCK_INCREMENT);
            this.scrollPane = scrollPane;
        }
        add(centerComponent(), BorderLayout.CENTER);

        // Fired after the new component is in place, so listeners reacting to the new model see a
        // consistent editor.
        firePropertyChange("model", oldModel, model);

        // Only a replacement needs a relayout; the first call from the constructor has nothing on
        // screen yet.
        if (revalidate) {
            revalidate();
            repaint();
        }
    }

    protected NodeEditor newNodeEditor(int depth, NodeEditor parent, DocumentNode node) {
        return new NodeEditor(this, depth, parent, node);
    }

    /**
     * Returns true only when the parent is an array whose schema supplies a child default value;
     * otherwise the model is left unchanged and false is returned.
     */
    public boolean insertDefaultItem(DocumentNode parent, int index) {
        boolean insertedDefaultItem = false;
        if (parent.isArray() && parent.findSchema().isPresent()) {
            JsonSchema parentSchema = parent.findSchema().get();
            if (parentSchema.getChildDefaultValue(JsonType.ARRAY).isPresent()) {
                // Builds a new document root from the schema's default element on every call, so
                // each inserted item is a separate node tree placed at index.
                insertNewNode(parent, DocumentModelBuilder.create(parentSchema.getChildDefaultValue(JsonType.ARRAY).get()).buildRoot(), index);
                insertedDefaultItem = true;
            }
        }

        return insertedDefaultItem;
    }

    private JComponent centerComponent() {
        return isScrollable() ? scrollPane : rootEditor;
    }

    /**
     * Returns the match count reported by the root editor; the toolbar shows this number.
     */
    public int applyFilter(Filter<String> filter) {
        return rootEditor.applyFilter(filter);
    }

    public void clearFilter() {
        rootEditor.clearFilter();
    }

    protected boolean isToolbarVisible() {
        return true;
    }

    protected boolean isScrollable() {
        return true;
    }

    public DocumentModel getModel() {
        return model;
    }

    public void expandAll() {
        // Visits every editor, including a hidden root at depth -1.
        rootEditor.visit(editor -> editor.setExpanded(true));
    }

    public void collapseAll() {
        rootEditor.visit(editor -> {
            // Skips the hidden root (depth -1) so that collapsing affects only levels that are
            // shown.
            if (editor.getDepth() >= 0) {
                editor.setExpanded(false);
            }
        });
    }

    public JsonElement getJsonElement() {
        return model.getAsJsonTree();
    }

    public String getJson() {
        return getJson(false);
    }

    /**
     * serializeNulls keeps members whose value is JSON null, so {"a":null} comes back with "a"
     * instead of as {}.
     */
    public String getJson(boolean prettyPrint) {
        GsonBuilder builder = new GsonBuilder();
        builder.serializeNulls();
        if (prettyPrint) {
            builder.setPrettyPrinting();
        }
        return builder.create().toJson(getJsonElement());
    }

    /**
     * Changes the model first; the path is read right after insertion because it depends on the
     * node's position under the parent.
     */
    protected void insertNewNode(DocumentNode parent, DocumentNode newNode, int insertionPoint) {
        parent.insertChild(insertionPoint, newNode);
        JsonPath path = newNode.getPath();
        // The new node's editor does not exist until the parent editor rebuilds its children, so
        // the lookup by path is deferred to that callback; if the parent has no editor, editing
        // never starts.
        findEditorFor(parent).ifPresent(parentEditor ->
                parentEditor.addAfterChildrenUpdateCallback(() ->
                        findEditorFor(path).ifPresent(NodeEditor::startEditing)));
    }


    /**
     * Popup menu holding the insert actions for one parent and insertion point.
     */
    protected class AddNodeMenu extends JPopupMenu {

        AddNodeMenu(DocumentNode parent, int insertPt) {
            createInsertMenuItems(parent, insertPt).forEach(this::add);
        }
    }

    /**
     * Creates the actions for inserting a new child. If the parent is an array whose schema defines a default
     * value for new children, a "Default" action comes first, followed by Value, Object and Array actions.
     */
    Collection<Action> createInsertMenuItems(DocumentNode parent, int insertPt) {
        // Action order is fixed: an optional Default first, then Value, Object and Array.
        List<Action> actions = new ArrayList<>();
        if (parent.isArray()) {
            Optional<JsonSchema> maybeSchema = parent.findSchema();

            if (maybeSchema.isPresent()) {
                JsonSchema parentSchema = maybeSchema.get();
                if (parentSchema.getChildDefaultValue(JsonType.ARRAY).isPresent()) {
                    JsonElement element = parentSchema.getChildDefaultValue(JsonType.ARRAY).get();
                    NodeType type;
                    // The Default entry takes its type from the kind of default element, e.g. []
                    // gives Array, {} gives Object, and "x" or 5 gives Value. Because
                    // NewNodeAction tries insertDefaultItem first, this type is used only if that
                    // insertion does not happen.
                    if (element.isJsonArray()) {
                        type = NodeType.Array;
                    } else if (element.isJsonObject()) {
                        type = NodeType.Object;
                    } else {
                        // fall back to Value type
                        type = NodeType.Value;
                    }
                    actions.add(new NewNodeAction("Default", type, parent, insertPt));
                }
            }
        }
        actions.add(new NewNodeAction("Value", NodeType.Value, parent, insertPt));
        actions.add(new NewNodeAction("Object", NodeType.Object, parent, insertPt));
        actions.add(new NewNodeAction("Array", NodeType.Array, parent, insertPt));
        return actions;
    }

    /**
     * Inserts a new node of the given type, unless the parent's schema supplies a default item to insert instead.
     */
    class NewNodeAction extends AbstractAction {

        /**
         * Fixed at creation, so the action always inserts into the same parent at the same index
         * even if the menu stays open.
         */
        private final DocumentNode parent;
        private final NodeType type;
        private final int insertionPoint;

        NewNodeAction(String name, NodeType type, DocumentNode parent, int insertionPoint) {
            super(name);
            this.type = type;
            this.parent = parent;
            this.insertionPoint = insertionPoint;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // The new node is built before the default check but is inserted only when no default
            // item applies.
            final DocumentNode newNode = new DocumentNode(type);
            // For an array whose schema has a child default, every action, whatever its type,
            // inserts the default item instead of an empty node.
            boolean usedDefaultValue = insertDefaultItem(parent, insertionPoint);
            if (!usedDefaultValue) {
                if (type == NodeType.Value) {
                    // Only Value nodes get an initial value; Object and Array nodes start empty.
                    newNode.setValue(newValueValue());
                }

                // key may not be valid, eg if node is in an array
                newNode.setKey("key");

                insertNewNode(parent, newNode, insertionPoint);
            }
        }
    }

    /**
     * Initial value for new Value nodes; subclasses override it to seed a different value.
     */
    protected Object newValueValue() {
        return "value";
    }

    /**
     * Toolbar with Expand All, Collapse All, a match-count label and a wildcard filter field.
     */
    class Toolbar extends JToolBar {
        /**
         * Shows the filter's match count, or an empty string while no filter is applied.
         */
        JLabel matches;
        Toolbar() {
            matches = new JLabel("");
            setFloatable(false);
            // The actions and the search field are declared below, but field initializers run
            // before the constructor body, so they are already set here.
            add(new JideToolbarButton(expand));
            add(new JideToolbarButton(collapse));
            addSeparator();
            add(matches);
            add(searchField);
        }

        private final Action expand = new AbstractAction("Expand All", GridIconsFactory.getImageIcon("icons/expand.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                expandAll();
            }
        };

        private final Action collapse = new AbstractAction("Collapse All", GridIconsFactory.getImageIcon("icons/collapse.gif")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                collapseAll();
            }
        };

        private final QuickFilterField searchField = new QuickFilterField() {
            { setWildcardEnabled(true);
                setHintText(BundleUtil.i18n("words.filter")); }

            public void applyFilter(String filterString) {
                // An empty or null filter string clears filtering and blanks the count instead of
                // filtering for everything.
                if (StringUtils.isEmpty(filterString)) {
                    rootEditor.clearFilter();
                    matches.setText("");
                } else {
                    int count = rootEditor.applyFilter(getFilter());
                    // Only counts above one use the plural: 0 shows "0 match", 1 shows "1 match",
                    // 3 shows "3 matches".
                    String fmt = (count > 1) ? "%d matches" : "%d match";
                    matches.setText(String.format(fmt, count));
                }
            }
        };
    }

    /**
     * Standalone demo that shows a sample document in a frame and prints its edited JSON on
     * request.
     */
    public static void main(String[] args){
        // Installs the client look and feel before any component is created, so the components
        // pick it up.
        IgnitionLookAndFeel.init();
        String
            longString      = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.",
            multilineString = "Roses are red\nViolets are blue\nLine breaks are hard\nAnd UI is too.",
            json            = "{" +
                "\"hello\": \"world\"," +
                "\"int\": 38," +
                "\"frac\": 28.849," +
                "\"sub\": {\"a\": \"foo\", \"b\": [0,1,2]}, " +
                "\"e_arr\": [], " +
                "\"e_obj\": {}, " +
                "\"bool\": true, " +
                "\"longString\": \"" + longString + "\"," +
                "\"multiline\": \"" + multilineString + "\" }",
                schemaJson      = "{\"properties\": {\"hello\": {\"type\": \"string\"}}}";

        // The sample text is a JSON object, so getAsJsonObject succeeds and members can be added
        // below.
        JsonObject jsonElement = new JsonParser().parse(json).getAsJsonObject();

        // Add a ton of numbers to see the scrolling
        JsonArray bigArray = new JsonArray();
        // Appends the integers 0 to 199 under "bigArray" so that the content is tall enough to
        // need scrolling.
        for (int i = 0; i < 200; i++) {
            bigArray.add(i);
        }
        jsonElement.add("bigArray", bigArray);

        // The schema declares only that "hello" is a string, which attaches a schema to that one
        // member.
        DocumentModel model = new DocumentModel(DocumentModel.fromGson(jsonElement),
                new JsonSchema(new JsonParser().parse(schemaJson)));

        // All Swing components are created and shown on the event dispatch thread.
        EventQueue.invokeLater(() -> {
            JPanel content = new JPanel(new MigLayout());
            // Turns off the editor's own scroll pane so that the outer ScrollablePanel scrolls it,
            // using the same increments as the editor.
            JsonEditor editor = new JsonEditor(model, false) {
                @Override
                protected boolean isScrollable() { return false; }
            };

            Action printJson = new AbstractAction("Print JSON") {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Prints pretty-printed JSON with nulls kept to standard output.
                    System.out.println(editor.getJson(true));
                }
            };


            ScrollablePanel main = new ScrollablePanel(new MigLayout());
            main.setScrollableUnitIncrement(SCROLL_UNIT_INCREMENT);
            main.setScrollableBlockIncrement(SCROLL_BLOCK_INCREMENT);
            main.add(new JLabel("------"), "wrap");
            main.add(editor, "push, grow, wmax 100%");
            // Tracking the viewport width makes the editor follow the window width instead of
            // scrolling sideways.
            main.setScrollableTracksViewportWidth(true);
            JScrollPane scroll = new JScrollPane(main);
            content.add(scroll,"push, grow, wrap");
            content.add(new JButton(printJson), "ax 50%");
            JFrame f = new JFrame();
            f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            f.setSize(800,800);
            f.setContentPane(content);
            f.setVisible(true);
        });
    }

    /**
     * Shared disclosure icons, built from the two triangle paths below.
     */
    public static final Icon COLLAPSED = new HierarchyIcon(HierarchyIcon.COLLAPSED);
    public static final Icon EXPANDED = new HierarchyIcon(HierarchyIcon.EXPANDED);

    /**
     * Icon that draws one of the triangle paths in a fixed grey inside an 18x12 box.
     */
    public static class HierarchyIcon extends ShapeIcon {
        static Color COLOR = new Color(0xADADAD);

        final public static Path2D COLLAPSED;
        /**
         * Both paths are filled in once by the static block below, before any HierarchyIcon is
         * created.
         */
        final public static Path2D EXPANDED = new GeneralPath();
        static {
            // Downward triangle: the top edge runs from (3,4) to (14,4) and the tip is at (8,9).
            EXPANDED.moveTo(3, 4);
            EXPANDED.lineTo(14, 4);
            EXPANDED.lineTo(8, 9);
            EXPANDED.closePath();

            COLLAPSED = new GeneralPath();
            // Right-pointing triangle: the left edge runs from (6,0) to (6,11) and the tip is at
            // (11,6).
            COLLAPSED.moveTo(6, 0);
            COLLAPSED.lineTo(6, 11);
            COLLAPSED.lineTo(11, 6);
            COLLAPSED.closePath();
        }

        public HierarchyIcon(Shape shape) {
            // Both shapes use the same 18x12 box so that the collapsed and expanded icons take the
            // same space and rows stay aligned.
            super(shape, COLOR, 18, 12);  // width needs to accommodate the widest expansion control icon
        }
    }

}
