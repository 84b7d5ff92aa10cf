/*
 * Checks that a diagnostics panel keeps the result for its latest selection when an older fetch
 * finishes later. Proxies of the designer context and tag manager answer only getTagManager and
 * getDiagnosticsAsync and throw on anything else, and each fetch is an uncompleted future kept per
 * path, so the test decides when and in what order results arrive.
 */
package com.garvozo.ignition.designer.tags.editing;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.common.DiagnosticsSample;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class TagDiagnosticsPanelTest {

    @Test
    void aFetchForTheEarlierTagDoesNotReplaceTheSelectedTagsDiagnostics() throws Exception {
        TagPath first = TagPathParser.parse("[default]Pump1");
        TagPath second = TagPathParser.parse("[default]Pump2");
        Map<TagPath, CompletableFuture<TagDiagnostics>> fetches = new ConcurrentHashMap<>();
        // computeIfAbsent hands back the same future for repeated requests of one path, so the
        // test completes exactly the future the panel holds.
        ClientTagManager tags = proxy(ClientTagManager.class, (method, args) -> {
            if (method.equals("getDiagnosticsAsync")) {
                return fetches.computeIfAbsent((TagPath) args[0], p -> new CompletableFuture<>());
            }
            throw new UnsupportedOperationException(method);
        });
        DesignerContext context = proxy(DesignerContext.class, (method, args) -> {
            if (method.equals("getTagManager")) {
                return tags;
            }
            throw new UnsupportedOperationException(method);
        });
        TagDiagnosticsPanel[] panel = new TagDiagnosticsPanel[1];
        // Both paths are selected on the event thread before any future completes, so both fetches
        // are pending at once.
        SwingUtilities.invokeAndWait(() -> {
            panel[0] = new TagDiagnosticsPanel(context);
            panel[0].setCurrentPath(first);
            panel[0].setCurrentPath(second);
        });

        DiagnosticsSample secondSample = DiagnosticsSample.newSample();
        secondSample.addInfo("Owner", "Pump2");
        // Pump2's one-entry result arrives first and Pump1's two-entry result after it; a panel
        // that took the last result would show two rows.
        fetches.get(second).complete(new TagDiagnostics(second, secondSample));
        DiagnosticsSample firstSample = DiagnosticsSample.newSample();
        firstSample.addInfo("Owner", "Pump1");
        firstSample.addInfo("Scans", 3);
        fetches.get(first).complete(new TagDiagnostics(first, firstSample));
        // Drains the event queue so any update the completions queued runs before the row count is
        // read.
        SwingUtilities.invokeAndWait(() -> { });

        int[] rows = new int[1];
        SwingUtilities.invokeAndWait(() -> rows[0] = panel[0].diagTable.getRowCount());
        assertEquals(1, rows[0]);
    }

    interface Handler {
        Object handle(String method, Object[] args) throws Exception;
    }

    private static <T> T proxy(Class<T> type, Handler handler) {
        return type.cast(Proxy.newProxyInstance(TagDiagnosticsPanelTest.class.getClassLoader(), new Class<?>[]{type},
            (p, m, a) -> handler.handle(m.getName(), a)));
    }
}
