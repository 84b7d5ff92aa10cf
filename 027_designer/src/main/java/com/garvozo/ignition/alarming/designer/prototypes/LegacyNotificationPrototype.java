/*
 * Defines a system-only pipeline block for legacy notification. Its editor is an empty panel, it
 * declares no outputs, and its preview is a fixed HTML description rather than a view of any block
 * property.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LegacyNotificationPrototype extends AbstractBlockPrototype {

    public LegacyNotificationPrototype() {
        super("com.garvozo.legacyNotificationFactory", "alarm.PipelineBlocks.LegacyNotification.Name");
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new JPanel();
    }

    @Override
    public boolean isSystemOnly() {
        // No other prototype in these files overrides isSystemOnly, so this is the only one that
        // reports itself as system-only.
        return true;
    }

    @Override
    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        return Collections.emptyList();
    }

    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    @Override
    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
        // The text is static, so unlike the other previews this one registers no property
        // listener.
        JLabel label = new JLabel("""
            <html>This pipeline maps alarm events to legacy notification profiles, such as distribution groups.""");
        // The fixed 250px width makes the HTML label wrap its sentence instead of stretching the
        // panel.
        panel.add(label, "w 250px");
    }
}
