/*
 * Provides the shared frame for the launcher's modal dialogs: a transparent, undecorated stage
 * holding a BorderPane whose top, center and bottom regions subclasses fill through the add
 * methods. The constructor lays out the regions and an optional corner close button. show or
 * showAndWait then wraps the pane in a styled scene, makes it application-modal and centers it
 * over the owner stage. close clears the main-window fade that callers set with setRootFade, while
 * closeSilently leaves it in place. Each pane owns exactly one dialog stage, and the owner and
 * modality settings are applied to it.
 */
package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;
import com.garvozo.ignition.launcher.common.utils.FxUtils;

import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.effect.ColorAdjust;
import javafx.scene.effect.Effect;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class ModalPane extends BorderPane {

    /**
     * Dims the main window while a modal is open: brightness and contrast are each lowered by 0.2,
     * and hue and saturation are left untouched.
     */
    public static final Effect modalBGEffect = new ColorAdjust(0,0,-0.2,-0.2);

    /**
     * The transparent style removes the OS window decorations, so this pane draws its own frame
     * and close button.
     */
    private final Stage dialog = new Stage(StageStyle.TRANSPARENT);

    private final VBox topContent;
    protected final VBox centerContent;
    private final VBox bottomContent;

    /**
     * Null when the pane was built with allowExit false; setExitEvent checks for that.
     */
    private Button exit;


    public ModalPane(boolean whiteCloseButton){
        // Defaults to spacing and padding of 10, with the close button shown at the top right.
        this(10, 10, true, whiteCloseButton, Pos.TOP_RIGHT);
    }

    public ModalPane(int spacing, int padding, boolean allowExit){
        this(spacing, padding, allowExit, false, Pos.TOP_RIGHT);
    }

    public ModalPane(int spacing, int padding, boolean allowExit, boolean whiteCloseButton, Pos exitButtonPosition) {
        setMaxWidth(Double.MAX_VALUE);
        setMaxHeight(Double.MAX_VALUE);

        topContent = new VBox(spacing);
        topContent.setAlignment(Pos.CENTER);
        // Hidden and unmanaged so the empty top area takes no layout space until addTopComponents
        // is called; bottomContent follows the same rule.
        topContent.setVisible(false);
        topContent.setManaged(false);

        // Exit Button
        StackPane topPane = new StackPane();
        topPane.getChildren().add(topContent);
        topPane.getStyleClass().add("off-white-background");
        if(allowExit){
            final HBox exitButton = new HBox();
            exitButton.setAlignment(exitButtonPosition);

            // Top positions get 5 pixels of padding on every side; other positions drop the top
            // padding.
            if(exitButtonPosition.equals(Pos.TOP_RIGHT) || exitButtonPosition.equals(Pos.TOP_CENTER) || exitButtonPosition.equals(Pos.TOP_LEFT)){
                exitButton.setPadding(new Insets(5));
            } else {
                exitButton.setPadding(new Insets(0, 5, 5, 5));
            }

            // Spans the full pane width so that its alignment can place the button in the chosen
            // corner, on top of topContent within the StackPane.
            exitButton.prefWidthProperty().bind(widthProperty());
            exit = new SvgButton(whiteCloseButton ? "close-icon":"close-icon-dark");
            exit.getStyleClass().add("modal-close");
            exit.setOnAction(evt -> close());
            exitButton.getChildren().add(exit);
            topPane.getChildren().add(exitButton);
        }

        setTop(topPane);

        // CenterContent
        centerContent = new VBox(spacing);
        centerContent.setPrefSize(300,150);
        centerContent.setPadding(new Insets(padding));
        centerContent.setAlignment(Pos.CENTER_LEFT);
        centerContent.setFillWidth(true);
        centerContent.getStyleClass().add("off-white-background");
        setCenter(centerContent);

        bottomContent = new VBox(spacing);
        bottomContent.setPadding(new Insets(padding));
        bottomContent.setAlignment(Pos.CENTER);
        bottomContent.setVisible(false);
        bottomContent.setManaged(false);
        bottomContent.getStyleClass().add("off-white-background");
        setBottom(bottomContent);

        setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ESCAPE) {
                // hide() closes only while the dialog is showing, so repeated Escape presses do
                // nothing.
                hide();
            }
        });
    }

    /**
     * Sets the faded effect on the current root node to signify that the modal is open
     * and the main  window is unavailable.
     *
     * @param shouldFade, whether the fade should be applied.
     */
    public static void setRootFade(boolean shouldFade){
        // Always targets the main launcher stage's current scene root; the overload below takes an
        // explicit stage instead.
        final Node root = BaseLauncherApplication.getStage().getScene().getRoot();
        if(shouldFade) {
            root.setEffect(modalBGEffect);
        } else {
            root.setEffect(null);
        }
    }

    public static void setRootFade(boolean shouldFade, Stage stage){
        if(shouldFade) {
            stage.getScene().getRoot().setEffect(modalBGEffect);
        } else {
            stage.getScene().getRoot().setEffect(null);
        }
    }

    /**
     * Sets the visibility of the root node
     *
     * @param hideRoot when true will hide the stage,
     *                 when false will show the stage
     */
    public static void toogleRootHide(boolean hideRoot){
        if(hideRoot){
            BaseLauncherApplication.getStage().hide();
        } else {
            BaseLauncherApplication.getStage().show();
        }
    }

    protected void addTopComponents(Node... nodes){
        topContent.setVisible(true);
        topContent.setManaged(true);
        topContent.getChildren().addAll(nodes);
    }

    protected void addCenterComponents(Node... nodes){
        centerContent.getChildren().addAll(nodes);
    }

    protected void removeCenterComponents(Node... nodes){
        centerContent.getChildren().removeAll(nodes);
    }

    protected void addBottomComponents(Node... nodes){
        bottomContent.setVisible(true);
        bottomContent.setManaged(true);
        bottomContent.getChildren().addAll(nodes);
    }

    /**
     * close the modal and clear its content without removing the root fade
     */
    public void closeSilently(){
        dialog.close();
        getChildren().clear();
    }

    /**
     * close the modal and remove the root fade
     */
    public void close(){
        setRootFade(false);
        dialog.close();
        getChildren().clear();
    }

    /**
     * When called will enable draggability for the stage
     */
    public void setDraggable(){
        final AtomicReference<Double> xOffset = new AtomicReference<>(0.0);
        final AtomicReference<Double> yOffset = new AtomicReference<>(0.0);
        // Records where inside the scene the mouse was pressed.
        setOnMousePressed(event -> {
            xOffset.set(event.getSceneX());
            yOffset.set(event.getSceneY());

        });
        setOnMouseDragged(event -> {
            // Keeps the pressed point under the cursor: pressed at scene (20,10) and dragged to
            // screen (520,310), the dialog moves to (500,300).
            dialog.setX(event.getScreenX() - xOffset.get());
            dialog.setY(event.getScreenY() - yOffset.get());
        });
    }

    /**
     * shows and blocks input until this modal is dismissed
     *
     * @param oldStage the currently browsable stage.
     */
    public void showAndWait(Stage oldStage){
        show(oldStage, true);
    }

    /**
     * show this stage
     *
     * @param oldStage the currently browsable stage.
     * @param blocking whether it should wait until the modal is closed
     */
    public void show(Stage oldStage, boolean blocking){
        Scene scene = new Scene(this);
        scene.setFill(Color.TRANSPARENT);
        scene.getStylesheets().addAll(BaseLauncherApplication.getStyles());

        getStyleClass().add("modal-dialog");

        dialog.getIcons().add(new Image(ModalPane.class.getResource("/images/launcher.png").toExternalForm()));
        dialog.setScene(scene);
        dialog.setResizable(false);

        if(blocking){
            // Only a blocking show gets an owner, and the blocking branch below also uses
            // oldStage, so it must not be null there.
            dialog.initOwner(oldStage);
        }

        // Application modality blocks input to every other window of the app while this dialog is
        // open.
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.setOnShowing(event -> dialog.centerOnScreen());
        // Centered on screen while showing, then, once shown, moved to the owner's center if the
        // owner is visible: an owner at x 100 with width 800 and a 400-wide dialog gives x = 100 +
        // 400 - 200 = 300.
        dialog.setOnShown(evt -> {
            if(oldStage == null || !oldStage.isShowing()){
                dialog.centerOnScreen();
            } else {
                dialog.setX(oldStage.getX() + (oldStage.getWidth() / 2) - (dialog.getWidth() / 2));
                dialog.setY(oldStage.getY() + (oldStage.getHeight() / 2) - (dialog.getHeight() / 2));
            }
            // Applied after positioning so it works from the final coordinates.
            FxUtils.adjustForSmallDisplays(dialog);
            dialog.toFront();
        });
        if(blocking) {
            // Moves the dialog by the same delta as the owner, so dragging the main window 30
            // pixels drags the dialog 30 pixels too.
            ChangeListener<Number> xListener = (observable, oldValue, newValue) -> dialog.setX(dialog.getX() + (newValue.doubleValue() - oldValue.doubleValue()));
            ChangeListener<Number> yListener = (observable, oldValue, newValue) -> dialog.setY(dialog.getY() + (newValue.doubleValue() - oldValue.doubleValue()));

            oldStage.xProperty().addListener(xListener);
            oldStage.yProperty().addListener(yListener);
            // Detaches the follow listeners when a close request arrives, so the owner no longer
            // holds them.
            dialog.setOnCloseRequest(event -> {
                oldStage.xProperty().removeListener(xListener);
                oldStage.yProperty().removeListener(yListener);
            });

            // Blocks the caller until the dialog is hidden.
            dialog.showAndWait();
        } else {
            dialog.show();
        }

    }


    /**
     * resizes and centers on the main launcher window
     */
    public void sizeAndCenterOnWindow(){
        // Sizes to the scene first so the centering uses the dialog's final width and height.
        dialog.sizeToScene();
        Stage oldStage = BaseLauncherApplication.getStage();
        dialog.setX(oldStage.getX() + (oldStage.getWidth() / 2) - (dialog.getWidth() / 2));
        dialog.setY(oldStage.getY() + (oldStage.getHeight() / 2) - (dialog.getHeight() / 2));
        FxUtils.adjustForSmallDisplays(dialog);
    }

    /**
     * resizes and centers on the provided screen
     *
     * @param screen, which display to center the Modal on
     */
    public void sizeAndCenterOnScreen(Screen screen){
        dialog.sizeToScene();
        Rectangle2D dim = screen.getVisualBounds();
        // Uses the screen's visual bounds, which exclude taskbars and menu bars, so the dialog
        // centers within the usable area of that screen.
        dialog.setX(dim.getMinX() + (dim.getWidth() / 2) - (dialog.getWidth() / 2));
        dialog.setY(dim.getMinY() + (dim.getHeight() / 2) - (dialog.getHeight() / 2));
        FxUtils.adjustForSmallDisplays(dialog);
    }

    protected void hide(){
        if(dialog.isShowing()){
            close();
        }
    }

    public Stage getDialog() {
        return dialog;
    }

    public void setExitEvent(EventHandler<ActionEvent> handler){
        if(exit != null){
            // Replaces the default close action; the handler runs after the dialog has been
            // hidden.
            exit.setOnAction(evt -> {
                hide();
                handler.handle(evt);
            });
        }
    }
}
