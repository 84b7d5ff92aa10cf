package com.garvozo.ignition.gateway.sqltags.providers.datasource.tagstore;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagAttribute;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.DataTypeClass;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.model.udt.ComplexTag;
import com.garvozo.ignition.common.sqltags.model.udt.Member;
import com.garvozo.ignition.common.sqltags.model.udt.OverrideMap;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.util.DBUtilities;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/*
 * Commonly used functions for creating and updating tags within a database tag store.
 * 
 **/
public abstract class TagCRUDOperation {
	protected static Long ROOT_LEVEL_PARENT_ID = 0L;
	
	int batchSize = 1000;
	Connection conn;
	Exception failureError = null;
	
	protected BatchStatement tagInsertStmt = null;
	protected BatchStatement tagPropInsertStmt = null;
	protected BatchStatement alarmInsertStmt = null;
	protected BatchStatement tagPropUpdateStmt = null;
	
	TaskProgressUpdater progress;
	
	public TagCRUDOperation(Connection conn) {
		this.conn = conn;	
	}
	
	/*
	 * Check to see if this operation has failed.
	 * @return true if it has failed
	 */
	public boolean isFailed() {
		return failureError != null;
	}
	
	/**
	 * Get the failure error if it occurred
	 * @return the failure error otherwise null
	 */
	public Exception getFailure() {
		return failureError;
	}
	
	/*
	 * Set the failure error
	 * @param e
	 */
	protected void setFailure(Exception e) {
		failureError = e;
	}
	
	/*
	 * Get the connection that is being used.
	 * @return
	 */
	protected Connection getConnection() {
		return conn;
	}
	
	/*
	 * Initialize the operation by turning off auto-commit on the connection.
	 * @throws Exception
	 */
	public void init() throws Exception {
		// Auto-commit is turned off so that all batched inserts commit or roll back together in
		// commitAndClose.
		conn.setAutoCommit(false);
	}
	
	/*
	 * Prepare the insert statements for executing a tag insert, if necessary.
	 * Typically called internally by the implementations; other implementations may override
	 * this method if they prepare the statements differently.
	 * @throws Exception
	 */
	protected void prepForInsert() throws Exception {
		tagInsertStmt = createTagInsertStatement();
		tagPropInsertStmt = createTagPropInsertStatement();
	}
	
	/*
	 * Commit any changes, or roll back if the operation has failed, then close the
	 * tag insert statements and the connection.
	 **/
	protected void commitAndClose() {
		// Any recorded failure causes a rollback. A commit that itself throws also rolls back and
		// becomes the recorded failure, so isFailed reflects it afterwards.
		if( isFailed() ) {
			DBUtilities.rollback(conn);
		} else {
			try {
				conn.commit();
			} catch( Exception e ) {
				DBUtilities.rollback(conn);
				setFailure(e);
			}
		}
		
		// Only the tag and property statements are closed here. Alarm statements are closed by
		// insertAlarmProperties itself.
		close(tagInsertStmt);
		close(tagPropInsertStmt);
		DBUtilities.close(conn);
	}
	
	/*
	 * Close the statement if it is not null
	 * @param stmt
	 */
	protected void close(BatchStatement stmt) {
		if( stmt != null ) {
			DBUtilities.close(stmt.getStatement());
		}
	}
	
	/**
	 * Create the statement used for batched base tag inserts
	 * @throws SQLException when a statement could not be created
	 */
	protected abstract BatchStatement createTagInsertStatement() throws SQLException;
	protected abstract BatchStatement createTagPropInsertStatement() throws SQLException;
	protected abstract BatchStatement createPermissionsInsertStatement() throws SQLException;
	protected abstract void addTagToInsertStatement( BatchStatement stmt, TagDetails tagDetails ) throws Exception;
	protected abstract List<ItemIdPair<Tag>> getIdsForInsertedTags();
	
