// Stand-in for de.javasoft.textfield.JYTextField (Synthetica addons, commercial, no registry serves it): a text field with a prompt.
package de.javasoft.textfield;

import javax.swing.JTextField;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

/**
 * A text field that shows a prompt, in a lighter color, while it is empty.
 */
public class JYTextField extends JTextField {

    private String promptText;

    public JYTextField() {
        super();
    }

    public JYTextField(String text) {
        super(text);
    }

    public JYTextField(int columns) {
        super(columns);
    }

    public String getPromptText() {
        return promptText;
    }

    public void setPromptText(String promptText) {
        String old = this.promptText;
        this.promptText = promptText;
        firePropertyChange("promptText", old, promptText);
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (promptText != null && !promptText.isEmpty() && getDocument().getLength() == 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Color fg = getForeground();
            g2.setColor(new Color(fg.getRed(), fg.getGreen(), fg.getBlue(), 128));
            g2.setFont(getFont());
            Insets in = getInsets();
            int y = in.top + (getHeight() - in.top - in.bottom + g2.getFontMetrics().getAscent() - g2.getFontMetrics().getDescent()) / 2;
            g2.drawString(promptText, in.left + 2, y);
            g2.dispose();
        }
    }
}
