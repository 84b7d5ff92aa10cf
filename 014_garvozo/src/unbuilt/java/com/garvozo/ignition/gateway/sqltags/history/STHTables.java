package com.garvozo.ignition.gateway.sqltags.history;

/**
 * Table and column names of the tag history tables, along with the queries built from them.
 */
public class STHTables {

    public static final String EXEMPT_SC_NAME = "_exempt_";

    public static class PARTITION_INDEX {
        public static final String TABLE_NAME = "sqlth_partitions";
        public static final String PNAME = "pname"; // partition table name
        public static final String START = "start_time"; // the row in this partition is valid from..
        public static final String END = "end_time"; //                       to..
        public static final String DRV_ID = "drvid"; // what driver/table this partition is for
        public static final String BLOCKSIZE = "blocksize"; //what was the collection rate (block size)
        public static final String FLAGS = "flags"; // further classification for value types

        /**
         * The "$name$" markers are column placeholders resolved elsewhere, presumably by the query
         * cache's quote character. This query finds partitions for one driver that overlap the
         * range, where start <= ? and end >= ?, at exactly one block size, earliest first.
         */
        public static String queryPartitionExactResolution() {
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? and $%s$=? ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID, START, END, BLOCKSIZE, START);
        }

        public static String queryPartitionRawResolution() {
            // A null or 0 block size marks raw, unaggregated partitions.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? and ($%s$ is NULL or $%s$=0) ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID, START, END, BLOCKSIZE, BLOCKSIZE, START);
        }

