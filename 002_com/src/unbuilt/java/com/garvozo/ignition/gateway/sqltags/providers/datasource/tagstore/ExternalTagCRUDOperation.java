/*
 * Supplies the SQL for creating tags in a generic database. It builds batched INSERT statements
 * for tags, tag properties, permissions, alarms and alarm properties, binds each row's parameters,
 * and then recovers the ids the database assigned. init must run before any query is fetched,
 * because it creates the QueryCache from the datasource's column quote character. Tag ids are
 * found by reading rows whose configchange is still null and matching them on lowercase path plus
 * name. Alarm ids are found by reading rows above the previous maximum id and matching them on
 * owner, name and override path.
 */
package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.Dataset;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.datasource.Datasource;
import com.garvozo.ignition.gateway.datasource.SRConnection;
import com.garvozo.ignition.gateway.util.Multikey;
import com.garvozo.ignition.gateway.util.QueryCache;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * A subclass of tag crud operation for use by generic db stores.
 */
public class ExternalTagCRUDOperation extends TagCRUDOperation {
    QueryCache qc;
    /**
     * Filled by insertTagDefinitions and returned by getIdsForInsertedTags. It stays null until a
     * tag insert has run.
     */
    List<ItemIdPair<Tag>> newTagIds;
    /**
     * Maps scan class name to id. It is looked up with lowercased names, so only lowercase keys
     * can match.
     */
    Map<String, Integer> scanClassCache;

    /**
     * Replaced with a new list on each insertAlarmDefinitions call and null before the first one.
     */
    List<ItemIdPair<AlarmDetails>> lastInsertedAlarmIds;

    public ExternalTagCRUDOperation(SRConnection conn, Map<String, Integer> scanClassCache) {
        super(conn);
        this.scanClassCache = scanClassCache;
    }

    @Override
    public void init() throws Exception {
        super.init();
        Datasource ds = ((SRConnection) getConnection()).getParentDatasource();
        // With no parent datasource, the cache is given a null quote character.
        qc = new QueryCache(ds == null ? null : ds.getTranslator().getColumnQuoteChar());
    }

    protected String getQuery(String key, String rawQuery) {
        return qc.getQuery(key, rawQuery);
    }

    @Override
    protected BatchStatement createTagInsertStatement() throws SQLException {
        // Fourteen placeholders plus a literal null for configchange. That null is what
        // getIdsForNewTags later uses to find the rows just inserted.
        String insQuery = getQuery("tag_ins","INSERT INTO sqlt_core($name$, $path$, $drivername$, $tagtype$, $datatype$, $enabled$, $accessrights$, $scanclass$, "+
                "$intvalue$, $floatvalue$, $stringvalue$, $datevalue$, $dataintegrity$, $deleted$, $configchange$) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?, null)");

        PreparedStatement ps = getConnection().prepareStatement(insQuery);
        return new BatchStatement(ps);
    }

    @Override
    protected BatchStatement createTagPropInsertStatement() throws SQLException {
        String insQuery = getQuery("ins_tagmeta","INSERT INTO sqlt_meta($tagid$,$name$,$intval$,$stringval$,$floatval$,$datatype$,$path$,$iscustom$) VALUES(?,?,?,?,?,?,?,?)");
        PreparedStatement ps = getConnection().prepareStatement(insQuery);
        return new BatchStatement(ps);
    }

    @Override
    protected BatchStatement createPermissionsInsertStatement() throws SQLException {
        String query = getQuery("INS_PERMS", "INSERT INTO sqlt_perm($tagid$,$rolename$,$accessrights$,$path$) VALUES(?,?,?,?)");
        PreparedStatement ps = getConnection().prepareStatement(query);
        return new BatchStatement(ps);
    }

    @Override
    protected BatchStatement createAlarmDefinitionInsertStatement() throws Exception {
        String query = getQuery("INS_ALARM", "INSERT INTO sqlt_alarm($tagid$,$name$,$path$) VALUES(?,?,?)");
        PreparedStatement ps = getConnection().prepareStatement(query);
        return new BatchStatement(ps);
    }

