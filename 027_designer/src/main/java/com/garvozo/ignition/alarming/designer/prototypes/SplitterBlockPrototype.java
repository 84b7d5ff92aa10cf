/*
 * Supplies the pipeline designer with a block type that fans one input out to a user-chosen number
 * of outputs. OUTPUT_COUNT drives everything: createNewBlock seeds it with 2, getOutputs turns it
 * into numbered outputs, and it is listed as the property that changes the block's outputs. The
 * editor's spinner writes each change straight into the block, with no separate commit step.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.SplitterBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.alarming.designer.api.OutputDescriptor;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.i18n.LocalizedString;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class SplitterBlockPrototype extends AbstractBlockPrototype {

    private static final Icon ICON = VectorIcons.get("splitter").scaleToSize(32);
    private static final Icon SMALL_ICON = VectorIcons.get("splitter");

    public SplitterBlockPrototype() {
        super("com.garvozo.splitterBlockFactory", "alarm.PipelineBlocks.Splitter.Name");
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
    public ObservablePropertySet createNewBlock() {
        ObservablePropertySet block = super.createNewBlock();

        // New blocks start with two outputs, the same number the editor falls back to when the
        // value is missing.
        block.set(SplitterBlockProperties.OUTPUT_COUNT, 2);

        return block;
    }

    @Override
    public List<OutputDescriptor> getOutputs(ObservablePropertySet block) {
        // A missing count yields zero outputs here, while the editor falls back to 2 for the same
        // case.
        int count = block.getNonNull(SplitterBlockProperties.OUTPUT_COUNT, 0);

        // The capacity is kept at one or more because ArrayList throws on a negative initial
        // capacity.
        List<OutputDescriptor> outputs = new ArrayList<>(Math.max(count, 1));

        // Output i gets the label argument i + 1 and the connection property outputId + i. A count
        // of 3 gives labels numbered 1, 2, 3 with properties outputId0, outputId1 and outputId2.
        for (int i = 0; i < count; i++) {
            outputs.add(
                    new OutputDescriptor(
                            new LocalizedString("alarm.PipelineBlocks.Splitter.Output", i + 1),
                            new BasicProperty<>("outputId" + i, UUID.class)
                    )
            );
        }

        return outputs;
    }

    @Override
    public Collection<Property<?>> getBlockMutatingProperties() {
        Collection<Property<?>> list = new ArrayList<>(1);
        list.add(SplitterBlockProperties.OUTPUT_COUNT);
        return list;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new SplitterBlockEditor(block);
    }

    private class SplitterBlockEditor extends JPanel implements ChangeListener, SplitterBlockProperties {
        PropertySet block;
        JSpinner spinner;

        public SplitterBlockEditor(PropertySet block) {
            super(new MigLayout());
            this.block = block;

            int numOutputs = block.getNonNull(OUTPUT_COUNT, 2);
            // The spinner enforces at least one output and steps by one, with no practical upper
            // limit.
            spinner = new JSpinner(new SpinnerNumberModel(numOutputs, 1, Integer.MAX_VALUE, 1));
            spinner.getModel().addChangeListener(this);

            setBorder(new CategorySectionBorder("alarm.SplitterBlock.Header"));
            add(HeaderLabel.forKey("alarm.SplitterBlock.NumOutputs"), "wrap");
            add(spinner, "gapleft 1mm");
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            // The spinner model holds a Number, so intValue() converts it whatever its concrete
            // numeric type.
            Number num = (Number) spinner.getModel().getValue();
            int value = num.intValue();

            block.set(SplitterBlockProperties.OUTPUT_COUNT, value);
            // drop the connection of the output that lies beyond the new count
            block.remove(new BasicProperty<>("outputId" + value, String.class));
        }

    }
}
