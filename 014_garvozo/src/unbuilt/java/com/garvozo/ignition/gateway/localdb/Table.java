/*
 * Models the part of a table's schema that matters here (columns, primary key, foreign keys,
 * sequences, index and unique flags), built either from record metadata as the desired schema or
 * from live JDBC metadata as the current one. Comparing a desired Table with an existing one
 * produces ALTER statements in two phases. Phase 1 adds or drops columns, and phase 2 adds keys,
 * sequences and indexes that may depend on those columns, so phase 1 must run first. A table that
 * does not yet exist gets getTableCreateDDL followed by getConstraintDDL.
 */
package com.garvozo.ignition.gateway.localdb;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.gateway.localdb.persistence.HSQLDBDriver;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import fenmevik.dataset.SFieldMeta;
import fenmevik.dataset.SFieldReference;
import fenmevik.dataset.SFieldScalar;
import fenmevik.dataset.SGeneratorMode;
import fenmevik.dataset.SRecordInstance;
import fenmevik.dataset.SRecordMeta;

/**
 * Represents a subset of the DDL associated with a table.
 *
 */
public class Table {
	// -- [ SUB-CLASSES ] ----------------------------------------------

	private static class Column {
		/**
		 * Upper-cased name; equals compares only this, ignoring case, so list diffs treat a column
		 * with a changed type or default as the same column.
		 */
		String name;

		/**
		 * Upper-cased type text, from a field override, the driver mapping, or JDBC TYPE_NAME.
		 */
		String            sqlType;
		boolean           notNull      = false;
		/**
		 * For a table read from the database, set only when an index named <TABLE>_<COL>_IDX
		 * exists.
		 */
		boolean           indexed      = false; // are we supposed to be indexed?
		boolean		   unique       = false;
		/**
		 * Literal SQL text placed verbatim after DEFAULT; null means no DEFAULT clause.
		 */
		String            defaultValue = null;

		/**
		 * Used when reading database metadata; indexed and unique stay false until findColumns
		 * scans the indexes.
		 */
		Column(String name, String sqlType, boolean notNull, String defaultValue) {
			this.name = name;
			this.sqlType = sqlType;
			this.notNull = notNull;
			this.defaultValue = defaultValue;
		}

		Column(SFieldScalar field) {
			this.name = field.getColumnName().toUpperCase();
			// A field's explicit SQL type wins over the driver's type mapping.
			if(field.sqlDataTypeOverride != null) {
				this.sqlType = field.sqlDataTypeOverride.toUpperCase();
			} else {
				this.sqlType = HSQLDBDriver.getColumnTypeSQL(field).toUpperCase();
			}
			// Primary key fields are NOT NULL even when not marked mandatory.
			this.notNull = field.isPrimary() || field.isMandatory();

			Object val = field.getUserProperty(PersistentRecord.DEFAULT_VALUE);
			// byte[] defaults are skipped, so such columns get no DEFAULT clause.
			if(val != null && !(val instanceof byte[]) ) {
				// Strings and VARCHAR fields are quoted: a default of abc becomes 'abc'.
				if(val instanceof String || field.javaSqlType() == Types.VARCHAR) {
					this.defaultValue = "'" + val.toString() + "'";
				} else if(val.getClass().isEnum()) {
					this.defaultValue = "'" + ((Enum)val).name() + "'";
				} else {
					// Any other value is written unquoted, as TypeUtilities renders it.
					this.defaultValue = TypeUtilities.toString(val);
				}
			}

			// A missing or non-Boolean property counts as false.
			this.indexed = Boolean.TRUE.equals(field.getUserProperty(PersistentRecord.INDEXED));
			this.unique = Boolean.TRUE.equals(field.getUserProperty(PersistentRecord.UNIQUE));
		}

