/*
 * Draws the selection outline around one design item. The bounds come from the workspace's item
 * delegate for the container, and the inherited paint runs two dashed stroke passes (dark, then
 * light shifted by one dash) with no fill, so the outline reads over both light and dark
 * backgrounds. getRectangle stores its result in the rect field, which paint then reads to decide
 * whether to draw a lock icon. Because the stroke passes call getShape and therefore getRectangle,
 * rect is refreshed before paint reads it.
 */
package com.garvozo.ignition.designer.designable.highlights;

import com.garvozo.ignition.client.designable.DesignableContainer;
import com.garvozo.ignition.client.util.gui.DrawingUtilities;
import com.garvozo.ignition.designer.designable.AbstractDesignableWorkspace;
import com.garvozo.ignition.designer.designable.DesignPanel;
import com.garvozo.ignition.designer.gui.IconUtil;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

public class ItemSelectionHighlight extends RectangularHighlight {

    /**
     * Dark pass pattern: 5 units drawn, 5 skipped, starting at phase 0.
     */
    public static final Stroke S1 =
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{5, 5}, 0);
    /**
     * Same 5-on, 5-off pattern with phase 5, so this pass draws exactly where S1 left gaps and the
     * two passes form one unbroken alternating line.
     */
    public static final Stroke S2 =
            new BasicStroke(1, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1, new float[]{5, 5}, 5);

    private static final ImageIcon LOCKED_ICON = IconUtil.getIcon("lock");

    /**
     * Alpha 180 of 255 keeps both dash colors slightly translucent.
     */
    Color dark = new Color(0, 0, 0, 180);
    Color light = new Color(255, 255, 255, 180);

    AbstractDesignableWorkspace workspace;
    JComponent interactionLayer;
    JComponent item;
    Rectangle2D rect;
    DesignableContainer designable;

    public ItemSelectionHighlight(AbstractDesignableWorkspace workspace, JComponent interactionLayer, DesignableContainer container, JComponent item) {
        super(null, true, Color.BLACK, DASHED_LINE);
        this.workspace = workspace;
        this.interactionLayer = interactionLayer;
        this.designable = container;
        this.item = item;
    }

    @Override
    public void paint(DesignPanel panel, Graphics2D g) {
        // The stroke passes call getRectangle through getShape, which refreshes rect before the
        // size check below reads it.
        super.paint(panel, g);

        //draw a lock icon if the object is locked and large enough
        if (rect.getWidth() > 20 && rect.getHeight() > 20) {
            if (workspace.getItemDelegate(designable).isLocked(item)) {
                // The icon corner sits 18 units left of the right edge and 20 above the bottom in
                // design space, then is scaled to screen pixels.
                int x = DrawingUtilities.round(panel.zoom(rect.getMaxX() - 18));
                int y = DrawingUtilities.round(panel.zoom(rect.getMaxY() - 20));

                g.drawImage(LOCKED_ICON.getImage(), x, y, interactionLayer);
            }
        }
    }

    @Override
    public Rectangle2D getRectangle() {
        // The previous rect is passed back in, presumably for the delegate to reuse, and the
        // returned rectangle replaces the field.
        rect = workspace.getItemDelegate(designable).getBounds(item, interactionLayer, rect);
        // Moves the left and top edges out by one while keeping the right and bottom edges, e.g.
        // (10, 10, 50, 20) becomes (9, 9, 51, 21) and maxX stays at 60.
        rect.setRect(rect.getX() - 1, rect.getY() - 1, rect.getWidth() + 1, rect.getHeight() + 1);
        return rect;
    }

    @Override
    protected int getStrokePassCount() {
        return 2;
    }

    @Override
    protected void setStrokePass(int pass) {
        // Sets the fields that the base paint loop reads through getStrokeColor and getStroke just
        // before each draw.
        switch (pass) {
            case 0:
                strokeColor = dark;
                stroke = S1;
                break;
            case 1:
                strokeColor = light;
                stroke = S2;
                break;
        }
    }
}
