package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>A panel with a checkbox showing a small plus or minus.</p>
 *
 * <p>When the image is clicked, either the title is displayed
 * by itself, or the title and the given contents are shown.</p>
 */
public class ExpandCollapsePanel extends JPanel implements ItemListener {

    private JCheckBox expander;

    private JComponent contents;
    private JComponent title;

    /**
     * <p>Create a new ExpandCollapsePanel using the given
     * JComponent contents and the given String label as the
     * title. This is the same as calling the other constructor
     * with a JLabel containing the given String, except that
     * the font will be set to Bold.</p>
     *
     * @param contents the content pane to display when the
     * expander is clicked
     * @param title the settable label which should say
     * what is being displayed
     */
    public ExpandCollapsePanel(JComponent contents, String title) {
        // Delegates first so that this.title is set before its font is changed.
        this(contents, new JLabel(title));
        this.title.setFont(new Font("Dialog", Font.BOLD, 11));
    }

    /**
     * Create a new ExpandCollapsePanel using the supplied
     * JComponent contents and the JComponent title. The
     * title is used as a label which should say what is
     * being displayed.
     *
     * @param contents the content pane to display when the
     * expander is clicked
     * @param title a component which should say
     * what is being displayed
     */
    public ExpandCollapsePanel(JComponent contents, JComponent title) {
        setLayout(new BorderLayout());
        this.contents = contents;
        this.title = title;

        expander = new JCheckBox();
        expander.setOpaque(false);
        expander.setContentAreaFilled(false);
        expander.setBorderPainted(false);
        // The icons load from resources next to this class; a missing file makes getResource
        // return null.
        expander.setIcon(new ImageIcon(ExpandCollapsePanel.class.getResource("tree_plus.png")));
        expander.setSelectedIcon(new ImageIcon(ExpandCollapsePanel.class.getResource("tree_minus.png")));
        JPanel titlePanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        titlePanel.add(expander);
        titlePanel.add(title);

        add(titlePanel, BorderLayout.NORTH);
        // A 7-pixel strut on the west side indents the contents beneath the expander.
        add(Box.createHorizontalStrut(7), BorderLayout.WEST);
        expander.addItemListener(this);
        // Without contents the expander is hidden, and only the title shows.
        expander.setVisible(contents != null);
    }

    /**
     * Listen for the selection event on the image.
     *
     * @param e the selection event
     */
    @Override
    public void itemStateChanged(ItemEvent e) {
        // Adding or removing contents changes the layout, so revalidate is needed and not just
        // repaint. Re-adding to CENTER replaces whatever was there before.
        if (contents != null) {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                add(contents, BorderLayout.CENTER);
            } else {
                remove(contents);
            }
        }
        revalidate();
        repaint();
    }

    /**
     * Set the expanded state of the ExpandCollapsePanel.
     * @param value a boolean indicating true for expanded, and false for closed
     */
    public void setExpanded(boolean value) {
        // Fires itemStateChanged only when the state actually changes; setting the current value
        // has no effect.
        expander.setSelected(value);
    }
}
