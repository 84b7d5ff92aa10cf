/*
 * Builds the metadata tab of the tag editor, with a banner above one panel of editors for the
 * format string, engineering unit, engineering low/high limits, limit clamp mode, tooltip and
 * documentation. createMetaPanel creates each editor, registers it in the inherited allFields
 * collection and places it in a fixed TableLayout row. The tab appears only for tags whose editing
 * flags include 512.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.util.gui.i18n.LocalizedEnumListCellRenderer;
import com.garvozo.ignition.client.util.gui.tablelayout.TableLayout;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.ClampMode;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.sqltags.editor.borders.EditorBorder;
import com.garvozo.ignition.designer.sqltags.editor.editors.AbstractTagPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.DoublePropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.FixedDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.PropBasedFixedDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.StringPropEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.SuggestedStringEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.TextAreaEditor;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class MetaCategory extends AbstractTagEditingCategory {

    private static final String DEGREE_SYMBOL = "\u00B0";

    SuggestedStringEditor formatField;
    SuggestedStringEditor unitField;
    DoublePropEditor engHiField;
    DoublePropEditor engLoField;
    StringPropEditor tooltipField;
    TextAreaEditor docField;

    FixedDropdownEditor<ClampMode> engLimitClampField;

    public MetaCategory() {
        super("TagEditor.Meta.Title", IconUtil.getIcon("document_info", IconUtil.S_32));
        setName("TagEditor-Metadata-Category");

        JComponent panel = createMetaPanel();
        // The outer grid has 10-pixel margins. The banner sits in row 1 across columns 0 to 2, and
        // the editor panel fills cell 1,3.
        double[][] layout = {
                {10, TableLayout.FILL, 10},
                {0, TableLayout.PREFERRED, 10, TableLayout.FILL, 10}
        };

        setLayout(new TableLayout(layout));
        add(createBanner("TagEditor.Meta.Title"), "0,1,2,1");
        add(panel, "1,3");
    }

    private JComponent createMetaPanel() {
        // Rows 1, 3, 5, 7 and 9 hold single-line editors at preferred height, and row 11 stretches
        // so the documentation area takes the remaining space.
        double[][] layout = {
                {4, TableLayout.FILL, 4},
                {4,
                        TableLayout.PREFERRED, 2,
                        TableLayout.PREFERRED, 2,
                        TableLayout.PREFERRED, 2,
                        TableLayout.PREFERRED, 2,
                        TableLayout.PREFERRED, 2,
                        TableLayout.FILL, 4
                }
        };

        JPanel panel = new JPanel(new TableLayout(layout));
        panel.setName("TagEditor-MetadataProperties");

        // The suggestions include "yyyy-MM-dd h:mm:ss aa", the same pattern the General tab writes
        // when the data type becomes DateTime.
        formatField = new SuggestedStringEditor(TagProp.FormatString, new String[]{
                "#,##0", "#,##0.##", "#,##0.00", "0.###E0", "yyyy-MM-dd h:mm:ss aa", "MMM d, yyyy h:mm aa", "h:mm:ss aa", "H:mm:ss"
        });

        unitField = new SuggestedStringEditor(TagProp.EngUnit, new String[]{
                "psi", "Pa", DEGREE_SYMBOL + "C", DEGREE_SYMBOL + "F", "lb", "gram", "kg", "gal", "liter", "ml"
        });


        engLoField = new DoublePropEditor("words.low", null, TagProp.EngLow);
        engHiField = new DoublePropEditor("words.high", null, TagProp.EngHigh);

        // The clamp mode is stored on the tag as an int and shown as a ClampMode. The two
        // overrides convert in each direction through getTypeForValue and getIntValue.
        engLimitClampField = new PropBasedFixedDropdownEditor<ClampMode>(TagProp.EngLimitMode, ClampMode.values()) {
            @Override
            protected ClampMode attributeToOption(Object attr) {
                return ClampMode.getTypeForValue((int) attr);
            }

            @Override
            protected Object optionToAttribute(ClampMode option) {
                return option.getIntValue();
            }
        };


        engLimitClampField.setRenderer(new LocalizedEnumListCellRenderer("sqltags.enums.ClampMode"));

        formatField.enableExpandables();
        unitField.enableExpandables();

        tooltipField = new StringPropEditor(TagProp.Tooltip);
        tooltipField.enableExpandables();

        docField = new TextAreaEditor(TagProp.Documentation, 10, 20);
        docField.enableExpandables();

        JPanel docPanel = new JPanel(new BorderLayout());

        // Inset the text area inside the titled border
        docField.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        docPanel.add(docField, BorderLayout.CENTER);
        docPanel.setBorder(new EditorBorder("SQLTag.Prop.Documentation", docField));

        // Every editor is registered here so the shared category logic covers all seven fields.
        allFields.add(formatField);
        allFields.add(unitField);
        allFields.add(engLoField);
        allFields.add(engHiField);
        allFields.add(engLimitClampField);
        allFields.add(tooltipField);
        allFields.add(docField);

        panel.add(formatField, "1,1");
        panel.add(unitField, "1,3");
        panel.add(createLoHiPanel("TagEditor.Meta.EngLimitsTitle", engLoField, engHiField), "1,5");
        panel.add(engLimitClampField, "1,7");
        panel.add(tooltipField, "1,9");
        panel.add(docPanel, "1,11");

        return panel;
    }

    JComponent createLoHiPanel(String title, AbstractTagPropEditor lo, AbstractTagPropEditor hi) {
        // Puts the low editor in column 0 and the high editor in column 2, with column 1 as a
        // narrow spacer between them, inside one titled border.
        double[][] layout = {
                {0.5, 2., 0.5},
                {TableLayout.PREFERRED}
        };
        JPanel p = new JPanel(new TableLayout(layout));
        p.add(lo, "0,0");
        p.add(hi, "2,0");
        p.setBorder(new EditorBorder(title));
        return p;
    }


    @Override
    public boolean isRelevantFor(TagEditController tag) {
        // The tab is relevant only when editing flag 512 is set for the edited tag.
        return tag.getEditingFlags().hasFlag(512);
    }
}
