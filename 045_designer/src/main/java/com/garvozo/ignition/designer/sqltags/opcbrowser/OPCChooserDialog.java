/*
 * Modal dialog for picking one OPC item from a provider's browse tree. chooseOPCItem resolves an
 * owner frame, builds and centers the dialog, then blocks in chooseItem until OK or Cancel hides
 * it. The cancel flag set by those buttons decides between null and the panel's selected item. The
 * content panel is built with single selection and a browser for the given provider.
 */
package com.garvozo.ignition.designer.sqltags.opcbrowser;

import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.Component;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.tree.TreeSelectionModel;

public class OPCChooserDialog extends StandardDialog {
    String provider;
    DesignerContext context;
    OPCBrowserBasePanel opcPanel;

    /**
     * True means the result is discarded. chooseItem presets it to true, and only the OK button
     * clears it.
     */
    boolean cancel = false;

    private OPCChooserDialog(Frame frame, DesignerContext context, String provider) {
        super(frame, "Choose OPC Item", true);
        this.context = context;
        this.provider = provider;
        // Closing with the window's close button disposes the dialog without touching the flag, so
        // the preset cancel holds and the result is null.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }

    void doOk() {
        cancel = false;
        setVisible(false);
    }

    void doCancel() {
        cancel = true;
        setVisible(false);
    }

    public JComponent createContentPanel() {
        opcPanel = new OPCBrowserBasePanel();
        opcPanel.getTree().getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        opcPanel.setBrowser(OpcBrowseExecutor.newProviderExecutor(context, provider));
        // Creates the browser right away, so browsing starts as soon as the dialog is built.
        return opcPanel;
    }

    public ButtonPanel createButtonPanel() {
        ButtonPanel bp = new ButtonPanel();

        JButton okButton = new JButton("OK");
        JButton cancelButton = new JButton("Cancel");

        bp.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        bp.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        okButton.addActionListener(e -> doOk());
        cancelButton.addActionListener(e -> doCancel());

        bp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return bp;
    }

    /**
     * A null banner leaves the dialog without a banner area.
     */
    public JComponent createBannerPanel() {
        return null;
    }

    /**
     * setVisible(true) blocks until a button hides the modal dialog. The selection is then read
     * from the retained panel after dispose. A non-item selection also yields null, and an
     * incomplete item still triggers a details browse here.
     */
    OPCItem chooseItem() throws Exception {
        cancel = true;
        setVisible(true);
        dispose();

        if (cancel) return null;

        return opcPanel.getSelectedItem();
    }

    public static OPCItem chooseOPCItem(Component parent, DesignerContext context) throws Exception {
        // Uses the "_system_" provider.
        return chooseOPCItem(parent, context, "_system_");
    }

    public static OPCItem chooseOPCItem(Component parent, DesignerContext context, String provider) throws Exception {
        Frame parentFrame = null;
        if (parent != null) {
            // The owner is the nearest Frame ancestor of the parent. The context's frame is used
            // when the parent is null or sits in no Frame.
            parentFrame = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        }
        if (parentFrame == null) {
            parentFrame = context.getFrame();
        }

        OPCChooserDialog instance = new OPCChooserDialog(parentFrame, context, provider);
        // initComponents builds the content and button panels through the create methods. It must
        // come before pack, and before chooseItem, which reads opcPanel.
        instance.initComponents();
        instance.pack();
        CommonUI.centerComponent(instance);

        return instance.chooseItem();
    }
}
