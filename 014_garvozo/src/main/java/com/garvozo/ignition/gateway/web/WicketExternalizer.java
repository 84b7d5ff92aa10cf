/*
 * A small Swing tool for moving text out of HTML markup. The user selects text in the upper area,
 * types a prefix and a key, and clicks Externalize. The selection is replaced by a wicket:message
 * tag keyed "prefix.key", and a "key=text" line holding the original selection is appended to the
 * lower area. The constructor builds and shows the window, and each click runs actionPerformed.
 */
package com.garvozo.ignition.gateway.web;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class WicketExternalizer extends JFrame implements ActionListener {

    public static void main(String[] args) {
        new WicketExternalizer();
    }

    JTextArea html = new JTextArea(15, 30);
    JTextArea props = new JTextArea(15, 30);

    JTextField first = new JTextField(5);
    JTextField key = new JTextField(15);
    JButton externalize = new JButton("Externalize");

    public WicketExternalizer() {
        super("Wicket externalizer");
        html.setTabSize(2);
        externalize.addActionListener(this);

        JPanel top = new JPanel(new BorderLayout());
        JPanel bottom = new JPanel(new BorderLayout());

        JPanel ctrl = new JPanel(new BorderLayout());
        ctrl.add(first, BorderLayout.WEST);
        ctrl.add(key, BorderLayout.CENTER);
        ctrl.add(externalize, BorderLayout.EAST);

        top.add(new JScrollPane(html), BorderLayout.CENTER);
        top.add(ctrl, BorderLayout.SOUTH);

        bottom.add(new JScrollPane(props), BorderLayout.CENTER);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, bottom);
        split.setDividerLocation(350);
        setContentPane(split);

        setDefaultCloseOperation(EXIT_ON_CLOSE);
        pack();
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The selection has to be read before replaceSelection overwrites it. With nothing
        // selected this is null, so the appended line reads "key=null".
        String text = html.getSelectedText();
        String wm = "<wicket:message key=\"" + first.getText() + "." + key.getText() + "\"/>";
        html.replaceSelection(wm);
        // The properties line uses only the key field, without the prefix from first, and each
        // click adds a leading newline.
        props.setText(props.getText() + "\n" + key.getText() + "=" + text);
    }
}
