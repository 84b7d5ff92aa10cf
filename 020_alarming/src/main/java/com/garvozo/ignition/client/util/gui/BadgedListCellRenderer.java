package com.garvozo.ignition.client.util.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

import org.apache.commons.text.StringEscapeUtils;

/**
 * A list cell renderer that shows each value's text followed by small badge icons. Subclasses add
 * the badges of a value in {@link #addBadges(Object)}; the texts of the badges make up the cell's
 * tooltip, one per line.
 */
public class BadgedListCellRenderer extends JPanel implements ListCellRenderer<Object> {

    /**
     * One renderer panel draws every cell, so all per-cell state is reset on each call.
     */
    private final JLabel textLabel = new JLabel();
    private final JPanel badgePanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 0));
    private final List<String> badgeTexts = new ArrayList<>();

    public BadgedListCellRenderer() {
        super(new BorderLayout());
        setBorder(BorderFactory.createEmptyBorder(1, 3, 1, 3));
        // Not opaque, so the cell background set below shows behind the badges.
        badgePanel.setOpaque(false);
        add(textLabel, BorderLayout.CENTER);
        add(badgePanel, BorderLayout.EAST);
    }

    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                  boolean cellHasFocus) {
        // Both are cleared before addBadges. Otherwise badges and texts from earlier cells would
        // pile up on the shared panel.
        badgePanel.removeAll();
        badgeTexts.clear();
        addBadges(value);

        textLabel.setText(valueToText(value));
        setBackground(isSelected ? list.getSelectionBackground() : list.getBackground());
        textLabel.setForeground(isSelected ? list.getSelectionForeground() : list.getForeground());
        textLabel.setFont(list.getFont());
        setEnabled(list.isEnabled());
        // No badge texts means no tooltip. The texts were HTML-escaped in addBadge because the
        // tooltip is HTML, so "a<b" shows as written.
        setToolTipText(badgeTexts.isEmpty() ? null : "<html>" + String.join("<br>", badgeTexts) + "</html>");
        return this;
    }

    /**
     * Adds the badges of the value with {@link #addBadge(Icon, String)}. A value has none by
     * default.
     */
    protected void addBadges(Object value) {
    }

    /**
     * Adds a badge to the cell being rendered.
     *
     * @param icon the badge's icon
     * @param text the badge's text, shown in the cell's tooltip
     */
    protected void addBadge(Icon icon, String text) {
        JLabel badge = new JLabel(icon);
        badgePanel.add(badge);
        // A badge with null text shows its icon but adds no tooltip line.
        if (text != null) {
            badgeTexts.add(StringEscapeUtils.escapeHtml4(text));
        }
    }

    /**
     * The text shown for the value: its string form, or nothing for null.
     */
    protected String valueToText(Object value) {
        return value == null ? "" : value.toString();
    }
}
