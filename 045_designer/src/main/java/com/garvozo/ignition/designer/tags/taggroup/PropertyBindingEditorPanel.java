/*
 * Edits how one configuration property is bound: no binding, a tag, an expression, or another
 * property. Toggle buttons pick the mode, and a matching editor is shown beneath them.
 * startEditing records the property and clears the mode. Each mode button calls selectBindDisplay,
 * which swaps the editor in bindEditPanel. The back link calls commitBinding, which reports the
 * result to the BindingController and then calls doneEditing. currentProp, lastMode and tagSelComp
 * are state shared across these calls. BindType also compiles a binding string into an expression.
 */
package com.garvozo.ignition.designer.tags.taggroup;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.LinkButton;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.expressions.ContextDelegateFunctionFactory;
import com.garvozo.ignition.common.expressions.Expression;
import com.garvozo.ignition.common.expressions.ExpressionParseContext;
import com.garvozo.ignition.common.expressions.legacy.TagFunctionFactory;
import com.garvozo.ignition.common.expressions.parsing.ELParserHarness;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.editors.TagExpressionEditor;
import com.garvozo.ignition.designer.tags.editing.RelativePathProvider;
import com.garvozo.ignition.designer.tags.tree.selection.TagReferenceSelectionFactory;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionComponent;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.jidesoft.swing.JideToggleButton;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import net.miginfocom.swing.MigLayout;

public class PropertyBindingEditorPanel extends JPanel {
    private final BindingController parent;
    ConfigProp currentProp;

    BindType lastMode = null;

    ModeButton noBinding;
    ModeButton tagBinding;
    ModeButton exprBinding;
    ModeButton propBinding;

    JComboBox propList;

    JPanel bindEditPanel;
    JPanel propComponent;

    private TagReferenceSelectionFactory tagRefFactory;
    private DesignerContext context;

    TagExpressionEditor expressionComp;
    TagSelectionComponent tagSelComp;

    PropertyBindingEditorPanel(DesignerContext context, BindingController parent, TagReferenceSelectionFactory tagRefFactory) {
        super(new MigLayout());
        this.context = context;
        this.parent = parent;

        this.tagRefFactory = tagRefFactory;
        initComponents();
    }

    protected void initComponents() {
        Action doneAction = new AbstractAction(
            BundleUtil.get().getStringLenient("words.back"),
            IconUtil.scaleIcon(IconUtil.getIcon("arrow_left_green"), 10, 1.0f)
        ) {
            public void actionPerformed(ActionEvent e) {
                commitBinding();
            }
        };
        LinkButton done = new LinkButton(doneAction);


        // Every mode button shares this listener and passes its own mode; the none button carries
        // a null mode, which shows an empty editor.
        ActionListener buttonListener = e -> {
            ModeButton source = (ModeButton)e.getSource();
            selectBindDisplay(source.getMode());
        };
        ButtonGroup grp = new ButtonGroup();

        noBinding = new ModeButton(
            "TagEditor.Alerting.PropertyBinding.Mode.None",
            IconUtil.getIcon("sign_forbidden"), null
        );
        noBinding.addActionListener(buttonListener);

        tagBinding = new ModeButton(
            "TagEditor.Alerting.PropertyBinding.Mode.Tag",
            IconUtil.getRootIcon("sqltags/tag_blue_16.png"),
            BindType.Tag
        );
        tagBinding.addActionListener(buttonListener);

        // The expression editor resolves relative tag paths against an empty base path and does
        // not restrict paths to the same source.
        expressionComp = new TagExpressionEditor(tagRefFactory, context,
            new TagFunctionFactory(new ContextDelegateFunctionFactory(context), null), new RelativePathProvider() {

                @Override
                public boolean restrictToSameSource() {
                    return false;
                }

                @Override
                public TagPath getTagPath() {
                    return new BasicTagPath("");
                }

            });
        exprBinding = new ModeButton(
            "TagEditor.Alerting.PropertyBinding.Mode.Expression",
            VectorIcons.get("property"), BindType.Expression
        );
        exprBinding.addActionListener(buttonListener);

        propList = new JComboBox<>();
        propComponent = new JPanel(new MigLayout("", "[]", "[][grow]"));
        propComponent.add(new JLabel("Property:"));
        propComponent.add(propList, "growx, push");

        propBinding = new ModeButton(
            "PropertyBindingEditor.Mode.Property",
            IconUtil.getRootIcon("tags/tree-udt-tag.png"),
            BindType.Property
        );
        propBinding.addActionListener(buttonListener);


        grp.add(noBinding);
        grp.add(tagBinding);
        grp.add(exprBinding);
        grp.add(propBinding);

        add(done, "pushx");
        add(noBinding);
        add(tagBinding);
        add(exprBinding);
        // With hidemode 2, the property button takes no space and leaves no gap if it is hidden.
        add(propBinding, "hidemode 2, wrap");
        // Span 5 covers the back link plus the four mode buttons.
        add(new JSeparator(), "span 5, growx,pushx,wrap");

        bindEditPanel = new JPanel(new BorderLayout());
        add(bindEditPanel, "span 5, grow, push");
    }

