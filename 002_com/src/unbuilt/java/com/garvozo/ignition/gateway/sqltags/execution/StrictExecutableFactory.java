/*
 * Narrows the shared factory to one bound driver: scan classes are built as
 * MultiDriverExecutableScanClass with that driver, and tag creation diverts foreign tags to
 * ExternalTag before falling back to the parent's choice.
 */
package com.garvozo.ignition.gateway.sqltags.execution;

import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.gateway.sqltags.execution.tags.AbstractGatewayTag;
import com.garvozo.ignition.gateway.sqltags.execution.tags.ExternalTag;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableScanClass;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.scanclasses.MultiDriverExecutableScanClass;

/**
 * Executable factory bound to a single driver name. Enabled, non-complex tags whose driver name
 * does not match are created as external tags.
 *
 */
public class StrictExecutableFactory extends SimpleExecutableFactory {

	private String driverName;
	public StrictExecutableFactory(String driverName) {
		this.driverName = driverName;
	}

	@Override
	protected ExecutableScanClass instantiateScanClass(String driverName, EntityId id, ScanClass scDef) {
		// The driverName argument is ignored in favour of the bound one.
		return new MultiDriverExecutableScanClass(scDef, this.driverName, id);
	}

	@Override
	protected AbstractGatewayTag instantiateCoreTag(Tag tagDef) {
		if (!tagDef.getType().isComplex()) {
			// Comparison ignores case; a null bound driver, or a tag whose DriverName is null,
			// also makes the tag external, since equalsIgnoreCase(null) is false. Disabled and
			// complex tags go to the parent.
			if (tagDef.isEnabled() && (driverName == null || !driverName.equalsIgnoreCase((String)tagDef.getAttribute(TagProp.DriverName).getValue()))) {
				return new ExternalTag(tagDef.getType());
			}
		}
		return super.instantiateCoreTag(tagDef);
	}
}
