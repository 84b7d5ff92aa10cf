/*
 * Asks the user, in a modal dialog over the designer frame, whether to unprotect a resource,
 * offering Unprotect and Cancel through a single lazily created shared instance.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;

import javax.swing.JOptionPane;

public class ProtectResourceOptionDialog {

    private static ProtectResourceOptionDialog _instance;

    private Object[] options = {BundleUtil.get().getString("Permissions.ProtectDialog.Unprotect"),
            BundleUtil.get().getString("Permissions.ProtectDialog.Cancel")};

    /**
     * Matches the index of the Unprotect option, so a result equal to MODIFY means the user chose
     * to unprotect.
     */
    public static final int MODIFY = 0;

    public static synchronized ProtectResourceOptionDialog getInstance() {
        if (_instance == null) {
            _instance = new ProtectResourceOptionDialog();
        }

        return _instance;
    }

    public int showOptionDialog() {
        int unprotect;

        // Returns 0 for Unprotect, 1 for Cancel, or JOptionPane.CLOSED_OPTION (-1) if the dialog
        // is closed; Cancel is the default button.
        unprotect = JOptionPane.showOptionDialog(IgnitionDesigner.getFrame(), BundleUtil.get().getString("Permissions.ProtectDialog.Message"),
                BundleUtil.get().getString("Permissions.ProtectDialog.HeaderMessage"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE, null,
                options,
                options[1]);

        return unprotect;

    }
}
