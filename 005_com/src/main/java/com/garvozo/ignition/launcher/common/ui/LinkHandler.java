package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.text.Text;

/**
 * Action of a hyperlink to a gateway: opens the address in the system browser and also copies it
 * to the clipboard, showing the given tip, so the user can still reach it if no browser opens.
 */
public class LinkHandler implements EventHandler<ActionEvent> {

    private final String address;
    private final Text clipboardTip;

    public LinkHandler(String address, Text clipboardTip) {
        this.address = address;
        this.clipboardTip = clipboardTip;
    }

    @Override
    public void handle(ActionEvent event) {
        // The browser is asked first; the clipboard copy below still runs as long as showDocument
        // returns normally.
        BaseLauncherApplication.getHostService().showDocument(address);
        ClipboardContent content = new ClipboardContent();
        content.putString(address);
        Clipboard.getSystemClipboard().setContent(content);
        // The tip is only ever shown here and never hidden again by this handler, so it stays up
        // after later clicks.
        clipboardTip.setVisible(true);
    }
}
