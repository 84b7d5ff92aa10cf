package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.auth.idp.IdpAdapterMeta;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.util.Arrays;
import java.util.Collections;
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
            IdpAdapterMeta[] idps = DTGatewayInterface.getInstance().getIdps(this);
            return Arrays.stream(idps)
                .map(IdpAdapterMeta::getName)
                .sorted()
                .collect(Collectors.toList());
        } catch (GatewayException ex) {
            // A gateway failure is shown to the user, and the dropdown gets no options instead of
            // the exception reaching the caller.
            ErrorUtil.showError(ex);
            return Collections.emptyList();
        }
    }
}
