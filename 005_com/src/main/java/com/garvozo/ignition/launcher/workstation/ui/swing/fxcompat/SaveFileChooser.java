/*
 * Shows JavaFX save dialogs for browser save and download requests. The general overload builds a
 * FileChooser on the JavaFX thread through FxUtils.supplyFxFuture, blocks until it closes, and
 * returns the chosen file, or null on cancel or failure. The download overload calls it with the
 * suggested file name and no filter. It then either cancels the download or starts it into the
 * chosen path, returning a future tied to the download's outcome.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing.fxcompat;

import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.teamdev.jxbrowser.browser.callback.SaveFileCallback;
import com.teamdev.jxbrowser.browser.callback.StartDownloadCallback;
import com.teamdev.jxbrowser.download.Download;
import com.teamdev.jxbrowser.download.DownloadTarget;
import com.teamdev.jxbrowser.download.event.DownloadCanceled;
import com.teamdev.jxbrowser.download.event.DownloadFinished;
import com.teamdev.jxbrowser.download.event.DownloadInterrupted;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.stage.FileChooser;

import org.jspecify.annotations.NonNull;
import org.jspecify.annotations.Nullable;

public final class SaveFileChooser {
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(SaveFileChooser.class);


    /**
     * The returned future is never null but may complete with null: at once when the dialog is
     * cancelled, or later when the download is canceled. It completes with the chosen file when
     * the download finishes, and exceptionally with an IOException when it is interrupted.
     */
    @NonNull
    public static CompletableFuture<File> of(StartDownloadCallback.Params params, StartDownloadCallback.Action action) {
        Download download = params.download();
        DownloadTarget target = download.target();

        // An empty filter description and extension list mean no filter is added, and the
        // suggested name doubles as the dialog title.
        File selected = of(
            target.suggestedFileName(),
            "",
            Collections.emptyList(),
            System.getProperty("user.home")
        );

        if (selected == null) {
            // The browser is told to drop the download, since there is no target path to write to.
            action.cancel();
            return CompletableFuture.completedFuture(null);
        } else {
            CompletableFuture<File> downloadFuture = new CompletableFuture<>();
            // The listeners are registered before the download starts so a quick finish still
            // completes the future.
            download.on(DownloadFinished.class, downloadFinished -> downloadFuture.complete(selected));
            download.on(DownloadCanceled.class, downloadCanceled -> downloadFuture.complete(null));
            download.on(DownloadInterrupted.class, downloadInterrupted ->
                downloadFuture.completeExceptionally(new IOException("Download interrupted")));

            // Hands the chosen path to the browser, which writes the download there and fires the
            // events handled above.
            action.download(selected.toPath());
            return downloadFuture;
        }
    }

    @Nullable
    public static File of(SaveFileCallback.Params params) {
        return of(
            params.suggestedFileName(),
            params.filterDescription(),
            params.acceptableExtensions(),
            params.suggestedDirectory()
        );
    }


    @Nullable
    public static File of(String suggestedName, String filterDescription, List<String> acceptableExtensions, String suggestedDirectory) {
        try {
            return FxUtils.supplyFxFuture(() -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(suggestedName);

                // A single filter is added only when extensions are given; unlike the open
                // chooser, there is no All Files option.
                if (!acceptableExtensions.isEmpty()) {
                    fileChooser.getExtensionFilters().addAll(
                        new FileChooser.ExtensionFilter(filterDescription, acceptableExtensions)
                    );
                }

                fileChooser.setInitialDirectory(new File(suggestedDirectory));
                // The suggested name pre-fills the file name field as well as serving as the
                // title.
                fileChooser.setInitialFileName(suggestedName);
                return fileChooser.showSaveDialog(null);
            }).get();
        } catch (InterruptedException ignored) {
            LOGGER.warnf("Unexpected Exception encountered", ignored);
            // Restores the interrupt flag so the thread's owner can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Any other failure, including one wrapped by get(), is logged and turned into a null
            // result.
            LOGGER.warnf("Unexpected Exception encountered", e);
        }

        return null;
    }

    private SaveFileChooser() {
        throw new UnsupportedOperationException("Cannot be instantiated");
    }

}
