/*
 * A two-part button: a label half that fires the registered action listeners and an arrow half
 * that opens a popup menu beneath it. A mouse press on the arrow toggles the popup based on the
 * popupIsVisible flag, which mouseEntered re-reads from the menu because the menu can close
 * without the arrow being pressed. Escape while the component is focused hides the menu.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.client.icons.InteractiveVectorIcon;
import com.garvozo.ignition.client.icons.VectorIcons;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;

public class JSplitButton extends JComponent {

    private final JButton labelButton = new JButton();
    private final JButton dropDownButton = new JButton();
    private JPopupMenu popupMenu;
    /**
     * Last known popup state; set by the toggle and resynced from the menu whenever the pointer
     * enters the arrow button.
     */
    private boolean popupIsVisible;

    public JSplitButton() {
        this(null);
    }

    public JSplitButton(String text) {
        labelButton.setText(text);
        // Client properties mark the two halves as first and last segments for look-and-feels that
        // read them.
        labelButton.putClientProperty("JButton.segmentPosition", "first");
        InteractiveVectorIcon caratDownIcon = VectorIcons.getInteractive(
            "carat-down",
            IgnitionLookAndFeel.Colors.Base900,
            IgnitionLookAndFeel.Colors.Base000,
            IgnitionLookAndFeel.Colors.DisabledForeground,
            IgnitionLookAndFeel.Colors.Primary
        );
        dropDownButton.setIcon(caratDownIcon);
        dropDownButton.setPreferredSize(new Dimension(30, 30));
        dropDownButton.putClientProperty("JButton.segmentPosition", "last");
        dropDownButton.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                popupIsVisible = getPopupMenu().isVisible();
            }

            @Override
            public void mousePressed(MouseEvent e) {
                togglePopupMenuVisibility();
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Keeps the arrow drawn pressed after release while the popup is open.
                if (popupIsVisible) {
                    dropDownButton.getModel().setPressed(true);
                }
            }
        });

        setLayout(new BorderLayout());
        add(labelButton, BorderLayout.CENTER);
        add(dropDownButton, BorderLayout.EAST);

        InputMap inputMap = getInputMap(WHEN_FOCUSED);
        ActionMap actionMap = getActionMap();
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "PopupMenu.close");
        actionMap.put("PopupMenu.close", new HidePopupAction());
    }

    private void togglePopupMenuVisibility() {
        // Decides from the flag rather than the menu itself, so it relies on mouseEntered having
        // refreshed the flag before the press.
        if (popupIsVisible) {
            hidePopupMenu();
            popupIsVisible = false;
        } else {
            showPopupMenu();
            popupIsVisible = true;
        }
    }

    public void setText(String text) {
        labelButton.setText(text);
    }

    public void addActionListener(ActionListener listener) {
        // Listeners attach to the label half only; the arrow never fires them.
        labelButton.addActionListener(listener);
    }

    public void removeActionListener(ActionListener listener) {
        labelButton.removeActionListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Swing does not disable child components along with their container, so both halves are
        // set explicitly.
        labelButton.setEnabled(enabled);
        dropDownButton.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    /**
     * Gets the popup menu associated with this <code>JSplitButton</code>, creating an empty one if none is set.
     *
     * @return the {@code JPopupMenu} used by this button
     */
    public JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
        }
        return popupMenu;
    }

    /**
     * Sets the popup menu which is displayed when the user clicks on the
     * button.
     *
     * @param popup the {@code JPopupMenu} the button will use
     */
    public void setPopupMenu(JPopupMenu popup) {
        popupMenu = popup;
        // Also installs the menu as the component popup, so the platform popup trigger on this
        // component shows it as well.
        setComponentPopupMenu(popup);
    }

    protected void showPopupMenu() {
        // An empty menu is never shown.
        if (getOptionsCount() > 0) {
            final JPopupMenu menu = getPopupMenu();
            // Mirrors the menu's visibility onto the arrow's pressed state, so closing the menu by
            // any means releases the arrow.
            menu.addPropertyChangeListener("visible", evt -> dropDownButton.getModel().setPressed(menu.isVisible()));
            int height = dropDownButton.getHeight();
            // Opens at the arrow's left edge, directly below the button row.
            menu.show(this, dropDownButton.getX(), height);
        }
    }

    private int getOptionsCount() {
        return getPopupMenu().getComponentCount();
    }

    protected class HidePopupAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
            hidePopupMenu();
        }
    }

    protected void hidePopupMenu() {
        getPopupMenu().setVisible(false);
    }
}
