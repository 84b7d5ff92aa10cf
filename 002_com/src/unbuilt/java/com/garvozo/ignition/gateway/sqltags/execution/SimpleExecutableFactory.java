/*
 * Builds the runtime objects for scan classes and tags from their stored definitions. createTag
 * picks a concrete tag class through instantiateCoreTag, then configureTag copies engineering
 * ranges into dependent alarms and hands the tag its path, definition and entity id. Subclasses
 * change behavior by overriding the protected instantiate methods, while the public create methods
 * are final.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.alarming.config.AlarmConfiguration;
import com.garvozo.ignition.common.alarming.config.AlarmDefinition;
import com.garvozo.ignition.common.alarming.config.AlarmMode;
import com.garvozo.ignition.common.alarming.config.AlarmModeProperties;
import com.garvozo.ignition.common.alarming.config.CommonAlarmProperties;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DeadbandMode;
import com.garvozo.ignition.common.sqltags.model.types.ExpressionType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.gateway.sqltags.execution.tags.AbstractGatewayTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.DisabledTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.ExpressionTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.StaticTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.SubscribedNodeTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.UDTTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.UDTTypeTag;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableFactory;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.scanclasses.SimpleExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.tags.GatewayFolderTag;

public class SimpleExecutableFactory implements ExecutableFactory{
	/**
	 * Lazily created singleton; getInstance is synchronized so concurrent first calls still
	 * produce one instance.
	 */
	private static SimpleExecutableFactory instance;

	public static synchronized ExecutableFactory getInstance() {
		if (instance == null) {
			instance = new SimpleExecutableFactory();
		}
		return instance;
	}

	/**
	 * Delegates to instantiateScanClass, the hook that subclasses override.
	 */
	@Override
	final public ExecutableScanClass createScanClass(String driverName, EntityId id, ScanClass scDef) {
		ExecutableScanClass ret = instantiateScanClass(driverName, id, scDef);
		return ret;
	}

	@Override
	final public ExecutableTag createTag(TagPath path, EntityId id, Tag tagDef) {
		if (tagDef == null) {
			return null;
		}
		// Folders get a GatewayFolderTag and skip configureTag entirely.
		if (tagDef.getType() == TagType.Folder) {
			return new GatewayFolderTag(path, id, tagDef.getType());
		}
		else {
			AbstractGatewayTag retTag = instantiateCoreTag(tagDef);
			// Definitions whose type instantiateCoreTag does not handle yield null, which
			// createTag returns without configuring.
			if (retTag != null) {
				configureTag(retTag, tagDef, id, path);
			}
			return retTag;
		}
	}

	protected ExecutableScanClass instantiateScanClass(String driverName, EntityId id, ScanClass scDef) {
		return new SimpleExecutableScanClass(scDef, driverName, id);
	}

	protected AbstractGatewayTag instantiateCoreTag(Tag tagDef) {
		AbstractGatewayTag ret = null;
		// The enabled check comes first, so a disabled tag of any type becomes a DisabledTag.
		if (!tagDef.isEnabled()) {
			ret = new DisabledTag();
		} else if (tagDef.getType() == TagType.DB) {
			Integer iType = (Integer)tagDef.getAttribute(TagProp.ExpressionType).getValue();
			// A missing expression type counts as None, giving a StaticTag; any other expression
			// type gives an ExpressionTag.
			ExpressionType exType = iType == null ? ExpressionType.None :
				ExpressionType.getTypeForValue(iType);

			if (exType == ExpressionType.None) {
				ret = new StaticTag();
			} else {
				ret = new ExpressionTag();
			}
		}
		else if (tagDef.getType() == TagType.OPC) {
			ret = new SubscribedNodeTag();
		}
		else if (tagDef.getType() == TagType.UDT_INST) {
			return new UDTTag(tagDef.getType());
		}
		else if (tagDef.getType() == TagType.UDT_DEF) {
			return new UDTTypeTag();
		}

		return ret;
	}

	protected void configureTag(AbstractGatewayTag tag, Tag tagDef, EntityId id, TagPath path) {
		AlarmConfiguration config = tagDef.getAlarmStates();
		// Alarms in out-of-engineering-range mode get EngLow and EngHigh as setpoints A and B;
		// alarms with percent deadband get them as their own EngLow and EngHigh properties, so
		// both read the tag's engineering range. One alarm can match both cases and receive both
		// sets.
		if (config != null && config.getDefinitions().size() > 0) {
			for (AlarmDefinition alm : config.getDefinitions()) {
				// Copy the tag's engineering range into alarms that depend on it
				if (alm.getOrDefault(AlarmModeProperties.Mode) == AlarmMode.OutOfEngRange || alm.getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Percent) {
					Double vLow = TypeUtilities.toDouble(tagDef.getAttribute(TagProp.EngLow).getValue());
					Double vHigh = TypeUtilities.toDouble(tagDef.getAttribute(TagProp.EngHigh).getValue());
					if (alm.getOrDefault(AlarmModeProperties.Mode) == AlarmMode.OutOfEngRange) {
						alm.set(AlarmModeProperties.SetpointA, vLow);
						alm.set(AlarmModeProperties.SetpointB, vHigh);
					}
					if (alm.getOrDefault(CommonAlarmProperties.DeadbandEvalMode) == DeadbandMode.Percent) {
						alm.set(TagProp.EngLow.property(), vLow);
						alm.set(TagProp.EngHigh.property(), vHigh);
					}
				}
			}
		}
		tag.setTagPath(path);
		tag.configure(tagDef);
		tag.setEntityId(id);
	}

}
