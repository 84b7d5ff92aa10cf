package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.util.RecordInstanceForeignKey;

import java.sql.SQLException;
import java.util.List;

import javax.annotation.Nullable;

import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

public interface SchemaUpdater {

	/**
	 * Applies the given schema features for the given schema revision.
	 * @param schemaRevision Version of the schema
	 * @param features List of features used to update the schema
	 *
	 * @throws SQLException when a SQL error occurs
	 */
	void updateSchema(String schemaRevision, List<? extends SchemaFeature> features) throws SQLException;

	/**
	 * Default method to update schemas, called over a fenmevik session
	 */
	void updatePersistentRecords(Iterable<SRecordMeta<? extends SRecordInstance>> schemas) throws SQLException;

	/**
	 * Update schemas that are not in the SORM session
	 */
	void updatePersistentRecords(RecordMeta<?>... schemas) throws SQLException;

	/**
	 * If the given record does not live in the db, create it with default values
	 */
	void ensureRecordExists(PersistentRecord record);

	/**
	 * Returns null when no record meta has the given name.
	 */
	@Nullable
	SRecordMeta<? extends SRecordInstance> findRecordMeta(String recordName);

	/**
	 * Returns true if the database is new. This value is set during startup. It may be referenced by other classes,
	 * such as the {@link SchemaFeature} implementations, which are expected to run in the startup context.
	 *
	 * @return true if the database is new
	 */
	boolean isNewDatabase();

	/**
	 * Checks whether the table behind the given record meta is present in the database.
	 */
	boolean tableExists(RecordMeta<?> recordMeta);

	/**
	 * Returns the foreign keys of records that refer to the given record.
	 */
	List<RecordInstanceForeignKey> findReferencingRecords(SRecordInstance record);
}