    /**
     * Resets the mode to null, clears the mode buttons' selection and builds a fresh tag tree on
     * each edit.
     */
    public void startEditing(ConfigProp property) {

        this.currentProp = property;

        // A new tag tree is built for every edit, so the tag mode shows this tree only after
        // startEditing has replaced the previous one.
        tagSelComp = TagSelectionTreePanel.fullBrowseTree(context);
        lastMode = null;
        // Clearing through the group deselects all four toggle buttons, not just the none button.
        noBinding.getModel().getGroup().clearSelection();
        Object boundVal = property.isBound() ? new Object() : null;
        BindType type = boundVal == null ? null : null;
        String exprString =  type == BindType.Expression ? "" : "";
        expressionComp.setExpression(exprString);

        TagPath tagPath = type == BindType.Tag ? TagPathParser.parseSafe("") : null;
        if (tagPath != null) {
            tagPath = TagPathParser.derelativize(tagPath, new BasicTagPath(""));
            tagSelComp.setSelectedTagPath(tagPath);
        }

        String propBinding = type == BindType.Property ? "" : "";
    }

    /**
     * Does nothing when no property is being edited. An existing binding is removed only when the
     * "none" button is selected; with no mode chosen the property is left as it is.
     */
    public void commitBinding() {
        // The guard also makes a second click on the back link harmless, because currentProp is
        // cleared after each commit.
        if (currentProp == null)
            return;

        if (lastMode == BindType.Expression) {
            parent.commitBinding(currentProp, expressionComp.getExpression(), lastMode);
        } else if (lastMode == BindType.Tag) {
            TagPath sel = tagSelComp.getSelectedTagPath();
            // The selected path is made relative to an empty base before being stored. If no tag
            // is selected, a null binding string is committed.
            sel = TagPathParser.relativize(sel, new BasicTagPath(""));
            parent.commitBinding(currentProp, sel == null ? null : sel.toStringFull(), lastMode);
        } else if (lastMode == BindType.Property) {
            String selParam = TypeUtilities.toString(propList.getSelectedItem());
            // The selected property name is wrapped in braces; for example, selecting "Speed"
            // commits "{Speed}".
            parent.commitBinding(currentProp, "{" + selParam + "}", lastMode);
        } else {
            if (currentProp.isBound() && noBinding.isSelected()) {
                parent.removeBinding(currentProp);
            }
        }

        // Clearing the state and emptying the editor area happen before doneEditing, so the
        // controller sees a finished edit.
        currentProp = null;
        selectBindDisplay(null);
        parent.doneEditing();
    }

    protected void selectBindDisplay(BindType mode) {

        // Reselecting the current mode does not rebuild the editor area. Because startEditing
        // resets lastMode to null, pressing the none button first does nothing here.
        if (lastMode == mode)
            return;

        lastMode = mode;

        bindEditPanel.removeAll();
        Component comp;
        if (mode == BindType.Expression) {
            comp = expressionComp;
        } else if (mode == BindType.Tag) {
            comp = (Component) tagSelComp;
        } else if (mode == BindType.Property) {
            comp = propComponent;
        } else {
            comp = new JPanel();
        }
        bindEditPanel.add(comp, BorderLayout.CENTER);
        bindEditPanel.revalidate();
        bindEditPanel.repaint();
    }

    /**
     * Toggle button labelled from a resource-bundle key and carrying the binding mode it selects;
     * the mode is null for the none button.
     */
    protected class ModeButton extends JideToggleButton {
        BindType mode;
        public ModeButton(String key, Icon icon, BindType mode) {
            super(BundleUtil.get().getStringLenient(key), icon);
            this.mode = mode;
        }
        public BindType getMode() { return mode; }
    }

    interface ConfigProp extends Property {
        boolean isBindable();
        boolean isBound();
    }

    /**
     * Callbacks through which the panel hands a finished binding, or a removal, back to its owner
     * and signals that editing is over.
     */
    interface BindingController {
        void doneEditing();
        void commitBinding(ConfigProp prop, String binding, BindType type);
        void removeBinding(ConfigProp prop);
    }

    public enum BindType {
        Tag,
        Expression,
        Property;

        /**
         * Tag values are wrapped in braces before parsing; for example, "Folder/Tag" is parsed as
         * "{Folder/Tag}". Expression values are parsed as given. Property returns null without
         * parsing.
         */
        public Expression compile(ExpressionParseContext context, String value) throws Exception {
            String expr = value;
            if (this == Tag) {
                expr = String.format("{%s}", value);
            } else if (this == Property) {
                // property bindings are not compiled into an expression
                return null;
            }
            ELParserHarness parser = new ELParserHarness();
            return parser.parse(expr, context);
        }

        /**
         * The ordinals are Tag 0, Expression 1 and Property 2, so reordering the constants changes
         * every stored value.
         */
        public int intValue() {
            return ordinal();
        }

        public static BindType fromIntValue(int val) {
            // Values outside 0 to 2, such as -1 or 3, give null instead of throwing.
            if (val >= 0 && val < BindType.values().length)
                return BindType.values()[val];

            return null;
        }

    }
}
