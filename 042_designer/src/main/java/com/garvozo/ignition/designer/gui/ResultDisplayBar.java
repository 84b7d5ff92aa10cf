/*
 * Shows a result as a title above an optional status icon and a wrapping, read-only message. The
 * constructor loads both icons, builds and lays out the components, then resets to the initial
 * state with empty title and message. `setState` picks the icon and the icon and message color for
 * the initial, success or error state, and leaves the title's color alone.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.SvgIconUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ResultDisplayBar extends JPanel {

    public enum State {
        INITIAL,
        SUCCESS,
        ERROR
    }

    private final Icon errorIcon;
    private final Icon successIcon;

    private final JLabel titleComponent;
    private final JLabel iconComponent;
    private final JTextArea messageComponent;

    public ResultDisplayBar() {
        errorIcon = SvgIconUtil.getIcon("error");
        successIcon = SvgIconUtil.getIcon("success");
        titleComponent = createTitleComponent();
        iconComponent = createIconComponent();
        messageComponent = createMessageComponent();
        initializeUI();

        // Must follow component creation, since `setState` touches the icon and message
        // components.
        setState(State.INITIAL);
        setTitle("");
        setMessage("");
    }

    private void initializeUI() {
        setBackground(IgnitionLookAndFeel.Colors.Base400);
        // Two columns: the title spans both, then the icon sits in a content-sized column beside a
        // message column that grows.
        setLayout(new MigLayout(
            "ins 16, gapx 0, wrap 2",
            "[][grow]",
            "[][grow]"
        ));
        add(titleComponent, "growx, span 2");
        // Hidemode 2 gives a hidden icon zero size and zero gaps, so the message moves left when
        // `setIcon` hides it.
        add(iconComponent, "ay top, hidemode 2");
        // A zero minimum width lets the text area shrink with the panel, so word wrap reflows the
        // message instead of forcing the panel wider.
        add(messageComponent, "ay top, grow, width 0:null:null");
    }

    private JLabel createTitleComponent() {
        HeaderLabel label = HeaderLabel.createV2("");
        label.setAlignmentY(Component.TOP_ALIGNMENT);
        return label;
    }

    private JLabel createIconComponent() {
        JLabel label = new JLabel("");
        label.setAlignmentY(Component.TOP_ALIGNMENT);
        // Leaves 4 pixels between the icon and the message.
        label.setBorder(new EmptyBorder(0, 0, 0, 4));
        return label;
    }

    private JTextArea createMessageComponent() {
        JTextArea textArea = new JTextArea("");
        textArea.setBackground(IgnitionLookAndFeel.Colors.Base400);
        textArea.setLineWrap(true);
        textArea.setWrapStyleWord(true);
        textArea.setEditable(false);
        // Without a highlighter, selected text is not highlighted in the read-only message.
        textArea.setHighlighter(null);
        return textArea;
    }

    public void setState(State state) {
        switch (state) {
            case ERROR -> {
                setIcon(errorIcon);
                setContentForeground(IgnitionLookAndFeel.Colors.IndicatorError);
            }
            case SUCCESS -> {
                setIcon(successIcon);
                setContentForeground(IgnitionLookAndFeel.Colors.IndicatorSuccess);
            }
            case INITIAL -> {
                setIcon(null);
                setContentForeground(IgnitionLookAndFeel.Colors.Base900);
            }
            default -> throw new IllegalStateException("Invalid state: " + state);
        }
    }

    public void setTitle(String title) {
        titleComponent.setText(title);
    }

    public void setMessage(String message) {
        messageComponent.setText(message);
    }

    private void setIcon(Icon icon) {
        // A null icon hides the label so the layout collapses its column.
        iconComponent.setVisible(icon != null);
        iconComponent.setIcon(icon);
    }

    private void setContentForeground(Color color) {
        iconComponent.setForeground(color);
        messageComponent.setForeground(color);
    }
}
