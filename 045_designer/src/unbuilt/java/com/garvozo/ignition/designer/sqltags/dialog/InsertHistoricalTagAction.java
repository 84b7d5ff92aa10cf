/*
 * Action that opens an OK/Cancel dialog around a HistoricalTagTreeBrowserPanel and inserts the
 * chosen historical tag path, wrapped in delimiters, into a text component. Each constructor sets
 * either the CodeEditor or the JTextComponent target, and setText writes to the CodeEditor
 * whenever it is non-null. The browser panel is built once in init and reused for every dialog,
 * and its first tree load is queued on the event queue.
 */
package com.garvozo.ignition.designer.sqltags.dialog;

import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.QualifiedPathUtils;
import com.garvozo.ignition.designer.IgnitionDesigner;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.editor.CodeEditor;

import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeSelectionModel;

public class InsertHistoricalTagAction extends AbstractAction {

    protected HistoricalTagTreeBrowserPanel panel;
    protected CodeEditor jTextArea;
    protected JTextComponent jTextComp;
    /**
     * Defaults are the braces below; setOpenDelim and setCloseDelim replace them per instance.
     */
    private String openDelim = OPEN_DELIM;
    private String closeDelim = CLOSE_DELIM;
    public static final String OPEN_DELIM = "{";
    public static final String CLOSE_DELIM = "}";

    private boolean toStringFull = true;
    private DesignerContext context;

    public InsertHistoricalTagAction(DesignerContext context, CodeEditor area) {
        super(BundleUtil.i18n("Actions.InsertTag.Name"), IconUtil.getRootIcon("sqltags/tag_blue_16.png"));
        this.jTextArea = area;
        this.context = context;
        init();
    }

    public InsertHistoricalTagAction(DesignerContext context, JTextComponent area) {
        super("Insert Tag", IconUtil.getRootIcon("sqltags/tag_blue_16.png"));
        this.jTextComp = area;
        this.context = context;
        init();
    }

    public JButton createButton() {
        JButton btn = new JButton(this);
        btn.setText("");
        btn.setToolTipText(BundleUtil.i18n("Actions.InsertTag.Desc"));

        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    private void init() {
        putValue(SHORT_DESCRIPTION, BundleUtil.i18n("Actions.InsertTag.Name"));

        panel = new HistoricalTagTreeBrowserPanel(context);
        // Single selection is set so that one path is chosen; actionPerformed inserts only the
        // first returned path.
        panel.getBrowserTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        // refresh later on the event queue
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Runs on the event dispatch thread after construction has returned, so the tree
                // is filled outside the constructor.
                panel.refresh();
            }
        });
    }

    protected void setText(String s) {
        if (jTextArea != null) {
            // The CodeEditor target replaces its current selection, whereas the JTextComponent
            // branch replaces the whole text.
            jTextArea.setSelectedText(s);
            jTextArea.requestFocusInWindow();
        } else {
            jTextComp.setText(s);
            jTextComp.requestFocusInWindow();
        }
    }

    /**
     * Reloads the tree and points insertion at the given editor, which takes priority over any
     * JTextComponent set earlier.
     */
    public void reset(CodeEditor area) {
        panel.refresh();
        jTextArea = area;

    }

    @Override
    public void actionPerformed(ActionEvent evt) {

        JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, null, null);
        JFrame frame = IgnitionDesigner.getFrame();
        JDialog dialog = pane.createDialog(frame, BundleUtil.i18n("TagReferenceChooser.Title"));
        dialog.setResizable(true);
        // The dialog from createDialog is modal, so this blocks until the user closes it and the
        // chosen value can then be read.
        dialog.setVisible(true);
        dialog.dispose();
        // Only the OK button leads to insertion; Cancel or closing the dialog does nothing.
        if (pane.getValue() != null && ((Integer) pane.getValue()).intValue() == JOptionPane.OK_OPTION) {
            List<QualifiedPath> paths = panel.getSelectedPaths();
            if (paths == null || paths.size() == 0) {
                ErrorUtil.showError("You must choose a tag in the tree.", "Error");
            } else {
                // For example, a path rendered as "X" by toStringFromHistoricalPath is inserted as
                // "{X}" with the default delimiters.
                setText(openDelim + QualifiedPathUtils.toStringFromHistoricalPath(paths.get(0)) + closeDelim);
            }
        }
    }

    public void setOpenDelim(String openDelim) {
        this.openDelim = openDelim;
    }

    public void setCloseDelim(String closeDelim) {
        this.closeDelim = closeDelim;
    }

    public void setToStringFull(boolean toStringFull) {
        this.toStringFull = toStringFull;
    }

}
