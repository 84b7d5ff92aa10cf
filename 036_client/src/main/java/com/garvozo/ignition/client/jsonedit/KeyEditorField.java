/*
 * Shows a document node's key in a borderless field that stays read-only until a double-click, and
 * only then if the node allowed key editing when the field was built. While editing, each key
 * release copies the text to the node as a dirty key, and Escape restores the committed key. An
 * action event or focus loss commits the key. A commit runs every validator from getValidators. If
 * any fail, the field stays in edit mode and a tooltip lists the messages. Otherwise setKey writes
 * the key and the field returns to its read-only, unfocusable state.
 */
package com.garvozo.ignition.client.jsonedit;

import com.google.common.collect.Streams;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.client.util.gui.Later;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.JToolTip;
import javax.swing.SwingUtilities;

public class KeyEditorField extends BorderlessField {

    protected final DocumentNode node;
    private final boolean keysEditable;
    private boolean deprecated = false;

    public KeyEditorField(DocumentNode node) {
        super(null);
        this.node = node;
        setUneditableForeground(Color.BLACK);

        String keyString;
        // A root node has no key, so it shows its type name in lower case instead, for example
        // "object" for NodeType.Object.
        if (node.isRoot()) {
            keyString = node.getType().name().toLowerCase();
        } else {
            keyString = node.getKey().toString();
        }
        setText(keyString);
        // This is read once, so later changes to the node's editability do not affect this field.
        keysEditable = node.isKeyEditable();
        // The field starts read-only and unfocusable so a click does not place a caret, and
        // clearing the drop target stops text from being dropped onto the key.
        setEditable(false);
        setFocusable(false);
        setDropTarget(null);

        Listen.toDoubleClick(this, this::startEditing);
        Listen.toAction(this, this::commitKey);
        Listen.toFocusLost(this, this::commitKey);
        Listen.toKeyEvents(this, new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent e) {
                super.keyReleased(e);
                // Every released key pushes the uncommitted text to the node, so the node holds
                // the in-progress key before it is committed.
                setDirtyKey(getText());
            }

            @Override
            public void keyPressed(KeyEvent e) {
                super.keyPressed(e);
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    // Escape throws away the typed text but leaves the field editable.
                    revertKey();
                }
            }
        });
    }

    @Override
    public JToolTip createToolTip() {
        // The commit path joins several error messages with newlines, and this tooltip is the one
        // that displays them.
        MultiLineTooltip tooltip = new MultiLineTooltip();
        tooltip.setComponent(this);
        return tooltip;
    }

    public void startEditing() {
        if (keysEditable) {
            setEditable(true);
            setFocusable(true);
            // The focus request is deferred until the field has become focusable, and selectAll is
            // queued once more so it runs after that request has been handled.
            EventQueue.invokeLater(() -> {
                requestFocusInWindow();
                EventQueue.invokeLater(this::selectAll);
            });
        }
    }

    protected void setKey(String newKey) {
        node.setKey(newKey);
    }

    private void setDirtyKey(String newDirtyKey) {
        node.setDirtyKey(newDirtyKey);
    }

    private void revertKey() {
        setText(node.getKeyAsString());
        setDirtyKey(null);
        setError(false);
        setToolTipText(null);
    }

    private void commitKey() {
        // A null key is treated as "" so the comparison with the field text never sees null.
        String oldKey = Objects.toString(node.getPath().getKey(), "");
        String newKey = getText();

        if (!Objects.equals(oldKey, newKey)) {
            // Each validator returns null when the key is valid, so only real messages are kept
            // and every failing validator contributes one.
            List<String> errors = getValidators().stream()
                    .map(keyValidator -> keyValidator.validate(node, oldKey, newKey))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            if (!errors.isEmpty()) {
                setError(true);
                setToolTipText(String.join("\n", errors));
                // On failure the field stays editable and focused with its text selected, so
                // typing replaces the rejected key.
                Later.selectAll(this);
                requestFocusInWindow();
                return;
            }
            // A key equal to the old one skips both validation and setKey and goes straight to
            // leaving edit mode.
            setKey(newKey);
        }

        setDirtyKey(null);
        setError(false);
        setToolTipText(null);
        // Moving the caret to 0 scrolls a long key back to its start before the field becomes
        // read-only.
        setCaretPosition(0);
        setEditable(false);
        setFocusable(false);
    }


    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
        repaint();
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);

        if (isDeprecated()) {
            // The inner area excludes border insets. For y=2 and height=16 the strike-through is
            // drawn at y=10, across the full inner width.
            Rectangle r = SwingUtilities.calculateInnerArea(this, new Rectangle());

            g.setColor(Color.black);
            ((Graphics2D) g).setStroke(DrawingUtilities.THIN_LINE);

            int y = r.y + r.height / 2;
            g.drawLine(r.x, y, r.x + r.width, y);
        }
    }

    /**
     * This is an override point. The default checks only for duplicate keys, and a subclass can
     * return more validators, all of whose messages are shown together.
     */
    protected List<KeyValidator> getValidators() {
        return List.of(DUPLICATE_VALIDATOR);
    }

    /**
     * Validates keys when they are changed, should return an error message if the key is not valid.
     */
    @FunctionalInterface
    public interface KeyValidator {
        /**
         * A null return means the new key is accepted.
         */
        @Nullable
        String validate(@Nonnull DocumentNode node, @Nonnull String oldKey, @Nullable String newKey);
    }

    /**
     * The new key is compared with each sibling's key string, and the node itself is excluded by
     * identity. A node without a parent always passes, and a null newKey never matches.
     */
    private static final KeyValidator DUPLICATE_VALIDATOR = (editNode, oldKey, newKey) -> {
        if (editNode.getParent() != null) {
            boolean collision = Streams.stream(editNode.getParent().getChildren())
                    .filter(n -> n != editNode)
                    .anyMatch(n -> n.getKeyAsString().equals(newKey));
            if (collision) {
                return BundleUtil.i18n("JsonEditor.DuplicateKey");
            }
        }
        return null;
    };

}
