/*
 * Backs the authoring tab of a named query editor: a Swing panel whose widgets edit the
 * datasource, query type, scalar fallback, parameter list, SQL text and query builder syntax of a
 * NamedQuery. Listeners added in addListeners write most widget edits straight into the namedQuery
 * field as they happen, while updateQuery copies every widget value in one pass when the tab is
 * deactivated or changes are committed. update goes the other way and loads a NamedQuery into the
 * widgets on construction, on activation and through updatePanel. The SQL editor gets drag and
 * drop plus a context menu that turns the word under the caret into a parameter or inserts
 * existing ones. A modal builder dialog loads table and column metadata from the gateway on a
 * background worker and can write generated SQL back into the editor.
 */
package com.garvozo.ignition.designer.db.namedquery.workspace;

import com.adbs.ast.KeywordFormat;
import com.adbs.ast.MetadataField;
import com.adbs.ast.MetadataTable;
import com.adbs.querybuilder.PlainTextSQLBuilder;
import com.adbs.querybuilder.QueryBuilder;
import com.adbs.querybuilder.QueryBuilderException;
import com.adbs.querybuilder.SQLUpdatedEvent;
import com.adbs.querybuilder.SQLUpdatedEventListener;
import com.adbs.syntax.AccessSyntaxProvider;
import com.adbs.syntax.BaseSyntaxProvider;
import com.adbs.syntax.DB2SyntaxProvider;
import com.adbs.syntax.FirebirdSyntaxProvider;
import com.adbs.syntax.InformixSyntaxProvider;
import com.adbs.syntax.MSSQLSyntaxProvider;
import com.adbs.syntax.MySQLSyntaxProvider;
import com.adbs.syntax.OracleSyntaxProvider;
import com.adbs.syntax.PostgreSQLSyntaxProvider;
import com.adbs.syntax.SQL2003SyntaxProvider;
import com.adbs.syntax.SQL92SyntaxProvider;
import com.adbs.syntax.SQLiteSyntaxProvider;
import com.adbs.syntax.SybaseSyntaxProvider;
import com.adbs.syntax.TeradataSyntaxProvider;
import com.adbs.syntax.UniversalSyntaxProvider;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.DebouncedCatchAllListener;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.LoadingLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.db.namedquery.NamedQuery;
import com.garvozo.ignition.common.gui.NamedTheme;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.tools.CodeEditor;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.navtree.NavTreePanel;
import com.garvozo.plaf.ComboListCellRenderer;
import com.jidesoft.swing.JideScrollPane;
import com.jidesoft.swing.JideSplitPane;
import com.jidesoft.swing.JideSplitPaneLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingWorker;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.text.BadLocationException;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

/**
 * Implements the NamedQuerySubEditor callbacks (commitChanges, onActivate, onDeactivate) so the
 * resource editor can move state between this panel and its NamedQuery when the tab changes.
 */
public class NamedQueryAuthoringPanel extends JPanel implements NamedQueryResourceEditor.NamedQuerySubEditor {
    // Property Change Constants
    private static final String PARAM_TABLE = "param-table-prop";

    //default syntax provider
    private static final Object DEFAULT_SYNTAX = UniversalSyntaxProvider.class;

    // Query Panel Properties
    private static final int MIN_PARAMETER_ROWS = 5;
    /**
     * updateParamTable clamps the parameter count to the range from MIN_PARAMETER_ROWS to
     * MAX_PARAMETER_ROWS when sizing the parameter area, so the area is never shorter than 5 rows
     * or taller than 10 rows.
     */
    private static final int MAX_PARAMETER_ROWS = 10;

    // Panel Variables
    private NamedQuery namedQuery;
    private DesignerContext designerContext;
    /**
     * Used here only to put the resource tab title into the query builder dialog title.
     */
    private NamedQueryResourceEditor resourceEditor;

    //Database panel
    private DatasourceComboBox database;
    /**
     * Holds NamedQuery.Type values; picking ScalarQuery is what shows the fallback panel.
     */
    private JComboBox type;
    private JTextField fallbackValue;
    private JCheckBox fallbackEnabled;
    /**
     * Kept as a field because both update and the type listener toggle its visibility on whether
     * the type is ScalarQuery.
     */
    private JPanel fallbackPanel;

    //Query panel
    private CodeEditor queryEditor;

