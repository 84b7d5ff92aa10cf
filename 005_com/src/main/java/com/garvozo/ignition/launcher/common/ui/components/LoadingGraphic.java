/*
 * Shows a loading image scaled to a square of the given size and spins it nonstop. The rotation
 * starts when the view joins a scene and stops when the view leaves it, so detached instances do
 * not keep animating.
 */
package com.garvozo.ignition.launcher.common.ui.components;

import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.animation.Transition;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

public class LoadingGraphic extends ImageView {

    public LoadingGraphic(int dimensions) {
        // The classpath image is scaled to dimensions by dimensions with preserveRatio and smooth
        // both false.
        super(new Image(LoadingGraphic.class.getResource("/images/loading.png").toExternalForm(), dimensions, dimensions, false, false));

        // One full turn per second at constant speed, turning while the graphic is in a scene.
        RotateTransition rt = new RotateTransition(Duration.millis(1000), this);
        rt.setByAngle(360);
        rt.setCycleCount(Transition.INDEFINITE);
        rt.setInterpolator(Interpolator.LINEAR);

        // The listener keys off scene changes only, so a graphic created but never added to a
        // scene never starts rotating.
        sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                rt.stop();
            } else {
                rt.play();
            }
        });
    }
}