	/**
	 * Add tags to the underlying db store.  This method assumes all parents have already been created.
	 * 
	 * @param parent
	 * @param tags
	 */
	public void addTags(TagPath parent, List<? extends Tag> tags) {
		// Flattening happens before the statements are prepared. A parent missing from the store
		// is not detected here; the whole batch is expected to be in parent-before-child order.
		List<TagDetails> flat = flattenTags(parent, tags);
		
		try {
			// Any exception is recorded rather than thrown. Callers must check isFailed and call
			// commitAndClose to roll back.
			prepForInsert();
			insertTags(flat);
		} catch( Exception e) {
			setFailure(e);
		}
	}	
	
	protected void insertTagDefinitions(List<TagDetails> tags) throws Exception {
		for( TagDetails t : tags ) {
			addTagToInsertStatement( tagInsertStmt, t );
		}
		tagInsertStmt.finish();
	}
	
	/**
	 * Insert the given tags and their properties, then recursively insert the members
	 * of any complex tags among them.
	 * 
	 * @param tags
	 */
	protected void insertTags(List<TagDetails> tags) throws Exception {
		List<ItemIdPair<Tag>> tagsWithIds = null;
		
		insertTagDefinitions(tags);
		tagsWithIds = getIdsForInsertedTags();
		// Properties can only be written once the database has assigned tag ids, so the
		// definitions batch must be finished and ids read back first.
		continueTagInsert(tagsWithIds);
		
		List<TagDetails> membersToInsert = new ArrayList<TagDetails>();
		
		for( ItemIdPair<Tag> tp : tagsWithIds ) {
			if( tp.obj instanceof ComplexTag ) {
				Collection<Member> members = ((ComplexTag)tp.obj).getMembers(false);
				for( Member m : members ) {
					// Member rows are keyed by the owning complex tag's id and the member's folder
					// UID rather than a tag path. See TagDetails.isMemberTag.
					membersToInsert.add( new TagDetails(tp.id, m.getFolderUID(), m.getObject()));
				}
			}
		}
		
		// Members are inserted a level at a time: each recursion inserts the members of the
		// complex tags found in the previous level. The recursion ends when a level holds no
		// complex tags.
		if( membersToInsert.size() > 0 ) {
			insertTags(membersToInsert);
		}
	}
	
	/**
	 * Continue processing a batched tag insert
	 */
	protected void continueTagInsert(List<ItemIdPair<Tag>> tags) throws Exception {		
		if( tags == null )
			return;
		
		for( ItemIdPair<Tag> t : tags ) {
			// Tags with no returned id are skipped, so their properties are never written.
			if( t.id != null ) {
				insertTagProperties(t.id, t.obj);
			}
		}
		
		// The property statement is finished once per level, so every batched property row for
		// this level is flushed before members are processed.
		tagPropInsertStmt.finish();
	}
	
	/**
	 * Insert the given tag's attribute properties, custom properties and property overrides.
	 * @throws Exception if there is a sql error inserting the properties
	 */
	protected void insertTagProperties(Long tagId, Tag tag) throws Exception {
		Map<TagProp, Object> rawAttr = TagDefinition.getAttributesFrom(tag);
		for( TagProp p : rawAttr.keySet() ) {
			Object val = rawAttr.get(p);
			
			//Custom properties and custom attributes
			if( p == TagProp.ExtendedProperties ) {
				addPropertySetToBatch(tagId, null,  (PropertySet)val );
			} 
			
			//Property Overrides
			else if( p == TagProp.PropertyOverrides ) {
				OverrideMap ot = (OverrideMap)val;
				if( ot != null ) {
					Set<Map.Entry<String,PropertySet>> vals = ot.entrySet();
					if( vals != null ) {
						for( Map.Entry<String,PropertySet> e : vals ) {
							addPropertySetToBatch(tagId, e.getKey(), e.getValue() );
						}
					}
				}
			} 			
			
			//Just the props that are marked as an attribute and don't have type of DataSet
			else if( p.isAttribute() && p.getTypeClass() != DataTypeClass.DataSet ) {
				addPropertyToBatch(tagId, p.name(), val, p.getTypeClass());
			}
		}
	}
	
