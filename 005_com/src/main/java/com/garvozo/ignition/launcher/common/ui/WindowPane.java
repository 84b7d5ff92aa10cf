/*
 * Puts a pane in its own window-modal stage, sized 825 by 600 by default and styled with the
 * launcher's stylesheets. The title-only and parent constructors first call the sizing
 * constructor. They then store the parent, set the icon and owner, and hook stage events that fade
 * the parent's root while this window is shown. Close handlers sit in one shared list that both
 * close() and the window's close request run, so callers add cleanup through setOnClose. show
 * blocks until the window hides, while showNoWait returns at once. Both can first center the
 * window on the parent.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.ui.base.BasePane;
import com.garvozo.ignition.launcher.common.utils.FxUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class WindowPane extends BasePane {
    private final Stage stage = new Stage();
    /**
     * Whether the parent's root stays faded while this window is shown. Defaults to on.
     */
    private boolean shouldFade = true;
    /**
     * Run in insertion order by close() and by a window close request. The parent constructor adds
     * a handler here that clears the parent fade.
     */
    protected final List<Runnable> onCloseHandlers = new ArrayList<>();
    private Stage parent;

    public WindowPane(String title) {
        // Uses the application's main stage as owner and parent, with fading on.
        this(title, BaseLauncherApplication.getStage(), true);
    }

    public WindowPane(String title, Stage parent, boolean shouldFade) {
        this(title, 825, 600);
        this.parent = parent;
        this.shouldFade = shouldFade;
        stage.getIcons().add(new Image(WindowPane.class.getResource("/images/launcher.png").toExternalForm()));
        stage.initOwner(parent);
        stage.setOnShown(evt -> {
            stage.setX(parent.getX() + parent.getWidth() / 2 - stage.getWidth() / 2);
            stage.setY(parent.getY() + parent.getHeight() / 2 - stage.getHeight() / 2);
        });
        // setOnShown holds a single handler, so this replaces the centering handler set just
        // above. Centering on show comes from centerOnStage, which show and showNoWait call by
        // default.
        stage.setOnShown(event -> ModalPane.setRootFade(shouldFade, parent));
        // Hiding always clears the fade, whatever shouldFade is.
        stage.setOnHidden(evt -> ModalPane.setRootFade(false, parent));
        stage.setOnCloseRequest(event -> onCloseHandlers.forEach(Runnable::run));
        onCloseHandlers.add(() -> {
            if (parent != null && shouldFade) {
                ModalPane.setRootFade(false, parent);
            }
        });
    }

    public WindowPane(String title, int width, int height) {
        // This pane becomes the scene root at the given size. The stage is window-modal, so it
        // blocks input only to its owner.
        Scene scene = new Scene(this, width, height);
        scene.getStylesheets().addAll(BaseLauncherApplication.getStyles());
        stage.setTitle(title);
        stage.setScene(scene);
        stage.initModality(Modality.WINDOW_MODAL);
    }

    public void setOnClose(Runnable onClose) {
        onCloseHandlers.add(onClose);
    }

    public void setTitle(String title) {
        stage.setTitle(title);
    }

    public void show() {
        show(true);
    }

    public void showNoWait() {
        showNoWait(true);
    }

    public void show(boolean centerOnParent) {
        if (centerOnParent) {
            centerOnStage();
        }
        // Queued rather than called directly so it runs after the show below has begun.
        // showAndWait blocks until the window hides, so a direct call after it would come too
        // late.
        Platform.runLater(() -> FxUtils.adjustForSmallDisplays(stage));
        stage.showAndWait();
    }

    public void showNoWait(boolean centerOnParent) {
        if (centerOnParent) {
            centerOnStage();
        }
        Platform.runLater(() -> FxUtils.adjustForSmallDisplays(stage));
        stage.show();
    }

    public void close() {
        // stage.close raises no close request, so the handlers run here directly. A window closed
        // by its close button runs them through the close-request handler instead.
        stage.close();
        onCloseHandlers.forEach(Runnable::run);
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Lets the window be moved by dragging the pane
     */
    public void setDraggable() {
        // The press point is stored in scene coordinates, and each drag moves the window so that
        // point stays under the cursor. For example, pressing at sceneX 40 and dragging to screenX
        // 500 puts the window at x 460.
        AtomicReference<Double> xOffset = new AtomicReference<>((double) 0), yOffset = new AtomicReference<>((double) 0);
        setOnMousePressed(event -> {
            xOffset.set(event.getSceneX());
            yOffset.set(event.getSceneY());
        });
        setOnMouseDragged(event -> {
            stage.setX(event.getScreenX() - xOffset.get());
            stage.setY(event.getScreenY() - yOffset.get());
        });
    }

    public void centerOnStage() {
        // The window is first placed at the parent's corner. Then on show, once the stage's own
        // size is known, it is moved so the centers match. For example, a parent at x 100 that is
        // 1000 wide and a stage 825 wide give 100 + 500 - 412.5 = 187.5.
        stage.setX(parent.getX());
        stage.setY(parent.getY());
        // This replaces any earlier onShown handler, so it applies the fade again as well as
        // centering.
        stage.setOnShown(evt -> {
            ModalPane.setRootFade(shouldFade, parent);
            // Offset by our width and height
            stage.setX(parent.getX() + parent.getWidth() / 2 - stage.getWidth() / 2);
            stage.setY(parent.getY() + parent.getHeight() / 2 - stage.getHeight() / 2);
        });
    }
}
