/*
 * Fills a profile dropdown with the tag provider names that the gateway interface reports. If the
 * gateway call fails, the error is shown to the user and the dropdown gets no options.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.util.Collections;
import java.util.List;

public class SQLTagsProviderComboBox extends AbstractProfileOptionDropdown {
    public SQLTagsProviderComboBox(){
        this(true);
    }
    public SQLTagsProviderComboBox(boolean initialize){
        super(initialize);
    }
    /**
     * Only stored and returned through its accessors in this class.
     */
    boolean omitDefault = false;
    
    @Override
    protected List<String> getOptions() {
        //load tag providers
        List<String> providers;
        try {
            providers = DTGatewayInterface.getInstance().getTagProviders(this);
        } catch (GatewayException ex) {
            ErrorUtil.showError(ex);
            // An empty list rather than null, so callers can always iterate the result.
            providers = Collections.emptyList();
        }
        return providers;
    }

    public boolean isOmitDefault() {
        return omitDefault;
    }

    public void setOmitDefault(boolean omitDefault) {
        this.omitDefault = omitDefault;
    }    
}
