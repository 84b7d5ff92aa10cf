// Stand-in for com.jidesoft.pane.CollapsiblePane (JIDE Components, commercial, no registry serves it): a titled pane whose content folds away.
package com.jidesoft.pane;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.Timer;
import javax.swing.UIManager;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

/**
 * A title bar (icon, title, or a title component in its place, and the expanded or collapsed
 * icon) above a content pane; clicking the title bar folds the content away or back, in a number
 * of animation steps (0 or 1 for none). The "collapsed" property tells of each change.
 */
public class CollapsiblePane extends JPanel {

    /** the title bar looks like a tree node */
    public static final int TREE_STYLE = 0;
    /** the title bar looks like a flat header */
    public static final int PLAIN_STYLE = 1;
    /** the title bar looks like a drop-down button */
    public static final int DROPDOWN_STYLE = 2;

    private final JButton titleButton = new JButton();
    private final JPanel titleBar = new JPanel(new BorderLayout());
    private final JPanel contentHolder = new JPanel(new BorderLayout()) {
        @Override
        public Dimension getPreferredSize() {
            Dimension d = super.getPreferredSize();
            return new Dimension(d.width, (int) Math.round(d.height * shownFraction));
        }
    };
    private Container contentPane = new JPanel();
    private JComponent titleLabelComponent;
    private JComponent titleComponent;
    private Icon expandedIcon;
    private Icon collapsedIcon;
    private int style = TREE_STYLE;
    private int steps = 10;
    private boolean collapsed;
    private boolean contentAreaFilled = true;
    private boolean contentBorderVisible = true;
    private double shownFraction = 1;
    private Timer animation;

    public CollapsiblePane() {
        this("", null);
    }

    public CollapsiblePane(String title) {
        this(title, null);
    }

    public CollapsiblePane(String title, Icon icon) {
        super(new BorderLayout());
        titleButton.setText(title);
        titleButton.setIcon(icon);
        titleButton.setHorizontalAlignment(JButton.LEADING);
        titleButton.setBorderPainted(false);
        titleButton.setContentAreaFilled(false);
        titleButton.addActionListener(e -> collapse(!collapsed));
        titleBar.add(titleButton, BorderLayout.CENTER);
        titleBar.setOpaque(false);
        contentHolder.add(contentPane, BorderLayout.CENTER);
        contentHolder.setOpaque(false);
        super.addImpl(titleBar, BorderLayout.NORTH, -1);
        super.addImpl(contentHolder, BorderLayout.CENTER, -1);
        updateContentBorder();
        updateStateIcon();
    }

    public String getTitle() {
        return titleButton.getText();
    }

    public void setTitle(String title) {
        titleButton.setText(title);
    }

    public Icon getIcon() {
        return titleButton.getIcon();
    }

    public void setIcon(Icon icon) {
        titleButton.setIcon(icon);
    }

    public Container getContentPane() {
        return contentPane;
    }

    public void setContentPane(Container contentPane) {
        contentHolder.remove(this.contentPane);
        this.contentPane = contentPane;
        contentHolder.add(contentPane, BorderLayout.CENTER);
        updateContentBorder();
        revalidate();
        repaint();
    }

    /**
     * @param component shown in the title bar in place of the title text; null for the text
     */
    public void setTitleLabelComponent(JComponent component) {
        if (titleLabelComponent != null) {
            titleBar.remove(titleLabelComponent);
        }
        titleLabelComponent = component;
        if (component != null) {
            titleButton.setText(null);
            titleBar.add(component, BorderLayout.CENTER);
            titleBar.add(titleButton, BorderLayout.WEST);
        } else {
            titleBar.add(titleButton, BorderLayout.CENTER);
        }
        titleBar.revalidate();
        titleBar.repaint();
    }

    public JComponent getTitleLabelComponent() {
        return titleLabelComponent;
    }

    /**
     * @param component shown at the end of the title bar; null for none
     */
    public void setTitleComponent(JComponent component) {
        if (titleComponent != null) {
            titleBar.remove(titleComponent);
        }
        titleComponent = component;
        if (component != null) {
            titleBar.add(component, BorderLayout.EAST);
        }
        titleBar.revalidate();
        titleBar.repaint();
    }

