/*
 * Stores translation terms in the TranslationTerms table and rebuilds them into a
 * TranslationPackage. Each term has a numeric termId: its null-locale row holds the source text,
 * and its other rows hold translations. keyIdIndex maps the hashRule key of the source text to
 * that id; loadFullPackage fills it and writes update it, under editLock. setup must run first,
 * because it creates the tables, ensures settings row 0 exists and builds hashRule. A locale with
 * no entries is kept by storing a "__notranslation__" marker row.
 */
package com.garvozo.ignition.gateway.i18n.translation.storage;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.i18n.translation.BasicTranslationPackage;
import com.garvozo.ignition.common.i18n.translation.KeyHashRule;
import com.garvozo.ignition.common.i18n.translation.TermKey;
import com.garvozo.ignition.common.i18n.translation.TranslationBundle;
import com.garvozo.ignition.common.i18n.translation.TranslationPackage;
import com.garvozo.ignition.common.i18n.translation.TranslationPackageDiff;
import com.garvozo.ignition.common.i18n.translation.TranslationSettings;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.LogManager;

import fenmevik.dataset.SQuery;

public class InternalTermStore {
    private LoggerEx log;
    private GatewayContext context;

    /**
     * Translations given with a null locale are filed under this locale, and new term ids can only
     * be created through it in addTranslation.
     */
    private Locale baseLocale = Locale.ENGLISH;

    /**
     * Keyed by hashRule.getKey of the source text, so two texts that the rule maps to the same key
     * share one termId. loadFullPackage replaces the whole map, insertTerm adds source rows and
     * removeTerm removes entries.
     */
    private Map<String, Long> keyIdIndex = new HashMap<String, Long>();
    /**
     * Guards keyIdIndex and the write sequences that read ids and then insert rows, so two writers
     * cannot hand out the same id.
     */
    private Object editLock = new Object();

    private TranslationSettings settings;
    /**
     * Rebuilt in setSettings each time the settings change; it is null until setup has run, so any
     * key lookup before then fails.
     */
    private KeyHashRule hashRule;

    public InternalTermStore(GatewayContext context) {
        log = new LoggerEx(LogManager.getLogger("Localization.TranslationStorage"));
        this.context = context;
    }

    /**
     * The schema is updated before a settings record is created. The record with Id 0 is ensured
     * and then read back, so the settings used are the stored ones rather than the fresh defaults.
     */
    public void setup() throws Exception {
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{TranslationTermRecord.META});
        context.getSchemaUpdater().updatePersistentRecords(new RecordMeta[]{TranslationSettingsRecord.META});
        TranslationSettingsRecord transSettingsRec = context.getLocalPersistenceInterface()
                .createNew(TranslationSettingsRecord.META);

        transSettingsRec.setLong(TranslationSettingsRecord.Id, 0L);
        context.getSchemaUpdater().ensureRecordExists(transSettingsRec);
        transSettingsRec = context.getLocalPersistenceInterface().find(TranslationSettingsRecord.META, 0L);

