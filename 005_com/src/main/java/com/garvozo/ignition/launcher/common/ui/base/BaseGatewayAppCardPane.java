/*
 * Shows one gateway's application cards in a titled section. The observable cards list is the
 * model, and a listener mirrors each add or remove into the FlowPane used as content. The same
 * list is returned as uiContexts, so BaseApplicationPane can pair these cards with list boxes and
 * track their visibility.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.ui.ApplicationCard;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.layout.FlowPane;

public class BaseGatewayAppCardPane<T extends BaseApplicationConfig> extends BaseGatewayTitledPane<T> {

    private final FlowPane flowPane = new FlowPane(10, 10);
    private final ObservableList<ApplicationCard<T>> cards = FXCollections.observableArrayList();

    @SuppressWarnings("WeakerAccess")
    public BaseGatewayAppCardPane(GatewayInfoBean gatewayInfoBean) {
        super(gatewayInfoBean);

        setContent(flowPane);

        // Added cards are appended to the end of the FlowPane, and removed cards are taken out of
        // it.
        cards.addListener((ListChangeListener<Object>) c -> {
            while (c.next()) {
                if (c.wasAdded()) {
                    flowPane.getChildren().addAll((Collection<? extends Node>) c.getAddedSubList());
                } else if (c.wasRemoved()) {
                    flowPane.getChildren().removeAll(c.getRemoved());
                }
            }
        });
    }

    @Override
    public ObservableList<? extends ApplicationUiContext<T>> uiContexts() {
        return cards;
    }

    /**
     * Binds the card's edit mode to this pane's edit mode before it is shown.
     */
    public void addApplicationCard(ApplicationCard<T> card) {
        card.editModeProperty().bind(editModeProperty());
        cards.add(card);
    }

    public void removeApplicationCard(ApplicationCard<T> card) {
        cards.remove(card);
    }
}
