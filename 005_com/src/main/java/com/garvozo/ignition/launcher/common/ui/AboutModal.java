package com.garvozo.ignition.launcher.common.ui;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.ui.base.BaseLauncherApplication;

import java.util.Calendar;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.StackPane;
import javafx.scene.text.Text;

public class AboutModal extends ModalPane {

    public AboutModal() {
        super(true);

        // The logo is looked up on the classpath, so the image must be packaged for construction
        // to succeed.
        ImageView logo = new ImageView(
            new Image(
                AboutModal.class.getResource("/images/launcher_about_logo.png").toExternalForm()
            )
        );
        StackPane topPane = new StackPane(logo);
        topPane.setAlignment(Pos.CENTER);
        topPane.getStyleClass().add("about-header-background");

        addTopComponents(topPane);

        Text text = new Text(BaseLauncher.LAUNCHER_NAME);
        text.getStyleClass().add("text-bold-18");

        Text version = new Text("Version: " + BaseLauncher.VERSION);
        Text copyright = new Text(String.format(BaseLauncher.bundleGet("Copyright"), Calendar.getInstance().get(Calendar.YEAR)));
        Text blurb = new Text(BaseLauncher.bundleGet("About.Blurb"));
        Text updates = new Text(BaseLauncher.bundleGet("About.Contact"));

        addCenterComponents(text, version, copyright, blurb, updates);

        // The hint starts hidden and is revealed by the first click; nothing here hides it again.
        Text tip = new Text(BaseLauncher.bundleGet("Hyperlink.Clipboard"));
        tip.getStyleClass().add("about-text-alert");
        tip.setVisible(false);

        Button viewDocs = new Button(BaseLauncher.bundleGet("About.View.Documentation"));
        // The same bundle link is both opened through the application's host services and placed
        // on the system clipboard as plain text, after which the hint appears.
        viewDocs.setOnAction(evt -> {
            BaseLauncherApplication.getHostService().showDocument(BaseLauncher.bundleGet("About.View.Documentation.Link"));
            Clipboard clipboard = Clipboard.getSystemClipboard();
            ClipboardContent content = new ClipboardContent();
            content.putString(BaseLauncher.bundleGet("About.View.Documentation.Link"));
            clipboard.setContent(content);
            tip.setVisible(true);
        });
        // Binding keeps the button as wide as the modal whenever it is resized.
        viewDocs.prefWidthProperty().bind(this.widthProperty());
        viewDocs.getStyleClass().addAll("white-button", "about-button-documentation");
        addBottomComponents(tip, viewDocs);

        setRootFade(true);

        showAndWait(BaseLauncherApplication.getStage());
    }
}