    public JComponent getTitleComponent() {
        return titleComponent;
    }

    public Icon getExpandedIcon() {
        return expandedIcon != null ? expandedIcon : UIManager.getIcon("Tree.expandedIcon");
    }

    public void setExpandedIcon(Icon expandedIcon) {
        this.expandedIcon = expandedIcon;
        updateStateIcon();
    }

    public Icon getCollapsedIcon() {
        return collapsedIcon != null ? collapsedIcon : UIManager.getIcon("Tree.collapsedIcon");
    }

    public void setCollapsedIcon(Icon collapsedIcon) {
        this.collapsedIcon = collapsedIcon;
        updateStateIcon();
    }

    private void updateStateIcon() {
        Icon state = collapsed ? getCollapsedIcon() : getExpandedIcon();
        if (titleLabelComponent != null || titleButton.getIcon() == null || titleButton.getIcon() == getExpandedIcon() || titleButton.getIcon() == getCollapsedIcon()) {
            titleButton.setIcon(state);
        }
    }

    public int getStyle() {
        return style;
    }

    /**
     * @param style {@link #TREE_STYLE}, {@link #PLAIN_STYLE} or {@link #DROPDOWN_STYLE}
     */
    public void setStyle(int style) {
        // In this stub the style only sets whether the title bar is opaque (opaque for any style
        // but TREE_STYLE), unlike JIDE, where the style changes how the title bar is painted.
        this.style = style;
        titleBar.setOpaque(getStyle() != TREE_STYLE);
        repaint();
    }

    public boolean isFocusPainted() {
        return titleButton.isFocusPainted();
    }

    public void setFocusPainted(boolean focusPainted) {
        titleButton.setFocusPainted(focusPainted);
    }

    public int getSteps() {
        return steps;
    }

    /**
     * @param steps how many steps folding takes; 0 or 1 folds at once
     */
    public void setSteps(int steps) {
        this.steps = steps;
    }

    public boolean isContentAreaFilled() {
        return contentAreaFilled;
    }

    public void setContentAreaFilled(boolean filled) {
        this.contentAreaFilled = filled;
        contentHolder.setOpaque(filled);
        repaint();
    }

    public boolean isContentBorderVisible() {
        return contentBorderVisible;
    }

    public void setContentBorderVisible(boolean visible) {
        this.contentBorderVisible = visible;
        updateContentBorder();
    }

    private void updateContentBorder() {
        Color line = UIManager.getColor("Separator.foreground");
        contentHolder.setBorder(contentBorderVisible
            ? BorderFactory.createMatteBorder(1, 0, 0, 0, line == null ? Color.GRAY : line)
            : BorderFactory.createEmptyBorder());
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isExpanded() {
        return !collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        collapse(collapsed);
    }

    /**
     * Folds the content away (true) or back (false).
     */
    public void collapse(boolean collapse) {
        if (collapse == collapsed) {
            return;
        }
        collapsed = collapse;
        updateStateIcon();
        if (animation != null) {
            animation.stop();
        }
        if (steps <= 1 || !isShowing()) {
            shownFraction = collapse ? 0 : 1;
            contentHolder.setVisible(!collapse);
            revalidate();
            repaint();
        } else {
            contentHolder.setVisible(true);
            double delta = 1.0 / steps;
            animation = new Timer(15, e -> {
                shownFraction = Math.max(0, Math.min(1, shownFraction + (collapsed ? -delta : delta)));
                if (shownFraction == 0 || shownFraction == 1) {
                    ((Timer) e.getSource()).stop();
                    contentHolder.setVisible(!collapsed);
                }
                revalidate();
                repaint();
            });
            animation.start();
        }
        firePropertyChange("collapsed", !collapse, collapse);
    }

    /**
     * Components added to the pane itself go to its content pane.
     */
    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (comp == titleBar || comp == contentHolder) {
            super.addImpl(comp, constraints, index);
        } else {
            contentPane.add(comp, constraints, index);
        }
    }
}
