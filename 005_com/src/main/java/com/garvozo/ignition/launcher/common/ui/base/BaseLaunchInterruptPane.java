/*
 * Shows a countdown screen before an application launches automatically, with a loading animation,
 * the gateway's name and address, and a cancel button. A scheduled service ticks once per period
 * and decrements a counter that both drives the on-screen number and decides when to launch. When
 * the counter reaches zero, the cancel callback runs and the subclass's handleLaunch takes over.
 * The Cancel button and the Escape key stop the service and run the same callback. If the
 * gateway's status is still being checked, a one-shot background service fetches fresh gateway
 * info for the application.
 */
package com.garvozo.ignition.launcher.common.ui.base;

import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.config.base.BaseApplicationConfig;
import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.service.SimpleScheduledService;
import com.garvozo.ignition.launcher.common.service.SimpleService;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;

import javafx.application.Platform;
import javafx.concurrent.ScheduledService;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

public abstract class BaseLaunchInterruptPane<T extends BaseApplicationConfig> extends BasePane {

    private final VBox center;

    private final Text countdown;

    /**
     * Starting value of the countdown; the fifth call to countdown() brings it to 0 and returns
     * true.
     */
    private int secondsLeft = 5;

    private final ScheduledService<Boolean> launchService;

    public BaseLaunchInterruptPane(
        T application,
        Runnable cancelCallback) {


        super();

        center = new VBox();
        center.setAlignment(Pos.CENTER);

        // These will allow for growing and shrinking
        center.prefWidthProperty().bind(super.widthProperty());
        center.prefHeightProperty().bind(super.heightProperty());
        center.setSpacing(10);

        StackPane loadingIconPane = new StackPane();
        ImageView loadingIcon = new ImageView(
                new Image(BaseLaunchInterruptPane.class.getResource("/images/launchingAnimation.gif").toExternalForm()));
        loadingIconPane.getChildren().add(loadingIcon);

        Text autoLaunching = new Text(String.format(BaseLauncher.bundleGet("Launch.Blurb.1"), application.getName()));
        autoLaunching.getStyleClass().add("launch-countdown-text");

        countdown = new Text(String.valueOf(secondsLeft));
        countdown.getStyleClass().add("launch-countdown-text-bold");

        Text seconds = new Text(" " + BaseLauncher.bundleGet("Launch.Blurb.2"));
        seconds.getStyleClass().add("launch-countdown-text");

        TextFlow flow = new TextFlow(autoLaunching, countdown, seconds);
        flow.setTextAlignment(TextAlignment.CENTER);

        center.getChildren().addAll(loadingIconPane,
                                    flow);

        Text gwName = new Text(application.getGatewayInfo().getPlatformName());
        gwName.getStyleClass().add("launch-countdown-subtext");

        Text gwAddress = new Text(application.getGatewayAddress());
        gwAddress.getStyleClass().add("launch-countdown-subtext");

        center.getChildren().addAll(gwName, gwAddress);
        // Uses super.add because this class overrides add to put nodes inside center, which would
        // otherwise try to add center into itself.
        super.add(center);

        // Only a gateway whose status is still unresolved is queried again; the result replaces
        // the application's gateway info when it succeeds.
        if ("Checking...".equals(application.getGatewayInfo().getContextStatus())) {
            SimpleService<GatewayInfoBean> gatewayInfoService =
                new SimpleService<>(() -> GatewayCommUtil.getGatewayInfo(application.getGatewayAddress()));
            gatewayInfoService.setOnSucceeded(event -> application.setGatewayInfo((GatewayInfoBean) event.getSource().getValue()));

            gatewayInfoService.start();
        }

        // countdown() runs on the service's worker thread and hands the Text update to the FX thread.
        launchService = new SimpleScheduledService<>(this::countdown);
        launchService.setPeriod(new Duration(1000));
        launchService.start();
        // Succeeded fires after every tick, but the value is true only on the tick where the
        // counter hits zero. The service is not stopped here, so handleLaunch receives the cancel
        // action to end the ticking.
        launchService.setOnSucceeded(event -> {
            if (launchService.getValue()) {
                cancelCallback.run();
                handleLaunch(application, launchService::cancel);
            }
        });

        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        footer.getStyleClass().add("launch-footer");

        Button cancel = new Button(BaseLauncher.bundleGet("Cancel"));
        cancel.getStyleClass().add("blue-button");
        // Cancelling stops further ticks before handing control back, so the launch cannot fire
        // after the user backs out.
        cancel.setOnAction(evt -> {
            launchService.cancel();
            cancelCallback.run();
        });

        Text cancel1 = new Text(BaseLauncher.bundleGet("Launch.Cancel.1"));
        cancel1.getStyleClass().add("launch-esc-text");

        Text cancel2 = new Text(BaseLauncher.bundleGet("Launch.Cancel.2"));
        cancel2.getStyleClass().add("launch-esc-text-bold");

        Text cancel3 = new Text(BaseLauncher.bundleGet("Launch.Cancel.3"));
        cancel3.getStyleClass().add("launch-esc-text");

        TextFlow cancelFlow = new TextFlow(cancel1, cancel2, cancel3);
        cancelFlow.setPadding(new Insets(5, 0, 0, 0));

        footer.getChildren().addAll(cancel, cancelFlow);
        setFooter(footer);

        // Deferred because a node has no scene while its own constructor runs; by the time this
        // runs, the pane is expected to be in one. This replaces any existing key handler on that
        // scene.
        Platform.runLater(() -> getScene().setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                launchService.cancel();
                cancelCallback.run();
            }
        }));
    }

    protected abstract void handleLaunch(T application, Runnable cancelLaunch);

    /**
     * Runs on the service's worker thread; the value is copied into a local so the deferred FX
     * update shows this tick's number, not a later one.
     */
    private boolean countdown() {
        secondsLeft--;
        final String text = String.valueOf(secondsLeft);
        Platform.runLater(() -> countdown.setText(text));

        return (secondsLeft == 0);
    }

    @Override
    protected void add(Node... nodes) {
        center.getChildren().addAll(nodes);
    }
}
