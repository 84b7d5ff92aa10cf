/*
 * Base for status-bar popup buttons whose popup opens above the button and starts with a header
 * holding an icon, a title and a close button that hides the popup. The constructor builds the
 * header once. initPopup puts that same header at the top of a new content panel and then passes
 * the panel to the subclass's initContent, which adds the body. setTitleText changes the header
 * label at any time, so the title can follow live data.
 */
package com.garvozo.ignition.designer.concurrency.ui;

import com.garvozo.ignition.client.IgnitionLookAndFeel.Colors;
import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.IconButton;
import com.garvozo.ignition.client.util.gui.popup.AbstractJidePopupButton;
import com.jidesoft.popup.JidePopup;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class ClosablePopupButton extends AbstractJidePopupButton {

    private JPanel header;

    private JLabel titleComponent;

    ClosablePopupButton(final Icon icon, final String title) {
        super(icon);

        // The header exists before any popup is created, so setTitleText works even before the
        // popup is first opened.
        header = createClosableHeader(icon, title);

        setFont(getFont().deriveFont(Font.PLAIN, 12f));

        setBackground(Colors.Base100);
    }

    private JPanel createClosableHeader(final Icon icon, final String title) {
        JPanel headerComponent = new JPanel(new MigLayout("ins 8"));
        headerComponent.setBackground(Colors.Base100);

        titleComponent = new JLabel(title, icon, JLabel.LEFT);
        headerComponent.add(titleComponent);

        // The close button only calls hidePopup; the base class still owns the popup.
        IconButton closeButton = new IconButton(VectorIcons.get("frame-close"), null, e -> hidePopup());
        closeButton.setHoverColor(Colors.Primary);

        headerComponent.add(closeButton, "push, alignx right");

        headerComponent.setBorder(
            BorderFactory.createMatteBorder(
                0,
                0,
                1,
                0,
                Colors.Base500
            )
        );

        return headerComponent;
    }

    void setTitleText(final String titleText) {
        titleComponent.setText(titleText);
    }

    @Override
    protected void initPopup(final JidePopup popup) {
        JPanel content = new JPanel(new MigLayout("ins 0, gapy 0"));
        content.setBackground(Colors.Base000);

        int height = 32;
        // "h 32!" fixes the header at 32 pixels high, pushx and growx stretch it across the popup,
        // and wrap sends the subclass content to the next row.
        content.add(header, "h " + height + "!, pushx, growx, wrap");

        popup.setContentPane(content);
        popup.setResizable(false);

        setOpenAbove(true);

        // This runs last, so the subclass adds its body below the header inside the prepared
        // panel.
        initContent(content);
    }

    protected abstract void initContent(final JComponent content);

}
