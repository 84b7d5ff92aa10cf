/*
 * Builds the tag-editor page for tags whose value comes from an expression, a SQL query or a named
 * query. The tag's stored ExpressionType picks which of three subpanels inside
 * ExpressionTagPropEditor is visible. A type dropdown can also pick it, but that dropdown is shown
 * only in the multi-mode case. On init, each subpanel loads its text or settings only when the
 * stored type matches it, and otherwise resets itself. On commit, the subpanel matching the
 * dropdown value writes Expression and its extra properties back to the TagEditController. The
 * class is also the RelativePathProvider for tag references inserted into expressions and SQL.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.PollingRate;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.SQLQueryType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.db.namedquery.NamedQueryChoicePanel;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.DatasourceComboBox;
import com.garvozo.ignition.designer.gui.RateOptionsPanel;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.CodeEditorFactory;
import com.garvozo.ignition.designer.sqltags.dialog.InsertTagAction;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractDirectTagPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.BooleanPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.FixedDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.PropBasedFixedDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.TagExpressionEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceAction;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.util.TextlikeComponent;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.editor.CodeEditor;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * Editor for database tags. Database tags have several properties:
 * polling rates, expressions, SQL queries and named queries.
 */
public class ExpressionCategory extends AbstractTagEditingCategory implements RelativePathProvider {

    /**
     * Dropdown that maps the tag's integer ExpressionType property to the enum; it is built in
     * initComponents and is hidden unless the tag is in multi-mode.
     */
    private PropBasedFixedDropdownEditor<ExpressionType> typeField;
    /**
     * Holds the three type-specific subpanels. Its commit and isValueModified read typeField, so
     * both fields must stay in step.
     */
    private ExpressionTagPropEditor exEditor;
    private BannerPanel banner;

    /**
     * Last type applied through setCurrentExpressionType; init uses it to build the localized
     * title key when not in multi-mode.
     */
    private ExpressionType currentExprType = ExpressionType.None;
    DesignerContext context;
    /**
     * When true, restrictToSameSource returns false whatever the target's provider flags say.
     */
    private boolean overrideSourceRestriction = false;

    /**
     * Functions offered in the expression editor; the constructor fills it with a default when
     * none is passed.
     */
    private FunctionFactory functionFactory;

    /**
     * Creates the tag-picker component used by the expression editor and by the SQL insert-tag
     * action.
     */
    private TagReferenceSelectionFactory tagSelectionFactory;

    /**
     * Uses the default tag-reference factory and function factory.
     */
    public ExpressionCategory(DesignerContext context) {
        this(context, null, null);
    }

    public ExpressionCategory(DesignerContext context,
                              TagReferenceSelectionFactory selFactory,
                              FunctionFactory functionFactory) {
        super("TagEditor.Expression.TileName", VectorIcons.getInteractive("database"));
        this.context = context;

        setName("TagEditor-ExpressionCategory");

        // A null factory falls back to tag functions layered over the designer context's own
        // functions.
        if (functionFactory == null) {
            this.functionFactory = new TagFunctionFactory(new ContextDelegateFunctionFactory(context), null);
        } else {
            this.functionFactory = functionFactory;
        }

        tagSelectionFactory = (selFactory == null) ?
                              new DefaultTagRefActionFactory(context) :
                              selFactory;

        setLayout(new BorderLayout());

        banner = createBanner("TagEditor.Expression.Title");
        add(banner, BorderLayout.NORTH);


        // Must run before the view is assembled below, because it creates typeField, which is
        // added to viewPort.
        initComponents();


        // The checkbox writes TagProp.PersistValue; its visibility is recomputed on every init, so
        // one category instance can serve different providers.
        BooleanPropEditor persistValue = new BooleanPropEditor("TagEditor.Expression.PersistValue", TagProp.PersistValue) {
            @Override
            public void init(TagEditController tag) {
                super.init(tag);

                //only show this checkbox if it's a internal-provided Expression tag
                setVisible(tag != null &&
                           tag.getProviderMeta().isFlagSet(32) &&
                           tag.getProviderMeta().isFlagSet(4));
            }
        };

        JPanel viewPort = new JPanel(new MigLayout("ins 16, fill"));


        viewPort.add(typeField, "growx,wrap,hidemode 3");

        // Created after initComponents, so the typeField change listener relies on its visibility
        // check until this point.
        exEditor = new ExpressionTagPropEditor();
        allFields.add(exEditor);

        viewPort.add(exEditor, "grow,push,wrap");

        allFields.add(persistValue);
        viewPort.add(persistValue, "growx, pushx, wrap");

        add(viewPort,BorderLayout.CENTER);
    }

