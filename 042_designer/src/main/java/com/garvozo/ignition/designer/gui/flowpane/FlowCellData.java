package com.garvozo.ignition.designer.gui.flowpane;

import com.garvozo.ignition.client.icons.InteractiveIcon;

/**
 * Immutable data that is applied to a {@link FlowCell}.  For each change to data in a {@code FlowCell} a new copy of
 * this record should be be set by calling {@link FlowCell#setData(FlowCellData)}.
 *
 * @param header        wide text above the icon in the cell.
 * @param icon          the interactive icon for the component.
 * @param typeText      text representing the type (a short word or abbreviation).
 * @param typeTooltip   tooltip for the type text.
 * @param statusText    the status indication text.
 * @param statusTooltip tooltip to describe the status.
 * @param errorText     when present, the error text will be added to a separate line below the cell. {@code null} indicates no error.
 * @param enabled       if false, the renderer will style the text as disabled.
 * @param visible       indicates whether this {@code FlowCell} should be added to the graphical panel.
 */
public record FlowCellData(String header,
                            InteractiveIcon icon,
                            String typeText,
                            String typeTooltip,
                            String statusText,
                            String statusTooltip,
                            String errorText,
                            boolean enabled,
                            boolean visible) {

    /**
     * Default for new cells: visible, enabled, "-" header, no icon, and a null errorText meaning
     * no error.
     */
    public static FlowCellData empty() {
        return new FlowCellData("-", null, "", "", "", "", null, true, true);
    }

    /**
     * Each with-method returns a new record with one field replaced; a cell sees the change only
     * once the result is passed to FlowCell.setData.
     */
    public FlowCellData withHeader(String headerText) {
        return new FlowCellData(
                headerText,
                icon,
                typeText,
                typeTooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    /**
     * Replacing enabled alone does not change visibility, so FlowPanel does not re-lay out the
     * cells.
     */
    public FlowCellData withEnabled(boolean enabled) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    public FlowCellData withTypeText(String type) {
        return new FlowCellData(
                header,
                icon,
                type,
                typeTooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    public FlowCellData withStatusText(String status) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                status,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    public FlowCellData withStatusTooltip(String tooltip) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                statusText,
                tooltip,
                errorText,
                enabled,
                visible);
    }

    /**
     * Note the parameter shadows the field, so the new icon is the one passed in.
     */
    public FlowCellData withIcon(InteractiveIcon icon) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    /**
     * Pass null to clear the error line.
     */
    public FlowCellData withErrorText(String error) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                statusText,
                statusTooltip,
                error,
                enabled,
                visible);
    }

    public FlowCellData withTypeTooltip(String tooltip) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                tooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }

    /**
     * Changing visible through setData makes FlowPanel rebuild all cells, since hidden cells are
     * dropped from layout and logical typing.
     */
    public FlowCellData withVisible(boolean visible) {
        return new FlowCellData(
                header,
                icon,
                typeText,
                typeTooltip,
                statusText,
                statusTooltip,
                errorText,
                enabled,
                visible);
    }
}