		/**
		 * Appends the DDL representing this column to the provided StringBuilder.
		 */
		StringBuilder genDDL(StringBuilder sb) {
			// Order is name, type, default, NOT NULL; a mandatory VARCHAR(50) column N with
			// default 'x' gives "N" VARCHAR(50) DEFAULT 'x' NOT NULL.
			sb.append("\"").append(name).append("\" "); // name
			sb.append(sqlType);
			if(defaultValue != null) {
				sb.append(" DEFAULT ");
				sb.append(defaultValue);
			}

			if(notNull) {
				sb.append(" NOT NULL");
			}
			return sb;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			genDDL(sb);
			return sb.toString();
		}

		@Override
		public boolean equals(Object o) {
			if(this == o) return true;
			if(o instanceof Column) {
				return this.name.equalsIgnoreCase(((Column)o).name);
			}
			return false;
		}
	}

	/**
	 * Primary key as a constraint name plus its column names.
	 */
	private static class PrimaryKey {
		String         constraintName;
		List<String>   columns;

		PrimaryKey(String constraintName, List<String> columns) {
			this.constraintName = constraintName;
			this.columns = columns;
		}

		PrimaryKey(SRecordMeta<? extends SRecordInstance> meta) {
			// Named PK_<TABLE>; an empty column list means the record has no key and no constraint
			// is emitted.
			constraintName = "PK_" + meta.getTableName().toUpperCase();
			columns = new ArrayList<String>();
			for(SFieldScalar fld : meta.getPrimaryKeys()) {
				columns.add(fld.getColumnName().toUpperCase());
			}
		}

		/**
		 * Two columns A and B in PK_T give CONSTRAINT "PK_T" PRIMARY KEY ("A", "B").
		 */
		StringBuilder genDDL(StringBuilder sb) {
			sb.append("CONSTRAINT \"").append(constraintName).append("\" PRIMARY KEY (");
			for(int i = 0; i < columns.size(); i++) {
				sb.append("\"").append(columns.get(i)).append("\"");
				if(i < columns.size()-1) {
					sb.append(", ");
				}
			}
			return sb.append(")");
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			genDDL(sb);
			return sb.toString();
		}

		@Override
		public boolean equals(Object o) {
			// Compares column sets both ways, so order and constraint name are ignored; strings
			// must match exactly.
			if(o instanceof PrimaryKey) {
				List<String> theirColumns = ((PrimaryKey)o).columns;

				return this.columns.containsAll(theirColumns) &&
					theirColumns.containsAll(this.columns);
			}
			return false;
		}
	}

	/**
	 * Foreign key to one remote table, made of ordered column pairs.
	 */
	private static class ForeignKey {
		String      constraintName;
		String      remoteTableName;
		List<FKPair> pairs = new ArrayList<FKPair>();

		ForeignKey(String constraintName, String remoteTableName) {
			this.constraintName = constraintName;
			this.remoteTableName = remoteTableName;
		}

		ForeignKey(SFieldReference<?> fldRef) {
			// Named FK_<TABLE>_<FIELD>, so two reference fields on one record get distinct names.
			this.constraintName = "FK_" + fldRef.getRecordMeta().getTableName().toUpperCase() + "_" + fldRef.getFieldName().toUpperCase();
			this.remoteTableName = fldRef.getReferencedRecordMeta().getTableName().toUpperCase();

			for(SFieldScalar fk : fldRef.getForeignKeyMetas()) {
				// Each local column is paired with the referenced primary key column; seq is the
				// list position, keeping field order.
				SFieldScalar pk = fldRef.getPrimaryKeyForForegnKey(fk);
				pairs.add(new FKPair(fk.getColumnName().toUpperCase(), pk.getColumnName().toUpperCase(), pairs.size()));
			}
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof ForeignKey) {
				ForeignKey other = (ForeignKey)o;
				// Constraint names are ignored, but List.equals makes pair order significant,
				// which is why pairs read from the database are sorted by KEY_SEQ.
				return this.remoteTableName.equalsIgnoreCase(other.remoteTableName) &&
					this.pairs.equals(other.pairs);
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			genDDL(sb);
			return sb.toString();
		}

