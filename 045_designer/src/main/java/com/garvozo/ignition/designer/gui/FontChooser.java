/*
 * Modal dialog for picking a font family, style and size, with a label that previews the result.
 * The three lists and the size text field report changes to the dialog itself, which rebuilds
 * selectedFont from the current selections in updateFont. Choosing a size in the list only writes
 * the field, and the field's value change then triggers the rebuild. showFontChooser opens the
 * dialog, blocks until Ok or Cancel hides it, and returns the chosen font, or null when the dialog
 * was canceled or closed. setSelectedFont loads a starting font with the listeners detached, so
 * the fields can be reset without partial rebuilds.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class FontChooser extends JDialog implements ListSelectionListener, PropertyChangeListener {

    /**
     * Sizes offered in the list; the text field also accepts sizes that are not in it.
     */
    private static int[] pointSizes = new int[]{
            3, 5, 8, 9, 10, 11, 12, 14, 18, 24, 36, 48, 72
    };

    JList fontName;
    JList fontStyle;
    JList fontSizeList;
    JFormattedTextField fontSize;
    JLabel previewLabel;

    Font selectedFont;
    /**
     * Starts true, and only the Ok button clears it, so closing the window and pressing Cancel
     * both count as a cancel.
     */
    boolean canceled = true;

    public FontChooser(Frame parent) {
        super(parent, "Font Chooser", true);
        init();
    }

    public FontChooser(Dialog parent) {
        super(parent, "Font Chooser", true);
        init();
    }

    /**
     * List entry that pairs a Font style code with its label. equals matches on the code alone,
     * against another FontStyle or a plain Integer, which lets setSelectedFont find the right
     * entry with a probe that has no name.
     */
    private static class FontStyle {

        int code;
        String name;

        FontStyle(int code, String name) {
            this.code = code;
            this.name = name;
        }

        public String toString() {
            return name;
        }

        public boolean equals(Object o) {
            if (o instanceof Integer)
                return ((Integer) o).intValue() == code;
            else if (o instanceof FontStyle)
                return ((FontStyle) o).code == code;
            else
                return false;
        }
    }

    protected void init() {

        // Closing through the window frame disposes the dialog and leaves canceled at true.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

        setSize(350, 375);

        String fonts[] =
                GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        fontName = new JList(fonts);

        DefaultListModel sizeModel = new DefaultListModel();
        for (int size : pointSizes) {
            // The elements are Integers, so setSelectedFont can select an entry by passing an
            // Integer of equal value.
            sizeModel.addElement(new Integer(size));
        }
        fontSizeList = new JList(sizeModel);
        fontSizeList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        fontSize = new JFormattedTextField();
        // The field starts at 12. updateFont takes the intValue of whatever Number the field
        // holds, so a value of 10.5 gives a 10-point font.
        fontSize.setValue(new Float(12));
        // On losing focus, a valid edit is committed and an invalid one is reverted.
        fontSize.setFocusLostBehavior(JFormattedTextField.COMMIT_OR_REVERT);

        FontStyle fontStyles[] = new FontStyle[4];
        fontStyles[0] = new FontStyle(Font.PLAIN, "Plain");
        fontStyles[1] = new FontStyle(Font.BOLD, "Bold");
        fontStyles[2] = new FontStyle(Font.ITALIC, "Italic");
        // BOLD + ITALIC is 1 + 2 = 3, the combined style code.
        fontStyles[3] = new FontStyle(Font.BOLD + Font.ITALIC, "Bold Italic");
        fontStyle = new JList(fontStyles);
        fontStyle.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        previewLabel = new JLabel("The quick brown fox jumps over the lazy dog");
        previewLabel.setHorizontalAlignment(SwingConstants.CENTER);
        previewLabel.setBorder(BorderFactory.createTitledBorder("Preview"));
        previewLabel.setOpaque(true);

        JScrollPane fontNameScroller = new JScrollPane(fontName);
        fontNameScroller.setBorder(BorderFactory.createTitledBorder("Font"));

        JScrollPane fontStyleScroller = new JScrollPane(fontStyle);
        fontStyleScroller.setBorder(BorderFactory.createTitledBorder("Style"));

        JScrollPane fontSizeScroller = new JScrollPane(fontSizeList);

        JPanel sizePanel = new JPanel(new BorderLayout());
        sizePanel.add(fontSize, BorderLayout.NORTH);
        sizePanel.add(fontSizeScroller, BorderLayout.CENTER);
        sizePanel.setBorder(BorderFactory.createTitledBorder("Size"));

        Box topRight = Box.createVerticalBox();
        topRight.add(sizePanel);
        topRight.add(fontStyleScroller);

        Box top = Box.createHorizontalBox();
        top.add(Box.createHorizontalStrut(5));
        top.add(fontNameScroller);
        top.add(Box.createHorizontalStrut(4));
        top.add(topRight);
        top.add(Box.createHorizontalStrut(5));

        JPanel buttons = new JPanel();
        JButton okButton = new JButton("Ok");
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Must be cleared before hiding, because setVisible(false) ends the modal wait in
                // showFontChooser, which then reads isCanceled.
                canceled = false;
                setVisible(false);
            }
        });
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ae) {
                // Leaves canceled true; hiding returns control to showFontChooser, which then
                // returns null.
                setVisible(false);
            }
        });
        buttons.add(okButton);
        buttons.add(cancelButton);

        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(previewLabel, BorderLayout.CENTER);
        bottom.add(buttons, BorderLayout.SOUTH);

        // put some empty borders in:
        bottom.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
        bottom.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

        Box main = Box.createVerticalBox();
        main.add(Box.createVerticalStrut(4));
        main.add(top);
        main.add(Box.createVerticalStrut(4));
        main.add(bottom);
        main.add(Box.createVerticalStrut(4));

        getContentPane().add(main, BorderLayout.CENTER);

        // Listeners are attached last, after every field has its initial value.
        addListeners();
    }

    /**
     * Routes all four inputs to this dialog: list selections go to valueChanged and changes to the
     * field's value go to propertyChange.
     */
    protected void addListeners() {
        fontSizeList.getSelectionModel().addListSelectionListener(this);
        fontSize.addPropertyChangeListener("value", this);
        fontStyle.getSelectionModel().addListSelectionListener(this);
        fontName.getSelectionModel()
                .addListSelectionListener(this);
    }

    /**
     * Counterpart of addListeners; setSelectedFont wraps its field updates between the two.
     */
    protected void removeListeners() {
        fontSizeList.getSelectionModel()
                .removeListSelectionListener(this);
        fontSize.removePropertyChangeListener("value", this);
        fontStyle.getSelectionModel()
                .removeListSelectionListener(this);
        fontName.getSelectionModel()
                .removeListSelectionListener(this);
    }

    public void valueChanged(ListSelectionEvent e) {
        // Picking from the size list only copies the size into the text field as a Float. That
        // value change fires propertyChange, which calls updateFont, so the preview still updates.
        // A cleared selection leaves the field as it is.
        if (e.getSource() == fontSizeList.getSelectionModel()) {
            Number selected = (Number) fontSizeList.getSelectedValue();
            if (selected != null)
                fontSize.setValue(new Float(selected.floatValue()));
        } else {
            // The family or style changed, so the font is rebuilt from all current selections.
            updateFont();
        }
    }

    public void propertyChange(PropertyChangeEvent evt) {
        // don't care which property changed (there is only one listened for)
        updateFont();
    }

    /**
     * Builds the font from the selected family, the field's size truncated to an int, and the
     * selected style's code, then refreshes the preview. For example, "Serif", a field value of
     * 14.0 and "Bold" give new Font("Serif", Font.BOLD, 14).
     */
    protected void updateFont() {
        String name = (String) fontName.getSelectedValue();
        int size = ((Number) fontSize.getValue()).intValue();
        int style = ((FontStyle) fontStyle.getSelectedValue()).code;
        selectedFont = new Font(name, style, size);
        previewLabel.setFont(selectedFont);
    }


    public static Font showFontChooser(Component parent, Font startWith) {

        FontChooser chooser;
        Component parentComponent;

        // Uses the nearest Frame ancestor of parent as the owner, or otherwise the nearest Dialog
        // ancestor, so the modal dialog belongs to the window that hosts parent.
        Frame f = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, parent);
        if (f == null) {
            Dialog d = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, parent);
            parentComponent = d;
            chooser = new FontChooser(d);
        } else {
            parentComponent = f;
            chooser = new FontChooser(f);
        }

        CommonUI.centerComponent(chooser, parentComponent);

        // The starting font is loaded before showing, because setVisible(true) blocks on the modal
        // dialog until Ok or Cancel hides it.
        chooser.setSelectedFont(startWith);
        chooser.setVisible(true);

        // Read before dispose; selectedFont holds the font last built by updateFont or set through
        // setSelectedFont.
        Font result = chooser.isCanceled() ? null : chooser.getSelectedFont();
        chooser.dispose();
        return result;
    }


    public Font getSelectedFont() {
        return selectedFont;
    }

    public void setSelectedFont(Font selectedFont) {
        // Stores the font and updates the preview directly, because updateFont does not run here.
        this.selectedFont = selectedFont;

        // update the display before we put listeners back on
        previewLabel.setFont(selectedFont);

        // remove the listeners before we reset all the fields
        // -they'd fire on every update otherwise.
        removeListeners();
        // With the listeners off, none of the field updates below can call updateFont and replace
        // selectedFont with a mix of the new family and the old style or size.
        Integer size = new Integer(selectedFont.getSize());
        Integer style = new Integer(selectedFont.getStyle());

        // Selects the family and, through the true argument, scrolls it into view.
        fontName.setSelectedValue(selectedFont.getFamily(), true);
        fontSize.setValue(size);
        // The probe's name is null because FontStyle.equals compares codes only; style 3 selects
        // "Bold Italic".
        fontStyle.setSelectedValue(new FontStyle(style.intValue(), null),
                true);
        // A list entry is selected only when the size equals one of the Integer elements; the text
        // field above holds the size either way.
        fontSizeList.setSelectedValue(size, true);

        addListeners();
    }

    /**
     * True until Ok is pressed; showFontChooser reads it after the modal dialog closes.
     */
    public boolean isCanceled() {
        return canceled;
    }
}
