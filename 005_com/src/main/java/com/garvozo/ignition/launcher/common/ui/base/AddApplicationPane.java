/*
 * Abstract content for one tab of the add-application window. It binds to the shared selected
 * gateway, registers the accept action and reacts to tab focus.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;

import javafx.beans.property.ObjectProperty;

public abstract class AddApplicationPane extends BasePane {
    protected abstract void bindSelected(ObjectProperty<GatewayInfoBean> selected);
    protected abstract void onAccept(Runnable onSelect);
    protected abstract void onTabFocused();
}
