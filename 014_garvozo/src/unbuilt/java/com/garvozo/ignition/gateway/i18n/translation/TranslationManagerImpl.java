/*
 * Gateway-side entry point for translations that passes each operation to an InternalTermStore.
 * After applyDiff has stored a diff, it also sends that diff as a notification to designer
 * sessions. setup must run before the other methods, because it prepares the store's tables and
 * its key hashing rule.
 */
package com.garvozo.ignition.gateway.i18n.translation;

import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.i18n.translation.storage.InternalTermStore;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Locale;

import org.apache.log4j.LogManager;

public class TranslationManagerImpl {
    private LoggerEx log;
    private InternalTermStore termStore;
    private GatewayContext context;

    /**
     * Leaves termStore and context null, so only an instance built with a GatewayContext can run
     * setup or any store operation.
     */
    public TranslationManagerImpl() {
        log = new LoggerEx(LogManager.getLogger("Localization.Manager"));
    }

    public TranslationManagerImpl(GatewayContext context) {
        log = new LoggerEx(LogManager.getLogger("Localization.Manager"));
        this.termStore = new InternalTermStore(context);
        this.context = context;
    }

    public void setup() throws Exception {
        termStore.setup();
    }

    public TranslationPackage loadFullPackage() {
        return termStore.loadFullPackage();
    }

    public void addTranslation(String term, String translation, Locale locale) {
        termStore.addTranslation(term, translation, locale);
    }

    public void removeTerm(String term) {
        termStore.removeTerm(term);
    }

    /**
     * The diff is stored before the notification is sent; if storing throws, no notification goes
     * out.
     */
    public void applyDiff(TranslationPackageDiff diff) {
        termStore.applyDiff(diff);
        publishChangeToDesigner(diff);
    }

    /**
     * Sends the diff itself as the payload under the "_l10n_upd_" notification name. Any failure
     * is logged and swallowed, so the changes already stored by applyDiff stay in place.
     */
    protected void publishChangeToDesigner(TranslationPackageDiff diff) {
        try {
            // 2 = designer sessions
            context.getGatewaySessionManager().sendNotification(2, "",
                                                                "_l10n_upd_", diff);
        }
        catch (Exception ex) {
            log.error("Error publishing translation changes.", ex);
        }
    }
}
