/*
 * Shows a summary header for the tag editor: the tag name on the left, and its type and current
 * value on the right. update takes the selected models. With more than one, it shows a
 * multiple-tags placeholder and disables the single-tag parts; otherwise it shows the first
 * model's details.
 */
package com.garvozo.ignition.designer.tags.editing.dialog;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

public class HeaderPanel extends JPanel {
    Font labelFont = getFont().deriveFont(12F);
    Color labelColor = new Color(0x70757a);

    JLabel tagName = new JLabel();
    TagPathLabel tagPath = new TagPathLabel();
    JLabel typeLabel = new JLabel(BundleUtil.i18n("words.type"));
    JLabel type = new JLabel();
    JLabel valueLabel = new JLabel(BundleUtil.i18n("words.value"));
    JLabel value = new JLabel();

    public HeaderPanel() {
        super(new MigLayout("ins 0, fill", "[grow]5[grow]"));

        Border emptyRight = BorderFactory.createEmptyBorder(0, 0, 0, 10);
        Border matteBottom = BorderFactory.createMatteBorder(0, 0, 1, 0, Color.darkGray);
        Border emptyBottom = BorderFactory.createEmptyBorder(0, 0, 10, 0);

        // Outer to inner: 10px of empty space on the right, then a 1px dark-gray bottom line with
        // 10px of empty space inside it.
        Border border = BorderFactory.createCompoundBorder(
            emptyRight,
            BorderFactory.createCompoundBorder(matteBottom, emptyBottom)
        );

        setBorder(border);

        JPanel leftPanel = new JPanel(new MigLayout("fill, ins 0"));
        tagName.setFont(tagName.getFont().deriveFont(Font.BOLD, 16F));
        leftPanel.add(tagName, "wrap");
        add(leftPanel, "push, grow");

        JPanel rightPanel = new JPanel(new MigLayout("fill, ins 0"));
        typeLabel.setFont(labelFont);
        typeLabel.setForeground(labelColor);
        // Captions sit in row 1 and their values in row 2 of the same column, with type in column
        // 0 and value in column 1.
        rightPanel.add(typeLabel, "cell 0 1");
        rightPanel.add(type, "cell 0 2");

        valueLabel.setFont(labelFont);
        valueLabel.setForeground(labelColor);
        rightPanel.add(valueLabel, "cell 1 1");
        rightPanel.add(value, "cell 1 2");
        add(rightPanel, "push, grow");
    }

    /**
     * Precondition: models is non-empty, because an empty list reaches models.get(0) and throws
     * IndexOutOfBoundsException.
     */
    void update(List<BasicTagConfigurationModel> models) {
        if (models.size() > 1) {
            tagName.setText(BundleUtil.i18n("tags.Editor.multipleTags"));
            type.setText(null);
            value.setText(null);
            setDisplaySingleTag(false);
        }
        else {
            BasicTagConfigurationModel model = models.get(0);
            tagName.setText(model.get(WellKnownTagProps.Name));
            type.setText(getTypeString(model));
            QualifiedValue currentValue = model.get(WellKnownTagProps.Value);
            // A missing QualifiedValue leaves the label blank, while a present one with a null
            // inner value shows the text null through String.valueOf.
            value.setText(currentValue != null ? String.valueOf(currentValue.getValue()) : null);
            setDisplaySingleTag(true);
        }

        tagPath.update(models);

        // Repaints the nearest parent, skipping any JLayer wrapper, so the new text shows; nothing
        // happens while the panel has no parent.
        Container c = SwingUtilities.getUnwrappedParent(this);
        if (c != null) {
            c.repaint();
        }
    }

    /**
     * Atomic tags show their data type, and UDT definitions and instances show their type id.
     * Other kinds, or an atomic tag without a data type, give null, which blanks the label.
     */
    private String getTypeString(BasicTagConfigurationModel model) {
        TagObjectType type = model.getType();
        if (TagObjectType.AtomicTag == type) {
            DataType t = model.get(WellKnownTagProps.DataType);
            return t == null ? null : t.toString();
        }
        else if (TagObjectType.UdtType == type || TagObjectType.UdtInstance == type) {
            return model.get(WellKnownTagProps.TypeId);
        }
        else {
            return null;
        }
    }

    private void setDisplaySingleTag(boolean singleTag) {
        tagName.setEnabled(singleTag);
        tagPath.setDisplaySingleTag(singleTag);
        typeLabel.setEnabled(singleTag);
        valueLabel.setEnabled(singleTag);
    }

    /**
     * Shows the full path of a single tag, or the placeholder in angle brackets when several are
     * selected.
     */
    class TagPathLabel extends JPanel {
        JLabel pathLabel = new JLabel();
        TagPath fullPath;

        TagPathLabel() {
            super(new MigLayout("ins 0, fill"));
            pathLabel.setFont(pathLabel.getFont().deriveFont(14F));
            add(pathLabel);
        }

        void update(List<BasicTagConfigurationModel> models) {
            if (models.size() > 1) {
                pathLabel.setText("<" + BundleUtil.i18n("tags.Editor.multipleTags") + ">");
            }
            else {
                // fullPath changes only for a single tag, so it keeps the last single tag's path
                // while several are shown.
                fullPath = models.get(0).getPath();
                pathLabel.setText(fullPath.toStringFull());
            }
        }

        public void setDisplaySingleTag(boolean singleTag) {
            // Disables only this panel; the inner pathLabel keeps its own enabled state.
            setEnabled(singleTag);
        }
    }
}
