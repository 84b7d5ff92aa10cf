/*
 * A dialog for editing a string in a wrapped text area and handing the result back. The caller
 * builds it with a callback, then calls show(text) to load the text and display it; Ok passes the
 * area's text to the callback, while Ok and Cancel both hide and dispose the dialog. A Word Wrap
 * checkbox turns line wrapping on and off.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.SlideOverPane;
import com.garvozo.ignition.designer.gui.CommonUI;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextAreaEditorDialog extends JDialog implements ActionListener, ItemListener {
    JTextArea area;

    /**
     * Receives the edited text, and only when the Ok button fired the action.
     */
    TextEditCallback callback;

    SlideOverPane translationPane;

    public TextAreaEditorDialog(Frame owner, TextEditCallback callback) {
        super(owner, "String Editor");
        this.callback = callback;
        init();
    }

    /**
     * Sets the 400x400 size before centering, so the dialog is centered at the size it will be
     * shown with.
     */
    protected void init() {
        setSize(400, 400);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        CommonUI.centerComponent(this);
        initComponents();
    }

    protected void initComponents() {

        JPanel main = new JPanel(new BorderLayout());

        area = new JTextArea("");
        // Word-style wrapping stays set for the dialog's life, so whenever line wrapping is on,
        // lines break at word boundaries; wrapping starts on to match the checked box.
        area.setWrapStyleWord(true);
        area.setLineWrap(true);
        main.add(new JScrollPane(area), BorderLayout.CENTER);

        Box buttons = Box.createHorizontalBox();

        JCheckBox wrapCB = new JCheckBox("Word Wrap",true);
        wrapCB.addItemListener(this);
        buttons.add(wrapCB);
        buttons.add(Box.createHorizontalGlue());


        JButton okBtn = new JButton("Ok");
        okBtn.setActionCommand("ok");
        okBtn.addActionListener(this);

        JButton cancelBtn = new JButton("Cancel");
        cancelBtn.setActionCommand("cancel");
        cancelBtn.addActionListener(this);

        buttons.add(okBtn);
        buttons.add(Box.createHorizontalStrut(5));
        buttons.add(cancelBtn);
        buttons.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));

        main.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        main.add(buttons, BorderLayout.SOUTH);
        setContentPane(main);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Any other command, meaning Cancel, drops the edits without calling back.
        if (e.getActionCommand().equals("ok")) {
            callback.setText(area.getText());
        }
        this.setVisible(false);
        this.dispose();
    }

    public void show(String text) {
        area.setText(text);
        setVisible(true);
    }

    public void itemStateChanged(ItemEvent e) {
        // Only line wrapping follows the checkbox: checked wraps, unchecked lets long lines run
        // past the visible width inside the scroll pane.
        area.setLineWrap(e.getStateChange() == ItemEvent.SELECTED);
    }


    public interface TextEditCallback {
        void setText(String text);
    }


}
