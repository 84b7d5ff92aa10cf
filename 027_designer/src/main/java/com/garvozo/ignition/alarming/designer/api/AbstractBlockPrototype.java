/*
 * Base for pipeline block prototypes that keeps a factory id and a localized title, and stamps
 * that id into each new block so the block records which prototype made it. Every other member
 * gives a default that subclasses override as needed: one common output, no icons, no mutating or
 * searchable properties, no preview panel and not system-only. createEditingUI is left to
 * subclasses.
 */
package com.garvozo.ignition.alarming.designer.api;

import com.garvozo.ignition.alarming.common.pipelines.CommonBlockProperties;
import com.garvozo.ignition.common.config.BasicPropertySet;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JPanel;

public abstract class AbstractBlockPrototype implements PipelineBlockPrototype {

    /**
     * Shared by every block that keeps the default output; OutputDescriptor.equals compares only
     * the property, so any descriptor over OUTPUT_ID equals this one.
     */
    public static final OutputDescriptor COMMON_OUTPUT_DESCRIPTOR = new OutputDescriptor(
        new LocalizedString("alarm.PipelineBlocks.AlarmOut"), CommonBlockProperties.OUTPUT_ID
    );

    protected LocalizedString blockTitle;
    protected String factoryId;

    protected AbstractBlockPrototype(String factoryId, String titleKey) {
        this.factoryId = factoryId;
        this.blockTitle = new LocalizedString(titleKey);
    }

    public ObservablePropertySet createNewBlock() {
        ObservablePropertySet block = new BasicPropertySet();
        // The factory id is the only value set here; subclasses add their own defaults on top.
        block.set(CommonBlockProperties.FACTORY_ID, factoryId);
        return block;
    }

    public LocalizedString getTitle() {
        return blockTitle;
    }

    public Icon getIcon() {
        return null;
    }

    public Icon getRolloverIcon() {
        // Falls back to getIcon, so with neither overridden both return null.
        return getIcon();
    }

    public Icon getSmallIcon() {
        return null;
    }

    public String getFactoryId() {
        return factoryId;
    }

    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove outputs from this
        // result.
        return Arrays.asList(COMMON_OUTPUT_DESCRIPTOR);
    }

    public Collection<Property<?>> getBlockMutatingProperties() {
        return Collections.emptyList();
    }

    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        return Collections.emptyList();
    }

    public boolean isPreviewPanelSupported() {
        return false;
    }

    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
    }

    public boolean isSystemOnly() {
        return false;
    }

}
