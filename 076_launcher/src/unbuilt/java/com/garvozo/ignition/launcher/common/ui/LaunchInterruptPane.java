/*
 * Counts down before launching an application automatically and offers a way to cancel. A
 * scheduled service ticks once per second and decrements a counter that starts at 5, updating the
 * displayed number on the FX thread. At zero it runs the cancel callback and then attempts the
 * launch. The Cancel button and the Escape key both stop the service and run the same callback. If
 * the gateway's status is still "Checking...", a background service fetches fresh gateway info and
 * stores it on the application bean.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.config.ApplicationLaunchConfigBean;
import com.garvozo.ignition.launcher.common.config.GatewayInfoBean;
import com.garvozo.ignition.launcher.common.utils.GatewayCommUtil;
import com.garvozo.ignition.launcher.common.utils.LaunchUtil;
import com.garvozo.ignition.launcher.common.utils.SimpleService;

import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.ScheduledService;
import javafx.concurrent.Task;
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

public class LaunchInterruptPane extends BasePane {

    private VBox center;
    private Text countdown;
    private ImageView loadingIcon;
    private StackPane loadingIconPane;

    /**
     * Written by the service's worker thread on each tick, while the FX thread only receives
     * copies of it as text.
     */
    private int secondsLeft = 5;
    private ScheduledService<Boolean> launchService;

    private ResourceBundle bundle = ResourceBundle.getBundle("launchercommon");

    public LaunchInterruptPane(final ApplicationLaunchConfigBean application, Runnable cancelCallback) {
        super();

        center = new VBox();
        center.setAlignment(Pos.CENTER);
        center.prefWidthProperty().bind(super.widthProperty());
        center.prefHeightProperty().bind(super.heightProperty());
        center.setSpacing(10);

        loadingIconPane = new StackPane();
        loadingIcon = new ImageView(new Image(LaunchInterruptPane.class.getResource("/images/launchingAnimation.gif").toExternalForm()));
        loadingIconPane.getChildren().add(loadingIcon);

        // The application name is supplied as the format argument of the bundle's first blurb.
        Text autoLaunching = new Text(String.format(bundle.getString("Launch.Blurb.1"), application.getName()));
        autoLaunching.getStyleClass().add("launch-countdown-text");

        countdown = new Text(String.valueOf(secondsLeft));
        countdown.getStyleClass().add("launch-countdown-text-bold");

        Text seconds = new Text(" " + bundle.getString("Launch.Blurb.2"));
        seconds.getStyleClass().add("launch-countdown-text");

        // The three texts flow as one centred line, with the bold number between the two phrases.
        TextFlow flow = new TextFlow(autoLaunching, countdown, seconds);
        flow.setTextAlignment(TextAlignment.CENTER);

        center.getChildren().addAll(loadingIconPane, flow );

        Text gwName = new Text(application.getGatewayInfo().getPlatformName());
        gwName.getStyleClass().add("launch-countdown-subtext");

        Text gwAddress = new Text(application.getGatewayAddress());
        gwAddress.getStyleClass().add("launch-countdown-subtext");

        center.getChildren().addAll(gwName, gwAddress);

        super.add(center);

        // Fetch gateway info while its status is still unknown
        if("Checking...".equals(application.getGatewayInfo().getContextStatus())) {
            // The lookup runs off the FX thread. On success the fetched bean replaces the
            // application's gateway info; no failure handler is set, so the old info stays if the
            // lookup fails.
            SimpleService<GatewayInfoBean> gatewayInfoService = new SimpleService<>(
                () -> GatewayCommUtil.getGatewayInfo(application.getGatewayAddress()));

            gatewayInfoService.setOnSucceeded(event -> {
                application.setGatewayInfo((GatewayInfoBean) event.getSource().getValue());
            });

            gatewayInfoService.start();
        }

        // Each period the service creates a new task, and each task calls countdown exactly once.
        launchService = new ScheduledService<Boolean>() {
            @Override
            protected Task<Boolean> createTask() {
                return new Task<Boolean>() {
                    @Override
                    protected Boolean call() {
                        return countdown();
                    }
                };
            }
        };
        // With 1000 ms between runs, the counter goes 5, 4, 3, 2, 1, 0, so it reaches zero on the
        // fifth tick, about five seconds in.
        launchService.setPeriod(new Duration(1000));
        launchService.start();
        // Only the tick that returns true acts. The cancel callback runs first, then the launch,
        // and a false result from launchApplication cancels the service.
        launchService.setOnSucceeded(evt -> {
            if((Boolean) evt.getSource().getValue()) {
                cancelCallback.run();
                if(!LaunchUtil.launchApplication(application, false)) {
                    launchService.cancel();
                }
            }
        });

        HBox footer = new HBox(10);
        footer.setAlignment(Pos.CENTER);
        footer.setPrefHeight(50);
        footer.getStyleClass().add("launch-footer");


        Button cancel = new Button(bundle.getString("Cancel"));
        cancel.getStyleClass().add("blue-button");
        // Stops the countdown before calling back, so no later tick can start a launch.
        cancel.setOnAction(evt -> {
            launchService.cancel();
            cancelCallback.run();
        });

        Text cancel1 = new Text(bundle.getString("Launch.Cancel.1"));
        cancel1.getStyleClass().add("launch-esc-text");

        Text cancel2 = new Text(bundle.getString("Launch.Cancel.2"));
        cancel2.getStyleClass().add("launch-esc-text-bold");

        Text cancel3 = new Text(bundle.getString("Launch.Cancel.3"));
        cancel3.getStyleClass().add("launch-esc-text");

        TextFlow cancelFlow = new TextFlow(cancel1, cancel2, cancel3);
        cancelFlow.setPadding(new Insets(5, 0, 0, 0));

        footer.getChildren().addAll(cancel, cancelFlow);

        setFooter(footer);

        // Deferred with runLater because getScene returns null until the pane is attached to a
        // scene. setOnKeyPressed replaces any key handler the scene already had.
        Platform.runLater(() -> getScene().setOnKeyPressed(event -> {
            if(event.getCode() == KeyCode.ESCAPE) {
                launchService.cancel();
                cancelCallback.run();
            }
        }));
    }

    /**
     * Runs on the worker thread, so the new text is captured in a final local before the FX-thread
     * update. Returns true only on the tick where the counter reaches exactly zero, for example
     * the fifth tick going from 1 to 0.
     */
    private boolean countdown() {
        secondsLeft--;
        final String text = String.valueOf(secondsLeft);
        Platform.runLater(() -> countdown.setText(text));
        return secondsLeft == 0;
    }

    /**
     * Stacks the extra image on top of the default animation in the same StackPane.
     */
    protected void addLoadingIcon(String path) {
        ImageView newIcon = new ImageView(new Image(LaunchInterruptPane.class.getResource(path).toExternalForm()));
        loadingIconPane.getChildren().add(newIcon);
    }

    @Override
    protected void add(Node... nodes) {
        center.getChildren().addAll(nodes);
    }

    @Override
    public NavBar getNavBar() {
        return null;
    }
}
