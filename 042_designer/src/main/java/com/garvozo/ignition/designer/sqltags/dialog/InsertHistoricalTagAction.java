/*
 * An action that opens a modal OK/Cancel dialog holding a HistoricalTagTreeBrowserPanel restricted
 * to single selection. On OK it writes the chosen historical tag path, wrapped in the open and
 * close delimiters, into the target. The target is either a CodeEditor or a JTextComponent, and
 * setText tries the CodeEditor first. The panel is built once in init and refreshed later on the
 * event queue, and reset can point the action at another editor.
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
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeSelectionModel;

public class InsertHistoricalTagAction extends AbstractAction {
    protected HistoricalTagTreeBrowserPanel panel = null;
    protected CodeEditor jTextArea;
    protected JTextComponent jTextComp;
    /**
     * The delimiters default to braces and can be changed per instance through the setters, before
     * the action is performed.
     */
    private String openDelim = OPEN_DELIM;
    private String closeDelim = CLOSE_DELIM;
    public final static String OPEN_DELIM = "{";
    public final static String CLOSE_DELIM = "}";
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
        // The text is cleared so the button shows only the action's icon, while the tooltip keeps
        // the description.
        btn.setText("");
        btn.setToolTipText(BundleUtil.i18n("Actions.InsertTag.Desc"));
        btn.setMargin(new Insets(2, 2, 2, 2));
        return btn;
    }

    private void init() {
        putValue(Action.SHORT_DESCRIPTION, BundleUtil.i18n("Actions.InsertTag.Name"));

        panel = new HistoricalTagTreeBrowserPanel(this.context);
        // Single selection overrides the panel's discontiguous mode, so getSelectedPaths returns
        // at most one path.
        panel.getBrowserTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

        // The refresh is deferred to the event queue, so the tree model is installed and the name
        // worker is started on the event thread after construction has finished.
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                panel.refresh();
            }
        });
    }

    protected void setText(String s) {
        if (jTextArea != null) {
            // A CodeEditor has its current selection replaced, which inserts at the caret when
            // nothing is selected. A plain text component instead has its whole text replaced.
            jTextArea.setSelectedText(s);
            jTextArea.requestFocusInWindow();
        }
        else {
            jTextComp.setText(s);
            jTextComp.requestFocusInWindow();
        }
    }

    public void reset(CodeEditor area) {
        this.panel.refresh();
        // jTextComp is left as it was, but setText checks jTextArea first, so a non-null editor
        // passed here becomes the target.
        this.jTextArea = area;
    }

    /**
     * {@inheritDoc}
     */
    public void actionPerformed(ActionEvent e) {
        final JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION,
                null, null, null);

        final JDialog dialog = pane.createDialog(IgnitionDesigner.getFrame(),
                BundleUtil.i18n("TagReferenceChooser.Title"));
        dialog.setResizable(true);
        // The dialog is modal, so setVisible blocks until the user closes it; only then is the
        // pane's value read.
        dialog.setVisible(true);
        dialog.dispose();

        // The value is null when the dialog is closed without pressing a button, and an Integer
        // otherwise. Example: pressing OK with tag path P selected inserts "{" + the historical
        // string for P + "}".
        if (pane.getValue() != null && (Integer) pane.getValue() == JOptionPane.OK_OPTION) {
            List<QualifiedPath> paths = panel.getSelectedPaths();
            if (paths != null && !paths.isEmpty()) {
                setText(openDelim + QualifiedPathUtils.toStringFromHistoricalPath(paths.get(0)) + closeDelim);
            }
            else {
                // Reached when OK is pressed with nothing selected or with only a folder selected.
                ErrorUtil.showError("You must choose a tag in the tree.", "Error");
            }
        }
    }

    public void setOpenDelim(String openDelim) {
        this.openDelim = openDelim;
    }

    public void setCloseDelim(String closeDelim) {
        this.closeDelim = closeDelim;
    }

    public void setToStringFull(boolean stringFull) {
       this.toStringFull = stringFull;
    }
}
