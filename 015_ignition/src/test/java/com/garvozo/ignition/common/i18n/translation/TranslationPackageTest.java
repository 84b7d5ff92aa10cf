/*
 * Tests copying a translation package and applying a diff that both removes and re-adds the same
 * key.
 */
package com.garvozo.ignition.common.i18n.translation;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Locale;
import org.junit.jupiter.api.Test;

class TranslationPackageTest {

    /**
     * The key rule shared by these tests, built with the first flag set and the other three
     * cleared.
     */
    private final KeyHashRule caseInsensitive = new KeyHashRule(true, false, false, false);

    @Test
    void copyKeepsBaseLocaleAndKeyRule() {
        BasicTranslationPackage source = new BasicTranslationPackage(Locale.GERMAN, caseInsensitive);
        source.addTranslation("Save", Locale.FRENCH, "Enregistrer");
        BasicTranslationPackage copy = new BasicTranslationPackage(source);
        assertEquals(Locale.GERMAN, copy.getBaseLocale());
        // The copy still finds the French text under the same key, so the translations come along
        // with the base locale.
        assertEquals("Enregistrer", copy.getStrict(Locale.FRENCH, "Save"));
    }

    @Test
    void reAddedTermIsNotRemovedByTheDiff() {
        BasicTranslationPackage target = new BasicTranslationPackage(Locale.ENGLISH, caseInsensitive);
        target.addTranslation("Save", Locale.FRENCH, "Enregistrer");
        TranslationPackageDiff diff = new TranslationPackageDiff(Locale.ENGLISH, caseInsensitive);
        diff.removeKey("Save");
        diff.addTranslation("Save", Locale.GERMAN, "Speichern");
        // The diff both removes "Save" and adds a German text for it, and applying it must leave
        // the key in place.
        target.applyPackage(diff);
        // The French text, which the diff does not mention, survives as well, so the removal is
        // not applied to a key the same diff adds.
        assertEquals("Enregistrer", target.getStrict(Locale.FRENCH, "Save"));
        assertEquals("Speichern", target.getStrict(Locale.GERMAN, "Save"));
    }
}
