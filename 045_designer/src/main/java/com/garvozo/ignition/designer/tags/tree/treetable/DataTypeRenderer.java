/*
 * Shows a browse node's data type name, right aligned, in a table cell, or the sub type id for UDT
 * types and instances. getTableCellRendererComponent sets selection-dependent colors itself
 * instead of calling super, then passes the value to setValue to choose the text. Colors come from
 * the look and feel: the selection background is read when the class loads, and the others are
 * read in the constructor.
 */
package com.garvozo.ignition.designer.tags.tree.treetable;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;

public class DataTypeRenderer extends DefaultTableCellRenderer {

    /**
     * Static, so it is read once per class load; a later look-and-feel switch does not update it.
     */
    public static Color SELECTION_COLOR = UIManager.getColor("Tree.selectionBackground");

    private final Color textSelectionColor;
    private final Color backgroundSelectionColor;
    private final Color textNonSelectionColor;
    private final Color backgroundNonSelectionColor;

    public DataTypeRenderer() {
        // Right alignment applies to every cell, since the renderer is one reused label.
        setHorizontalAlignment(RIGHT);
        textSelectionColor = Color.WHITE;
        backgroundSelectionColor = SELECTION_COLOR;
        textNonSelectionColor = UIManager.getColor("Tree.textForeground");
        backgroundNonSelectionColor = UIManager.getColor("Tree.textBackground");
    }

    @Override
    public Component getTableCellRendererComponent(JTable table,
            Object value,
            boolean isSelected,
            boolean hasFocus,
            int row,
            int column) {

        // super is not called, so only these colors are applied; the table's own colors and focus
        // border never reach this label.
        setBackground(isSelected ? backgroundSelectionColor : backgroundNonSelectionColor);
        setForeground(isSelected ? textSelectionColor : textNonSelectionColor);
        setValue(value);
        return this;
    }

    /**
     * Sets the text for this cell. UDT types and instances show their sub type id,
     * other tags show their data type, and providers, folders and anything else
     * show an empty string.
     *
     * @param aValue the value to assign to the defaultLabel
     */
    @Override
    protected void setValue(Object aValue) {
        if (aValue == null)
            setText("");
        else if (!(aValue instanceof BrowseTreeNode))
            setText("");
        else {
            NodeBrowseInfo info = ((BrowseTreeNode)aValue).getInfo();
            if (info == null)
                setText("");
            else {
                TagObjectType ttype = info.getObjectType();
                // Providers and folders carry no type, so they show nothing.
                if (ttype == TagObjectType.Provider || ttype == TagObjectType.Folder)
                    setText("");
                else if (ttype == TagObjectType.UdtType || ttype ==TagObjectType.UdtInstance)
                    setText(info.getSubTypeId());
                else {
                    DataType dtype = info.getDataType();
                    // The data type name is localized with the label's locale; a missing data type
                    // yields an empty cell.
                    setText(dtype == null ? "" : dtype.toString(getLocale()));
                }
            }
        }
    }
}