    @Override
    protected BatchStatement createAlarmPropInsertStatement() throws Exception {
        // Uses its own cache key, separate from the alarm definition insert, so each statement
        // gets its own SQL.
        String query = getQuery("INS_ALARM_META", "INSERT INTO sqlt_alarm_meta($alarmid$,$name$,$intval$,$stringval$,$floatval$) VALUES(?,?,?,?,?)");
        PreparedStatement ps = getConnection().prepareStatement(query);
        return new BatchStatement(ps);
    }

    @Override
    protected void addTagToInsertStatement(BatchStatement stmt, TagDetails tag) throws Exception {
        int j = 1;
        Tag t = tag.getTag();
        TagValue v = t.getValue();

        stmt.getStatement().setString(j++, t.getName());
        stmt.getStatement().setString(j++, tag.getPathAsString());
        stmt.getStatement().setString(j++, (String) t.getAttribute(TagProp.DriverName).getValue());
        stmt.getStatement().setInt(j++, t.getType().getIntValue());
        // A tag without a data type is stored with Int4's code.
        stmt.getStatement().setInt(j++, t.getDataType() == null ? DataType.Int4.getIntValue() : t.getDataType().getIntValue());
        stmt.getStatement().setInt(j++, t.isEnabled() ? 1 : 0);
        stmt.getStatement().setInt(j++, t.getAccessRights().getIntValue());

        // scanclass needs to attempt to resolve to an auto-incremented id (if it exists);
        String sc = (String) t.getAttribute(TagProp.ScanClass).getValue();
        // A blank or unknown scan class name binds 0. For example, scan class "Default" with no
        // cache entry for "default" stores 0.
        Integer scid = StringUtils.isBlank(sc) ? null : scanClassCache.get(sc.toLowerCase());
        stmt.getStatement().setInt(j++, scid == null ? 0 : scid);

        // Folders and untyped tags leave all four value columns null. For a typed tag, the switch
        // fills only the column matching its type class.
        if (t.getDataType() == null || t.getType() == TagType.Folder) {
            stmt.getStatement().setNull(j++, Types.BIGINT);
            stmt.getStatement().setNull(j++, Types.DOUBLE);
            stmt.getStatement().setNull(j++, Types.VARCHAR);
            stmt.getStatement().setNull(j++, Types.TIMESTAMP);
        } else {
            switch (t.getDataType().getTypeClass()) {
                case Integer:
                    stmt.getStatement().setLong(j++, TypeUtilities.toLong(v.getValue()));
                    stmt.getStatement().setNull(j++, Types.DOUBLE);
                    stmt.getStatement().setNull(j++, Types.VARCHAR);
                    stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                    break;
                case Float:
                    stmt.getStatement().setNull(j++, Types.BIGINT);
                    stmt.getStatement().setDouble(j++, TypeUtilities.toDouble(v.getValue()));
                    stmt.getStatement().setNull(j++, Types.VARCHAR);
                    stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                    break;
                case String:
                    stmt.getStatement().setNull(j++, Types.BIGINT);
                    stmt.getStatement().setNull(j++, Types.DOUBLE);
                    stmt.getStatement().setString(j++, TypeUtilities.toStr(v.getValue()));
                    stmt.getStatement().setNull(j++, Types.TIMESTAMP);
                    break;
                case DateTime:
                    stmt.getStatement().setNull(j++, Types.BIGINT);
                    stmt.getStatement().setNull(j++, Types.DOUBLE);
                    stmt.getStatement().setNull(j++, Types.VARCHAR);
                    stmt.getStatement().setTimestamp(j++, new Timestamp(TypeUtilities.toDate(v.getValue()).getTime()));
            }
        }

        // The last two parameters are the quality code and a deleted flag of 0. execute then
        // queues the row in the batch.
        stmt.getStatement().setInt(j++, DataQuality.getQualityFor(v.getQuality()).getIntValue());
        stmt.getStatement().setInt(j++, 0);
        stmt.execute();

    }

