/*
 * Base for panes that show one card per application configuration in a wrapping flow layout,
 * backed by a shared launcher configuration bean. Subclasses add and remove cards or gateway title
 * panes through the protected helpers, and supply their own gateway adding and config refresh.
 * Deleting an application updates the bean and the layout together, and three helpers build
 * coloured status footers for search progress, success and failure.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.LauncherConfigBean;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

public abstract class ApplicationPane<T extends ApplicationLaunchConfigBean> extends BasePane {

    /**
     * Live list handed out by getSelected; nothing in this class adds to it, so callers share and
     * fill this same instance.
     */
    private ObservableList<T> selectedConfigs;
    protected transient FlowPane cardsPane;
    private LauncherConfigBean<T> launcherConfigBean;

    public ApplicationPane(LauncherConfigBean<T> launcherConfigBean) {
        this.launcherConfigBean = launcherConfigBean;
        selectedConfigs = FXCollections.observableArrayList();
        // Gaps are 10 pixels each way, and the preferred size follows this pane's own size, so
        // cards rewrap as the pane is resized.
        cardsPane = new FlowPane(10, 10);
        cardsPane.prefHeightProperty().bind(heightProperty());
        cardsPane.prefWidthProperty().bind(widthProperty());
        cardsPane.setPadding(new Insets(10,10,10,10));
        VBox vbox = new VBox(5.0);
        vbox.prefHeightProperty().bind(heightProperty());
        vbox.prefWidthProperty().bind(widthProperty());
        vbox.getChildren().addAll(cardsPane);
        // Goes through BasePane.add, which places the column into the base centre grid.
        add(vbox);
    }

    protected void addGatewayApplicationTitledPane(GatewayApplicationTitledPane pane) {
        cardsPane.getChildren().add(pane);
    }

    protected void removeGatewayApplicationTitledPane(GatewayApplicationTitledPane pane) {
        cardsPane.getChildren().remove(pane);
    }

    protected void addApplicationCard(ApplicationCard card) {
        cardsPane.getChildren().add(card);
    }

    protected void removeApplicationCard(ApplicationCard<T> card) {
        cardsPane.getChildren().remove(card);
    }

    protected void removeAllAppCards() {
        cardsPane.getChildren().clear();
    }

    protected ObservableList<T> getSelected() {
        return selectedConfigs;
    }

    protected LauncherConfigBean<T> getLauncherConfigBean() {
        return launcherConfigBean;
    }

    protected void deleteApplication(T appToDelete, ApplicationCard<T> card) {
        // The stored config is looked up again by name rather than passing the given object, so
        // the entry removed is whichever one the bean holds under that name.
        launcherConfigBean.removeApplicationConfig(launcherConfigBean.getApplicationConfig(appToDelete.getName()));
        // If the deleted app was the default, the default is cleared to null so it no longer names
        // a removed application.
        if (appToDelete.getName().equals(launcherConfigBean.getGlobalLaunchConfigBean().getDefaultApplication())) {
            launcherConfigBean.getGlobalLaunchConfigBean().setDefaultApplication(null);
        }
        // refresh the FlowPane
        removeApplicationCard(card);
    }

    protected abstract void addGateway(GatewayInfoBean gatewayInfo, LauncherConfigBean<T> launcherConfig);
    public abstract void updateAppConfigs();

    protected HBox getSearchingFooter(String footerText, int attemptNumber) {
        Text text = new Text(footerText);
        // Only retries are labelled: attempt 1 shows the text as given, while attempt 3 with
        // "Searching" shows "Searching Attempt 3".
        if (attemptNumber > 1)
            text.setText(footerText + " Attempt " + attemptNumber);
        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        // The three footer builders differ only in this style class (yellow, green or red) and in
        // the attempt suffix.
        footer.getStyleClass().add("yellow-footer");
        HBox.setHgrow(text, Priority.ALWAYS);
        footer.getChildren().addAll(text);
        return footer;
    }

    protected HBox getAddedFooter(String footerText) {
        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        footer.getStyleClass().add("green-footer");
        Text text = new Text(footerText);
        HBox.setHgrow(text, Priority.ALWAYS);
        footer.getChildren().addAll(text);
        return footer;
    }

    protected HBox getFailedFooter(String footerText) {
        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        footer.getStyleClass().add("red-footer");
        Text text = new Text(footerText);
        HBox.setHgrow(text, Priority.ALWAYS);
        footer.getChildren().addAll(text);
        return footer;
    }


}
