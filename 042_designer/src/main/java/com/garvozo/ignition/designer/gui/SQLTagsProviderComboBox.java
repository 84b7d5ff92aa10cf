/*
 * Drop-down whose options are the tag provider names returned by the tag provider RPC. If the call
 * throws, the error is shown to the user and the list is empty.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.rpc.PlatformRpcInstances;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;

import java.util.ArrayList;
import java.util.List;

public class SQLTagsProviderComboBox extends AbstractProfileOptionDropdown {
    public SQLTagsProviderComboBox() {
        this(true);
    }

    public SQLTagsProviderComboBox(boolean initialize) {
        super(initialize);
    }

    boolean omitDefault = false;

    protected List<String> getOptions() {
        List<String> providers;
        try {
            providers = PlatformRpcInstances.TAG_PROVIDER_RPC.getTagProviders();
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
            // Returning an empty list leaves the drop-down without options instead of propagating
            // the failure.
            return new ArrayList<>();
        }

        // Copied into a new `ArrayList` so the caller gets its own list, separate from the RPC
        // result.
        return new ArrayList<>(providers);
    }

    public boolean isOmitDefault() {
        return omitDefault;
    }

    public void setOmitDefault(boolean omitDefault) {
        this.omitDefault = omitDefault;
    }
}
