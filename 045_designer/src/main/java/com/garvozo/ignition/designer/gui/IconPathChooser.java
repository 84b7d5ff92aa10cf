/*
 * Shows either a text field or a small icon preview, followed by a folder button. Pressing the
 * button opens an image chooser, which is created once and owned by the nearest Frame or Dialog
 * above the owner component. The chooser's result goes to setPath, which stores the path and
 * refreshes whichever display was built.
 */
package com.garvozo.ignition.designer.gui;

import com.garvozo.ignition.client.images.PathIcon;
import com.garvozo.ignition.designer.gui.tools.ImageChooser;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * This is a simple component that allows users to select an icon image path.
 */
public class IconPathChooser extends JPanel implements ActionListener {
    String path = null;
    JTextField txtIconPath;
    JLabel iconPreview;
    JButton btnIconChooser;
    ImageChooser imageChooser;
    Component owner;
    /**
     * This flag is fixed at construction and decides whether txtIconPath or iconPreview is
     * created. The other one stays null, so setPath must branch on the same flag.
     */
    boolean showText;

    public IconPathChooser(Component owner, boolean showText) {
        super(null);
        this.owner = owner;
        this.showText = showText;
        // BoxLayout needs a reference to the panel itself, so it is set after super(null) instead
        // of being passed to the constructor.
        BoxLayout layout = new BoxLayout(this, BoxLayout.X_AXIS);
        setLayout(layout);
        btnIconChooser = new JButton(IconUtil.getIcon("folder_view", IconUtil.S_16));
        btnIconChooser.setMargin(new Insets(2, 2, 2, 2));
        btnIconChooser.addActionListener(this);
        if (showText) {
            txtIconPath = new JTextField("(none)");
            add(txtIconPath);
        } else {
            // Just show an icon, without any text
            iconPreview = new JLabel();
            add(iconPreview);
        }
        add(Box.createHorizontalStrut(5));
        add(btnIconChooser);
    }

    public void actionPerformed(ActionEvent e) {
        if (imageChooser == null) {
            // A Frame ancestor is tried before a Dialog one. If there is neither, no chooser can
            // be built and the action throws.
            Frame fOwner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, owner);
            if (fOwner != null) {
                imageChooser = new ImageChooser(fOwner);
            } else {
                Dialog dOwner = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, owner);
                if (dOwner != null) {
                    imageChooser = new ImageChooser(dOwner);
                } else {
                    throw new NullPointerException("Unable to find top level owner.");
                }
            }
        }
        // The current path is handed to the chooser, and its return value goes through setPath,
        // where null shows as (none) or as no icon.
        setPath(imageChooser.choosePath(path));
    }


    public void setPath(String path) {
        this.path = path;
        if (showText) {
            txtIconPath.setText(path == null ? "(none)" : path);

        } else {
            iconPreview.setIcon(path == null ? null : (Icon) new PathIcon(iconPreview, path, 16, 16));
        }
    }

    /**
     * Returns the last value passed to setPath. Text typed into the field is not read back into
     * it.
     */
    public String getPath() {
        return path;
    }
}
