/*
 * Holds the gateway's translation terms and four matching flags in one singleton resource, read
 * and written through a handler built from TranslationSettingsResource.META. setup starts that
 * handler. getSettings and loadFullPackage turn the current resource into a settings object or a
 * full translation package. saveSettings and applyDiff each build a new resource from the current
 * one, push it, and wait at most one minute for the update. saveSettings keeps the stored terms
 * and only logs failures, while applyDiff keeps the flags and rethrows failures as PushException.
 */
package com.garvozo.ignition.gateway.i18n.translation.storage;

import com.garvozo.ignition.common.i18n.translation.TermKey;
import com.garvozo.ignition.common.i18n.translation.TranslationBundle;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.resourcecollection.PushException;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.config.SingletonResourceHandler;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class InternalTermStore {

    private final LoggerEx log = LoggerEx.newBuilder().build("Localization.TranslationStorage");

    /**
     * Source of the stored resource; each method calls getResource again instead of caching the
     * value here.
     */
    private final SingletonResourceHandler<TranslationSettingsResource> settingsHandler;


    public InternalTermStore(GatewayContext context) {
        settingsHandler = new SingletonResourceHandler<>(context, TranslationSettingsResource.META);
    }

    public void setup() throws Exception {
        settingsHandler.startup();
        log.debug("Translation storage initialized.");
    }

    public TranslationSettings getSettings() {
        var resource = settingsHandler.getResource();

        return new TranslationSettings(
            resource.caseInsensitive(),
            resource.ignoreWhitespace(),
            resource.ignorePunctuation(),
            resource.ignoreTags()
        );
    }

    /**
     * Saves the given settings. Note that this <b>does not</b> retroactively apply
     * the settings to the stored translation data. It just updates the settings.
     */
    public void saveSettings(TranslationSettings settings) {
        try {

            /*
             * Re-read to get the most recently added terms
             */
            var updated = new TranslationSettingsResource(
                settings.getCaseInsensitive(),
                settings.getIgnoreWhitespace(),
                settings.getIgnorePunctuation(),
                settings.getIgnoreTags(),
                settingsHandler.getResource().terms()
            );

            // Blocks until the push completes. Any failure is logged by the catches below and the
            // method returns normally, so callers can't tell that the save failed.
            settingsHandler
                .updateResource(updated)
                .get(1, TimeUnit.MINUTES);

        } catch (PushException e) {
            log.error("Error saving translation settings.", e);
        } catch (ExecutionException e) {
            log.errorf("Unexpected error saving translation settings.", e.getCause());
        } catch (InterruptedException e) {
            // Sets the interrupt flag again, because catching the exception cleared it, so code
            // further up the stack still sees the interruption.
            Thread.currentThread().interrupt();
            log.errorf("Interrupted while saving translation settings.", e);
        } catch (TimeoutException e) {
            log.errorf("Failed to update translation settings within 60 seconds", e);
        }
    }

    public TranslationPackage loadFullPackage() {
        return settingsHandler.getResource().toTranslationPackage();
    }


    public void applyDiff(TranslationPackageDiff diff) throws PushException {
        log.debugf("Storing translation package diff: %s", diff);

        var existingResource = settingsHandler.getResource();

        // Shallow copy of the outer map, so the stored resource's own map is left unchanged.
        var updatedTerms = new HashMap<>(existingResource.terms());

        /*
         * Locales are easy - they're just removed directly
         */
        for (Locale removedLocale : diff.getRemovedLocales()) {
            updatedTerms.remove(removedLocale);
        }

        /*
         * For each locale, update the terms with diff contents for that locale
         */
        for (var localeMapEntry : updatedTerms.entrySet()) {
            // Copying each inner map lets the puts and removes below work on a map this method
            // owns, leaving the resource the handler still holds untouched.
            Map<String, String> terms = new HashMap<>(localeMapEntry.getValue());

            /*
              Terms are added as null values only if absent, so an existing
              translation for a term is never overwritten here.
             */
            for (TermKey termKey : diff.getIndex().values()) {
                terms.putIfAbsent(termKey.getSourceTerm(), null);
            }

            for (String removedKey : diff.getRemovedKeys()) {
                terms.remove(removedKey);
            }
            for (var removedTranslation : diff.getRemovedTranslations()) {
                // Only remove the translation if it applies to the current locale
                if (removedTranslation.locale().equals(localeMapEntry.getKey())) {
                    terms.remove(removedTranslation.translation());
                }
            }
            localeMapEntry.setValue(terms);
        }

        /*
         * Add all the new entries in, re-bundling the translations by locale
         */
        for (Locale locale : diff.getAvailableLocales()) {

            Map<String, String> terms = updatedTerms.computeIfAbsent(locale, k -> new HashMap<>());

            TranslationBundle bundle = diff.getBundle(locale);
            // A locale with no bundle still keeps an entry, which is empty if the locale is new.
            if (bundle != null) {
                bundle.getValues().forEach((key, value) ->
                    terms.put(key.getSourceTerm(), value)
                );
            }
        }

        try {
            // withTerms keeps the current flags, so only the terms change. Failures while waiting
            // on the push are rethrown as PushException with the cause kept.
            settingsHandler
                .updateResource(existingResource.withTerms(updatedTerms))
                .get(1, TimeUnit.MINUTES);
        } catch (ExecutionException e) {
            throw new PushException("Unexpected error applying translation package changes", e.getCause());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PushException("Interrupted while applying translation package changes", e);
        } catch (TimeoutException e) {
            throw new PushException("Timed out while applying translation package changes", e);
        }
    }
}
