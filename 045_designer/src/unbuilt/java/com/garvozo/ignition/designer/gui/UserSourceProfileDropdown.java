/*
 * Dropdown of authentication profile names fetched from the gateway and sorted in case-sensitive
 * natural String order.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class UserSourceProfileDropdown extends AbstractProfileOptionDropdown {
    public UserSourceProfileDropdown() {
        this(true);
    }

    public UserSourceProfileDropdown(boolean initialize) {
        // The initialize flag is passed to the base class; the no-argument constructor passes
        // true.
        super(initialize);
    }

    @Override
    protected List<String> getOptions() {
        try {
            // Only the map's keys, the profile names, are used; the Long values are dropped.
            Map<String, Long> providers = DTGatewayInterface.getInstance().getAuthProfiles(this);
            List<String> ret = new ArrayList<>(providers.keySet());

            Collections.sort(ret);

            return ret;
        } catch (GatewayException ex) {
            ErrorUtil.showError(ex);
            return Collections.emptyList();
        }
    }
}
