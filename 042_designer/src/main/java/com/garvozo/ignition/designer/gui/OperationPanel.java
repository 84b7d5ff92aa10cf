package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.util.gui.JideToolbarButton;
import com.garvozo.ignition.common.BundleUtil;

import java.awt.Dimension;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.EmptyBorder;

import org.jspecify.annotations.NonNull;

/**
 * A simple vertical button stack that can be used for holding operations.
 */
public class OperationPanel extends JPanel {
    private final EnumMap<ButtonType, OperationPanelButton> buttonHashMap = new EnumMap<>(ButtonType.class);

    public enum ButtonType {
        ADD,
        REMOVE,
        MOVE_UP,
        MOVE_DOWN,
        BROWSE_TAGS,
        RUN_DIAGNOSTICS,
        SEPARATOR
    }

    /**
     * Construct a OperationPanel with the associated buttons. This is the primary way the buttons on a panel
     * should be constructed.
     *
     * @param buttons the buttons to include.
     */
    public OperationPanel(List<ButtonType> buttons) {
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

        for (ButtonType button : buttons) {
            if (button == ButtonType.SEPARATOR) {
                addSeparator();
            } else {
                add(button);
            }
        }
    }

    /**
     * Create and add a new button to the panel of a provided {@link ButtonType}
     *
     * @param type The type of button to add.
     * @throws IllegalStateException if no button could be created for the type
     */
    private void add(ButtonType type) {
        OperationPanelButton button = createButton(type);
        if (button != null) {
            add(type, button);
        } else {
            // Reached only for SEPARATOR; the constructor sends separators to addSeparator
            // instead, so this fires only if that routing changes.
            throw new IllegalStateException("Unable to create a button for type %s".formatted(type.toString()));
        }
    }

    /**
     * Creates and returns a button based on the information needed.
     *
     * @param type the type of button to create
     * @return the created button, or null if no button was created (currently only for {@link ButtonType#SEPARATOR})
     */
    private OperationPanelButton createButton(ButtonType type) {
        return switch (type) {
            case ADD -> new OperationPanelButton(
                JideToolbarButton.ADD_ICON,
                BundleUtil.i18n("Actions.Add.Name")
            );
            case REMOVE -> new OperationPanelButton(
                JideToolbarButton.DELETE_ICON,
                BundleUtil.i18n("Actions.Remove.Name")
            );
            case MOVE_UP -> new OperationPanelButton(
                JideToolbarButton.MOVE_UP_ICON,
                BundleUtil.i18n("Actions.Up.Name")
            );
            case MOVE_DOWN -> new OperationPanelButton(
                JideToolbarButton.MOVE_DOWN_ICON,
                BundleUtil.i18n("Actions.Down.Name")
            );
            case BROWSE_TAGS -> new OperationPanelButton(
                JideToolbarButton.TAG_ICON,
                BundleUtil.i18n("Actions.BrowseTags.Name")
            );
            case RUN_DIAGNOSTICS -> new OperationPanelButton(
                JideToolbarButton.DIAGNOSTICS_ICON,
                BundleUtil.i18n("Actions.RunDiagnostics.Name")
            );
            case SEPARATOR -> null;
        };
    }

    /**
     * Adds an existing button to the panel.
     *
     * @param type   The type of button (to associate the type in the map)
     * @param button The button to add.
     */
    private void add(ButtonType type, @NonNull OperationPanelButton button) {
        // Each type may appear once, because getButton looks buttons up by type.
        if (buttonHashMap.containsKey(type)) {
            throw new IllegalStateException("Button already exists with the type %s".formatted(type));
        }
        buttonHashMap.put(type, button);
        add(button);
    }

    /**
     * Adds a separator between buttons if desired
     */
    public void addSeparator() {
        final JSeparator separator = new JSeparator(JSeparator.HORIZONTAL);
        // Fixed 8 px height with a wide maximum, so BoxLayout stretches the separator across the
        // width without growing it vertically.
        separator.setPreferredSize(new Dimension(10, 8));
        separator.setMaximumSize(new Dimension(1000, 8));
        separator.setBorder(new EmptyBorder(0, 4, 0, 2));
        add(separator);
    }

    /**
     * Gets one of the buttons on this panel
     *
     * @param type the type of button to get.
     * @return the button, if the button of the given type exists.
     */
    public Optional<OperationPanelButton> getButton(ButtonType type) {
        if (!buttonHashMap.containsKey(type)) {
            return Optional.empty();
        }

        return Optional.of(buttonHashMap.get(type));
    }

    /**
     * Button used in OperationPanels. It displays only an icon and a tooltip.
     *
     * @see OperationPanel
     */
    public static class OperationPanelButton extends JideToolbarButton {
        public OperationPanelButton(Icon icon, String tooltip) {
            super(icon, tooltip);
        }

        @Override
        public void setText(String text) {
            // Throws on any call, including one made with null or an empty string.
            throw new IllegalStateException("This button doesn't display text");
        }
    }
}
