/*
 * Builds the designer-side prototype for a pipeline block that sends to an event stream. The
 * prototype supplies the block's icons and passes its identifiers to the superclass. For each
 * block being edited it creates an editor panel bound to that block's PropertySet. The editor's
 * dropdown is filled through the RPC with event stream paths for the current project. Each
 * selection in the dropdown is written straight back into the block's event stream path property.
 */
package com.garvozo.ignition.alarming.designer.prototypes;

import com.garvozo.eventstream.EventStreamDescription;
import com.garvozo.eventstream.rpc.EventStreamRpc;
import com.garvozo.ignition.alarming.common.pipelines.EventStreamBlockProperties;
import com.garvozo.ignition.alarming.designer.api.AbstractBlockPrototype;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.AbstractProfileOptionDropdown;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.Listen;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.sqltags.editor.borders.CategorySectionBorder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class EventStreamBlockPrototype extends AbstractBlockPrototype {

    /**
     * Icons are built once and shared by every instance: the same SVG and colour, 16x16 for the
     * small icon and 32x32 for the large one.
     */
    private static final Icon SMALL_ICON = SvgIconUtil.getIcon(
            "event-streams",
            16,
            16,
            IgnitionLookAndFeel.Colors.IconDefault);
    private static final Icon ICON = SvgIconUtil.getIcon(
            "event-streams",
            32,
            32,
            IgnitionLookAndFeel.Colors.IconDefault);
    /**
     * Kept so that each editor created later can query the event streams available to the project.
     */
    private final EventStreamRpc rpc;

    public EventStreamBlockPrototype(EventStreamRpc rpc) {
        super("com.garvozo.eventStreamBlockFactory", "alarm.PipelineBlocks.EventStream.Name");
        this.rpc = rpc;
    }

    @Override
    public JComponent createEditingUI(DesignerContext context, PropertySet block) {
        // Each call builds a new editor bound to the given block, so changes made in it land
        // directly in that PropertySet.
        return new EventStreamBlockEditor(context, rpc, block);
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
    public boolean isPreviewPanelSupported() {
        return true;
    }

    /**
     * Panel with a header and one dropdown whose selection is mirrored into the block's event
     * stream path.
     */
    private static class EventStreamBlockEditor extends JPanel implements ChangeListener {
        private final PropertySet block;
        private final EventStreamDropdown eventStreamDropdown;

        private void setEventStreamPath(String path) {
            block.set(EventStreamBlockProperties.EVENT_STREAM_PATH, path);
        }

        private String getEventStreamPath() {
            return block.getOrDefault(EventStreamBlockProperties.EVENT_STREAM_PATH);
        }

        public EventStreamBlockEditor(DesignerContext context, EventStreamRpc rpc, PropertySet block) {
            super(new MigLayout("ins 2px"));
            this.block = block;

            eventStreamDropdown = new EventStreamDropdown(context, rpc);
            // The stored path is preselected before the listener is registered, so this initial
            // selection does not write back into the block.
            eventStreamDropdown.setSelectedItem(getEventStreamPath());
            Listen.toCombobox(
                    eventStreamDropdown.getDropdown(),
                    (String eventStreamPath) -> {
                        // An empty selection and the "--NONE--" entry both clear the property to
                        // null rather than storing text. For example, choosing none leaves no
                        // path, while choosing a listed stream stores that stream's path
                        // unchanged.
                        if (StringUtils.isEmpty(eventStreamPath) || "--NONE--".equals(eventStreamPath)) {
                            setEventStreamPath(null);
                        } else {
                            setEventStreamPath(eventStreamPath);
                        }
                    }
            );

            setBorder(new CategorySectionBorder("alarm.EventStreamBlock.Header"));
            add(HeaderLabel.forKey("alarm.EventStreamBlock.EventStream"), "wrap");
            add(eventStreamDropdown, "pushx, growx, gapleft 1mm, wrap");
        }

        /**
         * Intentionally empty; the block is updated by the combobox listener instead.
         */
        @Override
        public void stateChanged(ChangeEvent e) {

        }
    }

    private static class EventStreamDropdown extends AbstractProfileOptionDropdown {

        private final transient DesignerContext context;
        private final transient EventStreamRpc rpc;

        public EventStreamDropdown(DesignerContext context, EventStreamRpc rpc) {
            super(false);
            this.context = context;
            this.rpc = rpc;
            // Allowing none lets the user deselect a stream, which the editor turns into a null
            // path.
            this.allowNone = true;
            refresh(false);
            setNoSelectionText(BundleUtil.i18n("phrase.ChooseOne"));
        }

        @Override
        protected List<String> getOptions() {
            // Only streams whose source type is "ignition.gatewayEvent" are offered, listed by
            // their path.
            try {
                return this.rpc
                        .listEventStreams(context.getProjectName())
                        .stream()
                        .filter(description -> "ignition.gatewayEvent".equals(description.sourceType()))
                        .map(EventStreamDescription::path)
                        .collect(Collectors.toCollection(ArrayList::new));
            } catch (Exception e) {
                // On any failure the error is shown and an empty list is returned, so the dropdown
                // stays usable but offers no streams.
                ErrorUtil.showError(e);
                return new ArrayList<>();
            }
        }
    }
}
