/*
 * Writes tag and alarm definitions for one provider into the internal database tables, drawing
 * each primary key from a sequence query before the row is inserted. init prepares the two
 * sequence statements after the base init, and commitAndClose closes them before the base commit,
 * so init must run before any insert. The base class's insert routines call back into the
 * statement factories and the add-to-statement methods defined here. Each tag added is recorded in
 * retList as a store object, with member tags attached to their owner's object, and in newTagIds.
 * Both newTagIds and newAlarmIds are reset at the start of each insert batch. getResultList
 * exposes the collected top-level store objects.
 */
package com.garvozo.ignition.gateway.sqltags.tagproviders.internal;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.ComplexTagStoreObject;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.MemberConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfig;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagStoreObject;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.BatchStatement;
import com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore.TagCRUDOperation;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagAlarmRecord;
import com.garvozo.ignition.gateway.sqltags.tagproviders.internal.config.TagRecord;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A CRUD operation for the internal tag store
 *
 */
public class InternalTagCRUDOperation extends TagCRUDOperation { 

    /**
     * Only non-member tags become keys here; member tags are reachable only as children of their
     * owner's entry.
     */
    Map<Long, TagStoreObject<TagConfig>> retList = new HashMap<Long, TagStoreObject<TagConfig>>(); //key is the tag ID    		    	
    /**
     * Id and tag pairs from the current insertTagDefinitions batch, exposed to the base class
     * through getIdsForInsertedTags.
     */
    List<ItemIdPair<Tag>> newTagIds = new ArrayList<ItemIdPair<Tag>>();
    List<ItemIdPair<AlarmDetails>> newAlarmIds = new ArrayList<ItemIdPair<AlarmDetails>>();
    /**
     * Prepared in init; these stay null if init recorded a failure.
     */
    PreparedStatement tagSeqStmt = null;
    PreparedStatement alarmSeqStmt = null;
    
    private Long providerId;
    
    /**
     * Constructor.
     * 
     * @param conn the connection used for doing the CRUD
     * @param providerId the Long ID of the provider this operation is targeting
     */
    public InternalTagCRUDOperation(Connection conn, Long providerId) {
        super(conn);
        this.providerId = providerId;
    }

    @Override
    public void init() throws Exception {
        super.init();
        try {
            // Each query asks the database for the next value of the sequence tied to the record's
            // id column.
            tagSeqStmt = getConnection().prepareStatement(
                    "SELECT NEXT VALUE FOR " + TagRecord.Id.getSeqName() + " FROM DUAL");
            alarmSeqStmt = getConnection().prepareStatement(
                    "SELECT NEXT VALUE FOR " + TagAlarmRecord.Id.getSeqName() + " FROM DUAL");
        } catch (Exception e) {
            // The exception is recorded through setFailure rather than thrown, so init returns
            // normally.
            setFailure(e);
        }
    }
    
    @Override
    public void commitAndClose() {
       // Closing happens before the base commit, while the connection is still open.
       DBUtilities.close(tagSeqStmt);
       DBUtilities.close(alarmSeqStmt);
       super.commitAndClose();
    }

    public List<TagStoreObject<TagConfig>> getResultList() {
        // The values are copied into a new list, so changing it does not touch retList; the order
        // follows the HashMap and is unspecified.
        return new ArrayList<TagStoreObject<TagConfig>>(retList.values());
    }
        
	protected BatchStatement createTagInsertStatement() throws SQLException {
        // The ten placeholders follow the column order that addTagToInsertStatement fills,
        // starting with the generated id.
        PreparedStatement ps = getConnection().prepareStatement(
        		"INSERT INTO SQLTAG(SQLTAG_ID,ProviderId,OwnerId,Name,Path,Enabled,TagType," +
        			"DataType,AccessRights,Scanclass) VALUES(?,?,?,?,?,?,?,?,?,?)");
        return new BatchStatement(ps);
    }
	
