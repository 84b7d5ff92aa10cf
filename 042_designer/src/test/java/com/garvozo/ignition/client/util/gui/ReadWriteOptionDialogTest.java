/*
 * Opens the connection-mode prompt for modes 2 and 3 on a worker thread, finds it among the shown
 * windows, closes it and checks its title. The runtime bundle is loaded first, and the test is
 * skipped without a display.
 */
package com.garvozo.ignition.client.util.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.garvozo.ignition.common.BundleUtil;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.junit.jupiter.api.Test;

/**
 * The prompt that the designer shows when a write (or read) needs another connection mode, with the
 * designer's runtime bundle.
 */
class ReadWriteOptionDialogTest {

    @Test
    void promptsHaveTitlesInWords() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the prompt needs a display");
        BundleUtil.get().addCommonBundle("runtime");
        for (int mode : new int[] {2, 3}) {
            // showOptionDialog waits for an answer, so it runs asynchronously while this thread
            // looks for the dialog.
            CompletableFuture<Integer> answer = CompletableFuture.supplyAsync(() -> ReadWriteOptionDialog.showOptionDialog(mode));
            JDialog prompt = null;
            // Polls up to 100 times at 100 ms, about ten seconds, for the first showing JDialog;
            // if none appears, prompt stays null and the next line throws.
            for (int i = 0; i < 100 && prompt == null; i++) {
                Thread.sleep(100);
                Optional<Window> shown = Arrays.stream(Window.getWindows())
                    .filter(window -> window instanceof JDialog && window.isShowing()).findFirst();
                prompt = (JDialog) shown.orElse(null);
            }
            String title = prompt.getTitle();
            // Closing the dialog without choosing an option makes the JOptionPane call return
            // CLOSED_OPTION.
            prompt.dispose();
            assertEquals(JOptionPane.CLOSED_OPTION, answer.get(10, TimeUnit.SECONDS));
            // The title is read before the dialog is closed; a blank title or one holding U+00BF
            // fails.
            assertFalse(title.isBlank() || title.contains("\u00bf"), title);
        }
    }
}
