package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayConnection;
import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.functional.FragileSupplier;
import com.garvozo.ignition.common.rpc.RpcException;

import java.awt.EventQueue;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * CANCEL, ELEVATE and ONE_TIME equal the indices of the buttons in showOptionDialog's options
 * array.
 */
public class ReadWriteOptionDialog {
    public static final int CANCEL = 0;
    public static final int ELEVATE = 1;
    public static final int ONE_TIME = 2;

    private ReadWriteOptionDialog() {
    }

    /**
     * Will handle any read-write privilege issues by displaying a modal option dialog to the user.
     * If elevated permissions are required but not present, will block until they are resolved.
     *
     * @param action an action that requires at least partial RW access
     * @return the value given by the 'action' action
     * @throws RpcException if the user cancels the dialog
     */
    public static <T, E extends Exception> T runWriteProtectedAction(FragileSupplier<T, E> action)
        throws RpcException, E {

        // Mode 3 is read-write.
        return runProtectedAction(action, 3);
    }

    /**
     * Will handle any read-only privilege issues by displaying a modal option dialog to the user.
     * If elevated permissions are required but not present, will block until they are resolved.
     *
     * @param action an action that requires at least partial RO access
     * @return the value given by the 'action' action
     * @throws RpcException if the user cancels the dialog
     */
    public static <T, E extends Exception> T runReadProtectedAction(FragileSupplier<T, E> action)
        throws RpcException, E {
        // Mode 2 is read-only.
        return runProtectedAction(action, 2);
    }


    private static <T, E extends Exception> T runProtectedAction(FragileSupplier<T, E> action, int desiredMode)
        throws RpcException, E {

        GatewayConnection conn = GatewayConnectionManager.getInstance();
        int currentMode = conn.getConnectionMode();

        // Connection modes: 2 = read-only, 3 = read-write; a higher mode includes the lower one.
        if (currentMode >= desiredMode) {
            // we're good
            return action.get();
        }

        // The dialog is modal, so prompting must happen on the event dispatch thread; this is only
        // checked when assertions are enabled.
        assert EventQueue.isDispatchThread();

        int userResponse = showOptionDialog(desiredMode);

        // Closing the dialog returns -1, which falls through to the cancel path along with CANCEL.
        switch (userResponse) {
            case ELEVATE -> {
                // The raised mode is kept for later actions.
                conn.setConnectionMode(desiredMode);
                return action.get();
            }
            case ONE_TIME -> {
                conn.setConnectionMode(desiredMode);

                try {
                    return action.get();
                } finally {
                    // The previous mode is restored even if the action throws.
                    conn.setConnectionMode(currentMode);
                }
            }
        }

        // else, CANCEL
        String keyPrefix = switch (desiredMode) {
            case 2 -> "RO";
            case 3 -> "RW";
            default -> throw new IllegalStateException("Unexpected value: " + desiredMode);
        };

        // Cancelling reports failure as an RpcException with code 601.
        throw new RpcException(BundleUtil.i18n("ReadWriteOptionDialog." + keyPrefix + ".Error"), 601);
    }

    public static int showOptionDialog(final int mode) {
        String keyPrefix = switch (mode) {
            case 2 -> "RO";
            case 3 -> "RW";
            default -> throw new IllegalStateException("Unexpected value: " + mode);
        };

        String[] options = {BundleUtil.i18n("words.cancel"),
                BundleUtil.i18n("ReadWriteOptionDialog.%s.Enable".formatted(keyPrefix)),
                BundleUtil.i18n("ReadWriteOptionDialog.%s.Once".formatted(keyPrefix))};

        JPanel panel = new JPanel(new MigLayout());
        JLabel label = new JLabel(BundleUtil.i18n("ReadWriteOptionDialog.%s.Label".formatted(keyPrefix)));

        panel.add(label, "gapbefore 75px, pad 10");

        // options[2], the one-time choice, is the initially selected button.
        return JOptionPane.showOptionDialog(null,
            panel,
            BundleUtil.i18n("ReadWriteOptionDialog.%s.Title".formatted(keyPrefix)),
            JOptionPane.YES_NO_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            options,
            options[2]
        );

    }

}
