/*
 * Builds the visual body of one flow cell as a single column: a bold header label, a
 * FlowCellContent panel and a status label, all sized to one width (110 by default).
 * setFlowCellData fills the two labels and passes the rest of the data to the content panel.
 * Render info, selection, hover and enabled state are forwarded to that content panel, which does
 * the actual painting. Selection and hover bounds are the content panel's bounds in this body's
 * coordinates.
 */
package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.designer.gui.flowpane.FlowCellData;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class FlowCellBody extends JPanel {

    private static final Color STATUS_COLOR = IgnitionLookAndFeel.Colors.LiveValue;
    private static final Color ERROR_COLOR = IgnitionLookAndFeel.Colors.IconNegative;

    private final JLabel headerLabel = new JLabel("Header", SwingConstants.CENTER);
    private final LiveTextTooltipLabel infoLabel = new LiveTextTooltipLabel("Connected", SwingConstants.CENTER);

    private final FlowCellContent content;
    /**
     * Created lazily on the first non-blank status tooltip and kept afterwards; from then on it
     * follows tooltip changes on infoLabel itself.
     */
    private FlowCellTooltipFix tooltipFix;

    public FlowCellBody() {
        this(110);
    }

    public FlowCellBody(int width) {
        this(width, new FlowCellContent(width));
    }

    public FlowCellBody(int width, FlowCellContent content) {
        // wrap 1 puts each added child on its own row, so header, content and status stack top to
        // bottom in add order; [grow] stretches the single column.
        setLayout(new MigLayout("insets 0, gapy 4, gapx 0, wrap 1", "[grow]", ""));

        this.content = content;

        headerLabel.setFont(headerLabel.getFont().deriveFont(Font.BOLD, 11f));
        headerLabel.setPreferredSize(new Dimension(width, 16));
        headerLabel.setMaximumSize(new Dimension(width, 16));
        
        infoLabel.setForeground(STATUS_COLOR);
        infoLabel.setPreferredSize(new Dimension(width, 16));
        infoLabel.setMaximumSize(new Dimension(width, 16));

        add(headerLabel);
        add(content);
        add(infoLabel);

        Dimension dimension = new Dimension(width, 100);
        setPreferredSize(dimension);
        setOpaque(false);
    }

    void setFlowCellData(FlowCellData data) {
        headerLabel.setText(data.header());
        infoLabel.setText(data.statusText());
        setInfoTooltip(data.statusTooltip());
        content.setFlowCellData(data);

        // Goes through the override below, so disabling the body also disables the content panel.
        setEnabled(data.enabled());
    }

    void setRenderInfo(RenderInfo renderInfo) {
        drawLeadingLine(renderInfo.hasInput());
        drawTrailingLine(renderInfo.hasOutput());
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        content.setEnabled(enabled);
    }

    public void setSelected(boolean selected) {
        content.setSelected(selected);
    }

    /**
     * Replaces the STATUS_COLOR set in the constructor until called again.
     */
    public void setStatusColor(Color color) {
        infoLabel.setForeground(color);
    }

    /**
     * getBounds is relative to this body, the content's parent, so callers higher up must convert
     * it, as FlowCellRenderComponent does.
     */
    public Rectangle getSelectionBounds() {
        return this.content.getBounds();
    }

    public Rectangle getMouseOverBounds() {
        return this.content.getBounds();
    }

    public void setMouseOver(boolean mouseOver) {
        this.content.setHovered(mouseOver);
    }

    private void drawLeadingLine(boolean drawLeadingLine) {
        this.content.setDrawLeadingLine(drawLeadingLine);
    }

    private void drawTrailingLine(boolean drawTrailingLine) {
        this.content.setDrawTrailingLine(drawTrailingLine);
    }

    public void setInfoTooltip(String tooltip) {
        if (StringUtils.isBlank(tooltip)) {
            // Clearing the tooltip fires a ToolTipText change, so an existing fix detaches its
            // mouse forwarding.
            infoLabel.setToolTipText(null);
            return;
        }

        // The fix must exist before setToolTipText below, because it reacts to the ToolTipText
        // property change that call fires.
        if (tooltipFix == null) {
            tooltipFix = new FlowCellTooltipFix(this, infoLabel);
        }

        infoLabel.setToolTipText(tooltip);
    }

}
