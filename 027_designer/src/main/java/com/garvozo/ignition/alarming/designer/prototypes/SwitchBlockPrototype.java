/*
 * Supplies the pipeline designer with a block type that evaluates an expression and routes each
 * alarm to an output chosen from a user-defined list of values, with a default output appended.
 * The block holds EXPRESSION and OUTPUT_TABLE, a list of values. getOutputs turns OUTPUT_TABLE
 * into one output per value plus the default, and initPreviewPanel shows the expression and tracks
 * its changes. The editor pairs an expression editor with a one-column table of values. Edits to
 * the table write the whole block back through commitEdit, and expression edits reach the block on
 * the same call.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.SwitchBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.AlarmBasedFunctionFactory;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.gui.HeaderLabelBorder;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.swing.JideMenu;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.table.DefaultTableModel;

public class SwitchBlockPrototype extends AbstractBlockPrototype {
    private static final Icon ICON = VectorIcons.get("switch").scaleToSize(32);
    private static final Icon SMALL_ICON = VectorIcons.get("switch");


    public SwitchBlockPrototype() {
        super("com.garvozo.switchBlockFactory", "alarm.PipelineBlocks.Switch.Name");
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    @Override
    public ObservablePropertySet createNewBlock() {
        ObservablePropertySet block = super.createNewBlock();

        // An empty value list, rather than none, makes a new block show the default output at
        // once.
        block.set(SwitchBlockProperties.OUTPUT_TABLE, new ArrayList<>());

        return block;
    }

    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    @Override
    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
        JLabel label = new JLabel();
        label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        // Draws the current expression once, then the listener below redraws it each time
        // EXPRESSION changes, so the preview follows edits made anywhere.
        ExpressionBlockPrototype.updatePreview(label, block.getOrDefault(SwitchBlockProperties.EXPRESSION));
        panel.add(label);

        block.addPropertyChangeListener(
                SwitchBlockProperties.EXPRESSION, evt -> {
                    ExpressionBlockPrototype.updatePreview(label, block.getOrDefault(SwitchBlockProperties.EXPRESSION));
                }
        );

    }

    @Override
    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        // Outputs are keyed by position. For values [A, B] the outputs are labelled A and B with
        // properties outputId0 and outputId1, then the default output with property _default_.
        // Reordering or deleting values therefore moves which connection each value uses.
        List<Object> values = block.getOrDefault(SwitchBlockProperties.OUTPUT_TABLE);

        List<OutputDescriptor> outputs = new ArrayList<>();
        // When OUTPUT_TABLE is missing, no outputs are produced, not even the default.
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                outputs.add(
                        new OutputDescriptor(
                                LocalizedString.createRaw(TypeUtilities.toString(values.get(i))),
                                new BasicProperty<>("outputId" + i, UUID.class)
                        )
                );
            }

            outputs.add(
                    new OutputDescriptor(
                            new LocalizedString("alarm.PipelineBlocks.Switch.DefaultOutput"),
                            new BasicProperty<>("_default_", UUID.class)
                    )
            );
        }

        return outputs;
    }

    @Override
    public Collection<Property<?>> getBlockMutatingProperties() {
        Collection<Property<?>> list = new ArrayList<>(1);
        list.add(SwitchBlockProperties.OUTPUT_TABLE);
        return list;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        // The editor's function factory is passed so the expression editor can resolve functions,
        // with alarm-specific ones layered on by AlarmBasedFunctionFactory.
        return new SwitchBlockEditor(context.getExpressionFunctionFactory(), block);
    }

    private class SwitchBlockEditor extends JPanel implements PipelineBlockEditor {
        PropertySet block;
        ExpressionEditor editor;
        JTable table;

        /**
         * True while the constructor fills the table model, so the model events fired during setup
         * do not call commitEdit on a half-built editor.
         */
        boolean init = false;

        public SwitchBlockEditor(FunctionFactory factory, PropertySet block) {
            super(new BorderLayout());
            this.block = block;
            init = true;

            setBorder(new CategorySectionBorder("alarm.SwitchBlock.Header"));

            editor = new ExpressionEditor(new AlarmBasedFunctionFactory(factory));
            editor.setExpression(block.getOrDefault(SwitchBlockProperties.EXPRESSION));

            // One customizer backs both the context menu and the toolbar button, so both offer the
            // same properties and insert references into the same code editor.
            JideMenu.PopupMenuCustomizer customizer =
                    new AlarmPropCustomizer(
                            new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor.getCodeEditor())
                    );

            editor.addContextMenu(
                    new CustomMenu(
                            "TagEditor.Alarming.AlarmPropReference.Name",
                            VectorIcons.get("property"),
                            customizer
                    )
            );

            editor.addToolbarAction(
                    new CustomMenuPopupAction(
                            "TagEditor.Alarming.AlarmPropReference",
                            VectorIcons.get("property"),
                            customizer
                    )
            );

            editor.setBorder(new HeaderLabelBorder(BundleUtil.get().getStringLenient("alarm.SwitchBlock.Expression")));

            JPanel valuePane = new JPanel(new BorderLayout());

            List<Object> vals = block.getOrDefault(SwitchBlockProperties.OUTPUT_TABLE);

            DefaultTableModel model = new DefaultTableModel();
            model.addColumn(BundleUtil.get().getStringLenient("alarm.SwitchBlock.Values"));
            // Any change to the table model, whether an add, a delete or a cell edit, writes the
            // whole block back at once.
            model.addTableModelListener(
                    e -> {
                        if (!init) {
                            commitEdit();
                        }
                    }
            );

            if (vals != null) {
                for (Object o : vals) {
                    model.addRow(new Object[]{o});
                }
            }

            table = new JTable(model);

            valuePane.setBorder(new HeaderLabelBorder(BundleUtil.get().getStringLenient("alarm.SwitchBlock.Values")));
            valuePane.add(new JScrollPane(table), BorderLayout.CENTER);

            JToolBar tb = new JToolBar(JToolBar.VERTICAL);
            // Adds a row holding a localized placeholder value, which in turn fires the model
            // listener and commits it.
            tb.add(
                    CommonUI.createAccessoryButton(
                            new BaseAction(
                                    "words.add",
                                    VectorIcons.get("add")
                            ) {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    ((DefaultTableModel) table.getModel()).addRow(
                                            new Object[]{BundleUtil.get().getStringLenient("alarm.SwitchBlock.NewValue")}
                                    );
                                }
                            }
                    )
            );
            tb.add(
                    CommonUI.createAccessoryButton(
                            new BaseAction(
                                    "words.delete",
                                    VectorIcons.get("delete")
                            ) {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // getSelectedRow is -1 when nothing is selected, so the button
                                    // does nothing in that case.
                                    if (table.getSelectedRow() >= 0) {
                                        ((DefaultTableModel) table.getModel()).removeRow(table.getSelectedRow());
                                    }
                                }
                            }
                    )
            );
            tb.setFloatable(false);
            tb.setRollover(true);
            valuePane.add(tb, BorderLayout.EAST);

            // In a vertical split the left component sits on top, so the expression appears above
            // the value table.
            JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
            split.setLeftComponent(editor);
            split.setRightComponent(valuePane);
            add(split, BorderLayout.CENTER);

            // From here on, table changes commit through the model listener.
            init = false;
        }

        @Override
        public void commitEdit() {
            // The expression is written on every commit, including commits triggered only by table
            // changes.
            block.set(SwitchBlockProperties.EXPRESSION, editor.getExpression());

            // Builds a new list from column 0 in row order, so OUTPUT_TABLE, and with it the
            // outputId indices in getOutputs, match the table as shown.
            List<Object> vals = new ArrayList<>();

            for (int i = 0; i < table.getModel().getRowCount(); i++) {
                vals.add(table.getValueAt(i, 0));
            }

            block.set(SwitchBlockProperties.OUTPUT_TABLE, vals);
        }

        protected class AlarmPropCustomizer extends AbstractPropertyMenuCustomizer {
            public AlarmPropCustomizer(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
                super(handler);
            }

            @Override
            protected Collection<Property<?>> getProperties() {
                // Returns a copy of the basic bindable alarm properties only, a narrower list than
                // the scriptable block's menu offers.
                return new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            }
        }
    }
}