	protected void insertTagPermissions(Long tagId, Tag tag, String overridePath) throws Exception {
		if( tag.getPermissionModel() != null 
				&& tag.getPermissionModel().getAccessMap() != null 
				&& tag.getPermissionModel().getAccessMap().size() > 0) {
			
			// Permission rows use their own insert statement, which binds four parameters.
			BatchStatement permInsertStmt = createPermissionsInsertStatement();
			try {
				PreparedStatement permStmt = permInsertStmt.getStatement();
				for( Map.Entry<String, Boolean> e : tag.getPermissionModel().getAccessMap().entrySet() ) {
					int j = 1;
					permStmt.setLong(j++, tagId);
					permStmt.setString(j++, e.getKey());
					permStmt.setBoolean(j++, e.getValue());
					// A null override path is stored as the empty string, matching how property sub
					// paths are stored.
					permStmt.setString(j++, overridePath==null?"":overridePath);
					permInsertStmt.execute();
				}
				permInsertStmt.finish();
			} finally {
				permInsertStmt.close();
			}
		}
	}
	
	/**
	 * Modify the given tags so that they match the given diff description.
	 * @param diff The differences to set on the tag
	 * @param tagIds all the tag IDs that are to be updated
	 * @throws Exception
	 */
	public void modifyTags(TagDiff diff, Collection<EntityId> tagIds) throws Exception {
		
	}
	
	/*
	 * Add the given name/value pair to the prepared statement.
	 * @param tagId
	 * @param name
	 * @param value
	 * @param dtype
	 * @throws Exception
	 */
	protected void addPropertyToBatch( long tagId, String name, Object value, DataTypeClass dtype ) throws Exception {
		addPropertyToBatch(tagId, name, value, dtype, null, null, false);
	}
	
	protected void addPropertySetToBatch( long tagId, String subPath, PropertySet props ) throws Exception {
		if( props != null && props.getCount() > 0 ) {
			for( Property p : props.getProperties() ) {
				Object v = props.get(p);
				
				DataType dtype = null;
				DataTypeClass dtypeClass = null;
				
				/*
				 * Ignore alarm states.
				 */
				if( p.equals( TagAttribute.AlarmStates) ) {

				} else if( p.equals(TagProp.ExtendedProperties)) {
					// Nested extended properties are flattened into the same sub path rather than
					// getting their own path.
					addPropertySetToBatch(tagId, subPath, (PropertySet)v );
				} else if( p.equals( TagProp.Value) ) {
					// The value property's type comes from the set's DataType property when
					// present, so the stored column follows the declared type rather than the
					// runtime class.
					dtype = getTypeForValueProp(props);
					dtypeClass = dtype.getTypeClass();
					if( v instanceof TagValue ) {
						v = ((TagValue)v).getValue();
					}
				} else {
					if( p instanceof TagProp ) {
						dtypeClass = ((TagProp)p).getTypeClass();
						dtype = null;
					} else {
						dtype = DataType.getTypeForClass( p.getType() );
						// Properties whose Java class has no DataType get a null type class and
						// are silently skipped.
						dtypeClass = dtype == null ? null : dtype.getTypeClass();
					}
				}
				
				if(dtypeClass != null ) {
					addPropertyToBatch(tagId, p.getName(), v, dtypeClass, dtype, subPath,  !(p instanceof TagProp));
				}
			}
		}
	}
	