    protected BatchStatement createTagPropInsertStatement() throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(
   		     "INSERT INTO SQLTAGPROP(TAGID,NAME,INTVAL,STRVAL,DOUBLEVAL,DataType,Path,IsCustom) " +
   		     "VALUES(?,?,?,?,?,?,?,?)");
        return new BatchStatement(ps);
    }

    protected BatchStatement createPermissionsInsertStatement() throws SQLException {
        PreparedStatement ps = getConnection().prepareStatement(
    		  "INSERT INTO TAGPERMISSIONRECORD(TAGID,ROLENAME,HASRWACCESS,Path) " +
    		  "VALUES(?,?,?,?)");
        return new BatchStatement(ps);
    }
    
    protected BatchStatement createAlarmDefinitionInsertStatement() throws Exception {
        PreparedStatement ps = getConnection().prepareStatement(
        		"INSERT INTO SQLTAGALARMS(ALARMID,TAGID,NAME,PATH) VALUES(?,?,?,?)");
        return new BatchStatement(ps);
    }

    protected BatchStatement createAlarmPropInsertStatement() throws Exception {
       PreparedStatement ps = getConnection().prepareStatement(
     		 "INSERT INTO SQLTAGALARMPROP(ALARMID,NAME,INTVAL,STRVAL,DOUBLEVAL) " +
     		 "VALUES(?,?,?,?,?)");
        return new BatchStatement(ps);
    }
    
    protected void addTagToInsertStatement(BatchStatement s, TagDetails tagInfo) throws Exception {
        // A sequence value of 0 is discarded and the next value is drawn, so no tag row is written
        // with id 0.
        Long index = getNextId(tagSeqStmt);
        int j = 1;
        if (index == 0) {
            index = getNextId(tagSeqStmt);
        }
        
        Tag tag = tagInfo.getTag();
        String parentPath = tagInfo.getPathAsString();        
        s.getStatement().setLong(j++,index);
        s.getStatement().setLong(j++,providerId);
        // A tag with no owner is stored under ROOT_LEVEL_PARENT_ID.
        s.getStatement().setLong(j++,tagInfo.getOwner() == null ? ROOT_LEVEL_PARENT_ID : tagInfo.getOwner());
        s.getStatement().setString(j++,tag.getName());
        s.getStatement().setString(j++,parentPath);
        s.getStatement().setBoolean(j++,tag.isEnabled());
        s.getStatement().setString(j++,tag.getType().name());
        // A missing data type is stored as String, missing access rights as Read_Write, and a null
        // scan class as an empty string.
        s.getStatement().setString(j++,tag.getDataType() == null ? DataTypeClass.String.name() : tag.getDataType().name());        
        s.getStatement().setString(j++,tag.getAccessRights() == null ? AccessRightsType.Read_Write.name() : tag.getAccessRights().name());
        String sc = (String)tag.getAttribute(TagProp.ScanClass).getValue();
        s.getStatement().setString(j++,sc == null ? "" : sc);
        
        // The row is written before any store object is built, so the recorded index matches the
        // inserted SQLTAG_ID.
        s.execute();
        
        TagDefinition tagDef = new TagDefinition(tag, false, true);
        // A top-level tag gets a ComplexTagStoreObject at its parent path plus its own name. A
        // member tag is attached to its owner only if the owner was inserted earlier in this
        // operation; otherwise it is left out of the result list but still recorded in newTagIds.
        if (!tagInfo.isMemberTag()) {
        	TagPath subPath = tagInfo.getPath().getChildPath(tag.getName());
            ComplexTagStoreObject thisTSO = new ComplexTagStoreObject(index, new TagConfig(subPath,tagDef));
            retList.put(index, thisTSO);
        } else {
        	ComplexTagStoreObject ownerTSO = (ComplexTagStoreObject)retList.get(tagInfo.getOwner());
        	if (ownerTSO != null) {
        		TagStoreObject<MemberConfig> thisTSO = new TagStoreObject<MemberConfig>(index, new MemberConfig(tagInfo.getParentUUID(), tagDef));
        		ownerTSO.addChild(thisTSO);
        	}
        }
        
        newTagIds.add(new ItemIdPair<Tag>(this, index, tag));        
    }    
    
    @Override
    protected void insertAlarmDefinitions(List<AlarmDetails> alarms) throws Exception {
        // Starting a fresh list means getIdsForInsertedAlarms reflects only the current batch.
        newAlarmIds = new ArrayList<ItemIdPair<AlarmDetails>>();
        super.insertAlarmDefinitions(alarms);
    }     
    
    protected void addAlarmDefinitionToInsertStatement(BatchStatement stmt, AlarmDetails alarm) throws Exception {
        // Alarm ids come from their own sequence, separate from the tag sequence.
        Long index = getNextId(alarmSeqStmt);
        int j = 1;
                
        stmt.getStatement().setLong(j++,index);                        
        stmt.getStatement().setLong(j++,alarm.getOwnerId());
        stmt.getStatement().setString(j++,alarm.getAlarm().getName());    
        // A null override path is stored as an empty string.
        stmt.getStatement().setString(j++,alarm.getOverridePath() == null ? "" : alarm.getOverridePath());        
        stmt.execute();
              
        newAlarmIds.add(new ItemIdPair<AlarmDetails>(this, index, alarm));
    }
    
    protected List<ItemIdPair<AlarmDetails>> getIdsForInsertedAlarms() {
        return newAlarmIds;
    }  
    
    @Override
    protected void insertTagDefinitions(List<TagDetails> tags) throws Exception {
        newTagIds = new ArrayList<ItemIdPair<Tag>>();
        super.insertTagDefinitions(tags);
    }    
    
    protected List<ItemIdPair<Tag>> getIdsForInsertedTags() {
        return newTagIds;
    }
    
    /**
     * Gets the next ID for a table that is hooked up to a PrepareStatement that'll return the 
     * next ID data as a Long.
     * 
     * @param stmt the sequence statement to query
     * @return the next ID, or null if the statement returned no rows
     */
    protected Long getNextId(PreparedStatement stmt) throws Exception {
        ResultSet rs = stmt.executeQuery();
        try {
            if (!rs.next()) {
                return null;
            }
            // Only the first column of the first row is read.
            return TypeUtilities.toLong(rs.getLong(1));
        } finally {
            // The result set is closed on every path, and the statement is kept open for the next
            // id.
            DBUtilities.close(rs);
        }
    }

    @Override
    protected void insertTagProperties(Long tagId, Tag tag) throws Exception {
        // Base properties are added first, and the stored value and quality follow them.
        super.insertTagProperties(tagId,tag);
        
        // The value is stored only for DB tags whose ExpressionType property is 0; every other tag
        // adds nothing beyond the base properties.
        boolean storeValue = false;
    	//check for constant value
    	if (tag.getType() == TagType.DB && (Integer)tag.getAttribute(TagProp.ExpressionType).getValue() == 0) {
    		storeValue = true;
    	}
    	if (storeValue) {
    		insertTagValue(tagId,tag);                
    	}
    }
    
    protected void insertTagValue(Long tagId, Tag dbt) throws Exception {
        // Both entries go into the same property batch under tagId, the value typed by the tag's
        // own data type class.
        addPropertyToBatch(tagId,TagProp.Value.name(),dbt.getValue().getValue(),dbt.getDataType().getTypeClass());
        addPropertyToBatch(tagId,TagProp.Quality.name(),dbt.getValue().getQuality(),DataTypeClass.Integer); //store the quality as a numeric value
    }
}
