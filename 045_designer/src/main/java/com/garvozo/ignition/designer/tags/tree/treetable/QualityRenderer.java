package com.garvozo.ignition.designer.tags.tree.treetable;

import com.garvozo.ignition.client.tags.tree.node.TagTreeNode;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Right-aligned column showing the quality of a tag's current value.
 */
class QualityRenderer extends DefaultTableCellRenderer {
    private boolean errorShown;

    QualityRenderer() {
        this.setHorizontalAlignment(RIGHT);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }

    /**
     * Sets the text for this cell to the quality of the tag's current value.
     * A null quality is shown as an italic "null", anything that is not a tag
     * node is shown as an empty string.
     *
     * @param nodeVal the value to assign to the defaultLabel
     */
    @Override
    protected void setValue(Object nodeVal) {
        if (nodeVal == null)
            setText("");
        else
            try
            {
                if (nodeVal instanceof TagTreeNode)
                {
                    NodeBrowseInfo info = ((TagTreeNode)nodeVal).getInfo();
                    if (info == null)
                        setText("");
                    else {
                        info.getDataType();
                        // Assumes the current value is present; if it is null the exception is
                        // caught below and the cell shows "-error-".
                        Object qcode = info.getCurrentValue().getQuality();
                        if (qcode == null)
                            setText("<HTML><I>null</I>");
                        else
                            setText(qcode.toString());
                    }
                }
                else
                {
                    setText("");
                }
            }
            catch (Exception ex)
            {
                // An error dialog is shown only for the first failed paint, so a persistent
                // failure does not raise it repeatedly.
                if (!errorShown) {
                    errorShown = true;
                    ErrorUtil.showError("Error displaying tag quality.", ex);
                }
                this.setText("-error-");
            }
    }
}
