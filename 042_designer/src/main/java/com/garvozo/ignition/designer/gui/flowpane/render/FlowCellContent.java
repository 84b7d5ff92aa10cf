/*
 * Paints the middle of a flow cell: an icon above an optional type label, plus custom drawing
 * around them. State arrives through FlowCellData or through setters that only store flags, and
 * the picture is worked out at paint time. paintComponent decides icon visibility and draws the
 * hover or selection box; for a disabled cell it also draws connector stubs and a dashed ring.
 * paintChildren then lays the warning badge over the icon. The enabled state chooses the icon
 * variant and whether the type label shows.
 */
package com.garvozo.ignition.designer.gui.flowpane.render;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveIcon;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.gui.flowpane.FlowCellData;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

public class FlowCellContent extends JPanel {

    private static final Color SELECTED_BACKGROUND = new Color(0xdde5eb);
    private static final Color SELECTED_BORDER = new Color(0xbbbbbb);
    private static final Color HOVER_BACKGROUND = new Color(0xebeff2);
    private static final Color HOVER_BORDER = new Color(0xCCCCCC);
    private static final Color DISABLED_CIRCLE_COLOR = IgnitionLookAndFeel.Colors.Base500;
    private static final Color DISABLED_LINE_COLOR = IgnitionLookAndFeel.Colors.Base500;
    
    private static final int BADGE_ICON_SIZE = 15;
    /**
     * Stubs run 32 px in from each edge, and the ring's diameter is the width minus twice this, so
     * stubs and ring meet.
     */
    private static final int PADDING = 32;
    

    private final JLabel iconLabel;
    private final JLabel typeLabel;

    private boolean hover = false;
    private boolean selected = false;
    private boolean drawLeadingLine = true;
    private boolean drawTrailingLine = true;

    /**
     * Supplies both the enabled and disabled icon variants; while it is null, the default icon set
     * in the constructor stays.
     */
    private InteractiveIcon icon;

    private Icon baseIcon;
    private Icon badgeIcon;

    /**
     * True only when the data's errorText is non-null; a badgeIcon alone shows nothing.
     */
    private boolean paintBadgeIcon;
    
    private FlowCellTooltipFix tooltipFix;

    public FlowCellContent(int width) {
        super(new MigLayout("insets 4, gapx 0, gapy 0, wrap 1", "[grow, fill]", "[grow, fill][]"));

        this.iconLabel = new JLabel("", SwingConstants.CENTER);
        this.typeLabel = createTypeLabel();

        add(this.iconLabel);
        // The label's minimum, preferred and maximum width are all width minus 8, matching the 4
        // px insets on each side (110 gives 102); hidemode 3 lets a hidden label take no room.
        add(this.typeLabel, "gaptop 4, hidemode 3, align center, width %s:%s:%s".formatted(
            width - 8,
            width - 8,
            width - 8
        ));

        this.setBackground(null);
        this.setBorder(null);

        Dimension dim = new Dimension(width, 60);
        this.setPreferredSize(dim);
        this.setMaximumSize(dim);
        this.setOpaque(false);
        
        String name = "es-buffer";
        this.baseIcon = InteractiveSvgIcon.createIconAll("images/svgicons/%s.svg".formatted(name), 32, 32);
        
        this.iconLabel.setIcon(baseIcon);

        setBadgeIcon(SvgIconUtil.getIcon("warning3", BADGE_ICON_SIZE, BADGE_ICON_SIZE, IgnitionLookAndFeel.Colors.IconWarning));
    }

    private JLabel createTypeLabel() {
        JLabel label = new JLabel("Type", SwingConstants.CENTER);
        label.setFont(label.getFont().deriveFont(11f));
        return label;
    }

    public void setFlowCellData(FlowCellData data) {
        setTypeText(data.typeText());
        setTypeTooltip(data.typeTooltip());
        setIcon(data.icon());
        setEnabled(data.enabled());
        // setIcon picks a variant for the current enabled flag; setEnabled then picks again and
        // re-checks type visibility with the new text already in place.
        paintBadgeIcon = data.errorText() != null;
    }

    public void setIcon(InteractiveIcon icon) {
        this.icon = icon;
        updateIconState();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both follow-up calls read isEnabled, so they must run after the super call.
        super.setEnabled(enabled);
        updateTypeVisibility();
        updateIconState();
    }

    public void setTypeVisible(boolean shouldShow) {
        this.typeLabel.setVisible(shouldShow);
    }
    
    public void setDrawLeadingLine(boolean drawLeadingLine) {
        this.drawLeadingLine = drawLeadingLine;
    }

    public void setDrawTrailingLine(boolean drawTrailingLine) {
        this.drawTrailingLine = drawTrailingLine;
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        // Resolved here because setHovered and setSelected only store flags; a disabled cell shows
        // its icon only while it is selected or hovered.
        updateIconVisibility();
        Graphics2D g2d = (Graphics2D) g;
        paintSelected(g2d);
        drawDisabledLines(g2d);
        drawDisabledCircle(g2d);
    }

    @Override
    protected void paintChildren(Graphics g) {
        super.paintChildren(g); // children first
        Graphics2D g2d = (Graphics2D) g;
        // Painting after the children keeps the badge on top of the icon label instead of under
        // it.
        paintBadgeIcon(g2d);
    }

    private void paintBadgeIcon(Graphics2D g2d) {
        if (badgeIcon == null || !paintBadgeIcon) {
            return;
        }

        // Fixed offsets from the right edge and from the icon label's top; width 110 with a 15 px
        // badge gives x = 110 - 15 - 38 = 57.
        int paddingX = 38;
        int paddingY = 10;
        int iconWidth = this.badgeIcon.getIconWidth();
        int x = getWidth() - iconWidth - paddingX;
        // A visible type label shrinks the icon row, so the badge moves up by the label height
        // minus 8 to stay near the icon.
        int adjHeight = this.typeLabel.isVisible() ? (this.typeLabel.getHeight() - 8) : 0;
        int y = this.iconLabel.getY() + paddingY - adjHeight;

        this.badgeIcon.paintIcon(this, g2d, x, y);
    }

