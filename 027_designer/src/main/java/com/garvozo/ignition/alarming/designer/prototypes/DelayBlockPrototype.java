/*
 * Defines the delay pipeline block for the designer. It reports DELAY as the block's only mutating
 * and searchable property, builds a spinner editor that edits the delay in seconds, and draws a
 * preview label with the formatted delay. DELAY is held in milliseconds, so the editor divides by
 * 1000 when it reads and multiplies by 1000 on each spinner change. The preview formats the raw
 * millisecond value and refreshes through a property listener. When DELAY is unset, both paths use
 * the five-second fallback.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.ignition.alarming.common.pipelines.DelayBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.config.ObservablePropertySet;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

public class DelayBlockPrototype extends AbstractBlockPrototype implements DelayBlockProperties {

    /**
     * Used wherever DELAY is read and turns out null; 5 seconds is 5000 ms, which matches DELAY's
     * millisecond unit.
     */
    static final long DELAY_FALLBACK = TimeUnit.SECONDS.toMillis(5);

    private static final Icon ICON = SvgIconUtil.getIcon(DelayBlockPrototype.class, "delay", 32, 32);

    private static final Icon SMALL_ICON = VectorIcons.get("delay");

    /**
     * Holds only DELAY. The same list backs both the mutating and the searchable properties, and
     * each is handed out as a read-only view.
     */
    List<Property<?>> mutatingProperties = new ArrayList<>(1);


    public DelayBlockPrototype() {
        super("com.garvozo.delayBlockFactory", "alarm.PipelineBlocks.Delay.Name");
        mutatingProperties.add(DELAY);
    }

    @Override
    public Collection<Property<?>> getBlockMutatingProperties() {
        return Collections.unmodifiableList(mutatingProperties);
    }

    @Override
    public Collection<Property<?>> getSearchableProperties(PropertySet block) {
        return Collections.unmodifiableList(mutatingProperties);
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        return new DelayBlockEditor(block);
    }

    @Override
    public Icon getIcon() {
        return ICON;
    }

    @Override
    public Icon getSmallIcon() {
        return SMALL_ICON;
    }

    private class DelayBlockEditor extends JPanel implements ChangeListener {

        PropertySet block;
        JSpinner spinner;

        public DelayBlockEditor(PropertySet block) {
            super(new MigLayout());
            this.block = block;

            // Converts to whole seconds for the spinner. Integer division drops any sub-second
            // part, so 5500 ms shows as 5, and an unset value also shows as 5.
            long delay = block.getNonNull(DelayBlockProperties.DELAY, DELAY_FALLBACK) / 1000;
            // Counts seconds from 0 up to Integer.MAX_VALUE, moving 60 seconds (one minute) per
            // arrow click.
            spinner = new JSpinner(new SpinnerNumberModel(delay, 0d, Integer.MAX_VALUE, 60d));
            // The listener is registered after the initial value is in the model, so building the
            // editor writes nothing back to the block.
            spinner.getModel().addChangeListener(DelayBlockEditor.this);

            setBorder(new CategorySectionBorder("alarm.DelayBlock.Header"));

            add(HeaderLabel.forKey("alarm.DelayBlock.Delay"), "wrap");
            add(spinner, "gapleft 1mm");
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            Number num = (Number) spinner.getModel().getValue();
            // Writes on every change rather than on a commit. For example, a spinner value of 120
            // stores 120000 ms.
            block.set(DELAY, num.longValue() * 1000);
        }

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
        preview.setText(FormatUtil.formatDuration(block.getNonNull(DELAY, DELAY_FALLBACK)));
        panel.add(preview, "ax 50%");

        // Keeps the label in sync when DELAY changes after setup, since initPreviewPanel runs only
        // once.
        block.addPropertyChangeListener(DELAY, $ -> {
            preview.setText(FormatUtil.formatDuration(block.getNonNull(DELAY, DELAY_FALLBACK)));
        });
    }
}
