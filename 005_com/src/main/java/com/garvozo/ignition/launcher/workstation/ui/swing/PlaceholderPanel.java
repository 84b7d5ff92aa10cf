/*
 * Builds a light grey-blue placeholder panel with a centred status image and text, above a bottom
 * bar holding a logo and an app-bar icon. The centre image switches between a static cube and a
 * loading animation purely through its enabled state. setAuthenticating enables it and shows
 * localized loading text, and reset disables it and clears the text.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;

import java.awt.Color;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class PlaceholderPanel extends JPanel {
    private static final Color BACKGROUND_COLOR = new Color(225, 232, 238);

    private final JLabel detailLabel;
    private final JLabel centerImage;

    public PlaceholderPanel() {
        detailLabel = new JLabel("");
        centerImage = new JLabel();

        // Rows 0 and 2 grow and absorb the spare height, so the centre content in row 1 stays
        // vertically centred while the bottom bar in row 3 keeps its natural height.
        setLayout(new MigLayout("fill", "[fill]", "[grow][][grow][]"));
        setBackground(BACKGROUND_COLOR);

        addCenterComponents();
        addBottomComponents();
    }


    private void addCenterComponents() {
        // The growing outer columns centre column 1 horizontally, and the 8px! gap fixes the space
        // between image and text.
        final JPanel centerPanel = new JPanel(new MigLayout("fill", "[grow][][grow]", "[]8px![]"));
        centerPanel.setBackground(BACKGROUND_COLOR);

        final ImageIcon subtleCube = getIcon("/images/cube_subtle.png");
        final ImageIcon loading = getIcon("/images/loading_small.gif");

        loading.setDescription("loading..");
        subtleCube.setDescription("waiting..");

        centerImage.setIcon(loading);
        centerImage.setDisabledIcon(subtleCube);
        // Starting disabled makes the label show its disabled icon, the cube, until
        // setAuthenticating enables it and the loading animation appears.
        centerImage.setEnabled(false);
        centerImage.setToolTipText(BaseLauncher.bundleGet("Placeholder.Tooltip"));

        detailLabel.setForeground(new Color(112, 117, 122));
        centerPanel.add(centerImage, "cell 1 0");
        centerPanel.add(detailLabel, "cell 1 1");

        add(centerPanel, "cell 0 1");
    }

    private void addBottomComponents() {
        final JPanel bottomPanel = new JPanel(new MigLayout("ins 0", "[][grow][]"));
        bottomPanel.setBackground(BACKGROUND_COLOR);

        final ImageIcon appBarIcon = getIcon("/images/appbar.png");
        final ImageIcon logo = getIcon("/images/ignition_logo.png");

        JLabel ignitionLogo = new JLabel();
        ignitionLogo.setIcon(logo);
        bottomPanel.add(ignitionLogo, "cell 0 0");

        JLabel appBar = new JLabel();
        appBar.setIcon(appBarIcon);
        appBar.setToolTipText(BaseLauncher.bundleGet("Placeholder.Tooltip"));

        // Column 1 grows, pushing the app-bar icon to the right edge, aligned to the bottom of the
        // row.
        bottomPanel.add(appBar, "cell 2 0, bottom");
        add(bottomPanel, "cell 0 3");
    }

    void setAuthenticating() {
        centerImage.setEnabled(true);
        detailLabel.setText(BaseLauncher.bundleGet("Placeholder.Loading"));
    }

    void reset() {
        detailLabel.setText("");
        centerImage.setEnabled(false);
    }

    private ImageIcon getIcon(String resourceName) {
        final URL resource = PlaceholderPanel.class.getResource(resourceName);
        // This check runs only when assertions are enabled at launch; otherwise the URL is passed
        // on unchecked.
        assert resource != null;
        return new ImageIcon(resource);
    }
}