    private void drawDisabledLines(Graphics2D g2d) {
        if (isEnabled()) {
            return;
        }
        g2d.setColor(DISABLED_LINE_COLOR);
        g2d.setStroke(new BasicStroke(2f));

        drawLeadingLine(g2d);
        drawTrailingLine(g2d);
    }

    private void drawLeadingLine(Graphics2D g2d) {
        if (!drawLeadingLine) {
            return;
        }

        int y = getHeight() / 2;
        Point startPoint = new Point(0, y);
        Point endPoint = new Point(PADDING, y);

        g2d.drawLine(
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        );}

    private void drawTrailingLine(Graphics2D g2d) {
        if (!drawTrailingLine) {
            return;
        }

        int y = getHeight() / 2;
        Point startPoint = new Point(getWidth() - PADDING, y);
        Point endPoint = new Point(getWidth(), y);

        g2d.drawLine(
            startPoint.x,
            startPoint.y,
            endPoint.x,
            endPoint.y
        );
    }

    private void drawDisabledCircle(Graphics2D g2d) {
        if (isEnabled()) {
            return;
        }

        int width = getWidth();
        int height = getHeight();
        int padding = PADDING;
        // With width 110 and height 60: r = (110 - 64) / 2 = 23, diameter 46, centre (55, 30).
        // drawOval then starts at (32, 7), and the ring touches both stub ends.
        int r = (width - (padding * 2)) / 2;
        int d = r * 2;
        int x = width / 2;
        int y = height / 2;


        int x2 = x - r;
        int y2 = y - r;
        g2d.setStroke(createDashedStroke(r));
        g2d.setColor(DISABLED_CIRCLE_COLOR);
        g2d.drawOval(x2, y2, d, d);
    }

    private static Stroke createDashedStroke(double radius) {
        float numDashes = 12f;
        
        double circumference = 2 * Math.PI * radius;

        // Each dash is paired with an equal gap, so the circumference splits into 24 pieces; r =
        // 23 gives about 144.5 / 24 ≈ 6 px each.
        float dashLength = (float) (circumference / (2 * numDashes));
        float[] dashes = { dashLength, dashLength };
        
        return new BasicStroke(
            2f,                     // width
            BasicStroke.CAP_BUTT,   // cap
            BasicStroke.JOIN_BEVEL, // join
            1f,
            dashes,
            dashLength / 2
        );
    }

    private void paintSelected(Graphics2D g2d) {
        if (!hover && !selected) {
            return;
        }

        // Selected takes precedence over hover when both are set.
        Color background = selected ? SELECTED_BACKGROUND : HOVER_BACKGROUND;
        Color foreground = selected ? SELECTED_BORDER : HOVER_BORDER;

        int inset = 1;
        int arcSize = 10;

        g2d.setColor(background);
        // The 1 px inset keeps the 1 px border inside the panel bounds at the right and bottom
        // edges.
        g2d.fillRoundRect(inset, inset, (getWidth() - (inset * 2)), (getHeight() - (inset * 2)), arcSize, arcSize);

        g2d.setColor(foreground);
        g2d.setStroke(new BasicStroke(1f));
        g2d.drawRoundRect(inset, inset, (getWidth() - (inset * 2)), (getHeight() - (inset * 2)), arcSize, arcSize);
    }
    
    /**
     * Only stores the flag, as setSelected does; nothing repaints here, so the change appears on
     * the next paint.
     */
    public void setHovered(boolean hover) {
        this.hover = hover;
    }
    
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    void setBaseIcon(Icon icon) {
        this.baseIcon = icon;
        this.iconLabel.setIcon(icon);
        this.iconLabel.repaint();
    }

    void setBadgeIcon(Icon badgeIcon) {
        // Null clears the badge; any other icon is passed through IconUtil.scaleIcon with
        // BADGE_ICON_SIZE.
        this.badgeIcon = badgeIcon == null ? null : IconUtil.scaleIcon(badgeIcon, BADGE_ICON_SIZE, 1f);
        this.iconLabel.repaint();
    }
    
    private void updateIconState() {
        if (this.icon == null) {
            return;
        }

        if (isEnabled()) {
            setBaseIcon(this.icon.getIcon());
        }
        else {
            setBaseIcon(this.icon.getDisabled());
        }
    }

    private void updateTypeVisibility() {
        String text = this.typeLabel.getText();
        // The label shows only for non-blank text on an enabled cell; a disabled cell hides it
        // even when text exists.
        setTypeVisible(text != null && !text.isBlank() && isEnabled());
    }

    private void updateIconVisibility() {
        if (isEnabled() || selected) {
            this.iconLabel.setVisible(true);
        }
        else {
            this.iconLabel.setVisible(this.hover);
        }
    }

    public void setTypeText(String text) {
        this.typeLabel.setText(text);
        updateTypeVisibility();
    }

    public void setTypeTooltip(String tooltip) {
        if (StringUtils.isBlank(tooltip)) {
            this.typeLabel.setToolTipText(null);
            return;
        }

        if (this.tooltipFix == null) {
            // Created before setToolTipText so its ToolTipText listener sees this first change and
            // starts forwarding mouse events.
            this.tooltipFix = new FlowCellTooltipFix(this, typeLabel);
        }
        this.typeLabel.setToolTipText(tooltip);
    }

}
