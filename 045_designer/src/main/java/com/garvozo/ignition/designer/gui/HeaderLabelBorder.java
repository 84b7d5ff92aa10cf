/*
 * Draws a bold title over a component with no line around it, because the wrapped border is empty.
 * Its insets add fixed side padding to the space TitledBorder reserves. The main method shows it
 * next to a standard titled border and a MigLayout header for comparison.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

/**
 * A TitledBorder derivative that makes the title flush with the container
 */
public class HeaderLabelBorder extends TitledBorder {

    public HeaderLabelBorder(String title) {
        // A zero-inset EmptyBorder gives TitledBorder nothing to paint except the title text.
        super(new EmptyBorder(0, 0, 0, 0), title);
        setTitleFont(new Font("Dialog", Font.BOLD, 11));
        setTitleJustification(TitledBorder.LEADING);
    }

    @Override
    public Insets getBorderInsets(Component c, Insets insets) {
        Insets ins = super.getBorderInsets(c, insets);
        // Adds to the insets that TitledBorder computes, so a child sits 9 px further right and
        // ends 3 px further left than it would under a plain TitledBorder.
        ins.left += 9;
        ins.right += 3;
        return ins;
    }

    public static void main(String[] args) {
        IgnitionLookAndFeel.init();
        JPanel m = new JPanel(new GridLayout(0, 1, 0, 5));
        m.setBackground(Color.WHITE);

        m.add(create(BorderFactory.createTitledBorder("Traditional")));
        m.add(create(new HeaderLabelBorder("Header Label")));

        // Zero insets, a fixed 2 px first column and a growing second column. The label spans both
        // columns of row 0, while the button sits only in column 1, so it starts 2 px right of the
        // header.
        JPanel mig = new JPanel(new MigLayout("ins 0", "[2px!][grow,fill]", "[pref][grow]"));
        JLabel h = new JLabel("Mig Test");
        h.setFont(new Font("Dialog", Font.BOLD, 11));
        mig.add(h, "cell 0 0 2 1");
        mig.add(new JButton("Test"), "cell 1 1,grow");
        m.add(mig);

        JFrame f = new JFrame();
        f.setContentPane(m);
        f.setSize(300, 300);
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        f.setVisible(true);
    }

    private static JPanel create(Border border) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(true);
        p.setBorder(border);
        p.add(new JButton("Test"), BorderLayout.CENTER);
        return p;
    }
}
