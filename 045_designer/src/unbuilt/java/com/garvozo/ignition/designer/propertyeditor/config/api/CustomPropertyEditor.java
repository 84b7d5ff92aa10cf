package com.garvozo.ignition.designer.propertyeditor.config.api;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyConfigurationController;

import javax.swing.JPanel;

/**
 * Defines an interface for editing a single {@code Property}'s value. Allows
 * custom editors to be plugged into the Config property editor, on a per-property basis.
 *
 * @param <T> The type of configuration controller this editor will accept.
 */
public abstract class CustomPropertyEditor<T extends PropertyConfigurationController> extends JPanel {

    /**
     * Initializes the editor prior to invoking any other methods. For instance, this is
     * a good place to configure instance fields and setup listeners.
     *
     * @param controller The current {@code PropertyConfigurationController}.
     * @param property   The property being edited.
     */
    public abstract void initialize(T controller, Property property);

    /**
     * Returns the string representation of the editor's value for the current property (handed to the editor
     * in the previous {@code initialize()} method.
     *
     * @param controller The current {@code PropertyConfigurationController}.
     * @param property   The property being edited.
     * @return The string representation of the value being edited.
     */
    public abstract String getDisplayValue(T controller, Property property);

    /**
     * Signals to the editor that the configuration referenced in the previous {@code initialize()} method
     * should be persisted.
     *
     * @param controller The current {@code PropertyConfigurationController}.
     * @param property   The property being edited.
     * @return {@code true} if the commit succeeded.
     */
    public abstract boolean commit(T controller, Property property) throws Exception;

    /**
     * Returns the key to be used for the menu item in the right click menu. Returns null by default.
     *
     * @return The i18n title key.
     */
    public String getMenuTitleKey() {
        // A null key means no right-click menu item is offered for this editor.
        return null;
    }

    /**
     * Returns whether this editor is small enough to edit within the table.
     *
     * @return true if small.
     */
    public boolean isSmallSize() {
        // Defaults to false, so the editor is not edited within the table unless a subclass says
        // so.
        return false;
    }

    /**
     * Returns whether this editor should appear as an "accessory" editor.
     *
     * @return true if accessory.
     */
    public boolean isAccessoryEditor() {
        // Defaults to false; subclasses opt in to appearing as an accessory editor.
        return false;
    }
}
