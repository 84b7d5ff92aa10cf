package com.garvozo.ignition.designer.gui.expression;

import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.designer.gui.expression.action.ExpressionActionCreator;
import com.garvozo.ignition.designer.util.TextlikeComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * A one-line field for an expression, with small buttons at its trailing end, inside the field:
 * one per trailing action provider (each acts on the field's text) and last the expression button,
 * which opens a full expression editor in a popup ({@link ExpressionTextFieldPopupEditor}). The
 * field's text stops short of the buttons.
 * <p>
 * An expression is "accepted" when Enter is pressed in the field or OK is pressed in the popup
 * editor (whose expression then replaces the field's text); the accept callback gets the text.
 * Subclasses may add more trailing components in {@link #initializeUI()}, which runs in the
 * constructor.
 */
public class ExpressionTextField extends JTextField {

    private final Consumer<String> onExpressionAccepted;
    private final JPanel trailingPanel;
    private final List<IconButton> actionButtons = new ArrayList<>();
    private final IconButton expressionButton;

    public ExpressionTextField(ExpressionTextFieldContext context) {
        // Without a callback, accepting an expression only updates the text.
        this(context, null, 0, List.of(), List.of());
    }

    public ExpressionTextField(ExpressionTextFieldContext context,
                               Consumer<String> onExpressionAccepted,
                               int columns,
                               List<ExpressionActionCreator> trailingActionProviders,
                               List<ExpressionActionCreator> expressionEditorActions) {
        super(columns);
        this.onExpressionAccepted = onExpressionAccepted;

        trailingPanel = new JPanel();
        trailingPanel.setLayout(new BoxLayout(trailingPanel, BoxLayout.X_AXIS));
        trailingPanel.setOpaque(false);

        // A null provider list is treated as empty.
        if (trailingActionProviders != null) {
            TextlikeComponent target = TextlikeComponent.of(this);
            for (ExpressionActionCreator provider : trailingActionProviders) {
                actionButtons.add(new IconButton(provider.createAction(this, target)));
            }
        }

        ExpressionTextFieldPopupEditor popupEditor =
            new ExpressionTextFieldPopupEditor(context, this::acceptFromEditor, expressionEditorActions);
        expressionButton = new IconButton(popupEditor.createAction(this, this::getText, this::getWidth));

        // The layout makes room for the trailing panel, the field's only child.
        setLayout(new TrailingLayout());
        add(trailingPanel);

        // Enter in the field fires this action event.
        addActionListener(e -> accept(getText()));

        // Runs inside this constructor, before a subclass's own field initialisers, so an override
        // must not rely on them.
        initializeUI();
    }

    /**
     * Puts the action buttons and the expression button at the trailing end.
     */
    protected void initializeUI() {
        for (IconButton button : actionButtons) {
            trailingPanel.add(button);
        }
        trailingPanel.add(expressionButton);
    }

    /**
     * Adds a component after the ones already at the trailing end of the field.
     */
    protected void addTrailingComponent(JComponent component) {
        trailingPanel.add(component);
        revalidate();
        repaint();
    }

    public IconButton getExpressionButton() {
        return expressionButton;
    }

    private void acceptFromEditor(String expression) {
        // A null from the editor becomes empty text.
        setText(expression == null ? "" : expression);
        // Reads the text back after setText, so the callback sees the same value as pressing Enter
        // would give.
        accept(getText());
    }

    private void accept(String text) {
        if (onExpressionAccepted != null) {
            onExpressionAccepted.accept(text);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Null while the JTextField constructor runs, which may call overridden methods before
        // this class's fields are set.
        if (trailingPanel != null) {
            for (Component c : trailingPanel.getComponents()) {
                c.setEnabled(enabled);
            }
        }
    }

    /**
     * The border's insets plus, at the trailing end, the room the buttons take, so that the text
     * never runs under them.
     */
    @Override
    public Insets getInsets() {
        Insets insets = super.getInsets();
        if (trailingPanel != null && trailingPanel.getComponentCount() > 0) {
            // Cloned, so the object the superclass returned is left as it was.
            insets = (Insets) insets.clone();
            // Adds a 2-pixel gap. Example: a 40-pixel-wide panel with a 3-pixel border gives a
            // right inset of 45.
            insets.right += trailingPanel.getPreferredSize().width + 2;
        }
        return insets;
    }

    @Override
    public Insets getInsets(Insets insets) {
        // The passed values are ignored, so both forms report the same insets.
        Insets computed = getInsets();
        if (insets == null) {
            return computed;
        }
        insets.set(computed.top, computed.left, computed.bottom, computed.right);
        return insets;
    }

    /**
     * Places the trailing panel at the right end of the field, inside the border.
     */
    private class TrailingLayout implements LayoutManager {
        @Override
        public void addLayoutComponent(String name, Component comp) {
        }

        @Override
        public void removeLayoutComponent(Component comp) {
        }

        @Override
        public Dimension preferredLayoutSize(Container parent) {
            return trailingPanel.getPreferredSize();
        }

        @Override
        public Dimension minimumLayoutSize(Container parent) {
            return trailingPanel.getMinimumSize();
        }

        @Override
        public void layoutContainer(Container parent) {
            // The border's own insets, not the widened ones, or the panel would be pushed left by
            // its own width.
            Insets border = ExpressionTextField.super.getInsets();
            Dimension pref = trailingPanel.getPreferredSize();
            int height = Math.max(0, getHeight() - border.top - border.bottom);
            // Centred vertically. Example: height 30 and a 3-pixel border top and bottom leave 24;
            // a panel 16 high gets y = 7.
            int y = border.top + Math.max(0, (height - pref.height) / 2);
            // Height is capped to the space inside the border.
            trailingPanel.setBounds(getWidth() - border.right - pref.width, y, pref.width, Math.min(pref.height, height));
        }
    }
}
