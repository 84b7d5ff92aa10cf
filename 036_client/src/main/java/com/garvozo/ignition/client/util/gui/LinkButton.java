/*
 * A JLabel that behaves like a hyperlink-style button driven by a Swing Action: the Action's name,
 * small icon, short description and enabled state become the label's text, icon, tooltip and
 * enabled state. When the pointer enters, the label shows an HTML copy of the stored text,
 * underlined by default, and the plain text comes back when it leaves. Pressing and releasing
 * switch the foreground between the down and up colors, and a click while enabled calls the Action
 * with this label as the event source. Hover, exit and click all read the stored text field, so
 * visible text must be changed through setText, not setTempText.
 */
package com.garvozo.ignition.client.util.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

import org.apache.commons.lang3.StringEscapeUtils;

@SuppressWarnings("serial")
public class LinkButton extends JLabel {

    private Color mouseUpColor = new Color(818099);
    private Color mouseDownColor = IgnitionLookAndFeel.Colors.Base800;
    /**
     * Read from the look-and-feel defaults when the label is built; a disabled label paints its
     * text in this color.
     */
    private Color disabledColor = UIManager.getColor("Label.disabledForeground");

    private String text;
    private Action action;

    public Color getMouseUpColor() {
        return mouseUpColor;
    }

    /**
     * The new color is applied to the foreground at once, in addition to being used on later
     * releases.
     */
    public void setMouseUpColor(Color mouseUpColor) {
        this.mouseUpColor = mouseUpColor;
        setForeground(mouseUpColor);
    }

    public Color getMouseDownColor() {
        return mouseDownColor;
    }

    public void setMouseDownColor(Color mouseDownColor) {
        this.mouseDownColor = mouseDownColor;
    }

    public LinkButton(Action anAction) {
        this(anAction, true);
    }

    public LinkButton(Action anAction, final boolean underlineLinks) {
        action = anAction;

        text = (String) action.getValue(Action.NAME);

        setText(text);

        setIcon((Icon) action.getValue(Action.SMALL_ICON));

        setIconTextGap(6);

        setForeground(mouseUpColor);

        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));

        setEnabled(action.isEnabled());

        // Only the "enabled" property is mirrored, so later changes to the Action's name, icon or
        // tooltip are not shown on the label.
        action.addPropertyChangeListener(new PropertyChangeListener() {

            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName())) {
                    setEnabled((Boolean) evt.getNewValue());
                }
            }
        });

        addMouseListener(new MouseAdapter() {

            @Override
            public void mouseEntered(MouseEvent e) {
                if (isEnabled()) {
                    if (underlineLinks) {
                        // Escaping keeps characters such as < or & in the name shown literally
                        // once the text is rendered as HTML, and setTempText leaves the stored
                        // text untouched so mouseExited can restore it.
                        setTempText("<html><u>" + StringEscapeUtils.escapeHtml3(text));
                    } else {
                        setTempText("<html>" + StringEscapeUtils.escapeHtml3(text));
                    }
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                // This runs even when the label is disabled, so a label disabled while hovered
                // still drops its HTML form.
                setText(text);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                if (isEnabled()) {
                    setForeground(mouseDownColor);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                if (isEnabled()) {
                    setForeground(mouseUpColor);
                }
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isEnabled()) {
                    // The event source is the label, and the command string is the plain text.
                    action.actionPerformed(new ActionEvent(
                        LinkButton.this, ActionEvent.ACTION_PERFORMED, text));
                }
            }

        });
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        // Because the foreground is reset here, changing the enabled state while the mouse is held
        // replaces the down color.
        setForeground(b ? mouseUpColor : disabledColor);
    }

    @Override
    public void setText(String text) {
        // This records the plain text that hover and exit rebuild from and that clicks send as the
        // command string.
        this.text = text;
        super.setText(text);
    }

    public void setTempText(String text) {
        super.setText(text);
    }

}