	/**
	 * The fourth to eighth parameters are set by position: integer, string and float columns, then
	 * data type name, sub path and custom flag. Exactly one of the three value columns is
	 * non-null. The switch on dtype throws a NullPointerException if dtype is null, so callers
	 * must pass a type class.
	 */
	protected void addPropertyToBatch( long tagId, String name, Object value, DataTypeClass dtype, DataType type, String subPath, boolean isCustom ) throws Exception {
		int j = 1;
		PreparedStatement propStmt = tagPropInsertStmt.getStatement();
		propStmt.setLong(j++, tagId);
		propStmt.setString(j++, name);
		
		
		// Integer values go in the BIGINT column and float values in the DOUBLE column. Every
		// other class, including DataSet or Boolean if passed, is stored as its string form.
		switch( dtype ) {
			case Integer:
				propStmt.setLong(j++, TypeUtilities.toLong(value));
				propStmt.setNull(j++, Types.VARCHAR);
				propStmt.setNull(j++, Types.DOUBLE );
			break;
			case Float:
				propStmt.setNull(j++, Types.BIGINT);
				propStmt.setNull(j++, Types.VARCHAR);
				propStmt.setDouble(j++, TypeUtilities.toDouble(value));
			break;
			case String:
			default:
				propStmt.setNull(j++, Types.BIGINT);
				propStmt.setString(j++, TypeUtilities.toStr(value));
				propStmt.setNull(j++, Types.DOUBLE );
			break;
		}
		
		if( type == null ) {
			propStmt.setNull(j++, Types.VARCHAR);
		} else {
			propStmt.setString(j++, type.name());
		}
		
		// A null sub path is stored as the empty string, not SQL NULL. So plain tag properties and
		// property override rows share one key shape, with the override path as the only
		// difference.
		propStmt.setString(j++, (subPath==null?"":subPath));
		// Custom is true only for properties that are not TagProp instances, meaning user-defined
		// extended properties.
		propStmt.setBoolean(j++, isCustom);
		
		tagPropInsertStmt.execute();
	}
	
	protected class ItemIdPair<T> {
		public Long id;
		public T obj;
		public ItemIdPair(Long id, T tag ) {
			this.id = id;
			this.obj = tag;
		}
		
		public Long getId() {
			return id;
		}
		
		public T getItem() {
			return obj;
		}
	}
	
	protected class TagDetails {
		Long owner = null;
		String parentUUID = null;
		TagPath parentPath = null;
		Tag tag = null;

		public TagDetails(TagPath parentPath, Tag def) {
			this.tag = def;
			this.parentPath = parentPath;
		}

		public TagDetails(Long ownerId, String parentUUID, Tag def) {
			this.tag = def;
			this.parentUUID =  parentUUID;
			this.owner = ownerId;
		}
		
		public Long getOwner() {
			return owner;
		}
		
		public TagPath getPath() {
			return parentPath;
		}

		public String getParentUUID() {
			return parentUUID;
		}

		public Tag getTag() {
			return tag;
		}

		public boolean isMemberTag() {
			// Top-level tags have no owner, and a zero owner (see ROOT_LEVEL_PARENT_ID) is also
			// treated as top level.
			return owner != null && owner > 0;
		}

		public String getPathAsString() {
			// Member tags are identified by their parent's UUID, and other tags by their partial
			// parent path. parentPath must be non-null for non-member tags.
			return isMemberTag() ? parentUUID : parentPath.toStringPartial();
		}
	}
	
	/**
	 * Flatten tag List structure to a list of TagDetails objects so that
	 * it may be inserted one by one.
	 * @param parent
	 * @param tags
	 * @return
	 */
	protected List<TagDetails> flattenTags(TagPath parent, List<? extends Tag> tags) {
		List<TagDetails> ret = new LinkedList<TagDetails>();

		if (tags != null) {
			for (Tag t : tags) {
				ret.add(new TagDetails(parent, t));
				// Children of a folder node follow the node itself in the list. For example,
				// folder A with child B gives [A, A/B], so a parent row is always batched before
				// its children.
				if( TagNode.class.isAssignableFrom(t.getClass()) ) {
					List<TagDetails> sub = flattenTags(parent.getChildPath(t.getName()), ((TagNode)t).getChildren());
					if (sub != null && sub.size() > 0) {
						ret.addAll(sub);
					}
				}
			}
		}
		
		return ret;
	}
	
	
	protected abstract List<ItemIdPair<AlarmDetails>> getIdsForInsertedAlarms();
	
	/*
	 * Given the alarm details build an insert statement that will add all the given alarm's definitions and properties.
	 * @param alarms
	 * @throws Exception
	 */
	protected void insertAlarms( List<AlarmDetails> alarms ) throws Exception {
		insertAlarmDefinitions(alarms);
		List<ItemIdPair<AlarmDetails>> ids = getIdsForInsertedAlarms();
		insertAlarmProperties(ids);
	}
	
