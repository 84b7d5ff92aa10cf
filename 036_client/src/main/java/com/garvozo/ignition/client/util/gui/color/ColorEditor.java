/*
 * Shows one current color on a painted swatch that opens a palette popup, next to a button that
 * opens a detailed picker popup, and acts itself as the ColorSelectionModel callers listen to.
 * Each popup has its own selection model: a palette pick closes that popup, records the color as
 * recent and adopts it, while picker changes are adopted live, with the recent list and a change
 * event following when the picker closes. setSelectedColor writes the color back into both inner
 * models under a lockout flag so their echoes are ignored. Nested classes reuse the editor for
 * Color table cells.
 */
package com.garvozo.ignition.client.util.gui.color;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.color.picker.ColorPickerPanel;
import com.garvozo.ignition.client.util.gui.popup.CloseButtonWrapper;
import com.garvozo.ignition.client.util.gui.popup.JPopupMenuHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.colorchooser.ColorSelectionModel;
import javax.swing.colorchooser.DefaultColorSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.plaf.metal.MetalComboBoxIcon;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * This class provides the end user a way to quickly select and edit colors.
 * The ColorEditor presents the user with two controls; a 'dropdown' button which
 * shows a color palette, and a button which pops up a more detailed color picker.
 */
public class ColorEditor extends JPanel implements ColorSelectionModel
{
    protected JComponent dropdownButton;
    /** Opens the palette popup from the dropdown button; subclasses may unbind it for their own. */
    protected JPopupMenuHelper dropdownButtonHelper;

    private IconButton colorChooserButton;

    /**
     * setSelectedColor replaces the white starting color only with a different non-null color.
     */
    private Color color = Color.white;

    private ColorSelectionModel paletteModel;
    private ColorSelectionModel pickerModel;

    private ColorPalettePanel palettePanel;
    private JPopupMenu palettePopup;

    /**
     * True only while setSelectedColor pushes a new color into paletteModel and pickerModel, so
     * the listeners on those models skip that echo instead of hiding the palette popup, adding to
     * the recent list or re-entering setSelectedColor.
     */
    private boolean lockout = false;

    private ColorPickerPanel pickerPanel;
    protected JPopupMenu pickerPopup;

    public ColorEditor()
    {
        // BoxLayout needs the container it lays out, which does not exist until the superclass
        // constructor returns, so the panel starts with no layout and gets one on the next line.
        super(null);
        setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
        initComponents();
    }

    /**
     * A static utility method that creates an appropriate TableCellEditor to edit
     * cells in the table that are of type Color.
     */
    public static TableCellEditor createTableCellEditor()
    {
        return new ColorTableCellEditor();
    }

    /**
     * A static utility method that creates an appropriate TableCellRenderer to
     * display cells in the table that are of type Color.
     */
    public static TableCellRenderer createTableCellRenderer()
    {
        return new ColorTableCellRenderer();
    }

    /**
     * Enables or disables the dropdown and chooser buttons along with this panel.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);

        dropdownButton.setEnabled(enabled);
        colorChooserButton.setEnabled(enabled);
    }

    /**
     * Both buttons are created before initPopup, because initPopup binds the popups to
     * dropdownButton and colorChooserButton; setEnabled also relies on both being non-null.
     */
    protected void initComponents()
    {
        dropdownButton = new ColorDropdownButton();

        // Starts the swatch at the initial white; later colors reach it only through
        // setSelectedColor.
        dropdownButton.setBackground(color);

        colorChooserButton = createChooserButton();

        add(dropdownButton);
        add(Box.createHorizontalStrut(4));
        add(colorChooserButton);

        initPopup();
    }

    /**
     * Subclasses can override this to create whatever button they like.
     * Those buttons should listen for popups.
     */
    protected IconButton createChooserButton()
    {
        return new IconButton(VectorIcons.get("select-color"), null);
    }

    /**
     * Represents the component that will trigger the popup-menu with
     * the color palette. It shows the current color, with a checkerboard
     * behind translucent colors, and a combo box style arrow icon.
     */
    protected class ColorDropdownButton extends JComponent implements MouseListener
    {
        Icon icon;

        /**
         * Side length of each checkerboard square in pixels.
         */
        int checkerWidth = 8;

        Color checkerColor1 = UIManager.getColor("Button.background");

        Color checkerColor2 = new Color(80, 80, 80);

        Color mouseoverColor;

        boolean mouseover = false;

        public ColorDropdownButton()
        {
            setOpaque(false);
            setPreferredSize(new Dimension(50, 23));
            setMinimumSize(new Dimension(30, 23));
            setBorder(UIManager.getBorder("Button.border"));

            icon = new MetalComboBoxIcon();

            mouseoverColor = UIManager.getColor("Button.rolloverIndicator");

            addMouseListener(this);
        }


