/*
 * A JComboBox that draws a prompt or alert message over itself while it shows no value. It hands
 * message text, colors and drawing to a lazily created MessageDisplayComponentSupport with
 * centered text. When editable, two listeners track the editor's text component: a
 * PromptTextSupport that repaints as the editor text toggles between empty and non-empty, and an
 * internal document listener that pushes each edit into the selected item. configureEditor
 * attaches both, and setEditable(false) detaches them.
 */
package com.garvozo.ignition.designer.mvvm.messagedisplay;

import com.google.common.base.Suppliers;
import com.garvozo.ignition.client.util.gui.Disposable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

public class MessageDisplayComboBox<T> extends JComboBox<T> implements MessageDisplayComponent, Disposable {
    /**
     * memoize creates the support on first use and returns that same instance afterwards.
     */
    private final Supplier<MessageDisplayComponentSupport> support = Suppliers.memoize(() -> new MessageDisplayComponentSupport(this, MessageDisplayComponentSupport.VerticalTextAlignment.CENTER));

    // Repaints the combo box when the editor text changes between empty and non-empty
    private final Supplier<PromptTextSupport> promptTextSupport = Suppliers.memoize(() -> new PromptTextSupport(this));
    private DocumentListenerInternal listener;


    public MessageDisplayComboBox() {
        // Fixes the preferred height at 23 pixels and keeps the default preferred width.
        setPreferredSize(new Dimension(getPreferredSize().width, 23));
    }

    @Override
    public void setEditable(boolean aFlag) {
        super.setEditable(aFlag);
        if (!aFlag) {
            detachEditor();
        }
    }

    @Override
    public void configureEditor(ComboBoxEditor anEditor, Object anItem) {
        super.configureEditor(anEditor, anItem);
        // Runs each time Swing configures the editor. PromptTextSupport ignores a repeat of the
        // same component, and installEditor removes itself from the old document before adding to
        // the new one, so repeated calls do not stack listeners.
        attachEditor(anEditor);
    }

    private void attachEditor(ComboBoxEditor e) {
        if (e == null) return;

        // Editors whose component is not a text component get no prompt repaint and no edit
        // tracking.
        if (e.getEditorComponent() instanceof JTextComponent textComponent) {
            if (promptTextSupport != null) {
                promptTextSupport.get().setComponent(textComponent);
            }
            if (listener == null) {
                // One listener instance is created on first need and then moved between editors.
                listener = new DocumentListenerInternal();
            }
            listener.installEditor(textComponent, this::setSelectedItemInternal);
        }
    }

    private void detachEditor() {
        if (promptTextSupport != null) {
            promptTextSupport.get().setComponent(null);
        }
        if (listener != null) {
            // Detaches from the current document and clears the consumer.
            listener.installEditor(null, null);
        }
    }

    private void setSelectedItemInternal(String text) {
        // Each document change selects the editor's current text as a String item, so typing
        // updates the selection as it happens.
        this.setSelectedItem(text);
    }

    @Override
    public void setPrompt(String text) {
        support.get().setPromptText(text);
    }

    @Override
    public void setInfo(String infoText) {
        support.get().setInfoText(infoText);
    }

    @Override
    public void setWarn(String warnText) {
        support.get().setWarnText(warnText);
    }

    @Override
    public void clearAlerts() {
        support.get().clearAlert();
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        if (shouldPaintOverlay()) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            support.get().paintTextOverlay(g2);
        }
    }

    private boolean shouldPaintOverlay() {
        // Check if we're using an editable combo, a non-editable combo, etc
        if (isEditable) {
            return hasNoText();
        } else {
            return getSelectedItem() == null;
        }
    }

    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        // An info alert recolors the combo box through setForeground, so the color is passed on to
        // the editor component to reach the visible text; the check skips the case where no editor
        // or editor component exists.
        if (getEditor() != null && getEditor().getEditorComponent() != null) {
            var component = getEditor();
            component.getEditorComponent().setForeground(fg);
        }
    }

    private boolean hasNoText() {
        return this.getText() == null || this.getText().isEmpty();
    }

    private String getText() {
        // Non-editable or editor-less combos report empty text; the editable case uses the editor
        // item's toString.
        if (this.isEditable() && getEditor() != null) {
            return getEditor().getItem().toString();
        } else {
            return "";
        }
    }

    @Override
    public void dispose() {
        // Only stops the prompt support from watching the editor document.
        promptTextSupport.get().setComponent(null);
    }

    /**
     * Enables listening for edits when editable
     */
    private static class DocumentListenerInternal implements DocumentListener {

        private Consumer<String> editedTextConsumer;
        private JTextComponent currentEditor;

        /**
         * Removing itself from the old document before switching keeps this listener on at most
         * one editor; passing null leaves it detached.
         */
        public void installEditor(JTextComponent editor, Consumer<String> editedTextConsumer) {
            // Detach from the previous editor
            if (currentEditor != null) {
                currentEditor.getDocument().removeDocumentListener(this);
            }
            // Set target
            currentEditor = editor;
            this.editedTextConsumer = editedTextConsumer;

            // Attach to the new editor
            if (currentEditor != null) {
                currentEditor.getDocument().addDocumentListener(this);
            }
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            updateEditedText();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            updateEditedText();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            updateEditedText();
        }

        /**
         * All three event kinds pass the editor's full current text to the consumer.
         */
        private void updateEditedText() {
            if (editedTextConsumer != null) {
                editedTextConsumer.accept(currentEditor.getText());
            }
        }
    }
}
