/*
 * A JTextArea that shows a prompt or alert message at the top left while it holds no text. It
 * draws with MessageDisplayComponentSupport and uses PromptTextSupport to repaint when the text
 * toggles between empty and non-empty.
 */
package com.garvozo.ignition.designer.mvvm.messagedisplay;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.util.gui.Disposable;

import java.awt.Graphics;
import java.util.function.Supplier;

import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class MessageDisplayTextArea extends JTextArea implements MessageDisplayComponent, Disposable {
    private final Supplier<MessageDisplayComponentSupport> support = Suppliers.memoize(() -> new MessageDisplayComponentSupport(this));

    public MessageDisplayTextArea() {
        // Stored as a client property on this area and removed again in dispose.
        PromptTextSupport.install(this);
        this.setBorder(new EmptyBorder(5, 5, 5, 5));
    }

    @Override
    public void setPrompt(String text) {
        support.get().setPromptText(text);
    }

    @Override
    public void setInfo(String text) {
        support.get().setInfoText(text);
    }

    @Override
    public void setWarn(String text) {
        support.get().setWarnText(text);
    }

    @Override
    public void clearAlerts() {
        support.get().clearAlert();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Needs to paint like a document, and then take extra paint ops for alert / prompt text
        if (hasNoText()) {
            support.get().paintTextOverlay(g);
        }
    }

    private boolean hasNoText() {
        return this.getText() == null || this.getText().isEmpty();
    }

    @Override
    public void dispose() {
        PromptTextSupport.uninstall(this);
    }
}
