/*
 * A button that opens the OPC item chooser dialog and copies the picked item's server and item id
 * into the two property editors it was given. Everything happens in actionPerformed. A null result
 * from the chooser leaves both editors unchanged, and any exception thrown while choosing or
 * setting values is handed to ErrorUtil.showError instead of propagating out of the click handler.
 */
package com.garvozo.ignition.designer.sqltags.editor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.editors.EditableStringDropdownEditor;
import com.garvozo.ignition.designer.sqltags.editor.editors.StringPropEditor;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCChooserDialog;
import com.garvozo.ignition.designer.sqltags.opcbrowser.OPCItem;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class ChooseOPCButton extends JButton implements ActionListener {
    protected EditableStringDropdownEditor serverField;
    protected StringPropEditor pathField;
    DesignerContext context;

    public ChooseOPCButton(DesignerContext context, EditableStringDropdownEditor serverField,
                           StringPropEditor pathField) {
        super(VectorIcons.get("plc"));
        this.context = context;
        setToolTipText(BundleUtil.get().getStringLenient("Designer.Buttons.OPCChooser.Tooltip"));
        // Pads the icon by 6 pixels on every side.
        setMargin(new Insets(6, 6, 6, 6));
        this.serverField = serverField;
        this.pathField = pathField;
        // The button listens to itself, so every click reaches actionPerformed below.
        addActionListener(this);
        setEnabled(true);
    }

    protected DesignerContext getContext() {
        return context;
    }

    public void actionPerformed(ActionEvent e) {
        try {
            OPCItem item = OPCChooserDialog.chooseOPCItem(this, context);
            // A null item means nothing was chosen, so neither field is touched. Otherwise the
            // server is set before the item path.
            if (item != null) {
                serverField.setValue(item.getBrowseElement().getServer());
                pathField.setValue(item.getBrowseElement().getItemId());
            }
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }
}
