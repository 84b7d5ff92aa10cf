/*
 * Builds a read-only documentation view for one script function hint, showing the signature, a
 * separator, the description, a "Parameters" list with one entry per parameter, and a "Return
 * Value" line, all inside a vertically scrolling panel. Every piece of content is read from the
 * hint field while the components are built, so a new hint means tearing down and rebuilding the
 * whole component tree rather than updating labels in place. A null hint gives placeholder texts
 * such as "No signature." and "No parameters.". Long texts are put in labels prefixed with
 * "<html><p>", so Swing wraps them to the panel width instead of widening it.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.jidesoft.swing.JideScrollPane;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.Scrollable;

import net.miginfocom.swing.MigLayout;

/**
 * Shows the signature, description, parameters and return value of a script function hint.
 */
public class ScriptHintDocsPanel extends JPanel {

    /**
     * Shows an empty docs panel in a frame.
     */
    public static void main(String[] args) {
        JFrame f = new JFrame();
        f.setSize(400, 300);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        // The MigLayout "debug" option paints the outlines of layout cells, which makes the
        // panel's layout visible in this stand-alone frame.
        f.setLayout(new MigLayout("debug, fill"));
        f.add(new ScriptHintDocsPanel(), "grow");
        f.setVisible(true);
    }

    public static final Color BG_COLOR = IgnitionLookAndFeel.Colors.Base300;
    public static final Font descFont = new Font("Sans-Serif", Font.PLAIN, 12);
    public static final Font boldFont = new Font("Sans-Serif", Font.BOLD, 12);

    /**
     * Read by every create method during addComponents, so it must hold the new hint before a
     * rebuild starts.
     */
    private volatile ScriptFunctionHint hint;

    JLabel methodSignatureLabel;
    List<ParameterEntryPanel> parameterPanels;
    JLabel returnValueDescriptionLabel;

    public ScriptHintDocsPanel() {
        addComponents();
    }

    /**
     * have to call removeAll() before anyone uses this, if they've set other components...
     */
    private void addComponents() {
        // Zero insets let the scroll pane fill this panel edge to edge.
        setLayout(new MigLayout("fill, ins 0"));

        // Tracks the viewport width, so the HTML labels below wrap instead of producing a
        // horizontal scrollbar.
        JPanel panel = new NoHorizontalScrollPanel();
        panel.setBackground(BG_COLOR);
        panel.setLayout(new MigLayout("fill"));
        methodSignatureLabel = createMethodSignatureLabel();
        panel.add(methodSignatureLabel, "grow, wrap");

        // separator under the signature
        JSeparator separator1 = new JSeparator();
        separator1.setForeground(Color.LIGHT_GRAY);
        panel.add(separator1, "grow, wrap");

        // method description
        panel.add(createMethodDescriptionLabel(), "grow, alignx left, wrap u");

        // parameters
        JLabel pLabel = new JLabel("Parameters");
        pLabel.setFont(boldFont);
        panel.add(pLabel, "grow, wrap, alignx left");

        // One entry per parameter of the current hint; an empty list, including the null-hint
        // case, shows the "No parameters." placeholder instead.
        parameterPanels = createParameterPanels();
        if (parameterPanels.isEmpty()) {
            JLabel l = new JLabel("No parameters.");
            l.setFont(descFont);
            panel.add(l, "gapleft 10, grow, wrap r");
        } else {
            for (ParameterEntryPanel pep : parameterPanels) {
                panel.add(pep, "grow, wrap u");
            }
        }

        // return value
        JLabel rvLabel = new JLabel("Return Value");
        rvLabel.setFont(boldFont);
        panel.add(rvLabel, "grow, alignx left, wrap");
        returnValueDescriptionLabel = createReturnValueDescriptionLabel();
        panel.add(returnValueDescriptionLabel, "gapleft 10, grow, alignx left, wrap");

        JideScrollPane pane = new JideScrollPane(panel);
        pane.setVerticalScrollBarCoversWholeHeight(false);
        pane.getViewport().setBackground(BG_COLOR);

        add(pane, "grow");
    }

    public ScriptFunctionHint getHintDocs() {
        return hint;
    }

    /**
     * The order matters: the hint is stored first because addComponents reads it, removeAll stops
     * the new components from being appended after the old ones, and revalidate plus repaint make
     * Swing lay out and draw the new tree.
     */
    public void setHintDocs(ScriptFunctionHint hintDocs) {
        this.hint = hintDocs;
        removeAll();
        addComponents();
        revalidate();
        repaint();
    }

    private JLabel createMethodSignatureLabel() {
        JLabel label = new JLabel("No signature.");
        if (hint != null) {
            label.setText("<html><p>" + hint.getMethodSignature());
        }
        return label;
    }

    private JLabel createMethodDescriptionLabel() {
        JLabel label = new JLabel("No description.");
        label.setFont(descFont);
        // The description also falls back to the placeholder when the hint exists but has no
        // description.
        if (hint != null && hint.getMethodDescription() != null) {
            label.setText("<html><p>" + hint.getMethodDescription());
        }
        return label;
    }

    private List<ParameterEntryPanel> createParameterPanels() {
        List<ParameterEntryPanel> panels = new ArrayList<>();
        if (hint != null) {
            // Entries appear in the map's key iteration order, each name paired with the
            // description stored under it.
            for (String pName : hint.getParameterDescriptions().keySet()) {
                String pDesc = hint.getParameterDescriptions().get(pName);
                panels.add(new ParameterEntryPanel(pName, pDesc));
            }
        }
        return panels;
    }

    private JLabel createReturnValueDescriptionLabel() {
        JLabel label = new JLabel("No description.");
        label.setFont(descFont);
        if (hint != null) {
            label.setText("<html><p>" + hint.getReturnValueDescription());
        }
        return label;
    }

    private class ParameterEntryPanel extends JPanel {

        /**
         * Italic sets the parameter name apart from its plain description.
         */
        Font nameFont = new Font("Sans-Serif", Font.ITALIC, 12);

        private JLabel nameLabel;
        private JLabel descLabel;

        public ParameterEntryPanel(String name, String desc) {
            setBackground(BG_COLOR);

            nameLabel = new JLabel(name);
            nameLabel.setFont(nameFont);

            descLabel = new JLabel("<html><p>" + desc);
            descLabel.setFont(descFont);

            addComponents();
        }

        void addComponents() {
            // One column with two shrinkable rows: the name on top, then the description indented
            // 15 and growing to fill the width.
            setLayout(new MigLayout("ins 0", "[]", "[shrink][shrink]"));
            add(nameLabel, "wrap r");
            add(descLabel, "gapleft 15, growx, pushx, aligny top");
        }

    }

    /**
     * A panel that tracks the viewport width, so it only ever scrolls vertically.
     */
    class NoHorizontalScrollPanel extends JPanel implements Scrollable {

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            // Each unit scroll moves 10 pixels and each block scroll moves 20.
            return 10;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return 20;
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Returning true makes the panel exactly as wide as the viewport, which is what forces
            // the labels to wrap.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Returning false lets the panel grow taller than the viewport, so the vertical
            // scrollbar appears when content overflows.
            return false;
        }

    }

}