    /**
     * Keys are built the same way as in insertTagDefinitions: the path gets a trailing slash if it
     * lacks one, then the name is appended and the whole key is lowercased. Path "Folder/A" with
     * name "T1" gives "folder/a/t1", and a blank path gives just "t1". Rows with a null id are
     * skipped.
     */
    protected Map<String, Long> getIdsForNewTags() throws SQLException {
        String query = getQuery("SEL_NEW_IDS", "SELECT $id$, $path$, $name$ FROM sqlt_core WHERE $configchange$ is null");
        Dataset newTags = ((SRConnection) getConnection()).runQuery(query);

        Map<String, Long> idMap = new HashMap<String, Long>();
        for (int i = 0; i < newTags.getRowCount(); i++) {
            Long id = TypeUtilities.toLong(newTags.getValueAt(i, 0));
            String path = (String) newTags.getValueAt(i, 1);
            String name = (String) newTags.getValueAt(i, 2);

            if (id != null)
                idMap.put(((StringUtils.isBlank(path) ? "" : path.endsWith("/") ? path : path + "/") + name).toLowerCase(), id);
        }

        return idMap;
    }

    Long maxAlarmId = null;

    @Override
    protected void insertAlarmDefinitions(List<AlarmDetails> alarms) throws Exception {
        lastInsertedAlarmIds = new ArrayList<ItemIdPair<AlarmDetails>>();
        // The highest alarm id before the insert marks where the new rows begin. An empty table
        // gives null, which becomes 0 in the follow-up query.
        maxAlarmId = TypeUtilities.toLong(((SRConnection) getConnection()).runScalarQuery(getQuery("SEL_MAX_ALARMID", "SELECT max($id$) FROM sqlt_alarm")));

        super.insertAlarmDefinitions(alarms);

        String query = getQuery("SEL_NEW_ALARM_IDS", "SELECT $id$,$tagid$,$name$,$path$ FROM sqlt_alarm WHERE $id$>?");

        Map<Multikey, Long> newIds = new HashMap<Multikey, Long>();

        Dataset res = ((SRConnection) getConnection()).runPrepQuery(query, maxAlarmId == null ? 0 : maxAlarmId);
        for (int row = 0; row < res.getRowCount(); row++) {
            int col = 0;
            Long id = TypeUtilities.toLong(res.getValueAt(row, col++));
            Long tagId = TypeUtilities.toLong(res.getValueAt(row, col++));
            String name = TypeUtilities.toStr(res.getValueAt(row, col++));
            String path = TypeUtilities.toStr(res.getValueAt(row, col++));

            // Name and path are lowercased, with missing values as empty strings, so these keys
            // match the ones built from each AlarmDetails below.
            newIds.put(new Multikey(tagId, name == null ? "" : name.toLowerCase(), path == null ? "" : path.toLowerCase()), id);
        }

        for (AlarmDetails a : alarms) {
            Long id = newIds.get(new Multikey(a.getOwnerId(), a.getAlarm().getName().toLowerCase(), a.getOverridePath() == null ? "" : a.getOverridePath().toLowerCase()));
            // Alarms whose row was not found are left out, so this list can be shorter than
            // alarms.
            if (id != null) {
                lastInsertedAlarmIds.add(new ItemIdPair<AlarmDetails>(id, a));
            }
        }
    }

    @Override
    protected void addAlarmDefinitionToInsertStatement(BatchStatement stmt, AlarmDetails alarm) throws Exception {
        int j = 1;
        stmt.getStatement().setLong(j++, alarm.getOwnerId());
        stmt.getStatement().setString(j++, alarm.getAlarm().getName());
        // An absent override path is stored as an empty string, which matches how the id lookup
        // keys on it.
        stmt.getStatement().setString(j++, alarm.getOverridePath() == null ? "" : alarm.getOverridePath());
        stmt.execute();
    }

    @Override
    protected void insertTagDefinitions(List<TagDetails> tags) throws Exception {
        super.insertTagDefinitions(tags);
        Map<String, Long> ids = getIdsForNewTags();

        newTagIds = new ArrayList<ItemIdPair<Tag>>();
        for (TagDetails t : tags) {
            String path = t.getPathAsString();
            String key = ((StringUtils.isBlank(path) ? "" : path.endsWith("/") ? path : path + "/") + t.getTag().getName()).toLowerCase();
            // A tag whose key has no matching row still gets a pair, with a null id. The pairs
            // keep the order of tags.
            newTagIds.add(new ItemIdPair<Tag>(ids.get(key), t.getTag()));
        }
    }

    @Override
    protected List<ItemIdPair<AlarmDetails>> getIdsForInsertedAlarms() {
        return lastInsertedAlarmIds;
    }

    @Override
    protected List<ItemIdPair<Tag>> getIdsForInsertedTags() {
        return newTagIds;
    }
}
