package com.garvozo.ignition.alarming.designer.api;

import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collection;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Defines one kind of pipeline block: how to create its property set, how to edit and display it,
 * and which UUID properties act as its exits.
 */
public interface PipelineBlockPrototype {

    /**
     * Create a new PropertySet that will hold the properties of a block made by this prototype.
     */
    ObservablePropertySet createNewBlock();

    /**
     * The block's name, shown anywhere in the UI where the name of a generic block is needed.
     */
    LocalizedString getTitle();

    /**
     * The icon for this block.
     */
    Icon getIcon();

    /**
     * An alternate icon if there needs to be a rollover effect.
     */
    Icon getRolloverIcon();

    /**
     * A small icon for this block.
     */
    Icon getSmallIcon();

    /**
     * Create the user interface for editing a specific block.
     */
    JComponent createEditingUI(DesignerContext context, PropertySet block);

    /**
     * Get the unique identifier for the prototype that made this block.
     * @see com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties#FACTORY_ID
     */
    String getFactoryId();

    /**
     * Each block can exit through multiple transitions, which are represented as
     * UUID properties inside the block.
     */
    List<OutputDescriptor> getOutputs(ObservablePropertySet block);

    /**
     * Properties of the block that, when changed, can alter how alarms move through the pipeline.
     */
    Collection<Property<?>> getBlockMutatingProperties();

    /**
     * Properties whose values are offered to the designer's search. May be empty.
     */
    Collection<Property<?>> getSearchableProperties(PropertySet block);

    /**
     * When this is false, initPreviewPanel is not expected to be called.
     */
    boolean isPreviewPanelSupported();

    void initPreviewPanel(ObservablePropertySet block, JPanel panel);

    /**
     * If true, this block is only for use by the system, not for direct use by the user.
     */
    boolean isSystemOnly();

}
