/*
 * A single-line text field drawn in a 12-point monospaced font with no background, whose border
 * shows its state. An error border takes priority; otherwise a focus border is used while the
 * field is focused and editable; otherwise only empty padding is shown. A focus listener set up in
 * the constructor drives the focus flag, and setError drives the error flag. Both go through
 * updateBorder, so each change picks the border again from both flags. setEditable also switches
 * the text color between the editable and uneditable colors.
 */
package com.garvozo.ignition.client.jsonedit;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.client.util.gui.MultiLineTooltip;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.function.Consumer;

import javax.swing.JTextField;
import javax.swing.JToolTip;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BorderlessField extends JTextField {

    /**
     * Padding of 2 on top and bottom and 4 on the left and right. The two outlined borders below
     * take 1 from each side, so the 1-pixel line plus the reduced padding fills the same space as
     * the plain padding. For the top, 1 line + (2 - 1) padding = 2, so text does not shift when
     * the border changes.
     */
    private static Insets INSETS = new Insets(2,4,2,4);

    /**
     * These are the two colors setEditable chooses between; setForeground overwrites the editable
     * one.
     */
    private Color editableForeground = Color.BLACK;
    private Color uneditableForeground = Color.GRAY;

    private Border normalBorder = new EmptyBorder(INSETS);
    private Border focusBorder = new CompoundBorder(
        new LineBorder(IgnitionLookAndFeel.Colors.Primary),
        new EmptyBorder(INSETS.top -1, INSETS.left -1, INSETS.bottom -1, INSETS.right -1));
    /**
     * Used whenever the error flag is set, whatever the focus or editable state.
     */
    private Border errorBorder = new CompoundBorder(
        new LineBorder(IgnitionLookAndFeel.Colors.IconNegative),
        new EmptyBorder(INSETS.top -1, INSETS.left -1, INSETS.bottom -1, INSETS.right -1));

    private boolean focus = false;
    private boolean error = false;

    public BorderlessField(String text) {
        super(text);
        setBorder(normalBorder);
        setFont(new Font("Monospaced", Font.PLAIN, 12));
        setOpaque(false);


        // Keeps the focus flag in step with keyboard focus, so the focus border appears only while
        // the field holds focus.
        addFocusListener(new FocusListener() {
            @Override
            public void focusGained(FocusEvent e) {
                setFocused(true);
            }

            @Override
            public void focusLost(FocusEvent e) {
                setFocused(false);
            }
        });
    }

    @Override
    public JToolTip createToolTip() {
        return new MultiLineTooltip(this);
    }

    /**
     * The consumer receives the whole current text, not the changed part, on each document change
     * the listener reports.
     */
    protected void addTextListener(Consumer<String> listener) {
        getDocument().addDocumentListener(new CatchAllListener() {
            @Override
            protected void onChange() {
                listener.accept(getText());
            }
        });
    }

    /**
     * Turns on antialiasing before the default painting, so the text is drawn smoothed.
     */
    @Override
    protected void paintComponent(Graphics g) {
        ((Graphics2D) g).setRenderingHint(
            RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);

        super.paintComponent(g);
    }

    private void setFocused(boolean focus) {
        this.focus = focus;
        updateBorder();
    }

    public void setError(boolean error) {
        this.error = error;
        updateBorder();
    }

    /**
     * Precedence is error, then focus with editable, then normal. For example, with error=false,
     * focus=true and a non-editable field, the normal border is chosen.
     */
    private void updateBorder() {
        if (error) {
            setBorder(errorBorder);
        }
        else if (focus && isEditable()) {
            setBorder(focusBorder);
        }
        else {
            setBorder(normalBorder);
        }
    }

    /**
     * Remembers the color as the editable color, so a later setEditable(true) brings it back.
     */
    @Override
    public void setForeground(Color fg) {
        super.setForeground(fg);
        this.editableForeground = fg;
    }

    public void setUneditableForeground(Color uneditableForeground) {
        this.uneditableForeground = uneditableForeground;
    }

    /**
     * Calls super.setForeground so that editableForeground is not overwritten. Example: after
     * setForeground(blue), setEditable(false) shows the uneditable color, and setEditable(true)
     * shows blue again.
     */
    @Override
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        super.setForeground(editable ? editableForeground : uneditableForeground);
    }

}