		StringBuilder genDDL(StringBuilder sb) {
			sb.append("CONSTRAINT \"").append(constraintName).append("\" FOREIGN KEY (");
			for(int i = 0; i < pairs.size(); i++) {
				sb.append("\"").append(pairs.get(i).fkCol).append("\"");
				if(i < pairs.size()-1) {
					sb.append(", ");
				}
			}

			// Local column A referencing remote column ID gives CONSTRAINT "FK_T_F" FOREIGN KEY
			// ("A") REFERENCES "R" ("ID").
			sb.append(") REFERENCES \"").append(remoteTableName).append("\" (");
			for(int i = 0; i < pairs.size(); i++) {
				sb.append("\"").append(pairs.get(i).pkCol).append("\"");
				if(i < pairs.size()-1) {
					sb.append(", ");
				}
			}
			sb.append(")");
			return sb;
		}
	}

	/**
	 * One local-to-remote column pair; seq orders pairs inside a composite key.
	 */
	private static class FKPair implements Comparable<FKPair> {
		String fkCol;
		String pkCol;
		int    seq;

		FKPair(String fkCol, String pkCol, int seq) {
			this.fkCol = fkCol;
			this.pkCol = pkCol;
			this.seq = seq;
		}

		/**
		 * Orders by seq alone, used by Collections.sort in findForeignKeys.
		 */
		public int compareTo(FKPair o) {
			return (seq > o.seq ? 1 : (seq < o.seq ? -1 : 0));
		}

		@Override
		public boolean equals(Object o) {
			if(o instanceof FKPair) {
				FKPair other = (FKPair)o;
				// Matches on both column names ignoring case; seq is not compared.
				return this.fkCol.equalsIgnoreCase(other.fkCol) && this.pkCol.equalsIgnoreCase(other.pkCol);
			}
			return false;
		}
	}

	// -- [ Data ] ------------------------------------------------

	boolean          tableExists = false;

	/**
	 * Always upper-cased by both constructors.
	 */
	String           name;
	List<Column>     columns     = new ArrayList<Column>();
	/**
	 * Null for a read table with no primary key.
	 */
	PrimaryKey       pk;
	List<ForeignKey> fks         = new ArrayList<ForeignKey>();
	/**
	 * Sequence names; desired ones come from sequence-generated fields.
	 */
	List<String>     sequences   = new ArrayList<String>();


	public boolean tableExists() { return tableExists; }

	/**
	 * Builds the desired schema from the record metadata.
	 */
	public Table(SRecordMeta<? extends SRecordInstance> meta) {
		this.name = meta.getTableName().toUpperCase();
		this.pk = new PrimaryKey(meta);

		for(SFieldMeta fld : meta.getFieldMetas()) {
			// Reference fields become foreign keys; every other field is cast to SFieldScalar and
			// becomes a column.
			if(!(fld instanceof SFieldReference)) {
				SFieldScalar scalar = (SFieldScalar)fld;
				columns.add(new Column(scalar));
				if(scalar.getGeneratorMode() == SGeneratorMode.SSEQUENCE) {
					// The first generator parameter holds the sequence name.
					this.sequences.add(((String)scalar.getGeneratorParameter()[0]).toUpperCase());
				}
			}
			else {
				fks.add(new ForeignKey((SFieldReference)fld));
			}
		}
	}

	// -- [ Table Viewer ] ------------------------------------------------


	public Table(String tableName, DataSource db) throws SQLException {
		// Upper-cased so names match the form used by the metadata-built Table.
		tableName = tableName.toUpperCase();
		name = tableName;
		// open a connection
		Connection con=null;


		try{

			con = db.getConnection();

			DatabaseMetaData metadata = con.getMetaData();

			// If the table is absent, columns and fks stay empty, sequences empty and pk null.
			if(findTable(tableName, metadata)) {
				this.tableExists = true;
				columns = findColumns(tableName, metadata);
				pk = findPrimaryKey(tableName, metadata);
				fks = findForeignKeys(tableName, metadata);
				// Sequences are queried through a separate DBInterface on the data source, not
				// this connection.
				this.sequences = findSequences(tableName, new DatasourceDBInterface(db));
			} else {
				this.tableExists = false;
			}

		}finally{
			// Close failures are swallowed so an exception from the body is the one that
			// propagates.
			if(con!=null)try{con.close();}catch(SQLException e){}
		}
	}

