/*
 * Defines the jump pipeline block, which stores a destination pipeline name and declares no
 * outputs. Its editor is a dropdown that lists the sub-paths of the project's pipeline resources.
 * Every selection change is written to PIPELINE_NAME at once through commitEdit. The preview label
 * shows that name, or a warning icon with a localized no-destination message when the name is
 * blank, and a listener on PIPELINE_NAME refreshes it.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.JumpBlockProperties;
import com.garvozo.ignition.alarming.common.pipelines.PipelineDescriptor;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.alarming.designer.api.PipelineBlockEditor;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.util.ResourceUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class JumpBlockPrototype extends AbstractBlockPrototype implements JumpBlockProperties {

    private static final Icon ICON = VectorIcons.get("jump").scaleToSize(32);

    private static final Icon SMALL_ICON = VectorIcons.get("jump");

    /**
     * Holds only PIPELINE_NAME, which is returned as a read-only view for search.
     */
    Collection<Property<?>> searchable = new ArrayList<>();

    public JumpBlockPrototype() {
        super("com.garvozo.jumpBlockFactory", "alarm.PipelineBlocks.Jump.Name");
        searchable.add(PIPELINE_NAME);
    }

    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        return Collections.unmodifiableCollection(searchable);
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    @Override
    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        // An empty list, so this block declares no outputs, unlike the two-output expression
        // block.
        return Collections.emptyList();
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new JumpBlockEditor(context, block);
    }

    /**
     * Whether or not this block provides a custom visualization to make an iconic preview. If true, then
     * {@link #initPreviewPanel(ObservablePropertySet, JPanel)} will be called.
     */
    @Override
    public boolean isPreviewPanelSupported() {
        return true;
    }

    /**
     * Method called once in the initialization of the preview widget for a block. The
     * panel param represents the container for the preview widget, and this custom logic can fill up that panel
     * once during setup of a block in the flow.
     */
    @Override
    public void initPreviewPanel(ObservablePropertySet block, JPanel panel) {
        JLabel preview = new JLabel();
        panel.add(preview, "ax 50%");
        // Fills the label once right away; the listener below keeps it current after PIPELINE_NAME
        // changes.
        updatePreviewLabel(block, preview);

        block.addPropertyChangeListener(PIPELINE_NAME, new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                updatePreviewLabel(block, preview);
            }
        });
    }

    private void updatePreviewLabel(ObservablePropertySet block, JLabel label) {
        String pipeline = block.get(PIPELINE_NAME);

        // isBlank covers null, empty and whitespace-only names, such as a block whose destination
        // was never chosen.
        if (StringUtils.isBlank(pipeline)) {
            label.setIcon(IgnitionLookAndFeel.StatusIcons.WarningIcon);
            label.setText(BundleUtil.get().getString("alarm.JumpBlock.NoDestination"));
        } else {
            // The icon is cleared explicitly because the same label may have shown the warning
            // icon before.
            label.setIcon(null);
            label.setText(pipeline);
        }
    }

    private class JumpBlockEditor extends JPanel implements PipelineBlockEditor, ItemListener {

        DesignerContext context;
        PropertySet block;
        PipelineDropdown dropdown;

        public JumpBlockEditor(DesignerContext context, PropertySet block) {
            super(new MigLayout("fillx"));
            // Assigned before the dropdown is created, since PipelineDropdown.getOptions reads
            // context from this editor.
            this.context = context;
            this.block = block;

            dropdown = new PipelineDropdown();
            // The stored name is selected before the listener is attached, so showing it does not
            // write it back to the block.
            dropdown.setSelectedItem(block.get(PIPELINE_NAME));
            dropdown.addItemListener(JumpBlockEditor.this);

            setBorder(new CategorySectionBorder("alarm.JumpBlock.Header"));

            add(HeaderLabel.forKey("alarm.JumpBlock.Destination"), "wrap");
            add(dropdown, "pushx, growx, gapleft 1mm");
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            // Any selection change commits at once, so the block follows the dropdown without
            // waiting for an outside commitEdit call.
            commitEdit();
        }

        @Override
        public void commitEdit() {
            block.set(PIPELINE_NAME, dropdown.getSelectedItem());
        }

        private class PipelineDropdown extends AbstractProfileOptionDropdown {

            public PipelineDropdown() {
                super(true);
                allowNone = true;
            }

            @Override
            protected List<String> getOptions() {
                // Lists every pipeline resource in the current project by its sub-path and sorts
                // them with TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER. The list is rebuilt on
                // every call, so it reflects the project at that moment.
                return context.getProject()
                    .getResourcesOfType(PipelineDescriptor.RESOURCE_TYPE)
                    .stream()
                    .map(ResourceUtil::subPath)
                    .sorted(TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER)
                    .collect(Collectors.toList());
            }
        }
    }
}
