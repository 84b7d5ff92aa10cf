/*
 * Table model base that lets a JTable copy its contents to, and paste them from, the system
 * clipboard as CSV through a Dataset. Subclasses supply the data with doCopy and apply it with
 * doPaste. The same two action objects back both the popup menu and the keyboard bindings
 * installed by updateActionMap, so every trigger runs the same code.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.client.util.action.BaseAction;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.AbstractTableModel;

public abstract class AbstractCopyPasteableTableModel extends AbstractTableModel {
    
    private AbstractAction copyAction = BaseAction.create("Actions.Copy", VectorIcons.get("copy"), this::copy);
    private AbstractAction pasteAction = BaseAction.create("Actions.Paste", VectorIcons.get("paste"), this::paste);
    
    private JPopupMenu popupMenu = new JPopupMenu();
    
    protected AbstractCopyPasteableTableModel(){
        popupMenu.add(new JMenuItem(copyAction));
        popupMenu.add(new JMenuItem(pasteAction));
    }
    
    public Action getCopyAction(){
        return copyAction;
    }
    
    public Action getPasteAction(){
        return pasteAction;
    }
    
    public JPopupMenu getPopupMenu(){
        return popupMenu;
    }
    
    /**
     * A null Dataset from doCopy means there is nothing to copy, and the clipboard is left
     * untouched.
     */
    private void copy(){
        Dataset ds = doCopy();
        if(ds != null){
            String csv = DatasetUtilities.toCSVJava(ds, false, true, false);
            ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(csv));
        }
    }
    
    public abstract Dataset doCopy();
    
    /**
     * The parsed Dataset is passed on only when it has at least as many columns as this model:
     * with a 3-column model, 4 CSV columns are accepted but 2 are silently ignored. Parse failures
     * and exceptions thrown by doPaste are shown in an error dialog rather than propagated.
     */
    private void paste(){
        try {
            String csv = ClipboardUtil.doPasteTransferableFromClipboard();
            
            if(csv != null){
                Dataset ds = DatasetUtilities.fromCSVJava(csv);
                if(ds != null && ds.getColumnCount() >= getColumnCount()){
                    doPaste(ds);
                }
            }
        } catch (Exception ex) {
            ErrorUtil.showError("Error pasting dataset from clipboard.", ex);
        }
    }
    
    public abstract void doPaste(Dataset ds) throws Exception;
    
    /**
     * Uses the platform menu shortcut mask (Ctrl, or Command on macOS). Installing under the names
     * "copy" and "paste" replaces any action the table already had under those names.
     */
    public void updateActionMap(JTable table){
        InputMap inputMap = table.getInputMap();
        ActionMap actionMap = table.getActionMap();
    
        int menuKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        
        KeyStroke copyKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_C, menuKeyMask);
        KeyStroke pasteKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_V, menuKeyMask);
    
        inputMap.put(copyKeyStroke, "copy");
        actionMap.put("copy", getCopyAction());
    
        inputMap.put(pasteKeyStroke, "paste");
        actionMap.put("paste", getPasteAction());
    }
}