	/**
	 * Treats sequences named with the table name followed by an underscore as the table's,
	 * matching the LIKE pattern <TABLE>_%.
	 */
	private List<String> findSequences(String tableName, DBInterface db) throws SQLException {
		List<String> seqs = new ArrayList<String>();

		List<List<Object>> results =
		db.runPrepQuery("SELECT SEQUENCE_NAME FROM INFORMATION_SCHEMA.SYSTEM_SEQUENCES WHERE SEQUENCE_NAME LIKE ?",
						new Object[] {tableName + "_%"});
		for(List<Object> row : results) {
			seqs.add((String)row.get(0));
		}
		return seqs;
	}

	private boolean findTable(String tableName, DatabaseMetaData metadata) throws SQLException {
		ResultSet rs = null;
		try {
			// Only the PUBLIC schema is searched; any matching row means the table exists.
			rs = metadata.getTables(null, "PUBLIC", tableName, null);
			if(!rs.next()) return false;
			return true;
		} finally {
			if(rs != null) try {rs.close();} catch(SQLException e){}
		}
	}

	/**
	 * Case-insensitive lookup used by getPhase2AlterDDL to pair desired and existing columns.
	 */
	private Column findColumn(String name) {
		for(Column col : columns) {
			if(col.name.equalsIgnoreCase(name)) {
				return col;
			}
		}
		return null;
	}

	private List<Column> findColumns(String tableName, DatabaseMetaData metadata) throws SQLException {
		List<Column> cols = new ArrayList<Column>();
		ResultSet rs = null;
		try
		{
			rs = metadata.getColumns(null, "PUBLIC", tableName, null);
			while(rs.next()) {
				String colName = rs.getString("COLUMN_NAME").toUpperCase();
				String typeName = rs.getString("TYPE_NAME").toUpperCase();
				// Only an explicit "NO" means NOT NULL; "YES" or an empty value means nullable.
				boolean notNull = "NO".equals(rs.getString("IS_NULLABLE"));
				String defaultValue = rs.getString("COLUMN_DEF");


				cols.add(new Column(colName, typeName, notNull, defaultValue));
			}

			// unique=false asks for all indexes, not only unique ones.
			rs = metadata.getIndexInfo(null, "PUBLIC", tableName, false, true);

			while(rs.next()) {
				// Index rows whose column is not among those just read are skipped.
				Column col = find(cols, rs.getString("COLUMN_NAME"));
				if(col == null) continue;
				// Only the naming convention used by the DDL generators marks a column as indexed,
				// so other indexes on it are ignored.
				String desiredIndexName = (tableName + "_" + col.name + "_IDX").toUpperCase();
				String indexName = rs.getString("INDEX_NAME");
				if(indexName.toUpperCase().equals(desiredIndexName)) col.indexed = true;

				// Any unique index listed for a column marks it as unique.
				if(!rs.getBoolean("NON_UNIQUE")) col.unique = true;
			}
		} finally {
			if(rs != null) try {rs.close();} catch(SQLException e) {}
		}
		return cols;
	}

	/**
	 * Matches by lower-casing both sides; null list or name gives null.
	 */
	private Column find(List<Column> cols, String colName) {
		if(cols == null || colName == null) return null;
		colName = colName.toLowerCase();

		for(Column c : cols) {
			if(c.name != null && c.name.toLowerCase().equals(colName)) {
				return c;
			}
		}

		return null;
	}

