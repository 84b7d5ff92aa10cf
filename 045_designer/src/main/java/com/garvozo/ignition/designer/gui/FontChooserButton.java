/*
 * Button that shows its current font's name, size and style, drawn in that font, and opens the
 * FontChooser dialog when clicked.
 */
package com.garvozo.ignition.designer.gui;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.UIManager;

public class FontChooserButton extends JButton implements ActionListener {

    Font selectedFont;

    public FontChooserButton() {
        this(UIManager.getFont("Button.font"));
    }

    public FontChooserButton(Font font) {
        setSelectedFont(font);
        addActionListener(this);
    }

    public Font getSelectedFont() {
        return selectedFont;
    }

    /**
     * For example, a bold italic 14-point Serif reads "Serif 14pt bolditalic". A "selectedFont"
     * property change is then fired so listeners see the new font.
     */
    public void setSelectedFont(Font font) {
        Font old = selectedFont;
        selectedFont = font;
        setFont(font);
        String strStyle;
        if (font.isBold()) {
            strStyle = font.isItalic() ? "bolditalic" : "bold";
        } else {
            strStyle = font.isItalic() ? "italic" : "plain";
        }
        setText(font.getFamily() + " " + font.getSize() + "pt " + strStyle);

        firePropertyChange("selectedFont", old, font);
    }

    public void actionPerformed(ActionEvent e) {
        Font f = FontChooser.showFontChooser(this, getSelectedFont());
        // A null result means the dialog was canceled or closed, so the current font stays.
        if (f != null)
            setSelectedFont(f);
    }

}
