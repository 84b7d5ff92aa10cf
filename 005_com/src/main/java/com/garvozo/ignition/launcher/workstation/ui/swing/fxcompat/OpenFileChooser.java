/*
 * Shows JavaFX open-file dialogs for browser file requests and hands back the chosen files. The
 * two callback overloads fill in a localized title and defaults, then delegate to the general
 * overload. That overload builds the FileChooser on the JavaFX thread through
 * FxUtils.supplyFxFuture and blocks the calling thread until the dialog closes. A cancelled
 * dialog, an interruption or any other failure yields null.
 */
package com.garvozo.ignition.launcher.workstation.ui.swing.fxcompat;

import com.garvozo.ignition.launcher.common.launch.base.BaseLauncher;
import com.garvozo.ignition.launcher.common.utils.FxUtils;
import com.garvozo.ignition.launcher.common.utils.LaunchLogger;
import com.teamdev.jxbrowser.browser.callback.OpenFileCallback;
import com.teamdev.jxbrowser.browser.callback.OpenFilesCallback;

import java.io.File;
import java.util.List;

import javafx.stage.FileChooser;

import org.jspecify.annotations.Nullable;

public final class OpenFileChooser {
    private static final LaunchLogger LOGGER = LaunchLogger.newBuilder().build(OpenFileChooser.class);

    @Nullable
    public static List<File> of(OpenFilesCallback.Params params) {
        // Multi-file requests always offer an All Files filter and start in the user's home
        // directory.
        return of(
            BaseLauncher.bundleGet("FileChooser.Open.Files"),
            true,
            params.filterDescription(),
            params.acceptableExtensions(),
            System.getProperty("user.home"),
            true
        );
    }


    @Nullable
    public static File of(OpenFileCallback.Params params) {
        List<File> selected = of(
            BaseLauncher.bundleGet("FileChooser.Open.File"),
            params.acceptAll(),
            params.filterDescription(),
            params.acceptableExtensions(),
            params.suggestedDirectory(),
            false
        );

        // The general overload wraps a single choice in a one-element list, so the first entry is
        // the chosen file.
        return selected == null ? null : selected.get(0);
    }

    @Nullable
    public static List<File> of(String title, boolean acceptAll, String filterDescription, List<String> acceptableExtensions, String suggestedDirectory, boolean openMultiple) {
        try {
            return FxUtils.<List<File>>supplyFxFuture(() -> {
                FileChooser fileChooser = new FileChooser();
                fileChooser.setTitle(title);

                // With no extensions there is no specific filter; if acceptAll is also false, the
                // chooser gets no filters at all.
                if (!acceptableExtensions.isEmpty()) {
                    fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter(filterDescription, acceptableExtensions)
                    );
                }

                //  If all files are requested, then allowAll
                if (acceptAll) {
                    fileChooser.getExtensionFilters().add(
                        new FileChooser.ExtensionFilter("All Files", "*.*")
                    );
                }

                fileChooser.setInitialDirectory(new File(suggestedDirectory));

                if (openMultiple) {
                    // JavaFX returns null when nothing is selected, and that null passes straight
                    // through as the result.
                    return fileChooser.showOpenMultipleDialog(null);
                } else {
                    // A cancelled dialog yields no file
                    File chosen = fileChooser.showOpenDialog(null);
                    return chosen == null ? null : List.of(chosen);
                }
            }).get();
        } catch (InterruptedException ignored) {
            LOGGER.warnf("Unexpected Exception encountered", ignored);
            // Restoring the interrupt flag keeps the interruption visible to code further up the
            // calling thread.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            // Failures inside the dialog reach here wrapped by get() and are logged rather than
            // thrown, so callers only ever see null.
            LOGGER.warnf("Unexpected Exception encountered", e);
        }

        return null;
    }


    private OpenFileChooser() {
        throw new UnsupportedOperationException("Cannot be instantiated");
    }

}
