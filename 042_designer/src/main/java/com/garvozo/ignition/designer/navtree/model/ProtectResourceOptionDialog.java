/*
 * Shows a modal question dialog over the designer frame with localized Unprotect and Cancel
 * buttons, and reports whether the user chose Unprotect.
 */
package com.garvozo.ignition.designer.navtree.model;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.designer.IgnitionDesigner;

import javax.swing.JOptionPane;

public class ProtectResourceOptionDialog {

    /**
     * Built once when the class loads. Index 0 is Unprotect and matches MODIFY; index 1 is Cancel
     * and is the initial choice.
     */
    private static Object[] options = {
            BundleUtil.get().getString("Permissions.ProtectDialog.Unprotect"),
            BundleUtil.get().getString("Permissions.ProtectDialog.Cancel") };

    public static final int MODIFY = 0;

    public static int showOptionDialog(){
        return  JOptionPane.showOptionDialog(
                IgnitionDesigner.getFrame(),
                BundleUtil.get().getString("Permissions.ProtectDialog.Message"),
                BundleUtil.get().getString("Permissions.ProtectDialog.HeaderMessage"),
                JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[1]);
    }

    public static boolean shouldUnprotect() {
        int choice = showOptionDialog();
        // Cancel returns 1 and closing the dialog returns CLOSED_OPTION (-1); both give false.
        return choice == MODIFY;
    }
}
