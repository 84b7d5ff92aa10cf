package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.auth.idp.IdentityProviderMeta;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class IdentityProviderDropdown extends AbstractProfileOptionDropdown {

    public IdentityProviderDropdown(boolean initialize) {
        super(initialize);
    }

    /**
     * Provider names come back sorted alphabetically.
     */
    protected List<String> getOptions() {
        try {
            return DTGatewayInterface.getInstance().getIdps(this).stream()
                .map(IdentityProviderMeta::getName)
                .sorted()
                .collect(Collectors.toCollection(ArrayList::new));
        } catch (GatewayException ex) {
            // A gateway failure is shown to the user, and the dropdown gets no options instead of
            // the exception reaching the caller. loadOptions adds its none entry to the list.
            ErrorUtil.showError(ex);
            return new ArrayList<>();
        }
    }
}