	protected abstract BatchStatement createAlarmDefinitionInsertStatement() throws Exception;
	protected abstract void addAlarmDefinitionToInsertStatement( BatchStatement stmt, AlarmDetails alarmDetails ) throws Exception;
	
	protected void insertAlarmDefinitions( List<AlarmDetails> alarms ) throws Exception {
		BatchStatement stmt = createAlarmDefinitionInsertStatement();
		for( AlarmDetails d : alarms ) {
			addAlarmDefinitionToInsertStatement(stmt, d);
		}
		stmt.finish();
	}
	
	protected abstract BatchStatement createAlarmPropInsertStatement() throws Exception;
	
	/*
	 * Insert the property values of the given alarms
	 * @param alarms
	 */
	protected void insertAlarmProperties( List<ItemIdPair<AlarmDetails>> alarms ) throws Exception {
		BatchStatement stmt = createAlarmPropInsertStatement();
		
		try {
			for( ItemIdPair<AlarmDetails> alarm : alarms ) {
				Long alarmId = alarm.getId();
				AlarmDefinition def = alarm.getItem().getAlarm();
				for( PropertyValue e : def ) {
					Object value = e.getValue();
					// A null value has no class, so it is treated as a string and stored as SQL
					// NULL below.
					DataType dtype = value == null ? DataType.String : DataType.getTypeForClass(value.getClass());
					// A class with no mapped data type is stored as its string form.
					if( dtype == null ) {
						dtype = DataType.String;
					}
					
					int j = 1;
					stmt.getStatement().setLong(j++, alarmId);

					switch( dtype.getTypeClass() ) {
						case Integer:
							// Alarm integer values are bound with setInt, not setLong, so values
							// outside the 32-bit int range cannot be stored as integers here.
							stmt.getStatement().setInt(j++, TypeUtilities.toInteger(value));
							stmt.getStatement().setNull(j++, Types.VARCHAR);
							stmt.getStatement().setNull(j++, Types.DOUBLE );
						break;
						case Float:
							stmt.getStatement().setNull(j++, Types.INTEGER);
							stmt.getStatement().setNull(j++, Types.VARCHAR);
							stmt.getStatement().setDouble(j++, TypeUtilities.toDouble(value));
						break;
						case String:
						default:
							stmt.getStatement().setNull(j++, Types.INTEGER);
							if( value == null ) {
							    stmt.getStatement().setNull(j++, Types.VARCHAR);
							} else {
							    stmt.getStatement().setString(j++, TypeUtilities.toStr(value));
							}
							stmt.getStatement().setNull(j++, Types.DOUBLE );
						break;
					}
					
					stmt.execute();
				}
			}
			stmt.finish();
		} finally {
			// The alarm property statement is closed even if an insert fails, but the definition
			// statement in insertAlarmDefinitions is not.
			stmt.close();
		}
	}
	
	/*
	 * Get the type of the value property.  The DataType property is used when present;
	 * otherwise the type is derived from the value itself, unwrapping a TagValue if needed.
	 * @param propSet
	 * @return the type of the value property
	 */
	protected DataType getTypeForValueProp(PropertySet propSet) {
		Object v = propSet.get(TagProp.Value);
		
		DataType dType = DataType.String;
		// When present, the declared DataType wins even if the value's runtime class differs. A
		// null value without a declared type defaults to String.
		if( propSet.contains(TagProp.DataType) ) {
			dType = (DataType)propSet.get(TagProp.DataType);
		} else if( v != null ) {
			if( v instanceof TagValue )
				v = ((TagValue)v).getValue();
			dType = DataType.getTypeForClass(v.getClass());
		}

		return dType;
	}
	
	protected class AlarmDetails {
		AlarmDefinition alarm;
		String overridePath;
		Long ownerId;
		
		public  AlarmDetails(AlarmDefinition def, Long ownerId, String overridePath) {
			alarm = def;
			this.overridePath = overridePath;
			this.ownerId = ownerId;
		}
		
		public AlarmDefinition getAlarm() {
			return alarm;
		}
		
		public String getOverridePath() {
			return overridePath;
		}
		
		public Long getOwnerId() {
			return ownerId;
		}
	}
}
