/*
 * Builds buttons whose graphic is an icon node, often a Region drawn by a CSS style class. Every
 * layout passes through setIconInternal. With RIGHT content display, the text goes into a label
 * and the icon sits after a growing spacer; any other display uses the button's own text and
 * graphic. A listener rebuilds the content whenever the content display changes, always from the
 * stored icon.
 */
package com.garvozo.ignition.launcher.common.ui;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class SvgButton extends Button {

    private final Node icon;
    private final String text;
    /**
     * Stays null for the constructors that take a style class, hence the null check when the label
     * is built.
     */
    private String[] labelStyleClasses;

    public SvgButton(String text, Node graphic, String... labelStyleClasses) {
        this.text = text;
        this.icon = graphic;
        this.labelStyleClasses = labelStyleClasses;
        setContentDisplay(ContentDisplay.RIGHT);
        setIconInternal(icon);
        installListeners();
    }

    public SvgButton(Node graphicNode) {
        this("", graphicNode);
    }

    public SvgButton(String graphicStyleClass) {
        this("", graphicStyleClass);
    }

    public SvgButton(String text, String graphicStyleClass) {
        this.text = text;

        Region icon = new Region();
        icon.getStyleClass().add(graphicStyleClass);
        this.icon = icon;
        // Graphic only: the given text is kept but not shown unless the content display changes.
        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
        setIconInternal(icon);
        installListeners();
    }

    public void setImageMargin(Insets insets) {
        // The margin only takes effect while the icon sits in the RIGHT layout's HBox.
        HBox.setMargin(this.icon, insets);
    }

    private void installListeners() {
        contentDisplayProperty().addListener((observable, oldValue, newValue) -> setIconInternal(icon));
    }

    private void setIconInternal(Node icon) {
        ContentDisplay display = getContentDisplay();
        // Both are cleared first so that switching display modes never leaves old content behind.
        setText(null);
        setGraphic(null);

        if(display == ContentDisplay.RIGHT) {
            HBox box = new HBox();
            box.setAlignment(Pos.CENTER);

            HBox region = new HBox();
            HBox.setHgrow(region, Priority.ALWAYS);

            // Keeps the icon 5 pixels from the button's right edge.
            HBox.setMargin(icon, new Insets(0,5,0,0));

            Label label = new Label(this.text);
            if(labelStyleClasses != null){
                label.getStyleClass().addAll(labelStyleClasses);
            }
            box.getChildren().addAll(label, region, icon);
            setGraphic(box);
        } else {
            setText(text);
            setGraphic(icon);
        }
    }

    /**
     * Layers one Region per class in a StackPane, each at least minWidth wide, so the icons draw
     * on top of each other in the order given.
     */
    public static Node stackedIcon(int minWidth, String... iconClasses){
        Region[] regions = new Region[iconClasses.length];

        int i = 0;
        for(String icon : iconClasses){
            Region region = new Region();
            region.getStyleClass().add(icon);
            region.setMinWidth(minWidth);
            regions[i++] = region;
        }

        return new StackPane(regions);
    }

    public Node getIcon() {
        return icon;
    }

    public void setIcon(Node icon) {
        // Renders the given node but leaves the stored icon unchanged, so a later content-display
        // change shows the stored icon again.
        setIconInternal(icon);
    }
}
