/*
 * Edits the per-project designer settings, the startup gateway comm mode and the timezone, held in
 * a DesignerGeneralProps. The constructor prepares the comm options and the timezone list before
 * initComponents, because the combos are built from them. It then registers both combos with
 * listenTo. initProps selects entries from a props object. commit builds a fresh props object from
 * the selections and posts a TimeZoneChangeEvent on the context's event bus.
 */
package com.garvozo.ignition.designer.propertyeditor.frameworkprops;

import com.garvozo.ignition.client.util.gui.InlineTipLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.gateway.GatewayConstants;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.event.TimeZoneChangeEvent;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.model.DesignerGeneralProps;
import com.garvozo.ignition.designer.propertyeditor.AbstractPropertyEditorPanel;
import com.garvozo.plaf.ComboListCellRenderer;

import java.awt.Component;
import java.awt.Font;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;

import net.miginfocom.swing.MigLayout;

import org.jspecify.annotations.NonNull;

/**
 * Panel to configure misc designer-specific properties: the initial gateway comm mode and the timezone.
 */
public class DesignerGeneralPropsPanel extends AbstractPropertyEditorPanel implements GatewayConstants {
    private JComboBox<CommOption> initialCommMode;
    private JComboBox<String> timezoneDropdown;

    private final DesignerContextImpl context;
    private final SortedMap<Integer, CommOption> optionMap;
    private final String[] timezoneIds;

    public DesignerGeneralPropsPanel(DesignerContext context) {
        // The passed context must be a DesignerContextImpl, or construction fails with a
        // ClassCastException.
        this.context = (DesignerContextImpl) context;

        // Keyed by mode in a TreeMap, so the combo lists modes 1, 2, 3 in order, and initProps can
        // find an option from a stored mode number.
        optionMap = new TreeMap<>();
        optionMap.put(1, new CommOption(1, "Actions.GWOff.Name"));
        optionMap.put(2, new CommOption(2, "Actions.GWRO.Name"));
        optionMap.put(3, new CommOption(3, "Actions.GWRW.Name"));

        String[] ids = TimeZone.getAvailableIDs();
        // three fixed entries precede the available timezone ids
        timezoneIds = new String[ids.length + 3];
        // Example: with 600 available ids, the array has 603 slots and the ids fill indexes 3 to
        // 602.
        System.arraycopy(ids, 0, timezoneIds, 3, ids.length);
        timezoneIds[0] = TimeZoneChangeEvent.UNSET_TIMEZONE_ID;
        timezoneIds[1] = "Designer Timezone";
        timezoneIds[2] = "Gateway Timezone";

        initComponents();

        listenTo(initialCommMode);
        listenTo(timezoneDropdown);
    }

    private void initComponents() {
        setLayout(new MigLayout(
                "hidemode 3",
                "[2px!][][grow]",
                "[]10px[][][]"));

        InlineTipLabel lblNoteThatThese = new InlineTipLabel(
                "Note that these preferences are saved on a per-project basis.");
        add(lblNoteThatThese, "cell 1 0 2 1, alignx center");

        JLabel lblStartupOptions = new JLabel("Startup Options");
        lblStartupOptions.setFont(new Font("Dialog", Font.BOLD, 11));
        add(lblStartupOptions, "cell 0 1 3 1");

        JLabel lblInitialGatewayComm = new JLabel("Initial Gateway Comm Mode");
        add(lblInitialGatewayComm, "cell 1 2");

        initialCommMode = new JComboBox<>(optionMap.values().toArray(new CommOption[0]));
        initialCommMode.setName("prop-designer-general-comm-mode-dropdown");
        add(initialCommMode, "cell 2 2, growx, wrap");

        JLabel lblTimezone = new JLabel(BundleUtil.i18n("ProjectProps.Project.Designer.Timezone.Name"));
        lblTimezone.setToolTipText(BundleUtil.i18n("ProjectProps.Project.Designer.Timezone.Desc"));
        lblTimezone.setFont(new Font("Dialog", Font.BOLD, 11));
        add(lblTimezone, "cell 0 4 3 1");

        timezoneDropdown = new JComboBox<>(timezoneIds);
        timezoneDropdown.setName("prop-designer-general-timezone-dropdown");
        timezoneDropdown.setToolTipText(BundleUtil.i18n("ProjectProps.Project.Designer.Timezone.Desc"));
        timezoneDropdown.setRenderer(new TimeZoneCellRenderer("<System Default>"));
        add(timezoneDropdown, "cell 0 5 3 1, growx, wrap");
    }

    @Override
    public void initProps(Object o) {
        // A null argument shows the defaults of a new DesignerGeneralProps.
        DesignerGeneralProps props = o == null ? new DesignerGeneralProps() : (DesignerGeneralProps) o;

        // A mode with no entry in the map looks up null, which leaves the combo with no selection.
        initialCommMode.setSelectedItem(optionMap.get(props.getGatewayCommMode()));
        // For a non-editable JComboBox, an id that is not in the list leaves the previous
        // selection in place.
        timezoneDropdown.setSelectedItem(props.getTimeZoneId());
    }

    @Override
    public Object commit() {
        DesignerGeneralProps props = new DesignerGeneralProps();
        // Throws a NullPointerException if no comm option is selected.
        props.setGatewayCommMode(Objects.requireNonNull((CommOption) initialCommMode.getSelectedItem()).mode);
        String timeZoneId = (String) timezoneDropdown.getSelectedItem();
        props.setTimeZoneId(timeZoneId);

        // Posted on every commit, whether or not the timezone changed, and it carries the selected
        // id as it is.
        context.getEventBus().post(new TimeZoneChangeEvent(timeZoneId));
        return props;
    }

    @Override
    public String getCategory() {
        return "project.design";
    }

    @Override
    public ResourceType getResourceType() {
        return DesignerGeneralProps.RESOURCE_TYPE;
    }

    @Override
    public String getTitleKey() {
        return "ProjectProps.Designer.General.Title";
    }

    @Override
    public int getResourceScope() {
        return 2;
    }

    /**
     * Equality and ordering use only the mode, so the text plays no part in matching a stored mode
     * to a combo entry. The default renderer shows the localized text through toString.
     */
    private static class CommOption implements Comparable<CommOption> {
        int mode;
        String text;

        public CommOption(int mode, String text) {
            this.mode = mode;
            this.text = text;
        }

        @Override
        public String toString() {
            return BundleUtil.get().getStringLenient(text);
        }

        @Override
        public int compareTo(CommOption o) {
            return Integer.compare(mode, o.mode);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CommOption that = (CommOption) o;
            return mode == that.mode;
        }

        @Override
        public int hashCode() {
            return Objects.hash(mode);
        }
    }

    private static class TimeZoneCellRenderer extends ComboListCellRenderer {
        /**
         * The initializer value is always replaced by the constructor argument.
         */
        private String nullPlaceholder = "<None>";

        TimeZoneCellRenderer(@NonNull String nullPlaceholder) {
            this.nullPlaceholder = nullPlaceholder;
        }

        @Override
        public Component getListCellRendererComponent(
            JList list,
            Object value,
            int index,
            boolean isSelected,
            boolean cellHasFocus) {

            // The super call applies the list's selection colors and font. setText then replaces
            // only the text, showing the placeholder for a null item.
            super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            setText(value == null ? nullPlaceholder : value.toString());
            return this;
        }
    }
}