        public static String queryPartitionWithResolution() {
            // Accepts raw partitions, plus any whose block size is no coarser than the one bound
            // as the fifth parameter.
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? and $%s$>=? and ($%s$ is NULL or $%s$<=?) ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID, START, END, BLOCKSIZE, BLOCKSIZE, START);
        }

        public static String queryOldPartitions(){
            // Returns the partitions of one driver whose end time is at or before the cutoff,
            // oldest first, for example ones that are due for deletion.
            return String.format("SELECT $%s$, $%s$, $%s$,$%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<=? ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,END, START);
        }

        public static String queryPreviousPartitions(){
            // Sorted by end time, descending, so the first row is the partition nearest before the
            // given start.
            return String.format("SELECT $%s$, $%s$, $%s$,$%s$, $%s$ FROM %s WHERE $%s$=? and $%s$<? and ($%s$ is NULL or $%s$<=?) ORDER BY $%s$ DESC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,START,BLOCKSIZE,BLOCKSIZE, END);
        }

        public static String queryRecentPartitions(){
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$=? ORDER BY $%s$ DESC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,BLOCKSIZE, START);
        }

        public static String queryNextPartitionExactResolution(){
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$>=? and $%s$=? ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,START, BLOCKSIZE, START);
        }

        public static String queryNextPartitionRaw(){
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$>=? and ($%s$ is NULL or $%s$=0) ORDER BY $%s$ ASC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,START,BLOCKSIZE,BLOCKSIZE, START);
        }

        public static String queryDeleteOldPartition(){
            // Only removes the index row for the partition. The partition table itself is not
            // dropped here.
            return String.format("DELETE FROM %s WHERE $%s$=? and $%s$=?", TABLE_NAME, DRV_ID, PNAME);
        }

        public static String queryCreatePartition(){
            // FLAGS is not among the inserted columns, so new rows take the column's default
            // value.
            return String.format("INSERT INTO %s($%s$, $%s$, $%s$, $%s$, $%s$) VALUES(?,?,?,?,?)",
                    TABLE_NAME, PNAME, DRV_ID, START, END, BLOCKSIZE);
        }

        public static String queryClosePartition(){
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=? and $%s$=? and $%s$=?",
                    TABLE_NAME, END, PNAME, DRV_ID,END);
        }

        public static String queryPartitionByName(){
            return String.format("SELECT $%s$, $%s$, $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? and $%s$=? ORDER BY $%s$ DESC",
                    PNAME, START, END, BLOCKSIZE, FLAGS, TABLE_NAME, DRV_ID,PNAME, START);
        }
    }

    public static class TAGVALUES {
        public static final String TAGID = "tagid";
        public static final String INTVALUE = "intvalue";
        public static final String FLOATVALUE = "floatvalue";
        public static final String STRINGVALUE = "stringvalue";
        public static final String DATEVALUE = "datevalue";
        public static final String QUALITY = "dataintegrity";
        public static final String TIMESTAMP = "t_stamp";
        public static final String VALUE_TYPE = "vtype";

        public static String queryReadSeedValue(){
            // The "%s" arguments put literal "%s" tokens back into the result. The caller must
            // format twice, first with the table name and then with the comma list of tag id
            // placeholders. For example, with 3 ids the list becomes "?,?,?".
            return String.format("SELECT $%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$ FROM %s WHERE $%s$ IN (%s) and $%s$<? ORDER BY $%s$ DESC",
                    TAGID,INTVALUE,FLOATVALUE,STRINGVALUE,DATEVALUE,TIMESTAMP,QUALITY,"%s",TAGID,"%s",TIMESTAMP,TIMESTAMP);
        }

        public static String queryReadPostValue(){
            return String.format("SELECT $%s$,$%s$,$%s$,$%s$,$%s$,$%s$,$%s$ FROM %s WHERE $%s$ IN (%s) and $%s$>? ORDER BY $%s$ ASC",
                    TAGID,INTVALUE,FLOATVALUE,STRINGVALUE,DATEVALUE,TIMESTAMP,QUALITY,"%s",TAGID,"%s",TIMESTAMP,TIMESTAMP);
        }
    }

    /*
     * Used to manage records for the drivers that we get data from. Can exist as multiple systems and we
     * should manage the name/id lookup here as well.
     */
    public static class DRIVERS {
        public static final String TABLE_NAME = "sqlth_drv";
        public static final String DRV_ID = "id"; //internal id that we map a driver to
        public static final String SYS_NAME = "name"; // driver's system name
        public static final String PROV_NAME = "provider"; // name of the driver's provider

        public static String queryDRVIDForName() {

            StringBuilder s = new StringBuilder();

            s.append("SELECT $").append(DRV_ID).append("$ FROM ");

            s.append(TABLE_NAME).append(" WHERE ");

            s.append("$").append(SYS_NAME).append("$=?");

            return s.toString();

        }

        public static String queryProviders_v2() {
            return String.format("SELECT $%s$, $%s$, $%s$ FROM %s ORDER BY $%s$ ASC", DRV_ID, SYS_NAME, PROV_NAME, TABLE_NAME, SYS_NAME);
        }

        public static String queryProviders_v1() {
            return String.format("SELECT $%s$, $%s$ FROM %s ORDER BY $%s$ ASC", DRV_ID, SYS_NAME, TABLE_NAME, SYS_NAME);
        }

        public static String queryProvidersForSystem_v2() {
            return String.format("SELECT $%s$, $%s$, $%s$ FROM %s WHERE $%s$=? ORDER BY $%s$ ASC", DRV_ID, SYS_NAME, PROV_NAME, TABLE_NAME, SYS_NAME, PROV_NAME);
        }

        public static String queryProvidersForSystem_v1() {
            // The version 1 table has no provider column, so only the id is selected.
            return String.format("SELECT $%s$ FROM %s WHERE $%s$=?", DRV_ID, TABLE_NAME, SYS_NAME);
        }

        public static String queryInsert() {
            // Writes the provider column, so it needs a version 2 table.
            return String.format("INSERT INTO %s($%s$, $%s$) VALUES(?, ?)", TABLE_NAME, SYS_NAME, PROV_NAME);
        }

        public static String queryUpdate() {
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?", TABLE_NAME, SYS_NAME, SYS_NAME);
        }
    }

    /*
     * Used to manage records for the storage configurations. Can exist as multiple systems and we
     * should manage the lookup here as well.
     */
    public static class SCINFO {
        public static final String TABLE_NAME = "sqlth_scinfo";
        public static final String SC_ID = "id"; //internal id of the storage configuration
        public static final String SC_NAME = "scname"; // storage configuration name
        public static final String DRV_ID = "drvid"; // id of the driver

        public static String querySCIDForName() {

            StringBuilder s = new StringBuilder();

            s.append("SELECT $").append(SC_ID).append("$ FROM ");

            s.append(TABLE_NAME).append(" WHERE ");

            s.append("$").append(SC_NAME).append("$=? AND ");

            s.append("$").append(DRV_ID).append("$=?");

            return s.toString();

        }

        //need to pass the number of drivers ids that we are going to snag
        public static String querySCIDForDriverIds(int driverIds) {

            StringBuilder s = new StringBuilder();

            s.append("SELECT $").append(SC_ID).append("$ FROM ");

            s.append(TABLE_NAME).append(" WHERE ");

            s.append("$").append(SC_NAME).append("$=? AND (");

            for (int i = 0; i < driverIds; i++) {

                s.append("$").append(DRV_ID).append("$=? OR ");

            }

            // drop the trailing " OR "
            s.setLength(s.length() - 4);

            s.append(")");

            return s.toString();

        }

        public static String queryInsert() {
            return String.format("INSERT INTO %s($%s$,$%s$) VALUES(?,?)", TABLE_NAME, SC_NAME, DRV_ID);
        }
    }

    /*
     * Records the time ranges during which a storage configuration ran at a given rate.
     */
    public static class SCE {
        public static final String TABLE_NAME = "sqlth_sce";
        public static final String SC_ID = "scid"; // id of the storage configuration
        public static final String START = "start_time"; // when the database went to this rate
        public static final String END = "end_time"; // when this rate stopped being applied
        public static final String RATE = "rate"; // the rate applied

        public static String queryUpdateEndTime() {
            // The parameters are the new end, the storage configuration id, the rate, and a time
            // that must fall inside the current range, with start <= t and end >= t.
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=? and $%s$=? and $%s$<=? and $%s$>=?",
                    TABLE_NAME, END, SC_ID, RATE, START, END);
        }

        public static String queryGetCountSCToUpdate() {
            // Uses the same filter as queryUpdateEndTime. It counts the rows that update would
            // touch.
            return String.format("SELECT count(*) FROM %s WHERE $%s$=? and $%s$=? and $%s$<=? and $%s$>=?",
                    TABLE_NAME, SC_ID, RATE, START, END);
        }

        // Delete all historical records from the sce table in a system prior to an end date.
        public static String queryDeleteOldAllDrivers() {
            // Applies to every storage configuration, not just one.
            return String.format("DELETE FROM %s WHERE $%s$<?", TABLE_NAME, END);
        }

        public static String queryInsertExec() {
            return String.format("INSERT INTO %s($%s$,$%s$,$%s$,$%s$) VALUES(?,?,?,?)",
                    TABLE_NAME, SC_ID, START, END, RATE);
        }
    }

    /*
     * For getting the list of enabled tags.
     */
    public static class TAGRECORD {
        public static final String TABLE_NAME = "sqlth_te"; // the tag records level
        public static final String ID = "id"; // internal id of tag
        public static final String TAGPATH = "tagpath"; // tag path
        public static final String DATATYPE = "datatype"; //long/float etc..
        public static final String SC_ID = "scid"; // id of storage configuration
        public static final String QUERY_MODE = "querymode";
        /**
         * A null retired value and a 0 both mean the tag is active. Every active tag query checks
         * for both.
         */
        public static final String RETIRED = "retired"; // when the tag was retired, null or 0 if active
        public static final String CREATED = "created"; // creation time of record

        public static String queryGetTagInfoForSCID() {
            return String.format("SELECT $%s$,$%s$ FROM %s WHERE $%s$=? and $%s$=? and $%s$=?", ID, QUERY_MODE, TABLE_NAME, TAGPATH, SC_ID, DATATYPE);
        }


        public static String queryGetActiveTags() {
            // The left join keeps tags that have no matching storage configuration row. For those
            // tags the driver id column is null.
            return String.format("SELECT a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,a.$%s$,b.$%s$ FROM %s a left join %s b on a.$%s$=b.$%s$ WHERE a.$%s$ is null or a.$%s$=0", ID, TAGPATH, DATATYPE, SC_ID, QUERY_MODE, CREATED, SCINFO.DRV_ID, TABLE_NAME, STHTables.SCINFO.TABLE_NAME, SC_ID, STHTables.SCINFO.SC_ID, RETIRED, RETIRED);
        }

        public static String queryRetireTag() {
            return String.format("UPDATE %s SET $%s$=? WHERE $%s$=?", TABLE_NAME, RETIRED, ID);
        }

        public static String queryInsTag() {
            return String.format("INSERT INTO %s($%s$,$%s$,$%s$,$%s$,$%s$,$%s$) VALUES(?,?,?,?,?,?)", TABLE_NAME, TAGPATH, SC_ID, DATATYPE, QUERY_MODE, CREATED, RETIRED);
        }

        // for selecting all paths and drivers for tags in the tag records table, retired or not
        public static String queryAllTags() {
            // The select order is path, then driver id. DatasourceTagLister reads them by column
            // index 0 and 1.
            return String.format("SELECT a.$%s$, b.$%s$ FROM %s a left join %s b on b.$%s$=a.$%s$",
                    TAGPATH, SCINFO.DRV_ID, TABLE_NAME, SCINFO.TABLE_NAME, SCINFO.SC_ID, SC_ID);
        }

        // for selecting all paths and drivers for tags in the tag records table that are not retired
        public static String queryNonRetiredTags() {
            // Because of the left join, a tag without a storage configuration row comes back with
            // a null driver, and DatasourceTagLister skips it.
            return String.format("SELECT a.$%s$, b.$%s$ FROM %s a left join %s b on b.$%s$=a.$%s$ WHERE a.$%s$ is null OR a.$%s$=0",
                    TAGPATH, SCINFO.DRV_ID, TABLE_NAME, SCINFO.TABLE_NAME, SCINFO.SC_ID, SC_ID, RETIRED, RETIRED);
        }
    }


}