    //Parameter panel
    private NamedQueryBrowseTree browseTree;
    /**
     * Disabled whenever the "{}" database option is selected, because the builder needs a concrete
     * datasource to load table metadata from.
     */
    private final JButton builderButton = new JButton(BundleUtil.i18n("NamedQueryWorkspace.Authoring.BuilderButton"), IconUtil.getRootIcon("query-builder.png"));
    private BuilderSyntaxComboBox workspaceBuilderSyntax;
    /**
     * Set each time the builder button is pressed; the builder panel's apply and cancel actions
     * dispose whatever dialog this field holds.
     */
    private JDialog builderDialog;
    /**
     * Shown in place of the parameter table's scroll pane while the table has no rows; both share
     * one layout cell.
     */
    private JLabel noParams = new JLabel(BundleUtil.i18n("NamedQueryWorkspace.TestPanel.TestParameters.NoParams"));
    private ParameterTable parameterTable;
    private JideToolbarButton removeButton;
    private JideScrollPane paramScrollPane;
    private JMenuItem createValue;
    private JMenuItem createQueryString;
    /**
     * Recreated on every popup opening because each one captures the word under the caret at that
     * moment; the field lets popupMenuWillBecomeInvisible remove it again.
     */
    private MouseAdapter queryStringCreateListener;
    private MouseAdapter parameterCreateListener;
    /**
     * Rebuilt on each popup opening with one item per non-database parameter, and emptied back to
     * the placeholder item when the popup hides.
     */
    private JMenu insertParamMenu;
    /**
     * Disabled placeholder that stays in the insert menu whenever no parameters qualify for
     * insertion.
     */
    private JMenuItem noParamsToInsert = new JMenuItem(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.NoParamsToInsert"));

    /**
     * The namedQuery field must be set before initComponents because createQueryPanel reads its
     * theme, and listeners are added before update so that values loaded by update flow through
     * them into the NamedQuery and the parameter table.
     */
    public NamedQueryAuthoringPanel(NamedQueryWorkspace workspace, NamedQuery namedQuery, NamedQueryResourceEditor resourceEditor) {
        super(new BorderLayout());
        this.namedQuery = namedQuery;
        this.designerContext = workspace.getContext();
        this.resourceEditor = resourceEditor;

        // initComponents creates every widget that addListeners attaches to, so this order cannot
        // be swapped.
        initComponents(namedQuery);
        addListeners();

        update(namedQuery);
    }

    /**
     * The builders run in a fixed order because later ones read fields set by earlier ones:
     * createBrowseAndBuildPanel uses the database combo from createDatabasePanel and the editor
     * from createQueryPanel.
     */
    private void initComponents(NamedQuery namedQuery) {

        //Upper Horizontal Splitter Panels
        final JPanel upperPanel = new JPanel(new MigLayout("fill, ins 0"));

        //Splitters
        final JideSplitPane horizSplitPane = new JideSplitPane(JideSplitPane.HORIZONTAL_SPLIT);
        final JideSplitPane vertSplitPane = new JideSplitPane(JideSplitPane.VERTICAL_SPLIT);

        //Database panel
        final JPanel databasePanel = createDatabasePanel(namedQuery);

        //Type panel
        final JPanel typePanel = createTypePanel(namedQuery);

        //Fallback value and state panel
        fallbackPanel = createFallbackPanel(namedQuery);

        //Parameters panel
        final JPanel paramPanel = createParameterPanel(namedQuery);

        //Query panel
        final JPanel queryPanel = createQueryPanel();

        //Browse and Query Builder
        final JPanel browseTreePanel = createBrowseAndBuildPanel(namedQuery);

        // -- Layout Components --
        upperPanel.add(databasePanel, "gapleft 10px, split");
        upperPanel.add(typePanel, "gapleft 20px");
        upperPanel.add(fallbackPanel, "gapleft 30px, wrap r");
        // The parameter panel starts a new row after the fallback panel's wrap and takes all
        // remaining space in the upper area.
        upperPanel.add(paramPanel, "gapleft 10px, gapright 5px, gapbottom 5px, push, grow");

        vertSplitPane.add(upperPanel, "flexible");
        vertSplitPane.add(queryPanel, "vary");
        vertSplitPane.setShowGripper(true);
        vertSplitPane.setOneTouchExpandable(true);
        ((JideSplitPaneLayout) vertSplitPane.getLayout()).setResetWhenInvalidate(true);

        horizSplitPane.add(vertSplitPane, "vary");
        horizSplitPane.add(browseTreePanel, "flexible");
        horizSplitPane.setShowGripper(true);
        horizSplitPane.setOneTouchExpandable(true);

        add(horizSplitPane, BorderLayout.CENTER);
    }

    /**
     * Pushes every NamedQuery value into its widget; selecting the datasource and type here can
     * fire the item listeners, which write the same values back and add or remove the database
     * parameter.
     */
    private void update(NamedQuery nq) {

        database.setSelectedDatasource(nq.getDatabase());
        type.setSelectedItem(nq.getType());
        fallbackValue.setText(nq.getFallbackValue());
        fallbackEnabled.setSelected(nq.isFallbackEnabled());

        // Same visibility rule as the type listener, repeated because setting the same type again
        // would not fire an item event.
        if (type.getSelectedItem().equals(NamedQuery.Type.ScalarQuery)) {
            fallbackPanel.setVisible(true);
        } else {
            fallbackPanel.setVisible(false);
        }

        String updatedQuery;
        // A query that has never been written gets a sample SELECT that uses two named parameters,
        // and those parameters are added to the table so the sample is consistent with it.
        if (nq.getQuery() == null) {
            updatedQuery = "SELECT column_a,\n" +
                    "    column_b\n" +
                    "FROM my_table\n" +
                    "WHERE column_x = :myValueX\n" +
                    "    AND column_y = :myValueY";
            // Adding rows fires the table model listener, which stores the parameters into
            // namedQuery and resizes the parameter area.
            parameterTable.addParameter(NamedQuery.ParameterType.Parameter, "myValueX", DataType.String);
            parameterTable.addParameter(NamedQuery.ParameterType.Parameter, "myValueY", DataType.Int4);
        } else {
            updatedQuery = nq.getQuery();
        }
        // Skipping setText when the text already matches avoids replacing the document, with the
        // change events and caret reset that replacing causes.
        if (!StringUtils.equals(queryEditor.getTextArea().getText(), updatedQuery)) {
            queryEditor.getTextArea().setText(updatedQuery);
        }

        // Runs again here so the no-params label or table is shown and sized to match the
        // parameters just loaded.
        updateParamTable();

        //default to Universal type
        if (nq.getSyntaxProvider() == null)
            workspaceBuilderSyntax.setSelectedItem(DEFAULT_SYNTAX);
        else
            workspaceBuilderSyntax.setSelectedItem(nq.getSyntaxProvider());

        //set the theme back to what was stored
        if (nq.getNamedTheme() != null)
            queryEditor.setCurrentTheme(nq.getNamedTheme());
        else
            queryEditor.setCurrentTheme(NamedTheme.Default);
    }

    /**
     * Swaps the edited object; every listener reads the namedQuery field when it runs, so later
     * edits go to nq instead of the old query.
     */
    public void updatePanel(NamedQuery nq) {
        this.namedQuery = nq;
        update(nq);
    }

    /**
     * Connects widgets to the NamedQuery: database, type, fallback text, query text, parameter
     * table and builder syntax changes are written back as they happen, while the editor gets drop
     * handling and a popup menu whose dynamic items are attached on show and detached on hide.
     */
    private void addListeners() {
        // Shared by the popup show and hide handlers: show records every insert-parameter item it
        // creates with its mouse listener, hide detaches each of them and clears the map.
        final Map<JMenuItem, MouseAdapter> insertedMenusAndListeners = new HashMap<>();

        // The "{}" option means the datasource comes from a query parameter: selecting it adds the
        // database parameter and disables the builder, and any other option removes that parameter
        // and enables the builder again.
        database.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                final String option = (String) e.getItem();
                // JComboBox sends a DESELECTED event for the old item and a SELECTED event for the
                // new one, and this check runs for both without looking at the state change.
                if ("{}".equals(option)) {
                    parameterTable.addDatabaseParameter();
                    namedQuery.setParameters(parameterTable.getParameters());
                    builderButton.setEnabled(false);
                } else {
                    parameterTable.removeDatabaseParameter();
                    namedQuery.setParameters(parameterTable.getParameters());
                    builderButton.setEnabled(true);
                }
                namedQuery.setDatabase(option);
                browseTree.setDatasource(option);
            }
        });

        // Writes the type on every item event and shows the fallback controls only for
        // ScalarQuery, since a fallback value applies only to a single-value result.
        type.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                namedQuery.setType((NamedQuery.Type) e.getItem());

                if (e.getItem().equals(NamedQuery.Type.ScalarQuery)) {
                    fallbackPanel.setVisible(true);
                } else {
                    fallbackPanel.setVisible(false);
                }
            }
        });

        // Each insert or removal copies the whole field text into the NamedQuery.
        fallbackValue.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                namedQuery.setFallbackValue(fallbackValue.getText());
            }

            public void removeUpdate(DocumentEvent e) {
                namedQuery.setFallbackValue(fallbackValue.getText());
            }

            // Plain text fields do not send attribute changes, so nothing is needed here.
            public void changedUpdate(DocumentEvent e) {
            }
        });

        // Wraps the callback in DebouncedCatchAllListener, which forwards document changes to it;
        // the callback always copies the full editor text rather than applying the single change.
        queryEditor.getTextArea().getDocument().addDocumentListener(new DebouncedCatchAllListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                namedQuery.setQuery(queryEditor.getText());
            }
        }));

        // A separate DropTarget replaces the text area's default one so drops are inserted at the
        // caret position that dragOver keeps in step with the pointer.
        DropTarget editorDropTarget = new DropTarget();
        DropTargetListener editorDropTargetListener = new DropTargetListener() {
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                queryEditor.getTextArea().getCaret().setVisible(true);
            }

            @Override
            public void dragOver(DropTargetDragEvent dtde) {
                // Converts the pointer location to a document offset and moves the caret there, so
                // the drop lands where the user is pointing.
                int caretPosition = queryEditor.getTextArea().viewToModel(dtde.getLocation());
                queryEditor.getTextArea().setCaretPosition(caretPosition);
            }

            @Override
            public void dropActionChanged(DropTargetDragEvent dtde) {

            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                queryEditor.getTextArea().getCaret().setVisible(false);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // Only plain string data is accepted, and only when it does not also carry the nav
                // tree path flavor; if the flavor cannot be read, xferData stays empty and nothing
                // is inserted.
                String xferData = "";

                // Excluding TREEPATH_FLAVOR keeps drags from the project navigation tree from
                // being pasted as text.
                if (dtde.getTransferable().isDataFlavorSupported(DataFlavor.stringFlavor) &&
                        !Arrays.asList(dtde.getTransferable().getTransferDataFlavors()).contains(NavTreePanel.TREEPATH_FLAVOR)) {
                    try {
                        xferData = (String) dtde.getTransferable().getTransferData(DataFlavor.stringFlavor);
                    } catch (UnsupportedFlavorException | IOException exc) {

                    }
                }

                if (!StringUtils.isEmpty(xferData)) {
                    String formattedData = xferData;
                    // When the payload contains a span element, only the text between the first
                    // opening span and the next closing span is kept.
                    if (xferData.contains("<span>")) {
                        formattedData = xferData.split("<span>")[1].split("</span>")[0];
                    }

                    // tab-separated parameter type and name
                    if (xferData.contains("\t")) {
                        // A payload such as "Parameter\tmyValueX" becomes ":myValueX", and
                        // "QueryString\tfilter" becomes "{filter}"; any other type prefix leaves
                        // just the name, and this branch works from xferData, so it overrides a
                        // span extraction.
                        String paramType = xferData.split("\t")[0];
                        formattedData = xferData.split("\t")[1];

                        if (paramType.equals(NamedQuery.ParameterType.Parameter.toString())) {
                            formattedData = ":" + formattedData;
                        } else if (paramType.equals(NamedQuery.ParameterType.QueryString.toString())) {
                            formattedData = "{" + formattedData + "}";
                        }
                    }

                    // Pads the insert with a space on each side when there is a character before
                    // and after the caret; at the start or end of the text one of the reads
                    // throws, and the exception skips all padding.
                    try {
                        String nextChar = queryEditor.getTextArea().getText(queryEditor.getTextArea().getCaretPosition(), 1);
                        String prevChar = queryEditor.getTextArea().getText(queryEditor.getTextArea().getCaretPosition() - 1, 1);
                        if (!StringUtils.isEmpty(prevChar)) {
                            formattedData = " " + formattedData;
                        }
                        if (!StringUtils.isEmpty(nextChar)) {
                            formattedData = formattedData + " ";
                        }
                    } catch (Exception e) {
                        // do nothing
                    }

                    // Inserts at the current caret, which dragOver has already moved under the
                    // drop point, then gives focus back to the editor.
                    queryEditor.getTextArea().insert(formattedData, queryEditor.getTextArea().getCaretPosition());
                    queryEditor.getTextArea().requestFocusInWindow();
                }
            }
        };

        // A newly created DropTarget has no listener yet, so the TooManyListenersException branch
        // is not reached here.
        try {
            editorDropTarget.addDropTargetListener(editorDropTargetListener);
            queryEditor.getTextArea().setDropTarget(editorDropTarget);
        } catch (TooManyListenersException tmle) {
            // this exception will never be thrown
        }

        // A new dialog is built on every press; the dialog is application-modal, so setVisible
        // returns only after it closes.
        builderButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    builderDialog = createQueryBuilder();
                    builderDialog.setVisible(true);
                } catch (QueryBuilderException qbex) {
                    ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Authoring.QueryBuilderException"), qbex);
                }
            }
        });

        // Any table edit is mirrored into the NamedQuery, announced via PARAM_TABLE and followed
        // by a resize of the parameter area.
        parameterTable.getModel().addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                namedQuery.setParameters(parameterTable.getParameters());
                // A null old value means PropertyChangeSupport always fires this event, even when
                // the NamedQuery is the same object as before.
                firePropertyChange(PARAM_TABLE, null, namedQuery);
                updateParamTable();
            }
        });

        // Deletion acts on the selected row, so the delete button is enabled only while a row is
        // selected.
        parameterTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                removeButton.setEnabled(parameterTable.getSelectedRowCount() > 0);
            }
        });

        //Add logic to implement the drop down listener
        workspaceBuilderSyntax.addItemListener(new ItemListener() {

            public void itemStateChanged(ItemEvent ie) {
                // Stores the selected item's toString(), which for a Class item is "class "
                // followed by the full class name; BuilderSyntaxComboBox.setSelectedItem matches
                // that string back to the item on reload.
                namedQuery.setSyntaxProvider(workspaceBuilderSyntax.getSelectedItem().toString());
            }
        });

        // The context menu is prepared when it opens and torn down when it closes, so its items
        // always reflect the word under the caret and the current parameter list.
        queryEditor.getTextArea().getPopupMenu().addPopupMenuListener(new PopupMenuListener() {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                // The caret sits where the user right-clicked, so this picks the space or newline
                // delimited word there and its start offset.
                final Pair<String, Integer> clickSelection = getWordAtIndex(queryEditor.getTextArea(), queryEditor.getTextArea().getCaretPosition());

                String trimmedName = clickSelection.getKey();
                if (!StringUtils.isEmpty(trimmedName)) {
                    // Strips one leading "{" or ":" and one trailing "}" so the bare name can be
                    // checked; for example "{filter}" becomes "filter" and ":myValueX" becomes
                    // "myValueX".
                    Pattern pattern = Pattern.compile("^\\{|^\\:|\\}$");
                    Matcher matcher = pattern.matcher(trimmedName);
                    trimmedName = matcher.replaceAll("");

                    // Creation is offered only for a valid name that is not already a parameter: a
                    // word starting with ":" enables only the value option, a bare word enables
                    // both, and a word with a brace enables only the query string option.
                    if (NamedQuery.isValidParamName(trimmedName) &&
                            parameterTable.isUniqueParamName(trimmedName)) {
                        // not a query string
                        if (!clickSelection.getKey().startsWith("{") && 
                                !clickSelection.getKey().endsWith("}")) {
                            // parameter
                            if (clickSelection.getKey().startsWith(":")) {
                                createValue.setEnabled(true);
                                // no starting or ending char
                            } else if (!clickSelection.getKey().startsWith("{") && 
                                    !clickSelection.getKey().startsWith(":") &&
                                    !clickSelection.getKey().endsWith("}")) {
                                createValue.setEnabled(true);
                                createQueryString.setEnabled(true);
                            }
                        } else {
                            createQueryString.setEnabled(true);
                        }
                    }
                }
                // Listens for mousePressed, not an action, and checks isEnabled because a disabled
                // menu item still receives mouse events.
                parameterCreateListener = new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // only act when creation is allowed
                        if (createValue.isEnabled()) {
                            super.mousePressed(e);

                            if (!StringUtils.isEmpty(clickSelection.getKey())) {
                                String toAdd = clickSelection.getKey();

                                // add a : if not there
                                if (toAdd.startsWith(":")) {
                                    // The word already has its colon, so the colon is removed from
                                    // the name; otherwise one is inserted at the word's start
                                    // offset to turn the text into a parameter reference.
                                    toAdd = toAdd.replace(":", "");
                                } else {
                                    // Inserting at the start offset recorded when the menu opened
                                    // assumes the text has not changed since then.
                                    queryEditor.getTextArea().insert(":", clickSelection.getValue());
                                }

                                parameterTable.addParameter(NamedQuery.ParameterType.Parameter, toAdd, DataType.String);
                            }
                        }
                    }
                };

                createValue.addMouseListener(parameterCreateListener);

                // Turns the word into a query string reference by wrapping it in braces where they
                // are missing, and adds it to the table as a QueryString parameter.
                queryStringCreateListener = new MouseAdapter() {
                    @Override
                    public void mousePressed(MouseEvent e) {
                        // only act when creation is allowed
                        if (createQueryString.isEnabled()) {
                            super.mousePressed(e);

                            if (!StringUtils.isEmpty(clickSelection.getKey())) {
                                String toAdd = clickSelection.getKey();

                                // add a } if not there
                                if (toAdd.endsWith("}")) {
                                    toAdd = toAdd.replace("}", "");
                                } else {
                                    // The closing brace goes in first, at start plus word length,
                                    // because inserting the opening brace first would shift the
                                    // word's end one character to the right.
                                    queryEditor.getTextArea().insert("}", clickSelection.getValue() + clickSelection.getKey().length());
                                }

                                // add a { if not there
                                if (toAdd.startsWith("{")) {
                                    toAdd = toAdd.replace("{", "");
                                } else {
                                    // Inserted at the unchanged start offset once the closing
                                    // brace is already placed; for "filter" at offset 10, "}" goes
                                    // to 16 and then "{" to 10, giving "{filter}".
                                    queryEditor.getTextArea().insert("{", clickSelection.getValue());
                                }

                                parameterTable.addParameter(NamedQuery.ParameterType.QueryString, toAdd, DataType.String);
                            }
                        }
                    }
                };

                createQueryString.addMouseListener(queryStringCreateListener);

                // The database parameter is in the list while "{}" is selected, but it is never
                // offered for insertion, so one more parameter is needed before the menu has
                // anything to list.
                if ((!database.getSelectedDatasource().equals("{}") && namedQuery.getParameters().size() > 0) ||
                        (database.getSelectedDatasource().equals("{}") && namedQuery.getParameters().size() > 1)) {
                    insertParamMenu.remove(noParamsToInsert);

                    int paramCount = 0;
                    for (final NamedQuery.Parameter param : namedQuery.getParameters()) {
                        // Skips the database parameter and stops adding items after 20 so a long
                        // parameter list cannot make the menu unbounded.
                        if (param.getType() != NamedQuery.ParameterType.Database && paramCount < 20) {
                            JMenuItem menuItem = new JMenuItem(param.getIdentifier());
                            MouseAdapter adapter = new MouseAdapter() {
                                @Override
                                public void mousePressed(MouseEvent e) {
                                    int index = queryEditor.getTextArea().getCaretPosition();
                                    // Inserts at the caret position read when the item is pressed:
                                    // ":name" for a value parameter and "{name}" for any other
                                    // non-database type.
                                    String toInsert = param.getType() == NamedQuery.ParameterType.Parameter ?
                                            ":" + param.getIdentifier() : "{" + param.getIdentifier() + "}";
                                    queryEditor.getTextArea().insert(toInsert, index);
                                    super.mousePressed(e);
                                }
                            };
                            menuItem.addMouseListener(adapter);
                            insertedMenusAndListeners.put(menuItem, adapter);
                            insertParamMenu.add(menuItem);
                            paramCount++;
                        }
                    }
                }
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                // Undoes everything the show handler attached, so listeners from one opening never
                // fire on a later one and both create items start the next opening disabled.
                createValue.removeMouseListener(parameterCreateListener);
                createValue.setEnabled(false);

                createQueryString.removeMouseListener(queryStringCreateListener);
                createQueryString.setEnabled(false);

                // Detaches each recorded adapter before the items are discarded.
                for (JMenuItem menuItem : insertedMenusAndListeners.keySet()) {
                    menuItem.removeMouseListener(insertedMenusAndListeners.get(menuItem));
                }
                insertedMenusAndListeners.clear();
                // Restores the placeholder-only state that popupMenuWillBecomeVisible expects when
                // it next checks whether to remove noParamsToInsert.
                insertParamMenu.removeAll();
                insertParamMenu.add(noParamsToInsert);
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e) {
                // it was cancelled so nothing will change
            }
        });
    }

    //------------------Database Panel------------------
    private JPanel createDatabasePanel(NamedQuery query) {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        // Adds the "{}" option as the second entry of the datasource list and shows it as a
        // localized label in angle brackets instead of the raw braces.
        database = new DatasourceComboBox() {
            protected List<String> getOptions() {
                List<String> ret = super.getOptions();
                // Index 1 puts the option just after the first option that DatasourceComboBox
                // returns, which assumes that list is never empty.
                ret.add(1, "{}");
                return ret;
            }

            protected String toString(String option) {
                if ("{}".equals(option)) {
                    return String.format("<%s>", BundleUtil.i18n("NamedQueryWorkspace.Authoring.Database.Parameter"));
                } else {
                    return super.toString(option);
                }
            }
        };
        database.getDropdown().setBackground(Color.WHITE);
        database.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Database.Tooltip"));
        // update later sets the datasource again through setSelectedDatasource; this only gives
        // the combo an initial value.
        database.setSelectedItem(query.getDatabase());

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Database"), "wrap r");
        panel.add(database, "w :150:");

        return panel;
    }

    //------------------Type Panel------------------
    private JPanel createTypePanel(NamedQuery query) {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        type = new JComboBox(new DefaultComboBoxModel());

        // One entry per NamedQuery.Type constant, in enum order.
        for (Object val : NamedQuery.Type.values()) {
            type.addItem(val);
        }
        type.setBackground(Color.WHITE);
        type.setSelectedItem(query.getType());
        type.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Type.Tooltip"));

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Type"), "wrap r");
        panel.add(type, "w :150:");

        return panel;
    }

    //------------------Fallback Panel------------------
    private JPanel createFallbackPanel(NamedQuery query) {

        JPanel panel = new JPanel(new MigLayout("ins 0"));

        fallbackValue = new JTextField();
        fallbackValue.setText(query.getFallbackValue());

        // The checkbox action only enables or disables the text field; the checkbox state reaches
        // the NamedQuery only through updateQuery.
        fallbackEnabled = new JCheckBox(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                fallbackValue.setEnabled(fallbackEnabled.isSelected());
            }
        });
        fallbackEnabled.setText(BundleUtil.i18n("words.enabled"));
        fallbackEnabled.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Fallback.Tooltip"));
        fallbackEnabled.setSelected(query.isFallbackEnabled());
        // Matches the field's enabled state to the initial checkbox value, because setSelected on
        // its own does not run the action.
        fallbackValue.setEnabled(fallbackEnabled.isSelected());

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Fallback"), "split");
        panel.add(fallbackEnabled, "wrap r");
        panel.add(fallbackValue, "w :150:");

        return panel;
    }

    //------------------Parameter Panel------------------
    private JPanel createParameterPanel(NamedQuery query) {

        JPanel panel = new JPanel(new MigLayout("fill, ins 0"));
        JPanel paramPanel = new JPanel(new MigLayout("fill, ins 0"));
        JPanel buttonPanel = new JPanel(new MigLayout("ins 0"));

        // The table is built from the query, and its model listener, attached later in
        // addListeners, keeps the NamedQuery's parameters in step with its rows.
        parameterTable = new ParameterTable(query);
        paramScrollPane = new JideScrollPane(parameterTable);

        JideToolbarButton addButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.add"), JideToolbarButton.ADD_ICON) {
            public void actionPerformed(ActionEvent e) {
                // Calls updateParamTable directly as well, so the no-params label is swapped out
                // even before the model listener runs.
                parameterTable.addEmptyRow();
                updateParamTable();
            }
        });

        removeButton = new JideToolbarButton(new AbstractAction(BundleUtil.i18n("words.delete"), JideToolbarButton.DELETE_ICON) {
            public void actionPerformed(ActionEvent e) {
                // Works on the selected row; together with SINGLE_SELECTION, each press removes at
                // most one row.
                parameterTable.removeSelectedRows();
                updateParamTable();
            }
        });
        removeButton.setEnabled(false);

        // Single selection is what the remove button and its selection listener assume.
        parameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        buttonPanel.add(addButton, "wrap");
        buttonPanel.add(removeButton);

        // hidemode 3 makes hidden components take no space, so the scroll pane and the no-params
        // label can share the cell and updateParamTable just toggles which one is visible.
        paramPanel.add(paramScrollPane, "push, grow, hidemode 3");
        paramPanel.add(noParams, "push, grow, hidemode 3");
        paramPanel.add(buttonPanel, "top");

        noParams.setHorizontalAlignment(JLabel.CENTER);

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Parameters"), "wrap r");
        panel.add(paramPanel, "push, grow");

        return panel;
    }

    //------------------Query Panel------------------
    private JPanel createQueryPanel() {

        JPanel panel = new JPanel(new MigLayout("fill, ins 0"));
        // Built before the browse tree because NamedQueryBrowseTree takes this editor, and reads
        // namedQuery, which the constructor has already set.
        queryEditor = new CodeEditor(designerContext);
        queryEditor.getTextArea().setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_SQL);
        queryEditor.getrTextScrollPane().setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        queryEditor.getTextArea().setCodeFoldingEnabled(false);
        // Parsers, code folding and the error strip are all turned off, leaving a plain SQL
        // highlighting editor.
        queryEditor.getTextArea().clearParsers();
        queryEditor.getErrorStrip().setVisible(false);

        //set the theme
        if (namedQuery.getNamedTheme() != null)
            queryEditor.setCurrentTheme(namedQuery.getNamedTheme());

        // The editor's own popup menu is reused and edited in place, then set back on the text
        // area.
        final JPopupMenu menu = queryEditor.getTextArea().getPopupMenu();

        JMenu parameterizeMenu = new JMenu(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.Parameterize"));
        createValue = new JMenuItem(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.MakeParameter"));
        createValue.setEnabled(false);
        createQueryString = new JMenuItem(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.MakeQueryString"),
                IconUtil.getIcon("warning", IconUtil.S_16));
        createQueryString.setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.Warning"));
        createQueryString.setEnabled(false);

        insertParamMenu = new JMenu(BundleUtil.i18n("NamedQueryWorkspace.Authoring.Parameters.Insert"));
        // Removes positions 13 down to 10; going from the highest index down keeps the lower
        // positions from shifting before they are removed.
        for (int i = 13; i >= 10; i--) {
            menu.remove(i);
        }

        parameterizeMenu.add(createValue);
        parameterizeMenu.add(createQueryString);
        noParamsToInsert.setEnabled(false);
        insertParamMenu.add(noParamsToInsert);

        // Puts the parameterize menu, the insert menu and a separator at the top of the context
        // menu, above the editor's own remaining items.
        menu.add(parameterizeMenu, "", 0);
        menu.add(insertParamMenu, "", 1);
        menu.add(new JSeparator(), "", 2);
        queryEditor.getTextArea().setPopupMenu(menu);

        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Query"), "gapleft 10px, gaptop 5px, wrap r");
        panel.add(queryEditor, "gapleft 10px, gapright 5px, gapbottom 10px, push, grow");

        return panel;
    }

    //------------------Browse Panel------------------
    private JPanel createBrowseAndBuildPanel(NamedQuery query) {

        final JPanel panel = new JPanel(new MigLayout("fill, ins 0"));
        //Browse
        browseTree = new NamedQueryBrowseTree(query, queryEditor, designerContext);

        // Query Builder Syntax Chooser
        workspaceBuilderSyntax = new BuilderSyntaxComboBox();
        // Both syntax combos get a white background, set again in QueryBuilderPanel for its own
        // combo.
        workspaceBuilderSyntax.setBackground(Color.WHITE);

        // Sets the starting state of the builder button; later changes come from the database item
        // listener.
        if (database.getSelectedDatasource().equals("{}")) {
            builderButton.setEnabled(false);
        }

        // -- Layout Components --
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.BrowseTable"), "gapleft 5px, wrap r");
        panel.add(browseTree, "gapleft 5px, gapright 10px, w :215:, push, grow, wrap r");
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.QueryBuilder"), "gapleft 5px, gaptop 5px, wrap r");
        panel.add(builderButton, "gapleft 5px, gapright 10px, h 30:35:40, pushx, growx, wmax 215px, wrap r");
        panel.add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.QueryBuilder.Syntax"), "gapleft 5px, wrap r");
        panel.add(workspaceBuilderSyntax, "gapleft 5px, gapright 10px, gapbottom 10px, pushx, growx, wmax 215px");

        return panel;
    }

    /**
     * Build a modal dialog.
     *
     * @return {@link JDialog} - The Query Builder dialog
     * @throws QueryBuilderException
     */
    private JDialog createQueryBuilder() {
        // Create the dialog and set its attributes
        String dialogTitle = BundleUtil.i18n("NamedQueryWorkspace.Authoring.QueryBuilder") + " - " + resourceEditor.getTabTitle();
        // Application-modal, so the designer frame is blocked until the builder is applied,
        // cancelled or closed.
        JDialog dialog = new JDialog(designerContext.getFrame(), dialogTitle, Dialog.ModalityType.APPLICATION_MODAL);
        // The builder starts with a fresh provider instance for the syntax chosen in the workspace
        // combo.
        final QueryBuilderPanel builderPanel = new QueryBuilderPanel(workspaceBuilderSyntax.getSyntaxProvider());
        dialog.add(builderPanel);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        // DISPOSE_ON_CLOSE and dispose calls from apply or cancel both end in windowClosed, so
        // destroy always detaches the builder's listeners from the shared database combo.
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                builderPanel.destroy();
            }
        });
        dialog.setIconImage(IconUtil.getRootIcon(NamedQueryWorkspace.class, "nav/named-query.png").getImage());
        // Preferred size is set before pack so the dialog opens at 800 by 600.
        dialog.setPreferredSize(new Dimension(800, 600));
        dialog.pack();
        dialog.setLocationRelativeTo(designerContext.getFrame());
        return dialog;
    }

    /**
     * Shows the table or the placeholder label and gives the visible one the same height, so the
     * layout does not jump when the first row is added or the last one removed.
     */
    private void updateParamTable() {
        if (parameterTable.getRowCount() == 0) {
            noParams.setVisible(true);
            paramScrollPane.setVisible(false);

            // This is the height of the column header plus the void grid lines plus the data cells
            int headerHeight = parameterTable.getRowHeight() - 1;
            // With row height 20 and 3 parameters, min(3, 10) = 3 and max(3, 5) = 5 give 100
            // pixels of rows, plus 19 for the header, for 119 in total; 14 parameters would be
            // capped at 10 rows, 200 pixels.
            int dataHeight = parameterTable.getRowHeight() *
                    Math.max(Math.min(namedQuery.getParameters().size(), MAX_PARAMETER_ROWS), MIN_PARAMETER_ROWS);

            // Width 0 lets the layout's push and grow set the width; only the height matters here.
            noParams.setPreferredSize(new Dimension(0, headerHeight + dataHeight));
        } else {
            noParams.setVisible(false);
            paramScrollPane.setVisible(true);

            // This is the height of the column header plus the void grid lines plus the data cells
            int headerHeight = parameterTable.getRowHeight() - 1;
            int dataHeight = parameterTable.getRowHeight() *
                    Math.max(Math.min(namedQuery.getParameters().size(), MAX_PARAMETER_ROWS), MIN_PARAMETER_ROWS);

            // Uses the same height formula as the empty case, keeping the current table width.
            paramScrollPane.setPreferredSize(new Dimension(parameterTable.getWidth(), headerHeight + dataHeight));
        }
    }

    //returns pair of string and int, string is the word at index and int is the index of the starting key
    private Pair<String, Integer> getWordAtIndex(JTextArea textArea, int index) {

        // Both offsets start at the caret and move outward until each meets a space or newline or
        // the text boundary; the word is the text between them.
        int leftOffset = index;
        int rightOffset = index;
        String leftChar;
        String rightChar;

        //only run if there is text
        if (textArea.getText().length() > 0) {
            try {
                // At index 0 the read at -1 throws, and the first character of the text becomes
                // the left character instead.
                leftChar = textArea.getText(leftOffset - 1, 1);
            } catch (BadLocationException ble) {
                leftChar = textArea.getText().substring(0, 1);
            }

            try {
                rightChar = textArea.getText(rightOffset, 1);
            } catch (BadLocationException ble) {
                // When the caret is at the end of the text, the right character is taken from the
                // last two characters, which are never a lone space or newline, so the right scan
                // continues to its boundary check.
                rightChar = textArea.getText().substring(Math.max(textArea.getText().length() - 2, 0));
            }

            // For "a :x b" with the caret at 3, the left scan stops at offset 2 (the space sits at
            // 1) and the right scan stops at offset 4, giving the word ":x" starting at 2.
            while (!leftChar.equals(" ") && !leftChar.equals("\n")) {
                if (leftOffset > 0) {
                    leftOffset--;
                    try {
                        leftChar = textArea.getText(leftOffset - 1, 1);
                    } catch (BadLocationException ble) {
                    }
                } else {
                    break;
                }
            }
            // The scan stops when rightOffset reaches the text length; a failed read at that point
            // leaves rightChar unchanged and the loop then breaks.
            while (!rightChar.equals(" ") && !rightChar.equals("\n")) {
                if (rightOffset < textArea.getText().length()) {
                    rightOffset++;
                    try {
                        rightChar = textArea.getText(rightOffset, 1);
                    } catch (BadLocationException ble) {
                    }
                } else {
                    break;
                }
            }

            // The word length is the distance between the two stops, and the left offset is
            // returned so callers can insert prefixes at the word's start.
            int offset = rightOffset - leftOffset;
            try {
                String word = textArea.getText(leftOffset, offset);
                return new ImmutablePair(word, leftOffset);
            } catch (BadLocationException ble) {
            }
        }
        // Empty text, or a failed final read, yields an empty word at offset 0, which the popup
        // handlers treat as having nothing to parameterize.
        return new ImmutablePair("", 0);
    }

    /**
     * Content of the builder dialog: a query builder component, its own syntax combo, and a
     * read-only preview of the generated SQL, seeded from the editor text and written back to it
     * only by the apply action.
     */
    private class QueryBuilderPanel extends JPanel {

        private QueryBuilder builder;
        private PlainTextSQLBuilder sqlBuilder;
        private LoadingLabel loadingLabel = new LoadingLabel();
        private BuilderSyntaxComboBox queryBuilderSyntax = new BuilderSyntaxComboBox();
        /**
         * Field initializers run before the constructor body, so the preview starts with the
         * editor text as it is when the dialog is created.
         */
        private JTextArea queryField = queryEditor.getTextArea();
        private JTextArea queryPreview = new JTextArea(queryField.getText());
        /**
         * Holds the editor text the dialog opened with; it is parsed into the builder right away
         * and reused by the first metadata load.
         */
        private final String originalQuery;

        public QueryBuilderPanel(BaseSyntaxProvider syntax) throws QueryBuilderException {
            super(new MigLayout());

            // The dialog's syntax choice starts from the workspace choice, and apply copies it
            // back.
            queryBuilderSyntax.setSelectedItem(workspaceBuilderSyntax.getSelectedItem());
            queryBuilderSyntax.setBackground(Color.WHITE);
            builder = new QueryBuilder();
            builder.getQueryStructureTreeOptions().setTreeVisible(false);
            builder.setTabsVisible(false);
            builder.setUnionNavBarVisible(false);
            // Must be set before setSQL, because the provider decides how the SQL text is parsed.
            builder.setSyntaxProvider(syntax);
            queryPreview.setEditable(false);
            sqlBuilder = new PlainTextSQLBuilder();
            sqlBuilder.setQueryBuilder(builder);
            sqlBuilder.setKeywordFormat(KeywordFormat.UpperCase);
            // Each SQL change made in the builder is copied into the preview, which is what apply
            // puts into the editor.
            sqlBuilder.addSQLUpdatedEventListener(new SQLUpdatedEventListener() {
                public void sqlUpdatedEventOccurred(SQLUpdatedEvent event) {
                    queryPreview.setText(sqlBuilder.getSQL());
                }
            });

            // The loading label is positioned to cover the whole panel, so it overlays the builder
            // while metadata loads.
            add(loadingLabel, "pos 0 0 100% 100%");
            add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.QueryBuilder.Syntax"), "wrap, gapleft 4px");
            add(queryBuilderSyntax, "wrap, w 100:175:, gapleft 4px");
            add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.QueryBuilder"), "wrap 1, gapleft 4px");
            add(builder, "gapleft 2px, push, grow, wrap u");
            add(HeaderLabel.forKey("NamedQueryWorkspace.Authoring.Preview"), "wrap, gapleft 4px");
            add(new JideScrollPane(queryPreview), "gapleft 5px, pushx, growx, h 100:150:200, wrap");
            // applyAction and cancelAction are declared further down but are initialized, like all
            // field initializers, before this constructor body runs.
            add(new JButton(applyAction), "split, ax 50%");
            add(new JButton(cancelAction), "");

            setPreferredSize(new Dimension(400, 400));

            // Parsed once now so the builder shows the query at once, and parsed again in
            // LoadMetadataTask.done once table metadata is available.
            originalQuery = queryPreview.getText();
            sqlBuilder.setSQL(originalQuery);

            // The constructor runs on the event thread, so the worker's constructor shows the
            // loading label before the background work starts.
            new LoadMetadataTask(database.getSelectedDatasource(), originalQuery).execute();

            // Attached to the workspace datasource combo, which outlives the dialog; destroy
            // removes it when the window closes.
            database.addItemListener(datasourceItemListener);
            queryBuilderSyntax.addItemListener(syntaxItemListener);
        }

        /**
         * Writes the preview SQL into the editor, whose document listener then stores it in the
         * NamedQuery, and carries the chosen syntax back to the workspace combo, whose listener
         * stores it too.
         */
        private final Action applyAction = new BaseAction("Actions.Apply") {
            public void actionPerformed(ActionEvent e) {
                // Replaces all editor text, so any editor edits made while the dialog was open are
                // overwritten.
                queryField.setText(queryPreview.getText());
                workspaceBuilderSyntax.setSelectedItem(queryBuilderSyntax.getSelectedItem());
                builderDialog.dispose();
            }
        };

        private final Action cancelAction = new BaseAction("Actions.Cancel") {
            public void actionPerformed(ActionEvent e) {
                builderDialog.dispose();
            }
        };

        /**
         * Must run when the dialog closes; otherwise the database listener would keep loading
         * metadata into a discarded builder.
         */
        public void destroy() {
            database.removeItemListener(datasourceItemListener);
            queryBuilderSyntax.removeItemListener(syntaxItemListener);
        }

        /**
         * Reloads metadata for the newly selected datasource, reparsing the current preview SQL;
         * checking SELECTED skips the DESELECTED event sent for the old item.
         */
        private final ItemListener datasourceItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    new LoadMetadataTask(database.getSelectedDatasource(), queryPreview.getText()).execute();
                }
            }
        };

        /**
         * Switches the builder's parser while keeping the current SQL, and on failure restores the
         * previous provider, SQL and combo selection.
         */
        private final ItemListener syntaxItemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    final BaseSyntaxProvider oldSyntax = builder.getSyntaxProvider();
                    final BaseSyntaxProvider newSyntax = queryBuilderSyntax.getSyntaxProvider();

                    // Providers are compared by class because getSyntaxProvider returns a new
                    // instance every time.
                    if (oldSyntax.getClass() == newSyntax.getClass()) return;

                    // Captured before the switch so it can be reparsed with the new provider, or
                    // restored with the old one if parsing fails.
                    String query = sqlBuilder.getSQL();

                    try {
                        builder.setSyntaxProvider(newSyntax);
                        sqlBuilder.setSQL(query);
                    } catch (QueryBuilderException ex) {
                        ErrorUtil.showError(BundleUtil.i18n("NamedQueryWorkspace.Authoring.SyntaxFailed"), ex);
                        // The combo is reset later on the event queue rather than inside its own
                        // item event; when the reset fires, the builder already has the old
                        // provider, so the class check returns early.
                        EventQueue.invokeLater(new Runnable() {
                            public void run() {
                                queryBuilderSyntax.setSelectedItem(oldSyntax.getClass());
                            }
                        });

                        // Restores the builder to the provider and SQL it had before the failed
                        // switch.
                        builder.setSyntaxProvider(oldSyntax);
                        sqlBuilder.setSQL(query);
                    }
                }
            }
        };

        /**
         * Pairs a table name with the column dataset fetched for it, carried from the background
         * load into done().
         */
        private class Table {
            public String name;
            public Dataset columns;

            private Table(String name) {
                this.name = name;
            }
        }

        /**
         * Fetches the table list and every table's columns on a background thread, then loads them
         * into the builder's metadata container on the event thread and reparses the given query
         * against them.
         */
        private class LoadMetadataTask extends SwingWorker<List<Table>, Void> {
            private final String datasource;
            private final String query;

            private LoadMetadataTask(String datasource, String query) {
                this.datasource = datasource;
                this.query = query;
                // Shows the overlay as soon as the task is created; done hides it again on
                // success, failure or interruption.
                loadingLabel.setVisible(true);
            }

            protected List<Table> doInBackground() throws Exception {
                DTGatewayInterface dtgi = DTGatewayInterface.getInstance();
                Component owner = QueryBuilderPanel.this;

                // One gateway call for the table names, then one more per table for its columns,
                // so the load takes n + 1 calls for n tables.
                String[] tableNames = dtgi.getTableList(owner, datasource);
                List<Table> tables = new ArrayList<>(tableNames.length);
                for (String name : tableNames) {
                    Table tbl = new Table(name);
                    tbl.columns = dtgi.getColumnList(owner, datasource, name);
                    tables.add(tbl);
                }
                return tables;
            }

            /**
             * Runs on the event thread after doInBackground, so the builder's metadata can be
             * changed here.
             */
            protected void done() {
                try {
                    List<Table> tables = get();
                    // Clearing first stops tables from a previously loaded datasource from staying
                    // in the builder.
                    builder.getMetadataContainer().clear();
                    builder.getMetadataContainer().beginUpdate();

                    for (Table table : tables) {
                        // begin/endUpdate pairs wrap the container, each table and each field so
                        // that the updates happen in batches.
                        MetadataTable metaTable = builder.getMetadataContainer().addTable(null, table.name, false, null);
                        metaTable.beginUpdate();

                        for (int r = 0; r < table.columns.getRowCount(); r++) {
                            // Each column row is read from the column_name, data_type and
                            // primary_key fields of the dataset; data_type becomes the field type
                            // through TypeUtilities.toInteger.
                            String colName = (String) table.columns.getValueAt(r, "column_name");
                            int colType = TypeUtilities.toInteger(table.columns.getValueAt(r, "data_type"));
                            boolean pKey = TypeUtilities.toBool(table.columns.getValueAt(r, "primary_key"));

                            MetadataField field = metaTable.getFields().addField(colName);
                            field.beginUpdate();
                            field.setFieldType(colType);
                            field.setPrimaryKey(pKey);
                            field.endUpdate();
                        }

                        metaTable.endUpdate();
                    }

                    builder.getMetadataContainer().endUpdate();
                    // Reparses the query now that its tables and columns are known to the builder.
                    sqlBuilder.setSQL(query);
                } catch (InterruptedException e) {
                    /* ignore */
                } catch (ExecutionException e) {
                    // A failed gateway call reaches done as an ExecutionException; its cause is
                    // what gets shown.
                    ErrorUtil.showError(e.getCause());
                } finally {
                    // Runs in every outcome, so the overlay never stays over the builder.
                    loadingLabel.setVisible(false);
                    QueryBuilderPanel.this.revalidate();
                    QueryBuilderPanel.this.repaint();
                }
            }
        }
    }

    /**
     * Lists the supported syntax provider classes by short name and creates a provider instance on
     * demand; it can be selected either by Class or by the stored string form of a Class.
     */
    private class BuilderSyntaxComboBox extends JComboBox {

        /**
         * The items are Class objects, and getSyntaxProvider relies on that when it casts the
         * selection.
         */
        public BuilderSyntaxComboBox() {
            //Add the supported syntax types
            super(new Class[]{SQL2003SyntaxProvider.class, SybaseSyntaxProvider.class, MSSQLSyntaxProvider.class,
                    SQL92SyntaxProvider.class, AccessSyntaxProvider.class, PostgreSQLSyntaxProvider.class,
                    InformixSyntaxProvider.class, OracleSyntaxProvider.class, UniversalSyntaxProvider.class,
                    DB2SyntaxProvider.class, MySQLSyntaxProvider.class, SQLiteSyntaxProvider.class,
                    FirebirdSyntaxProvider.class, TeradataSyntaxProvider.class});

            //default to Universal syntax type
            setSelectedItem(UniversalSyntaxProvider.class);

            setRenderer(new ComboListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus) {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null) {
                        Class clazz = (Class) value;
                        String name = clazz.getSimpleName();
                        // Shows each class's simple name without the "SyntaxProvider" suffix, so
                        // MySQLSyntaxProvider is listed as "MySQL".
                        setText(name.replace("SyntaxProvider", ""));
                    }
                    return this;
                }
            });

            setToolTipText(BundleUtil.i18n("NamedQueryWorkspace.Authoring.SyntaxTooltip"));
        }

        /**
         * A String such as "class com.adbs.syntax.MySQLSyntaxProvider", the stored form of a
         * syntax provider, is matched case-insensitively against each item's toString(); a string
         * that matches no item leaves the selection unchanged.
         */
        @Override
        public void setSelectedItem(Object selection) {
            // a String selection is matched against the toString() values of the items
            if (selection instanceof String) {
                ComboBoxModel comboModel = getModel();
                //Cycle through the values at the model and determine if we find a match with the selection String
                for (int i = 0; i < comboModel.getSize(); i++) {
                    // Class.toString() gives "class " plus the full name, which is the same form
                    // itemStateChanged stores through setSyntaxProvider.
                    Object item = comboModel.getElementAt(i);
                    //If we have a match then set the selected index to the item that had the
                    //same toString() value as the selection object's toString() value (String)
                    if (item.toString().equalsIgnoreCase((String) selection)) {
                        //Set the selected item to this one
                        super.setSelectedItem(item);
                        return;
                    }
                }
            } else {
                // Anything else, including a Class item or DEFAULT_SYNTAX, goes to the normal
                // JComboBox selection.
                super.setSelectedItem(selection);
            }
        }

        /**
         * Instantiates the selected class through its no-argument constructor, so each call
         * returns a new provider.
         */
        public BaseSyntaxProvider getSyntaxProvider() {

            Class clz = (Class) getSelectedItem();
            try {
                // Any reflection failure is wrapped in an unchecked RuntimeException.
                return (BaseSyntaxProvider) clz.newInstance();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Copies every widget value into the given query in one pass, including the fallback checkbox
     * state and editor theme, which are written nowhere else.
     */
    private void updateQuery(NamedQuery query) {
        query.setQuery(queryEditor.getText());
        query.setParameters(parameterTable.getParameters());
        query.setDatabase(database.getSelectedDatasource());
        query.setType((NamedQuery.Type) type.getSelectedItem());
        query.setFallbackValue(fallbackValue.getText());
        query.setFallbackEnabled(fallbackEnabled.isSelected());
        query.setNamedTheme(queryEditor.getCurrentTheme());
    }

    /**
     * Writes the current widget state into the query the caller passes in, which need not be the
     * namedQuery field.
     */
    public void commitChanges(NamedQuery namedQuery) {
        updateQuery(namedQuery);
    }

    /**
     * Reloads the widgets from namedQuery when the tab becomes active, so changes made to it
     * elsewhere show up here.
     */
    public void onActivate() {
        update(namedQuery);
    }

    /**
     * Saves widget state into namedQuery when leaving the tab, so values that only updateQuery
     * writes, such as the fallback checkbox and theme, are not lost.
     */
    public void onDeactivate() {
        updateQuery(namedQuery);
    }
}
