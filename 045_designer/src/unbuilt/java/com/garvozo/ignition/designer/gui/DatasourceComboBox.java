/*
 * A dropdown of datasource names fetched from the gateway, with a blank first entry unless
 * omitDefault is set. getOptions builds the list and the base class does the loading; the get and
 * set methods pass straight through to the selected item.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.designer.gateway.DTGatewayInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A handy combo box for selecting a datasource
 */
public class DatasourceComboBox extends AbstractProfileOptionDropdown {
    boolean omitDefault = false;

    public DatasourceComboBox() {
        this(true);
    }

    /**
     * The no-argument form passes true here.
     */
    public DatasourceComboBox(boolean initialize) {
        super(initialize);
    }

    /**
     * When the gateway call fails, the error is shown and the list starts empty, so the box gets
     * only the blank entry, or nothing if omitDefault is set. Names come in the map's key-set
     * order.
     */
    protected List<String> getOptions() {
        Map<String, DTGatewayInterface.DatasourceInfo> dsnMap = null;
        try {
            dsnMap = DTGatewayInterface.getInstance().getDatasources(this);
        } catch (GatewayException ex) {
            ErrorUtil.showError(ex);
        }

        List<String> ret;
        if ( dsnMap != null ) {
            ret = new ArrayList<>(dsnMap.keySet());
        } else {
            ret = new ArrayList<>(1);
        }

        // omitDefault is read here, so changing it only takes effect the next time getOptions
        // runs.
        if ( !omitDefault ) ret.add(0, "");
        return ret;
    }

    public String getSelectedDatasource() {
        return getSelectedItem();
    }

    public void setSelectedDatasource(@Nullable String dsn) {
        setSelectedItem(dsn);
    }

    public boolean isOmitDefault() {
        return omitDefault;
    }

    public void setOmitDefault(boolean omitDefault) {
        this.omitDefault = omitDefault;
    }
}
