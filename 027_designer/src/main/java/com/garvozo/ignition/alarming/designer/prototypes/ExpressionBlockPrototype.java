/*
 * Defines the expression pipeline block for the designer, which has two outputs: true and false.
 * The editor wraps an ExpressionEditor built on an AlarmBasedFunctionFactory, and it adds an
 * alarm-property reference menu to both the editor's context menu and its toolbar. Typed text
 * reaches the block only through commitEdit. The preview shows a short monospaced HTML summary of
 * the stored expression, which updatePreview rebuilds each time EXPRESSION changes.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.ExpressionBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.alarming.AlarmBasedFunctionFactory;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.designer.gui.AbstractPropertyMenuCustomizer;
import com.garvozo.ignition.designer.gui.CustomMenu;
import com.garvozo.ignition.designer.gui.CustomMenuPopupAction;
import com.garvozo.ignition.designer.gui.ExpressionEditorContextMenu;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.component.ExpressionEditor;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;
import com.jidesoft.swing.JideMenu;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class ExpressionBlockPrototype extends AbstractBlockPrototype {

    private static final Icon ICON = VectorIcons.get("expressions").scaleToSize(32);

    private static final Icon SMALL_ICON = VectorIcons.get("expressions");


    public ExpressionBlockPrototype() {
        super("com.garvozo.expressionBlockFactory", "alarm.PipelineBlocks.Expression.Name");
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
    public JPanel createEditingUI(DesignerContext context, PropertySet block) {
        return new ExpressionBlockEditor(context.getExpressionFunctionFactory(), block);
    }


    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    @Override
    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
        JLabel label = new JLabel();
        label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        updatePreview(label, block.getOrDefault(ExpressionBlockProperties.EXPRESSION));
        panel.add(label);

        // Recomputes the summary whenever EXPRESSION is set on the block, for example after this
        // prototype's editor runs commitEdit.
        block.addPropertyChangeListener(ExpressionBlockProperties.EXPRESSION, $ -> {
            updatePreview(label, block.getOrDefault(ExpressionBlockProperties.EXPRESSION));
        });
    }

    /**
     * Builds an HTML summary of at most four lines, each cut to 25 characters, and adds a final
     * '...' line when more lines exist. A null or empty expression yields just '<html>', which
     * shows as an empty label.
     */
    static void updatePreview(@Nonnull JLabel label, @Nullable String expression) {
        // Splits on any \r or \n character and drops empty tokens, so blank lines never count
        // toward the four. For a null expression the split returns null, which the next check
        // handles.
        String[] lines = StringUtils.split(expression, "\r\n");
        if (lines == null) {
            lines = new String[0];
        }

        StringBuilder abbreviated = new StringBuilder();
        abbreviated.append("<html>");
        int count = 0;

        for (String line : lines) {
            // Reached only when a fifth line exists. For example, six lines give four abbreviated
            // lines plus '...', while exactly four lines give no ellipsis.
            if (count >= 4) {
                abbreviated.append("<br>...");
                break;
            }
            if (count > 0) {
                abbreviated.append("<br>");
            }

            // abbreviate keeps lines of 25 characters or fewer unchanged and cuts longer ones to
            // 22 characters plus '...'. '<' is escaped so that expression text such as a<b is not
            // read as an HTML tag by the label.
            abbreviated.append(StringUtils.abbreviate(line, 25).replaceAll("<", "&lt;"));
            count++;
        }

        label.setText(abbreviated.toString());
    }


    @Override
    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        // Two fixed outputs in true-then-false order, identified by the TRUE_OUTPUT_ID and
        // FALSE_OUTPUT_ID constants.
        return Arrays.asList(
            new OutputDescriptor(new LocalizedString("alarm.PipelineBlocks.Expression.TrueOutput"),
                ExpressionBlockProperties.TRUE_OUTPUT_ID),
            new OutputDescriptor(new LocalizedString("alarm.PipelineBlocks.Expression.FalseOutput"),
                ExpressionBlockProperties.FALSE_OUTPUT_ID)
        );
    }

    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        // Returns a fresh list on every call, holding only EXPRESSION.
        Collection<Property<?>> searchables = new ArrayList<>(1);

        searchables.add(ExpressionBlockProperties.EXPRESSION);

        return searchables;
    }

    private class ExpressionBlockEditor extends JPanel implements ExpressionBlockProperties, PipelineBlockEditor {

        PropertySet block;
        ExpressionEditor editor;

        public ExpressionBlockEditor(FunctionFactory funcFactory, PropertySet block) {
            super(new MigLayout("fill, ins 0"));
            this.block = block;

            editor = new ExpressionEditor(new AlarmBasedFunctionFactory(funcFactory));
            editor.setExpression(block.getOrDefault(EXPRESSION));

            // One customizer instance serves both the context menu and the toolbar action below.
            // Its handler is bound to this editor's code editor, so a selection from either entry
            // is directed there.
            JideMenu.PopupMenuCustomizer customizer =
                new AlarmPropCustomizer(
                    new ExpressionEditorContextMenu.CodeEditorItemReferenceSelectionHandler(editor.getCodeEditor()));

            editor.addContextMenu(new CustomMenu(
                "TagEditor.Alarming.AlarmPropReference.Name",
                VectorIcons.get("property"),
                customizer
            ));
            editor.addToolbarAction(new CustomMenuPopupAction(
                "TagEditor.Alarming.AlarmPropReference",
                VectorIcons.get("property"),
                customizer)
            );

            setBorder(new CategorySectionBorder("alarm.ExprBlock.Header"));

            add(editor, "push,grow,wrap");
        }

        @Override
        public void commitEdit() {
            // The block sees edits only here. Text typed in the editor is not written to
            // EXPRESSION until commitEdit is called.
            block.set(EXPRESSION, editor.getExpression());
        }

        protected class AlarmPropCustomizer extends AbstractPropertyMenuCustomizer {

            public AlarmPropCustomizer(ExpressionEditorContextMenu.ItemSelectionHandler handler) {
                super(handler);
            }

            @Override
            protected Collection<Property<?>> getProperties() {
                // Copies BASIC_BINDABLE_PROPS into a new list on each call, so callers get their
                // own list rather than the shared collection.
                return new ArrayList<>(CommonAlarmProperties.BASIC_BINDABLE_PROPS);
            }
        }
    }
}
