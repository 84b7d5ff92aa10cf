/*
 * Shows a palette model as a grid of clickable color swatches under a row of recently used colors,
 * and writes the clicked color into a shared color selection model. The constructor builds the
 * children from the palette model, then rebuilds them whenever that model reports a change. The
 * recent row reads the global recent color list and listens to it only while it sits in a
 * displayed component tree. Each swatch handles its own mouse events and calls back into the outer
 * panel to make a selection.
 */
package com.garvozo.ignition.client.util.gui.color;

import com.garvozo.ignition.client.util.gui.color.picker.ColorSlider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Paint;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Class used to render a {@link com.garvozo.ignition.client.util.gui.color.ColorPaletteModel} into
 * a preview panel in a color chooser.
 */
public class ColorPalettePanel extends JPanel
{
    private ColorPaletteModel paletteModel;
    private RecentColorSwatch recentSwatch;
    private ColorSelectionModel model;
    /**
     * Side length in pixels of every square swatch, in both the palette grid and the recent row;
     * the two-argument constructor uses 15.
     */
    private int swatchSize;

    public ColorPalettePanel(ColorPaletteModel paletteModel, ColorSelectionModel selectionModel)
    {
        this(paletteModel, selectionModel, 15);
    }

    public ColorPalettePanel(ColorPaletteModel paletteModel, ColorSelectionModel selectionModel, int swatchSize)
    {
        super(new BorderLayout());
        this.paletteModel = paletteModel;
        model = selectionModel;
        this.swatchSize = swatchSize;

        initComponents();
        // Registered after the first build, so any later palette change, such as a bulkLoad or
        // setColor, throws away all children and rebuilds them at the new row and column counts.
        paletteModel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Removing every child also takes the old recent row out of the hierarchy, so its
                // ancestor listener can unregister before a fresh row is created.
                removeAll();
                initComponents();
                revalidate();
                repaint();
            }
        });

    }

    /**
     * Builds both children from the current model state; called by the constructor and again on
     * each palette change, and in this class every rebuild runs after removeAll, so children are
     * not doubled.
     */
    protected void initComponents()
    {
        // The recent color swatch, north
        recentSwatch = new RecentColorSwatch();
        recentSwatch.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 2, 3, 2), BorderFactory.createEtchedBorder()));

        // the palette, center
        JPanel palette = new JPanel(new GridLayout(paletteModel.getRowCount(), paletteModel.getColumnCount()));
        palette.setBorder(BorderFactory.createEmptyBorder(0, 4, 2, 4));

        // Cells are added row by row, matching GridLayout's left-to-right, top-to-bottom fill;
        // with the default model this gives 8 rows of 7.
        for (int r = 0; r < paletteModel.getRowCount(); r++)
        {
            for (int c = 0; c < paletteModel.getColumnCount(); c++)
            {
                palette.add(new SwatchLabel(paletteModel.getColor(r, c), new Dimension(swatchSize, swatchSize)));
            }
        }

        add(recentSwatch, BorderLayout.NORTH);
        add(palette, BorderLayout.CENTER);
    }

    /**
     * Called when one of the {@link SwatchLabel}s is pressed.
     *
     * @param c the chosen color
     */
    public void swatchChosen(Color c)
    {
        // Every swatch, in the grid or the recent row, ends up here on an enabled left press; only
        // the selection model is updated.
        model.setSelectedColor(c);
    }


    /**
     * One-row strip with as many swatches as the palette has columns, showing the front of the
     * global recent color list.
     */
    protected class RecentColorSwatch extends JPanel
    {
        private SwatchLabel[] labels;

        public RecentColorSwatch()
        {
            super(new GridLayout(1, paletteModel.getColumnCount(), 0, 0));
            initComponents();
            addAncestorListener(ancestorListener);
        }


        protected void initComponents()
        {
            labels = new SwatchLabel[paletteModel.getColumnCount()];
            for (int i = 0; i < paletteModel.getColumnCount(); i++)
            {
                // Labels start white; the real colors arrive from refresh once the strip is added
                // to a displayed ancestor.
                labels[i] = new SwatchLabel(Color.white, new Dimension(swatchSize, swatchSize));
                add(labels[i]);
            }
        }


        /**
         * Copies the first columnCount entries of the recent list into the labels in order, most
         * recent first. The recent list keeps a fixed 50 entries, so with the default 7 columns
         * this reads its first 7.
         */
        public void refresh()
        {
            List<Color> colors = RecentColorList.getInstance().getColors();
            Iterator<Color> iter = colors.iterator();
            for (int i = 0; i < paletteModel.getColumnCount(); i++)
            {
                labels[i].setColor(iter.next());
            }
        }

        private final ChangeListener recentColorChangeListener = new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                refresh();
            }
        };

        /**
         * we add or remove ourselves as a listener on the global recent color list
         * when we know we've been added or removed from the UI
         */
        private final AncestorListener ancestorListener = new AncestorListener()
        {
            @Override
            public void ancestorAdded(AncestorEvent event)
            {
                // Refreshing before listening brings the strip up to date with changes made while
                // it was not shown.
                refresh();
                RecentColorList.getInstance().addChangeListener(recentColorChangeListener);
            }

            @Override
            public void ancestorRemoved(AncestorEvent event)
            {
                // The recent list is a singleton whose listener list would otherwise keep calling
                // refresh on, and holding, strips discarded by a palette rebuild.
                RecentColorList.getInstance().removeChangeListener(recentColorChangeListener);
            }

            @Override
            public void ancestorMoved(AncestorEvent event)
            { }
        };

    }


    /**
     * One gray line border shared by every swatch for the hover highlight.
     */
    private static Border mouseOverBorder = LineBorder.createGrayLineBorder();

    /**
     * Opaque square label that paints one color, shows its components as a tooltip and selects
     * that color on a left mouse press.
     */
    protected class SwatchLabel extends JLabel implements MouseListener
    {
        private Color color;
        private Paint checkeredPaint = null;

        public SwatchLabel(Color color, Dimension size)
        {
            super("");
            // Opaque so the label fills itself with its background, which setColor sets to the
            // swatch color.
            setOpaque(true);
            addMouseListener(this);
            setColor(color);
            setPreferredSize(size);
            setMinimumSize(size);
            // Setting preferred, minimum and maximum to the same size asks layouts for a fixed
            // square.
            setMaximumSize(size);
        }

        /**
         * for transparent swatches paint a checkered background
         * so they don't blend in with the panel background
         */
        @Override
        protected void paintComponent(Graphics g)
        {
            // Only colors with alpha below 255 get the checkered underlay; the opaque label then
            // paints its translucent background over it, so alpha 128 shows the checks half
            // covered.
            if (color.getAlpha() < 255)
            {
                // Created lazily, once per label.
                if (checkeredPaint == null)
                    checkeredPaint = ColorSlider.createCheckeredPaint();
                ((Graphics2D) g).setPaint(checkeredPaint);
                g.fillRect(0, 0, getWidth(), getHeight());
            }
            super.paintComponent(g);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        { }

        @Override
        public void mousePressed(MouseEvent e)
        {
            if (isEnabled() && e.getButton() == MouseEvent.BUTTON1)
            {
                // The press removes the hover border, so the pressed swatch shows none until the
                // mouse enters again.
                setBorder(null);
                swatchChosen(color);
            }
        }

        @Override
        public void mouseReleased(MouseEvent e)
        { }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // Disabled swatches get no hover highlight, and mousePressed gives them no selection
            // either.
            if (isEnabled())
                setBorder(mouseOverBorder);
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            setBorder(null);
        }


        public Color getColor()
        {
            return color;
        }

        public void setColor(Color color)
        {
            this.color = color;
            setBackground(color);
            // Tooltip lists red, green and blue, adding alpha only when it is not 255, e.g. (255,
            // 0, 0) or (255, 0, 0, 128).
            setToolTipText("(" + color.getRed() + ", " + color.getGreen() + ", " + color.getBlue() + (color.getAlpha() != 255 ? ", " + color.getAlpha() : "") + ")");
        }
    }

}