    /**
     * Supplies the path that the expression editor and the SQL insert-tag action receive through
     * this category as their RelativePathProvider.
     */
    @Override
    public TagPath getTagPath() {
        return getCurrentTarget().getPath();
    }

    public boolean getShowWritebackPanel() {
        return true;
    }

    /**
     * The override wins when set; otherwise, with no target the restriction applies, and with a
     * target it follows provider-meta flag 2.
     */
    @Override
    public boolean restrictToSameSource() {
        return (overrideSourceRestriction) ?
            false :
            (!hasTarget() || getCurrentTarget().getProviderMeta().isFlagSet(2));

    }

    /**
     * Lets a caller lift the same-source restriction regardless of the target's provider.
     */
    public void setSameSourceRestrictionOverride(boolean value) {
        overrideSourceRestriction = value;
    }

    /**
     * Shows the type dropdown only in multi-mode (editing flag 8192), applies the tag's stored
     * type, then sets both the tile title and the banner title.
     */
    @Override
    public void init(@Nonnull TagEditController tag) {
        super.init(tag);

        boolean isMultiMode = tag.getEditingFlags().hasFlag(8192);

        typeField.setVisible(isMultiMode);

        // A missing ExpressionType property is read as 0 and then coerced to the enum.
        setCurrentExpressionType(TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.ExpressionType, 0),
                ExpressionType.class));

        String title = "";
        // Multi-mode uses the generic tile name because the type can change; otherwise the key is
        // the panel prefix joined with the current type's toString, so each type gets its own
        // title.
        if (isMultiMode)
            title = BundleUtil.get().getStringLenient("TagEditor.Expression.TileName");
        else
            title = BundleUtil.get().getStringLenient("TagEditor.Expression.Panel." + currentExprType.toString());

        setTitle(title);
        banner.setTitle(title);
    }

    @Override
    public boolean dryRunCommit() {
        return super.dryRunCommit();
    }

    /**
     * The two overrides convert between the stored integer and the enum in both directions. The
     * int read from the tag goes through getTypeForValue, and a chosen option is stored as its
     * getIntValue.
     */
    protected void initComponents() {
        typeField = new PropBasedFixedDropdownEditor<ExpressionType>(TagProp.ExpressionType,
                        ExpressionType.values()) {
                    @Override
                    protected ExpressionType attributeToOption(Object attr) {
                        return ExpressionType.getTypeForValue((Integer) attr);
                    }

                    @Override
                    protected Object optionToAttribute(ExpressionType option) {
                        return option.getIntValue();
                    }
                };

        typeField.setName("sqltags-expression-type");

        typeField.setRenderer(new LocalizedEnumListCellRenderer("sqltags.enums.ExpressionType"));
        allFields.add(typeField);
        typeField.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                // Changes while the dropdown is hidden are ignored, so only a user-visible
                // selection switches the shown subpanel.
                if (!typeField.isVisible())
                    return;

                setCurrentExpressionType(typeField.getValue());
            }
        });



    }


    /**
     * Needs editing flag 256 and, in addition, either multi-mode (flag 8192) or a stored
     * expression type other than None.
     */
    @Override
    public boolean isRelevantFor(TagEditController tag) {

        return tag.getEditingFlags().hasFlag(256) &&
                ((tag.getEditingFlags().hasFlag(8192) ||
                        TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.ExpressionType, 0),
                                ExpressionType.class) != ExpressionType.None));
    }

    /**
     * Keeps the remembered type and the visible subpanel in step; this does not change the tag
     * property itself.
     */
    protected void setCurrentExpressionType(ExpressionType type) {
        currentExprType = type;
        exEditor.setExpressionType(type);
    }


    /**
     * Wraps TagExpressionEditor and forwards its "changed" property events, so listeners on this
     * subpanel see edits made inside the editor.
     */
    protected class ExpressionEditorSubpanel extends AbstractCategorySubpanel {
        TagExpressionEditor editor;

        public ExpressionEditorSubpanel(DesignerContext context, FunctionFactory functionFactory, RelativePathProvider relativeProv) {
            super(new BorderLayout(), null, false);
            editor = new TagExpressionEditor(tagSelectionFactory, context, functionFactory, relativeProv);
            initComponents();
        }

        @Override
        protected void initComponents() {

            editor.addPropertyChangeListener("changed", new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    firePropertyChange(evt.getPropertyName(), evt.getOldValue(), evt.getNewValue());
                }
            });

            add(editor, BorderLayout.CENTER);
        }

        /**
         * Loads the expression text only when the tag's stored type is Expression; any other type
         * starts with an empty editor, so text from another type is never shown as an expression.
         */
        @Override
        public void init(TagEditController tag) {
            editor.init(tag);

            ExpressionType exprType = ExpressionType.getTypeForValue((Integer) tag.getNonNull(TagProp.ExpressionType, 0));

            if (exprType == ExpressionType.Expression) {

                Object attr = tag.getOrDefault(TagProp.Expression);
                // A null Expression property becomes an empty string here.
                editor.setExpression(StringUtils.defaultString((String) attr));

            } else {
                editor.setExpression("");
            }

            // Runs last so that the setExpression call above does not leave the subpanel marked as
            // changed.
            setChanged(false);
        }

        @Override
        public void commit(TagEditController tag) {
            tag.set(TagProp.Expression, getExpression());
        }

        public String getExpression() {
            return editor.getExpression();
        }

        /**
         * Reports only the inner editor's flag, which is why setChanged below keeps both flags
         * equal.
         */
        @Override
        public boolean isChanged() {
            return editor.isChanged();
        }

        @Override
        protected void setChanged(boolean changed) {
            super.setChanged(changed);
            editor.setChanged(changed);
        }


    }

    /**
     * SQL query subpanel: a SQL code editor with an insert-tag toolbar, a datasource picker and a
     * query-type dropdown. For client tags, a polling-rate panel replaces the query-type dropdown.
     */
    private class SQLEditor extends AbstractCategorySubpanel {
        CodeEditor sqlTA;
        RateOptionsPanel ratePanel;
        DatasourceComboBox datasource;
        FixedDropdownEditor<SQLQueryType> queryType;
        Action insertTagAction;

        SQLEditor() {
            super(null, null);
            // initEvents registers listeners on sqlTA, ratePanel, datasource and queryType, so
            // those components must already exist when it runs.
            initEvents();
        }

        /**
         * Text is loaded only for a SQL_Query tag. The datasource list is refreshed and rate
         * settings are reset before the tag-specific values are applied.
         */
        @Override
        public void init(TagEditController tag) {
            ExpressionType exprType = ExpressionType.getTypeForValue((Integer) tag.getNonNull(TagProp.ExpressionType, 0));

            if (exprType == ExpressionType.SQL_Query) {

                Object attr = tag.getOrDefault(TagProp.Expression);
                sqlTA.setText((String) attr);

            } else {
                sqlTA.setText("");
            }


            datasource.refresh();
            ratePanel.setRate(0);
            ratePanel.setPollingMode(0);


            boolean isClient = tag.getType() == TagType.Client;
            boolean isInternalProv = tag.getProviderMeta().isFlagSet(32);



            // When isInternalProv or isClient is true, the datasource can be chosen and shows the
            // stored one; otherwise the combo is disabled but its selection is still written on
            // commit.
            if (isInternalProv || isClient) {
                datasource.setEnabled(true);
                datasource.setSelectedDatasource(
                        (String) tag.getOrDefault(TagProp.SQLBindingDatasource));
            } else {
                datasource.setEnabled(false);
            }


            // Client tags poll at a rate and hide the query type. Other tags show the query type
            // and detach the rate panel, so only one of the two is ever on screen.
            if (isClient) {
                ratePanel.setEnabled(true);
                ratePanel.setPollingRate((PollingRate) tag.getNonNull(TagProp.PollRate, new PollingRate()));
                queryType.setVisible(false);

                // The parent check keeps the rate panel from being added twice when init runs
                // again for another client tag.
                if (ratePanel.getParent() != this) {
                    add(ratePanel, "cell 0 3, spanx 2");
                    revalidate();
                }
            } else {
                queryType.setVisible(true);
                ratePanel.setEnabled(false);

                if (ratePanel.getParent() == this) {
                    remove(ratePanel);
                    revalidate();
                }
            }

            queryType.init(tag);

            // Called after every setter above, each of which can fire a listener that marks the
            // panel changed, so a freshly loaded tag starts unmodified.
            setChanged(false);
        }

        /**
         * Always writes the query text and datasource. It then writes either the poll rate for
         * client tags or the query type for all others, matching the controls init made visible.
         */
        @Override
        public void commit(TagEditController tag) {
            String query = sqlTA.getText();
            tag.set(TagProp.Expression, query);

            tag.set(TagProp.SQLBindingDatasource, datasource.getSelectedDatasource());

            if (tag.getType() == TagType.Client) {
                tag.set(TagProp.PollRate, ratePanel.getPollingRate());
            } else {
                tag.set(TagProp.QueryType, queryType.getValue());
            }

        }

        protected void initEvents() {
            sqlTA.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void changedUpdate(DocumentEvent e) {
                    setChanged(true);
                }

                @Override
                public void insertUpdate(DocumentEvent e) {
                    setChanged(true);
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    setChanged(true);
                }
            });

            // Only user-relevant changes count: disabled rate panels and other property names are
            // ignored.
            ratePanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (ratePanel.isEnabled() &&
                            (evt.getPropertyName().equals("pollingMode") ||
                                    evt.getPropertyName().equals("rate"))) {
                        setChanged(true);
                    }
                }
            });

            datasource.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // A combo fires both DESELECTED and SELECTED on a switch; reacting only to
                    // SELECTED counts one change per switch.
                    if (e.getStateChange() == ItemEvent.SELECTED) {
                        setChanged(true);
                    }
                }
            });

            queryType.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    // The result is ORed with the current flag, so choosing the original query
                    // type again does not clear changes made elsewhere.
                    if (SQLEditor.this.queryType.isVisible()) {
                        setChanged(isChanged() || queryType.isValueModified());
                    }

                }
            });

        }


        @Override
        protected void initComponents() {
            // Small preferred and minimum sizes let the editor shrink, while the "grow, push"
            // constraint on its container makes it take spare space.
            sqlTA = CodeEditorFactory.newSQLEditor();

            sqlTA.setPreferredSize(new Dimension(100, 50));
            sqlTA.setMinimumSize(new Dimension(50, 50));


            JToolBar tbar = new JToolBar(JToolBar.VERTICAL);
            tbar.setFloatable(false);
            tbar.setRollover(true);


            // Inserts tag references into the SQL text in expression style, using this category
            // for relative paths. The picker component is built only when the action needs it.
            insertTagAction = new TagReferenceAction(TextlikeComponent.of(sqlTA),
                    ExpressionCategory.this,
                    () -> tagSelectionFactory.createComponent())
                    .setStyle(TagReferenceAction.ReferenceStyle.Expression);

            if (insertTagAction != null)
                tbar.add(CommonUI.createAccessoryButton(insertTagAction));

            // Not added to the layout here; init places it at cell 0 3 for client tags only.
            ratePanel = new RateOptionsPanel(true);
            datasource = new DatasourceComboBox(false);
            datasource.setBorder(new EditorBorder("TagEditor.Expression.Datasource"));


            queryType = new FixedDropdownEditor<SQLQueryType>("TagEditor.Expression.QueryType",
                    SQLQueryType.values(),
                    TagProp.QueryType);
            queryType.setRenderer(new LocalizedEnumListCellRenderer("sqltags.enums.SQLQueryType"));


            setLayout(new MigLayout("ins 0, fill"));

            JPanel center = new JPanel(new BorderLayout());
            center.add(sqlTA, BorderLayout.CENTER);
            center.add(tbar, BorderLayout.EAST);


            add(center, "grow, push, wrap");
            // Datasource and query type share one row; "hidemode 2" keeps the row's layout when
            // the query type is hidden.
            add(datasource, "flowx, split 2");
            add(queryType, "hidemode 2, wrap");

        }

        /**
         * Passes the enabled state to every part, including the insert-tag action, so a disabled
         * panel cannot insert references.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            sqlTA.setEnabled(enabled);
            ratePanel.setEnabled(enabled);
            datasource.setEnabled(enabled);
            queryType.setEnabled(enabled);

            if (insertTagAction != null)
                insertTagAction.setEnabled(enabled);
        }

    }

    /**
     * Named-query subpanel: a query chooser with parameter values and an insert-tag button for
     * that parameter table, plus a polling-rate panel.
     */
    private class NamedQueryEditor extends AbstractCategorySubpanel {

        NamedQueryChoicePanel choicePanel;
        RateOptionsPanel ratePanel;


        public NamedQueryEditor() {
            super(null, null);
        }

        @Override
        protected void initComponents() {
            setLayout(new MigLayout("ins 0, fill"));

            // Starts with no buttons; the insert-tag button is set below once its action exists,
            // because the action needs the chooser's table.
            choicePanel = new NamedQueryChoicePanel(context, new JButton[0], false);
            choicePanel.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    setChanged(true);
                }
            });

            //insert tag item here
            InsertTagAction insertTagAction = new InsertTagAction(context,
                    TextlikeComponent.of(choicePanel.getTable(), choicePanel.getTableValueColumn())) {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    //finish any in-progress cell edit before inserting
                    stopEditing(choicePanel.getTable().getCellEditor());
                    super.actionPerformed(evt);
                }
            };

            insertTagAction.setStyle(TagReferenceAction.ReferenceStyle.Expression);
            choicePanel.setButtons(new JButton[]{new JideToolbarButton(insertTagAction)});

            // The rate panel starts at rate 0 and polling mode 2, the same defaults init restores
            // for each tag.
            ratePanel = new RateOptionsPanel();
            ratePanel.setRate(0);
            ratePanel.setPollingMode(2);

            ratePanel.addPropertyChangeListener(new PropertyChangeListener() {
                @Override
                public void propertyChange(PropertyChangeEvent evt) {
                    if (ratePanel.isEnabled() &&
                            (evt.getPropertyName().equals("pollingMode") ||
                                    evt.getPropertyName().equals("rate"))) {
                        setChanged(true);
                    }
                }
            });

            add(choicePanel, "grow, push, wrap r");
            add(ratePanel);

        }

        /**
         * Clears the chooser and rate defaults first, so a tag of another type shows an empty
         * chooser. Only a Named_Query tag then loads its stored path, parameters and poll rate.
         */
        @Override
        public void init(@Nonnull TagEditController tag) {
            String path = "";
            Map<String, Object> paramValues = new HashMap<String, Object>();

            choicePanel.setConfig(path, paramValues);
            ratePanel.setRate(0);
            ratePanel.setPollingMode(2);

            ExpressionType exprType = ExpressionType.getTypeForValue(
                    (Integer) tag.getNonNull(TagProp.ExpressionType, 0));
            if (exprType == ExpressionType.Named_Query) {


                // A missing Expression property yields an empty path rather than null.
                Object attr1 = tag.getNonNull(TagProp.Expression, "");
                path = attr1.toString();

                Object attr2 = tag.getOrDefault(TagProp.QueryParameters);
                paramValues = (HashMap<String, Object>) attr2;

                choicePanel.setConfig(path, paramValues);

                ratePanel.setPollingRate((PollingRate) tag.getNonNull(TagProp.PollRate, new PollingRate()));
            }

            // Resets the flag after loading, since setConfig and the rate setters may have
            // triggered the change listeners.
            setChanged(false);

        }

        /**
         * A blank path or an empty parameter map is not written, so the tag keeps whatever
         * Expression or QueryParameters it already had. The poll rate is written only for client
         * tags.
         */
        @Override
        public void commit(TagEditController tag) {
            String path = choicePanel.getPath();
            if (StringUtils.isNotBlank(path)) {
                tag.set(TagProp.Expression, path);
            }

            HashMap<String, Object> paramValues = new HashMap<String, Object>(
                    choicePanel.getParams());
            if (paramValues != null && !paramValues.isEmpty()) {
                tag.set(TagProp.QueryParameters, paramValues);
            }

            if (tag.getType() == TagType.Client) {
                tag.set(TagProp.PollRate, ratePanel.getPollingRate());
            }
        }


        /**
         * Accepts a null editor, which is the case when no table cell is being edited.
         */
        private void stopEditing(TableCellEditor editor) {
            if (editor != null) {
                editor.stopCellEditing();
            }
        }

    }

    /**
     * Property editor for TagProp.Expression that holds one subpanel per non-None expression type
     * and shows at most one at a time.
     */
    protected class ExpressionTagPropEditor extends AbstractDirectTagPropEditor {
        Map<ExpressionType, AbstractCategorySubpanel> subpanelMap;


        public ExpressionTagPropEditor() {
            super(TagProp.Expression);
            // The map must exist before anything calls initMainComponent, which fills it.
            subpanelMap = new HashMap<ExpressionType, AbstractCategorySubpanel>();
            setFill(true);
            super.initComponents();
        }


        @Override
        protected JComponent initMainComponent() {
            // "hidemode 3" makes hidden subpanels take no space. Because only one subpanel is
            // visible at once, the unordered HashMap iteration below does not affect what the user
            // sees.
            JPanel panel = new JPanel(new MigLayout("insets 3,fill,hidemode 3"));

            //now set up the editors for each subtype and add them in
            ExpressionEditorSubpanel exprEditor = new ExpressionEditorSubpanel(context, functionFactory, ExpressionCategory.this);
            SQLEditor sqlEditor = new SQLEditor();
            NamedQueryEditor nqEditor = new NamedQueryEditor();

            exprEditor.setName("sqltags-expression-expreditor");
            sqlEditor.setName("sqltags-expression-sqleditor");
            nqEditor.setName("sqltags-expression-nqEditor");


            subpanelMap.put(ExpressionType.Expression, exprEditor);
            subpanelMap.put(ExpressionType.SQL_Query, sqlEditor);
            subpanelMap.put(ExpressionType.Named_Query, nqEditor);


            for (AbstractCategorySubpanel subpanel : subpanelMap.values()) {
                if (subpanel != null) {
                    subpanel.setVisible(false);
                    panel.add(subpanel, "grow,push");
                }
            }
            return panel;
        }


        /**
         * Every subpanel is initialized whatever the tag's type; each resets itself when the type
         * is not its own, and the matching one is shown afterwards.
         */
        @Override
        public void init(TagEditController tag) {
            super.init(tag);

            for (AbstractCategorySubpanel editor : subpanelMap.values()) {
                editor.init(tag);
            }

            setExpressionType(TypeUtilities.coerceGeneric(tag.getNonNull(TagProp.ExpressionType, 0),
                    ExpressionType.class));
        }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            for (AbstractCategorySubpanel editor : subpanelMap.values()) {
                editor.setEnabled(enabled);
            }
        }

        /**
         * Shows the subpanel whose key equals the given type and hides the rest. For None no key
         * matches and the whole editor is hidden as well.
         */
        public void setExpressionType(ExpressionType curType) {
            boolean isNone = curType == ExpressionType.None;

            Iterator it = subpanelMap.entrySet().iterator();
            while (it.hasNext()) {
                @SuppressWarnings("unchecked")
                Map.Entry<ExpressionType, AbstractCategorySubpanel> pair =
                        (Map.Entry<ExpressionType, AbstractCategorySubpanel>) it.next();

                pair.getValue().setVisible(curType == pair.getKey());
            }
            setVisible(!isNone);
        }

        /**
         * Chooses the subpanel from the dropdown's current value rather than the type remembered
         * on init, and lets it write its own properties.
         */
        @Override
        public void commit() {

            AbstractCategorySubpanel selectedSubpanel =
                    subpanelMap.get(typeField.getValue());
            selectedSubpanel.commit(getTagController());
        }

        /**
         * Reports false when the dropdown's type has no subpanel, for example None; otherwise it
         * asks the chosen subpanel.
         */
        @Override
        public boolean isValueModified() {
            AbstractCategorySubpanel selectedSubpanel =
                    subpanelMap.get(typeField.getValue());

            return (selectedSubpanel == null) ? false : selectedSubpanel.isChanged();
        }
    }



}