	private PrimaryKey findPrimaryKey(String tableName, DatabaseMetaData metadata) throws SQLException {
		ResultSet rs = null;
		try
		{
			rs = metadata.getPrimaryKeys(null, "PUBLIC", tableName);
			List<String> cols = new ArrayList<String>();
			String pkName = null;
			while(rs.next()) {
				// Every row of one key carries the same PK_NAME; with no rows it stays null and no
				// key is returned.
				pkName = rs.getString("PK_NAME");
				cols.add(rs.getString("COLUMN_NAME"));
			}

			if(pkName == null) return null;
			return new PrimaryKey(pkName, cols);
		} finally {
			if(rs != null) try {rs.close();} catch(SQLException e) {}
		}
	}

	private List<ForeignKey> findForeignKeys(String tableName, DatabaseMetaData metadata) throws SQLException {
		// Rows are grouped by FK_NAME so each composite key becomes one ForeignKey.
		Map<String, ForeignKey> map = new HashMap<String, ForeignKey>();
		ResultSet rs = null;
		try
		{
			rs = metadata.getImportedKeys(null, "PUBLIC", tableName);

			while(rs.next()) {
				String fkName = rs.getString("FK_NAME");
				if(!map.containsKey(fkName)) {
					map.put(fkName, new ForeignKey(fkName, rs.getString("PKTABLE_NAME")));
				}
				// KEY_SEQ is kept so the pairs can be sorted afterwards.
				map.get(fkName).pairs.add(new FKPair(rs.getString("FKCOLUMN_NAME"),
													 rs.getString("PKCOLUMN_NAME"),
													 rs.getInt("KEY_SEQ")));
			}
		} finally {
			if(rs != null) try {rs.close();} catch(SQLException e) {}
		}

		// now, for each element, sorts its key pairs by sequence number, then adds to
		// array and return it

		for(ForeignKey fk : map.values()) {
			// Sorting restores key column order, which ForeignKey.equals depends on.
			Collections.sort(fk.pairs);
		}

		return new ArrayList<ForeignKey>(map.values());
	}

	// convenience
	public String getTableName() {return name;}

	/**
	 * Lists column drops and adds needed to turn existing into this table; run and commit these
	 * before getPhase2AlterDDL.
	 */
	public List<String> getPhase1AlterDDL(Table existing) {
		List<String> cmds = new ArrayList<String>();

		// OK, here we need to generate any DDL necessary to add columns that are new.  We'll
		// have to do them one at a time, and then we'll go in and generate DDL for constraints
		// only after all the columns on this table have been created

		// figure out the differences between the two GLOBALLY.
		List<Column> toRemove = new ArrayList<Column>(existing.columns);
		// removeAll relies on Column.equals, so only columns differing by name are dropped or
		// added.
		toRemove.removeAll(this.columns);
		List<Column> toAdd    = new ArrayList<Column>(this.columns);
		toAdd.removeAll(existing.columns);

		// generate the DDl for them

		String alter = "ALTER TABLE \"" + existing.name.toUpperCase() + "\" ";

		for(Column c : toRemove) {
			cmds.add(alter + "DROP COLUMN \"" + c.name.toUpperCase() + "\"");
		}
		for(Column c : toAdd) {
			cmds.add(alter + "ADD COLUMN " + c.toString());
		}

		return cmds;
	}

