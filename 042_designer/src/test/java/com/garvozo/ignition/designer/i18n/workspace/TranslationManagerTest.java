package com.garvozo.ignition.designer.i18n.workspace;

import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.designer.i18n.DesignerLocalizationManager;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.docking.DefaultDockingManager;
import org.junit.jupiter.api.Test;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * Tools > Translation Manager: the manager opens in the floating window where the designer's layout
 * puts it, and a term's row opens its translation editor.
 */
class TranslationManagerTest {

    @Test
    void opensShownInItsFloatingWindow() throws Exception {
        // Skipped without a display.
        assumeFalse(GraphicsEnvironment.isHeadless(), "the manager's panels need a display");
        JFrame window = new JFrame();
        List<Throwable> uncaught = new ArrayList<>();
        // Collects exceptions from every thread, the event thread included. It is reset in finally
        // so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        try {
            DefaultDockingManager docking = new DefaultDockingManager(window, window.getContentPane());
            TranslationManager manager = new TranslationManager(docking);
            // built on the designer's startup thread, while the event thread runs what it has queued
            manager.setDesignerContext((DesignerContext) Proxy.newProxyInstance(DesignerContext.class.getClassLoader(),
                new Class<?>[]{DesignerContext.class}, (proxy, method, args) -> {
                    // Blocks the calling thread until the event thread has run what is queued.
                    // Calls already on the event thread are not blocked, since invokeAndWait
                    // cannot be called from it.
                    if (!SwingUtilities.isEventDispatchThread()) {
                        SwingUtilities.invokeAndWait(() -> { });
                    }
                    // Only the localization manager is answered; every other call returns null.
                    return method.getName().equals("getLocalizationManager") ? DesignerLocalizationManager.get() : null;
                }));
            docking.addFrame(manager);
            // as the designer's layout floats it (IgnitionDesigner.setFloat)
            manager.setInitMode(-1);
            manager.setUndockedBounds(new Rectangle(200, 200, 800, 450));
            manager.open();
            // Runs everything queued so far, so showing and any uncaught errors are settled before
            // the asserts.
            SwingUtilities.invokeAndWait(() -> { });
            assertTrue(manager.isShowing());
            assertEquals(List.of(), uncaught);
            // the project's languages are the table's columns
            assertEquals(List.of(Locale.ENGLISH), manager.transTable.getDisplayedLocales());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(null);
            window.dispose();
        }
    }

    @Test
    void aTermsRowOpensItsTranslationEditor() {
        assumeFalse(GraphicsEnvironment.isHeadless(), "the manager's panels need a display");
        BasicTranslationPackage translations = new BasicTranslationPackage();
        translations.addTerm("Start Pump");
        List<String> edited = new ArrayList<>();
        // Records each term whose panel is built, while keeping the default panel.
        HierarchialTranslationTable terms = new HierarchialTranslationTable() {
            @Override
            protected Component updateAndGetTranslationPanel(String term) {
                edited.add(term);
                return super.updateAndGetTranslationPanel(term);
            }
        };
        // One term, so moveNext has exactly one row to reach.
        terms.setCurrentPackage(translations, true);
        // the editor's Next selects the row and expands it, as a double-click or the Right arrow does
        terms.moveNext();
        assertEquals(List.of("Start Pump"), edited);
    }
}