        @Override
        public void paintComponent(Graphics g)
        {
            super.paintComponent(g);
            // The inner area is the component bounds minus the border insets, so all painting
            // below stays inside the button border.
            Rectangle r = SwingUtilities.calculateInnerArea(this, null);

            Graphics2D g2 = (Graphics2D) g;
            Shape oldClip = g2.getClip();

            Color bg = getBackground();
            // The checkerboard is drawn only for translucent backgrounds, since an opaque fill
            // would cover it completely; the clip trims the last partial squares of each row and
            // column to the inner area.
            if (bg.getAlpha() < 255)
            {
                g2.setClip(r.x, r.y, r.width, r.height);

                // draw the checkerboard pattern
                boolean flip;
                for (int y = r.y, row = 0; y < r.y + r.height - 1; y += checkerWidth, row++)
                {
                    // Each row starts on the opposite color from the one above: with 8-pixel
                    // squares, row 0 paints checkerColor1 at x offsets 0, 16, 32 and checkerColor2
                    // at 8, 24, 40, while row 1 starts with checkerColor2.
                    flip = (row % 2 == 0);
                    for (int x = r.x; x < r.x + r.width - 1; x += checkerWidth)
                    {
                        g2.setColor(flip ? checkerColor1 : checkerColor2);
                        flip = !flip;
                        g2.fillRect(x, y, checkerWidth, checkerWidth);
                    }
                }
            }

            // Filling with the background over the checkerboard lets its alpha decide how much of
            // the pattern shows through.
            g2.setColor(bg);
            g2.fillRect(r.x, r.y, r.width, r.height);

            if (mouseover)
            {
                g2.setColor(mouseoverColor);
                // Subtracting one from width and height keeps the right and bottom edges of the
                // one-pixel rollover outline inside the inner area.
                g2.drawRect(r.x, r.y, r.width - 1, r.height - 1);
            }

            if (icon != null)
            {
                // Centers the arrow vertically, so with an inner height of 17 and a 5-pixel icon,
                // iconY is r.y + 6; horizontally it sits 5 pixels in from the right inner edge.
                int iconY = r.y + ((r.height - icon.getIconHeight()) / 2);

                icon.paintIcon(this, g2, r.x + r.width - 5 - icon.getIconWidth(), iconY);
            }

            if (!isEnabled())
            {
                // A translucent grey wash over the whole swatch marks the disabled state.
                g2.setColor(new Color(160, 160, 160, 120));
                g2.fillRect(r.x, r.y, r.width, r.height);
            }

            // Restores the clip that the translucent branch narrowed, so later painting is not
            // limited to the inner area.
            g2.setClip(oldClip);
        }

        @Override
        public void mouseClicked(MouseEvent e)
        {
        }

        @Override
        public void mousePressed(MouseEvent e)
        {
        }

        @Override
        public void mouseReleased(MouseEvent e)
        {
        }

        @Override
        public void mouseEntered(MouseEvent e)
        {
            // The rollover highlight turns on only while enabled, but mouseExited clears it
            // unconditionally so it cannot stay lit.
            if (isEnabled())
            {
                mouseover = true;
                repaint();
            }
        }

        @Override
        public void mouseExited(MouseEvent e)
        {
            mouseover = false;
            repaint();
        }
    }