	/**
	 * Lists primary key, sequence, foreign key, index and unique changes; assumes phase 1 has
	 * already created any new columns.
	 */
	public List<String> getPhase2AlterDDL(Table existing) {
		List<String> cmds = new ArrayList<String>();

		String alter = "ALTER TABLE \"" + existing.name.toUpperCase() + "\" ";

		// see if we need to create the primary key
		if(!pk.equals(existing.pk)) {
			if(existing.pk != null) {
				cmds.add(alter + "DROP CONSTRAINT \"" + existing.pk.constraintName + "\"");
			}
			// An empty desired key only drops the old one.
			if(pk.columns.size() > 0) {
				cmds.add(alter + "ADD " + pk.toString());
			}
		}

		// now create any sequences we need
		List<String> seqsToAdd = new ArrayList<String>(sequences);
		// Sequence names are compared exactly; sequences are only created here, never dropped.
		seqsToAdd.removeAll(existing.sequences);
		for(String s : seqsToAdd) {
			cmds.add("CREATE SEQUENCE " + s);
		}

		List<ForeignKey> toRemove = new ArrayList<ForeignKey>(existing.fks);
		// Foreign keys match by remote table and column pairs, so a renamed but otherwise equal
		// key is left alone.
		toRemove.removeAll(fks);
		List<ForeignKey> toAdd    = new ArrayList<ForeignKey>(fks);
		toAdd.removeAll(existing.fks);

		// Drops come before adds so a key with changed columns is replaced.
		for(ForeignKey fk : toRemove) {
			cmds.add(alter + "DROP CONSTRAINT \"" + fk.constraintName.toUpperCase() + "\"");
		}
		for(ForeignKey fk : toAdd) {
			cmds.add(alter + "ADD " + fk.toString());
		}

		// for columns, we need to see if any need indexing, and if we need to drop any indexes

		for(Column thisCol : columns) {
			// Null when the column is new in phase 1.
			Column thatCol = existing.findColumn(thisCol.name);
			String indexName = (this.name + "_" + thisCol.name + "_IDX").toUpperCase();

			// Indexes use the same <TABLE>_<COL>_IDX name that findColumns recognises, so reruns
			// don't duplicate them.
			if(thisCol.indexed && (thatCol == null || !thatCol.indexed)) {
				cmds.add("CREATE INDEX " + indexName + " ON " + this.name + " (" + thisCol.name + ")");
			} else
				if(!thisCol.indexed && thatCol != null && thatCol.indexed) {
				cmds.add("DROP INDEX " + indexName + " IF EXISTS");
			}

			// Unique constraints are only added here.
			if(thisCol.unique && (thatCol == null || !thatCol.unique)) {
				cmds.add(alter + "ADD UNIQUE (" + thisCol.name + ")");
			}
		}

		return cmds;
	}

	/**
	 * Builds a CREATE CACHED TABLE statement holding columns and the primary key; foreign keys,
	 * sequences and indexes come from getConstraintDDL.
	 */
	public String getTableCreateDDL() {
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE CACHED TABLE \"").append(name).append("\" (\n");

		for(int i = 0; i < columns.size(); i++) {
			sb.append("  ");
			columns.get(i).genDDL(sb);
			sb.append(",\n");
		}

		if(pk.columns.size() > 0) {
			sb.append("  ");
			pk.genDDL(sb);
			sb.append(",\n");
		}
		// Removes the trailing ",\n" after the last entry before closing the parenthesis.
		sb.delete(sb.length()-2, sb.length());
		sb.append("\n)");

		return sb.toString();
	}

	/**
	 * Statements to run after getTableCreateDDL; foreign keys need their referenced tables to
	 * exist first.
	 */
	public List<String> getConstraintDDL() {
		List<String> commands = new ArrayList<String>();

		for(int i = 0; i < fks.size(); i++) {
			StringBuilder sb = new StringBuilder();
			sb.append("ALTER TABLE \"").append(name).append("\"").append(" ADD ");
			fks.get(i).genDDL(sb);
			commands.add(sb.toString());
		}
		for(String s : sequences) {
			commands.add("CREATE SEQUENCE " + s);
		}
		// now let's loop through our indexes
		for(Column thisCol : columns) {
			String indexName = (this.name + "_" + thisCol.name + "_IDX").toUpperCase();

			if(thisCol.indexed) {
				commands.add("CREATE INDEX " + indexName + " ON " + this.name + " (" + thisCol.name + ")");
			}

			if(thisCol.unique) {
				commands.add("ALTER TABLE \"" + name + "\" ADD UNIQUE (" + thisCol.name + ")");
			}
		}

		return commands;
	}
}
