/*
 * Builds one core translation settings resource from the legacy term and settings tables, unless
 * such a resource already exists. Term rows without a locale give the key text for a term id, and
 * rows with a locale give that locale's translation for the id. The two are joined into a map from
 * locale to key to translation. The legacy settings flags are copied across, and the result is
 * returned as a single create operation together with the legacy table names.
 */
package com.garvozo.ignition.gateway.config.migration;

import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.resourcecollection.ChangeOperation;
import com.garvozo.ignition.common.resourcecollection.LastModification;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.i18n.translation.storage.TranslationSettingsRecord;
import com.garvozo.ignition.gateway.i18n.translation.storage.TranslationSettingsResource;
import com.garvozo.ignition.gateway.i18n.translation.storage.TranslationTermRecord;
import com.garvozo.ignition.gateway.localdb.persistence.PersistenceSession;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jspecify.annotations.NonNull;

import fenmevik.dataset.SQuery;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public class TranslationMigrator implements IdbMigrationStrategy {

	private final LoggerEx log = LoggerEx.newBuilder().build(TranslationMigrator.class);

	@Override
	public MigrationResult migrate(MigrationContext context) throws MigrationException {
		// Timestamp for the load phase; it is reset later to time the encoding phase separately.
		long start = System.currentTimeMillis();

		// We only need to transform the data if there isn't already a translation settings resource.
		if (context.getConfigurationManager().getSingletonResource(TranslationSettingsResource.TYPE).isPresent()) {
			log.info("Translation settings already migrated, skipping.");
			// return no change operations if there's already an existing resource.
			return new MigrationResult(List.of(), getTableNames());
		}

		// output maps locale to key text to translation, index maps term id to key text, and
		// bundles maps locale to term id to translation.
		Map<Locale, Map<String, String>> output = new HashMap<>();
		Map<Long, String> index = new HashMap<>();
		Map<Locale, Map<Long, String>> bundles = new HashMap<>();

		PersistenceSession session = context.getPersistenceSession();
		List<TranslationTermRecord> records = session.query(new SQuery<>(TranslationTermRecord.META));
		for (TranslationTermRecord r : records) {
			Locale l = r.getLocale();
			Long id = r.getTermId();
			String val = r.getTextValue();

			if (l == null) {
				// this marker value means "no mapping" and is skipped
				if (!"__notranslation__".equals(val)) {
					// keep all raw values so we can expand all locales later
					index.put(id, val);
				}
			} else {
				// Rows are grouped by locale; a later row with the same locale and id replaces the
				// earlier one.
				Map<Long, String> terms = bundles.computeIfAbsent(l, k -> new HashMap<>());
				terms.put(id, val);
			}
		}

		// Every key is seeded with null first so each locale lists all keys, then translations
		// overwrite them; with index {1 Hello, 2 Bye} and a fr bundle {1 Bonjour}, fr becomes
		// {Hello Bonjour, Bye null}. A locale appears only if it has at least one row.
		for (Map.Entry<Locale, Map<Long, String>> localeToBundle : bundles.entrySet()) {
			Map<String, String> translations = output.computeIfAbsent(localeToBundle.getKey(), i -> new HashMap<>());
			for (String key : index.values()) {
				translations.put(key, null);
			}

			for (Map.Entry<Long, String> idToTermKey : localeToBundle.getValue().entrySet()) {
				// An id with no key row gives null here, and isBlank treats null, empty and
				// whitespace keys as blank, so those translations are dropped.
				String key = index.get(idToTermKey.getKey());
				if (!StringUtils.isBlank(key)) {
					translations.put(key, idToTermKey.getValue());
				}
			}
		}

		// Note: the full translation table is held in memory here.
		log.infof("Loaded the full translation table in %s", FormatUtil.formatDurationSince(start));
		start = System.currentTimeMillis();

		ResourceBuilder builder = Resource.newBuilder()
			.setResourceCollectionName("core")
			.setResourcePath(TranslationSettingsResource.TYPE.rootPath());
		// The settings row is looked up by id 0 and may be null.
		TranslationSettingsRecord settingsRecord = session.find(TranslationSettingsRecord.META, 0L);
		// Carry over the legacy settings flags, each false when there is no settings record.
		TranslationSettingsResource settingsResource = new TranslationSettingsResource(
			settingsRecord != null && settingsRecord.isCaseInsensative(),
			settingsRecord != null && settingsRecord.ignoreWhiteSpace(),
			settingsRecord != null && settingsRecord.ignorePunctuation(),
			settingsRecord != null && settingsRecord.ignoreTags(),
			output
		);

		TranslationSettingsResource.META.getCodec().encode(settingsResource, builder);
		// Stamped with the 8.3-migration modification before being wrapped as the only create
		// operation.
		Resource updated = LastModification.update(builder.build(), "8.3-migration");
		ChangeOperation.CreateResourceOperation createOp = ChangeOperation.newCreateOp(updated);

		log.infof("Migrated translation table to new format in %s", FormatUtil.formatDurationSince(start));

		return new MigrationResult(List.of(createOp), getTableNames());
	}

	@Override
	public List<String> getTableNames() {
		// Returned on both the skip path and the migrate path.
		return List.of(
			TranslationSettingsRecord.META.getTableName(),
			TranslationTermRecord.META.getTableName(),
			// legacy table with no META, listed by name
			"REGIONSETTINGS"
		);
	}

	@Override
	public List<SRecordMeta<? extends SRecordInstance>> getRecordMetas() {
		return List.of(
			TranslationSettingsRecord.META,
			TranslationTermRecord.META
		);
	}

	@Override
	public @NonNull String getStrategyName() {
		return "Translations Migrator";
	}
}