        setSettings(transSettingsRec.getSettings());
        log.debug("Translation storage initialized.");
    }

    public TranslationSettings getSettings() {
        return settings;
    }

    /**
     * Writes the new flags to row 0 and swaps hashRule. Keys already held in keyIdIndex were built
     * with the previous rule and are rebuilt only by the next loadFullPackage.
     */
    public void saveSettings(TranslationSettings settings) {
        TranslationSettingsRecord rec = context.getPersistenceInterface().find(
                TranslationSettingsRecord.META, 0L);

        rec.setFrom(settings);
        context.getPersistenceInterface().save(rec);
        setSettings(settings);
    }

    protected void setSettings(TranslationSettings settings) {
        this.settings = settings;
        this.hashRule = new KeyHashRule(settings.getCaseInsensitive(),
                                        settings.getIgnoreWhitespace(),
                                        settings.getIgnorePunctuation(),
                                        settings.getIgnoreTags());
    }

    /**
     * Reads every row in one query and sorts each row into the source index or a per-locale
     * bundle, both keyed by termId. It then assembles the package and swaps in a freshly built
     * keyIdIndex.
     */
    public TranslationPackage loadFullPackage() {
        long start = System.currentTimeMillis();
        Map<Long, String> index = new HashMap<Long, String>();
        Map<Locale, Map<Long, String>> bundles = new HashMap<Locale, Map<Long, String>>();

        Map<String, Long> newIdIndex = new HashMap<String, Long>();

        List<TranslationTermRecord> records = context.getPersistenceInterface().query(new SQuery<TranslationTermRecord>(TranslationTermRecord.META));

        for (TranslationTermRecord r : records) {
            Locale l = r.getLocale();
            Long id = r.getTermId();
            String val = r.getTextValue();
            // A null locale marks a source row. The marker text is left out of the package index
            // but still gets an id entry.
            if (l == null) {
                if (!"__notranslation__".equals(val)) {
                    index.put(id, val);
                }
                newIdIndex.put(hashRule.getKey(val), id);
            } else {
                Map<Long, String> terms = bundles.get(l);
                if (terms == null) {
                    terms = new HashMap<Long, String>();
                    bundles.put(l, terms);
                }
                // For example, rows (5,"Hello",null) and (5,"Hola","es") give index {5:"Hello"}
                // and bundles {es:{5:"Hola"}}.
                terms.put(id, val);
            }
        }

        BasicTranslationPackage pkg = new BasicTranslationPackage(baseLocale, hashRule);
        pkg.updateIndex(index.values());
        for (Locale l : bundles.keySet()) {
            Map<Long, String> trans = bundles.get(l);
            for (Map.Entry<Long, String> e : trans.entrySet()) {
                // A marker value only registers the locale, so a locale with no translations still
                // exists after a reload.
                if ("__notranslation__".equals(e.getValue())) {
                    pkg.ensureLocaleExists(l);
                } else {
                    String key = index.get(e.getKey());
                    // A translation whose termId has no source row, or only a blank one, is
                    // dropped from the package.
                    if (!StringUtils.isBlank(key)) {
                        pkg.addTranslation(key, l, e.getValue());
                    }
                }
            }
        }

        // The index is replaced in one assignment under the lock, so writers see either the old
        // map or the new one.
        synchronized (editLock) {
            keyIdIndex = newIdIndex;
        }

        log.debugf("Loaded the full translation table in %s", FormatUtil.formatDurationSince(start));
        return pkg;
    }

    /**
     * Removals run first, each in its own session. Then keys are stored before translations within
     * one locked session, so storeEntry finds ids that storeIndex assigned earlier in the same
     * transaction. Exceptions propagate without a commit, after the session is closed.
     */
    public void applyDiff(TranslationPackageDiff diff) {
        log.debugf("Storing translation package diff: %s", diff);
        removeTerms(diff.getRemovedKeys());
        removeLocales(diff.getRemovedLocales());

        synchronized (editLock) {
            PersistenceSession session = null;
            try {
                session = context.getPersistenceInterface().getSession();

                storeIndex(diff.getAvailableKeys(), session);
                storeTranslations(diff, session);

                session.commit();
            }
            finally {
                closeSession(session);
            }
        }
    }

    public void addTranslation(String term, String translation, Locale locale) {
        log.infof("Adding translation for '%s', '%s': '%s'", term, locale, translation);
        synchronized (editLock) {
            if (locale == null) {
                locale = baseLocale;
            }
            PersistenceSession session = null;
            // Looked up before the session opens, under the same lock that the inserts below run
            // in.
            Long id = keyIdIndex.get(hashRule.getKey(term));
            try {
                session = context.getPersistenceInterface().getSession();
                // An unknown term gets a new id only for a base-locale translation, and its source
                // row is written first. For any other locale, the exception thrown here is caught
                // by the handler below and logged, and nothing is stored.
                if (id == null) {
                    if (!baseLocale.equals(locale)) {
                        throw new IllegalArgumentException(String.format("The term provided term does not have a valid index key in the database. Term: '%s'", term));
                    } else {
                        id = getNextId(session);
                        insertTerm(session, id, term, null);
                    }
                }
                // insertTerm first deletes any row for this id and locale, so this call replaces
                // an existing translation.
                insertTerm(session, id, translation, locale.toString());

                session.commit();
            } catch (Exception ex) {
                log.error("Error storing translation.", ex);
            } finally {
                closeSession(session);
            }

        }
    }

    public void removeTerm(String term) {
        removeTerms(Arrays.asList(term));
    }

    /**
     * Deletes every listed term in one session with a single commit; null or empty input returns
     * without opening a session, and close errors are ignored.
     */
    public void removeTerms(Collection<String> terms) {
        if (terms == null || terms.size() == 0) {
            return ;
        }
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            for (String term : terms) {
                removeTerm(term, session);
            }
            session.commit();
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ex) {
                    // swallow it
                }
            }
        }
    }

    /**
     * Deletes every row whose locale column equals l.toString(), marker rows included, in one
     * session.
     */
    public void removeLocales(Collection<Locale> locales) {
        if (locales == null || locales.size() == 0) {
            return ;
        }
        PersistenceSession session = context.getPersistenceInterface().getSession();
        try {
            for (Locale l : locales) {
                session.rawUpdateDB("DELETE FROM " + TranslationTermRecord.META.getTableName() + " WHERE " +
                                        TranslationTermRecord.Locale.getColumnName() + "=?", l.toString());
            }
            session.commit();
        } finally {
            if (session != null) {
                try {
                    session.close();
                } catch (Exception ex) {
                    // swallow it
                }
            }
        }

    }

    /**
     * Takes the id out of keyIdIndex under the lock, then deletes every row with that termId: the
     * source row and all translations. A term with no id only produces the log line.
     */
    protected void removeTerm(String term, PersistenceSession session) {
        log.infof("Removing term \'%s\'", term);
        Long id;
        synchronized (editLock) {
            String hashKey = hashRule.getKey(term);
            id = keyIdIndex.remove(hashKey);
        }

        if (id != null) {
            session.rawUpdateDB("DELETE FROM " + TranslationTermRecord.META.getTableName() + " WHERE " +
                                    TranslationTermRecord.TermId.getColumnName() + "=?", id);

        }
    }

    /**
     * assumes that we are inside a transaciton and that we have the edit lock.
     */
    protected long getNextId(PersistenceSession session) {
        // Returns one more than the largest stored termId. Callers that need several ids increment
        // the value themselves within the same session.
        return TypeUtilities.toLong(session.rawQuerySingle("SELECT MAX(" + TranslationTermRecord.TermId.getColumnName() +
                                                       ") FROM " + TranslationTermRecord.META.getTableName(), false))
                + 1;
    }

    /**
     * assumes that we are inside a transaction and that we have the edit lock.
     */
    protected void storeIndex(Collection<String> terms, PersistenceSession session) {
        // For example, with MAX 7 and terms A (known), B and C, B gets 8 and C gets 9, and
        // insertTerm records both in keyIdIndex; nextId then becomes 11 for the marker row.
        Long nextId = getNextId(session);
        String baseLocStr = baseLocale.toString();
        for (String term : terms) {
            String hashKey = hashRule.getKey(term);
            Long id = keyIdIndex.get(hashKey);
            if (id == null) {
                id = nextId;
                nextId++;
                insertTerm(session, id, term, null);
            }
            // TODO - should we drop and reinsert the sourcetranslation here?
        }
        nextId++;
        // The marker row is inserted only when keyIdIndex has no entry under the literal marker
        // text.
        Long id = keyIdIndex.get("__notranslation__");
        if (id == null) {
            insertTerm(session, nextId, "__notranslation__", null);
        }
    }

    /**
     * assumes that we are inside a transaction and that we have the edit lock.
     */
    protected void storeTranslations(TranslationPackageDiff diff, PersistenceSession session) {
        // A non-empty bundle stores each value under its source term's id. An empty or missing
        // bundle stores a marker row instead, so the locale persists; loadFullPackage turns that
        // row back into ensureLocaleExists.
        for (Locale l : diff.getAvailableLocales()) {
            TranslationBundle b = diff.getBundle(l);
            String localeStr = l.toString();
            if (b != null && b.size() > 0) {
                for (Map.Entry<TermKey, String> e : b.getValues().entrySet()) {
                    storeEntry(e.getKey().getSourceTerm(), e.getValue(), localeStr, session);
                }
            } else {
                storeEntry("__notranslation__",
                           "__notranslation__", localeStr,
                           session);
            }
        }
    }

    /**
     * assumes that we are inside a transaction and that we have the edit lock.
     */
    protected void storeEntry(String key, String value, String locale, PersistenceSession session) {
        // The term must already have an id, from storeIndex or a load; otherwise the entry is
        // skipped with a warning.
        String hashKey = hashRule.getKey(key);
        Long id = keyIdIndex.get(hashKey);
        if (id != null) {
            insertTerm(session, id, value, locale);
        } else {
            log.warnf("Unable to store translation for term '%s', locale: '%s'. The term id could not be found.",
                      key, locale);
        }
    }

    /**
     * SQL text is built on first use from the record metadata and then reused.
     */
    String insertQuery = null;
    String delTermQuery = null;

    protected String getTermInsQuery() {
        if (insertQuery == null) {
            insertQuery = String.format("INSERT INTO %s(%s,%s,%s) values(?,?,?)",
                                        TranslationTermRecord.META.getTableName(),
                                        TranslationTermRecord.TermId.getColumnName(),
                                        TranslationTermRecord.TextValue.getColumnName(),
                                        TranslationTermRecord.Locale.getColumnName());
        }
        return insertQuery;
    }

    protected String getTranslationDeleteQuery() {
        if (delTermQuery == null) {
            delTermQuery = "DELETE FROM " + TranslationTermRecord.META.getTableName() + " WHERE " +
                    TranslationTermRecord.TermId.getColumnName() + "=? AND " +
                    TranslationTermRecord.Locale.getColumnName() + "=?";
        }
        return delTermQuery;
    }

    /**
     * assumes that we are inside a transacion and that we have the edit lock.
     */
    protected void insertTerm(PersistenceSession session, Long termId, String text, String locale) {
        // Deleting first keeps at most one row per termId and locale before the new row is
        // written.
        session.rawUpdateDB(getTranslationDeleteQuery(), termId, locale);
        // Blank text other than the marker stops after the delete, so storing a blank translation
        // removes the existing one.
        if (!"__notranslation__".equals(text)) {
            if (StringUtils.isBlank(text)) {
                return;
            }
        }

        if (locale != null && baseLocale.equals(locale)) {
            if ("__notranslation__".equals(text)) {
                return;
            }
        }


        // The session generates the TransId key; the remaining fields are filled in below.
        TranslationTermRecord newRec = session.createWithGeneratedKey(TranslationTermRecord.META);
        newRec.setLong(TranslationTermRecord.TermId, termId);
        newRec.setString(TranslationTermRecord.TextValue, text);

        if (locale != null) {
            newRec.setString(TranslationTermRecord.Locale, locale);
        } else {
            newRec.setNull(TranslationTermRecord.Locale);
        }

        // Only source rows update keyIdIndex, which lets later storeEntry and addTranslation calls
        // in the same session find the new id.
        if (locale == null) {
            String hashKey = hashRule.getKey(text);
            keyIdIndex.put(hashKey, termId);
        }
    }

    /**
     * Errors from close are swallowed, so they cannot replace an exception already thrown by the
     * work done in the session.
     */
    protected void closeSession(PersistenceSession session) {
        try {
            if (session != null) {
                session.close();
            }
        } catch (Exception ex) {
            // just swallow it, nothing we can do
        }
    }

}