    protected void initPopup()
    {
        // The palette panel reports picks through this model, and its listener treats any change
        // outside lockout as a user pick.
        paletteModel = new DefaultColorSelectionModel();
        paletteModel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                if (!lockout)
                {
                    // A palette pick ends the choice at once, so the popup closes before the color
                    // is recorded and adopted.
                    palettePopup.setVisible(false);
                    Color selectedColor = paletteModel.getSelectedColor();

                    // add it to our recent colors list
                    RecentColorList.getInstance().addColor(selectedColor);

                    setSelectedColor(selectedColor);
                }
            }
        });

        palettePanel = new ColorPalettePanel(new DefaultColorPaletteModel(), paletteModel);
        palettePopup = new JPopupMenu();
        palettePopup.setLayout(new BorderLayout());
        palettePopup.add(palettePanel, BorderLayout.CENTER);

        dropdownButtonHelper = new JPopupMenuHelper(dropdownButton, palettePopup);
        dropdownButtonHelper.bind();

        pickerModel = new DefaultColorSelectionModel();
        pickerModel.addChangeListener(new ChangeListener()
        {
            @Override
            public void stateChanged(ChangeEvent e)
            {
                // Picker changes are adopted live while the popup stays open; the recent list is
                // updated only once, when the picker closes.
                if (!lockout)
                {
                    setSelectedColor(pickerModel.getSelectedColor());
                }
            }
        });

        pickerPanel = new ColorPickerPanel(pickerModel);
        // Fixes the preferred width at 250 while keeping the picker panel's own preferred height.
        pickerPanel.setPreferredSize(new Dimension(250, pickerPanel.getPreferredSize().height));

        JComponent popupCloseWrapper = new CloseButtonWrapper(pickerPanel, new Insets(5, 0, 0, 5), new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Hiding the popup here runs the popupMenuWillBecomeInvisible handler below, just
                // as any other way of closing it does.
                pickerPopup.setVisible(false);
            }
        });

        pickerPopup = new JPopupMenu();
        pickerPopup.setLayout(new BorderLayout());
        pickerPopup.add(popupCloseWrapper, BorderLayout.CENTER);

        pickerPopup.addPopupMenuListener(new PopupMenuListener()
        {
            @Override
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            @Override
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // popupMenuWillBecomeInvisible runs before the popup is actually hidden, so the
                // work is deferred; by then isChanging reports false, and the extra fireChange
                // lets ColorTableCellEditor see that and stop editing.
                EventQueue.invokeLater(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        RecentColorList.getInstance().addColor(getSelectedColor());
                        fireChange();
                    }
                });
            }

            @Override
            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });

        JPopupMenuHelper.bind(colorChooserButton, pickerPopup);
    }


    /**
     * The editor is itself the selection model, so listeners added here land in colorModelList and
     * see every accepted color change.
     */
    public ColorSelectionModel getModel()
    {
        return this;
    }

    @Override
    public Color getSelectedColor()
    {
        return color;
    }

    @Override
    public void setSelectedColor(Color c)
    {
        // Null or an equal color changes nothing and fires no event, so setting the same color
        // twice notifies listeners only once.
        if (c == null || c.equals(color))
            return;

        // The lockout goes up before the inner models are updated, because setting their colors
        // fires their listeners immediately, and it drops only after this editor's own listeners
        // have run.
        lockout = true;

        color = c;

        dropdownButton.setBackground(c);
        paletteModel.setSelectedColor(c);
        pickerModel.setSelectedColor(c);

        fireChange();

        lockout = false;
    }

    public boolean isChanging()
    {
        // True while the picker popup is open, which ColorTableCellEditor uses to tell live picker
        // adjustments from a finished choice.
        return pickerPopup.isVisible();
    }

    EventListenerList colorModelList = new EventListenerList();

    @Override
    public void addChangeListener(ChangeListener listener)
    {
        colorModelList.add(ChangeListener.class, listener);
    }

    @Override
    public void removeChangeListener(ChangeListener listener)
    {
        colorModelList.remove(ChangeListener.class, listener);
    }

    protected void fireChange()
    {
        Object[] listeners = colorModelList.getListenerList();
        ChangeEvent e = null;
        // EventListenerList keeps class and listener in alternating slots, so the loop steps by
        // two from the end, notifying the most recently added listener first and building one
        // shared ChangeEvent only if a ChangeListener is present.
        for (int i = listeners.length - 2; i >= 0; i -= 2)
        {
            if (listeners[i] == ChangeListener.class)
            {
                if (e == null)
                {
                    e = new ChangeEvent(this);
                }
                ((ChangeListener) listeners[i + 1]).stateChanged(e);
            }
        }
    }

    /**
     * Edits Color cells with one ColorEditor that it listens to: picker changes go straight into
     * the table model, and any other change ends editing.
     */
    public static class ColorTableCellEditor extends AbstractCellEditor implements TableCellEditor, ChangeListener
    {
        protected ColorEditor editor;

        protected TableModel tableModel;
        /**
         * Model indices rather than view indices, so setValueAt hits the right cell when the table
         * is sorted or its columns are moved.
         */
        protected int row;
        protected int col;

        protected Color unselectedBackground;
        protected Color selectedBackground;

        public ColorTableCellEditor()
        {
            editor = new ColorEditor();
            editor.setBackground(Color.white);
            editor.getModel().addChangeListener(this);

            unselectedBackground = UIManager.getColor("Table.background");
            selectedBackground = UIManager.getColor("Table.selectionBackground");
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
        {
            tableModel = table.getModel();
            this.row = table.convertRowIndexToModel(row);
            this.col = table.convertColumnIndexToModel(column);

            // Any value that is not a Color is edited as white.
            if (value instanceof Color)
                editor.setSelectedColor((Color) value);
            else
                editor.setSelectedColor(Color.WHITE);

            editor.setBackground(isSelected ? selectedBackground : unselectedBackground);

            return editor;
        }

        @Override
        public boolean isCellEditable(EventObject e)
        {
            // Any event, including a single click, may start editing.
            return true;
        }

        @Override
        public Object getCellEditorValue()
        {
            return editor.getSelectedColor();
        }

        @Override
        public void stateChanged(ChangeEvent e)
        {
            // While the picker is open each change is written into the model at once, giving a
            // live preview in the table; a palette pick or the picker closing stops editing, and
            // the table then takes getCellEditorValue.
            if (editor.isChanging())
            {
                tableModel.setValueAt(editor.getSelectedColor(), row, col);
            }
            else
            {
                stopCellEditing();
            }
        }
    }

    /**
     * Paints every Color cell with one shared ColorEditor, set to the cell's color and to the
     * table's selected or unselected background before each cell is drawn.
     */
    public static class ColorTableCellRenderer implements TableCellRenderer
    {
        ColorEditor editor;

        Color unselectedBackground;
        Color selectedBackground;

        public ColorTableCellRenderer()
        {
            editor = new ColorEditor();
            unselectedBackground = UIManager.getColor("Table.background");
            selectedBackground = UIManager.getColor("Table.selectionBackground");
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
        {
            editor.setBackground(isSelected ? selectedBackground : unselectedBackground);
            editor.setSelectedColor((Color) value);
            return editor;
        }
    }
}
