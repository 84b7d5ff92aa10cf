/*
 * Shows a modal dialog where the designer user picks one tag from a tag tree. The static chooseTag
 * builds the dialog, lets the StandardDialog base assemble the banner, content and button panels,
 * sizes and centers it, and then blocks on setVisible. The buttons set the shared cancel flag and
 * hide the dialog. Once the blocking call returns, the flag decides between null and the tree's
 * selected path.
 */
package com.garvozo.ignition.designer.tags.tree;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.designer.gui.CommonUI;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.selection.TagSelectionTreePanel;
import com.jidesoft.dialog.BannerPanel;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

public class TagChooserDialog extends StandardDialog {
    protected DesignerContext context;
    protected TagSelectionTreePanel treePanel;
    /**
     * Read by chooseTag only after the modal show returns, so it holds whichever button or close
     * ended the dialog.
     */
    protected boolean cancel = false;

    private TagChooserDialog(DesignerContext context) {
        // Modal, so setVisible(true) in chooseTag blocks until doOk, doCancel or a frame close
        // hides the dialog.
        super(context.getFrame(), true);
        this.context = context;
        treePanel = new TagSelectionTreePanel(context);
        treePanel.setBorder(null);
        // Closing from the window frame hides the dialog without touching cancel. Since chooseTag
        // sets it to true before showing, a frame close is treated like Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * Clearing the flag before hiding matters, because hiding releases the blocked chooseTag,
     * which then reads it.
     */
    void doOk() {
        cancel = false;
        setVisible(false);
    }

    void doCancel() {
        cancel = true;
        setVisible(false);
    }

    public JComponent createBannerPanel() {
        // Built during initComponents, with a localized title and a tag icon.
        BannerPanel banner = new BannerPanel(BundleUtil.get().getStringLenient("SQLTagChooser.Title"), null, IconUtil.getRootIcon("sqltags/tag_blue_24.png")); //$NON-NLS-1$

        banner.setForeground(Color.WHITE);
        banner.setGradientPaint(new Color(114, 125, 130), Color.WHITE, false);
        banner.setBorder(BorderFactory.createBevelBorder(1, Color.white,
                Color.darkGray, Color.darkGray, Color.gray));
        return banner;
    }

    public ButtonPanel createButtonPanel() {

        ButtonPanel bp = new ButtonPanel();
        JButton okButton = new JButton(BundleUtil.get().getStringLenient("words.ok")); //$NON-NLS-1$
        JButton cancelButton = new JButton(BundleUtil.get().getStringLenient("words.cancel")); //$NON-NLS-1$

        // The role constraints let ButtonPanel place OK and Cancel in the platform's order, not in
        // insertion order.
        bp.add(okButton, ButtonPanel.AFFIRMATIVE_BUTTON);
        bp.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doOk();
            }
        });

        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                doCancel();
            }
        });

        bp.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        return bp;
    }

    public JComponent createContentPanel() {
        JPanel jp = new JPanel(new BorderLayout());
        // The scroll pane keeps large tag trees usable inside the packed dialog size.
        JScrollPane scrollPane = new JScrollPane(treePanel);
        jp.add(scrollPane, BorderLayout.CENTER);
        return jp;
    }

    TagPath chooseTag() throws Exception {
        // Assume cancel before showing; only doOk clears it, so any other way of closing returns null.
        cancel = true;
        setVisible(true);

        if (cancel) {
            return null;
        } else {
            return treePanel.getSelectedTagPath();
        }
    }

    public static TagPath chooseTag(DesignerContext context) throws Exception {
        TagChooserDialog instance = new TagChooserDialog(context);
        // Must run before pack, because it creates the panels that pack sizes the window to.
        instance.initComponents();
        instance.pack();
        CommonUI.centerComponent(instance);
        return instance.chooseTag();
    }
}
