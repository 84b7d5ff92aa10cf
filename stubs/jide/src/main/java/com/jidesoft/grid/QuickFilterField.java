// Stand-in for com.jidesoft.grid.QuickFilterField (JIDE Grids, commercial, no registry serves it): a search field that builds a text filter.
package com.jidesoft.grid;

import com.jidesoft.filter.Filter;

import com.jidesoft.swing.JidePopupMenu;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * A text field for a quick filter. Shortly after the text changes (or at once on Enter),
 * {@link #applyFilter(String)} is called with the text; {@link #getFilter()} gives a filter that
 * lets through the values containing the text, ignoring case. With wildcards enabled, '*' stands
 * for any run of characters and '?' for one character. While the field is empty and unfocused the
 * hint text is shown in it.
 */
public class QuickFilterField extends JPanel {

    private static final int DELAY_MS = 200;

    private final JTextField textField;
    private final Timer timer;
    private boolean wildcardEnabled;
    private String hintText;
    private boolean menuInstalled;

    public QuickFilterField() {
        super(new BorderLayout());
        textField = new JTextField(15) {
            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (hintText != null && getText().isEmpty() && !hasFocus()) {
                    Graphics2D g2 = (Graphics2D) g.create();
                    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    g2.setColor(Color.GRAY);
                    Insets in = getInsets();
                    int y = in.top + (getHeight() - in.top - in.bottom + g2.getFontMetrics().getAscent()
                        - g2.getFontMetrics().getDescent()) / 2;
                    g2.drawString(hintText, in.left + 2, y);
                    g2.dispose();
                }
            }
        };
        add(textField, BorderLayout.CENTER);
        timer = new Timer(DELAY_MS, e -> applyFilter(getSearchingText()));
        timer.setRepeats(false);
        textField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                timer.restart();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                timer.restart();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                timer.restart();
            }
        });
        textField.addActionListener(e -> {
            timer.stop();
            applyFilter(getSearchingText());
        });
    }

    /**
     * Called with the field's text when it changed. Does nothing here; subclasses apply the filter.
     */
    public void applyFilter(String text) {
    }

    public String getSearchingText() {
        return textField.getText();
    }

    public void setSearchingText(String text) {
        textField.setText(text);
    }

    public String getText() {
        return textField.getText();
    }

    public void setText(String text) {
        textField.setText(text);
    }

    @Override
    public void addNotify() {
        super.addNotify();
        if (!menuInstalled) {
            menuInstalled = true;
            textField.setComponentPopupMenu(createContextMenu());
        }
    }

    /**
     * @return the menu of the text field's right click: turns wildcards on and off; null for none
     */
    protected JidePopupMenu createContextMenu() {
        JidePopupMenu menu = new JidePopupMenu();
        JCheckBoxMenuItem wildcards = new JCheckBoxMenuItem("Use Wildcards (* and ?)", wildcardEnabled);
        wildcards.addActionListener(e -> {
            wildcardEnabled = wildcards.isSelected();
            applyFilter(getSearchingText());
        });
        menu.add(wildcards);
        return menu;
    }

    public JTextField getTextField() {
        return textField;
    }

    public boolean isWildcardEnabled() {
        return wildcardEnabled;
    }

    public void setWildcardEnabled(boolean wildcardEnabled) {
        this.wildcardEnabled = wildcardEnabled;
    }

    public String getHintText() {
        return hintText;
    }

    public void setHintText(String hintText) {
        this.hintText = hintText;
        textField.repaint();
    }

    /**
     * @return a filter for the current text: values that do not contain it (ignoring case) are
     * filtered; with an empty text nothing is
     */
    public Filter<String> getFilter() {
        String text = getSearchingText();
        if (text == null || text.isEmpty()) {
            return value -> false;
        }
        if (wildcardEnabled && (text.indexOf('*') >= 0 || text.indexOf('?') >= 0)) {
            StringBuilder regex = new StringBuilder();
            for (char c : text.toCharArray()) {
                if (c == '*') {
                    regex.append(".*");
                } else if (c == '?') {
                    regex.append('.');
                } else {
                    regex.append(Pattern.quote(String.valueOf(c)));
                }
            }
            Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            return value -> value == null || !pattern.matcher(value).find();
        }
        String lower = text.toLowerCase(Locale.ROOT);
        return value -> value == null || !value.toLowerCase(Locale.ROOT).contains(lower);
    }
}
