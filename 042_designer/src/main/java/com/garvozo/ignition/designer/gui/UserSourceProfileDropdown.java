/*
 * Supplies the dropdown's options as the names of the user sources fetched over RPC, in the order
 * they are returned.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.user.UserSourceMeta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class UserSourceProfileDropdown extends AbstractProfileOptionDropdown {

    public UserSourceProfileDropdown(boolean initialize) {
        super(initialize);
    }

    protected List<String> getOptions() {
        try {
            return PlatformRpcInstances.USERS_RPC.getUserSources().stream()
                .map(UserSourceMeta::getName)
                .collect(Collectors.toCollection(ArrayList::new));
        } catch (Exception ex) {
            // On any failure the error is shown to the user and an empty, unmodifiable list is
            // returned instead, so the dropdown simply has no options.
            ErrorUtil.showError("Error retrieving user sources", ex);
        }
        return Collections.emptyList();
    }

}
