/*
 * Icon button showing the refresh vector icon that turns each press into a call to the subclass's
 * onRefreshPressed.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.event.MouseEvent;

public abstract class ReloadIconButton extends IconButton {

    public ReloadIconButton() {
        super(VectorIcons.get("refresh"), "words.refresh");
    }

    @Override
    protected void onPress(MouseEvent e) {
        onRefreshPressed();
    }

    protected abstract void onRefreshPressed();
}
