/*
 * Maps the property named in a tag path onto an adapter object. The adapter turns old-style tag
 * notifications into ValueChange events for that path. create picks one subclass from the path's
 * property. Callers then pass each adapter single PropertyChange events or whole TagDefinition
 * updates, and get back the ValueChange to publish, or null when the event does not concern that
 * adapter. Two adapters keep a counter that rises on each tag change, so they publish a version
 * number instead of tag data. Any property that cannot be mapped falls through to an adapter that
 * reports an unsupported value.
 */
package com.garvozo.ignition.gateway.tags.distributed.client.compatibility;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.gateway.sqltags.distributed.common.PropertyChange;
import com.garvozo.ignition.gateway.tags.distributed.common.ValueChange;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public abstract class AdaptedProperty {

	TagPath localPath;

	/**
	 * The two runtime properties are checked first. Any other property is translated to an old
	 * TagProp, and a null property counts as Value, so a bare tag path reads the value. For
	 * example, a Timestamp path maps to TagProp.LastChange and gets a StandardPropertyAdapter.
	 */
	public static AdaptedProperty create(TagPath path) {
		Property<?> prop = path.getProperty();
		AdaptedProperty ret = null;
		if (RuntimeTagProps.Browse_Value.equals(prop)) {
			ret = new BrowseValueAdapter(path);
		} else if (RuntimeTagProps.ChildrenConfigurationVersion.equals(prop)) {
			ret = new ChildrenConfigVersion(path);
		} else {
			TagProp oldProp = null;
			if (prop == null || WellKnownTagProps.Value.equals(prop))
				oldProp = TagProp.Value;
			else if (WellKnownTagProps.Quality.equals(prop))
				oldProp = TagProp.Quality;
			else if (WellKnownTagProps.Timestamp.equals(prop))
				oldProp = TagProp.LastChange;
			else
				oldProp = TagProp.getProp(prop.getName());

			// Value on a path that TagConstants reports as a type path gets the counting adapter.
			// Any other mapped prop reads its attribute straight from the tag. If getProp found no
			// match, oldProp stays null and no adapter is built here.
			if (oldProp != null) {
				ret = (oldProp == TagProp.Value && TagConstants.isTypePath(path))
						? new UdtDefValuePropertyAdapter(path, oldProp)
						: new StandardPropertyAdapter(path, oldProp);
			}
		}

		// create never returns null, so callers can always call the handler methods.
		return (ret == null) ? new IllegalPropertyAdapter(path) : ret;
	}

	protected AdaptedProperty(TagPath localPath) {
		this.localPath = localPath;
	}

	public TagPath getLocalPath() {
		return localPath;
	}

	public abstract ValueChange handlePropertyChange(PropertyChange pc);
	public abstract ValueChange handleTagChange(TagDefinition newTag);

	protected static class StandardPropertyAdapter extends AdaptedProperty {

		TagProp prop;

		public StandardPropertyAdapter(TagPath localPath, TagProp target) {
			super(localPath);
			this.prop = target;
		}

		@Override
		public ValueChange handlePropertyChange(PropertyChange pc) {
			// Only events for the same TagProp produce output, and a null prop accepts Value
			// events. Any other event returns null, so the caller publishes nothing for it.
			if (pc.getProp() == this.prop || (this.prop == null && pc.getProp() == TagProp.Value))
				return new ValueChange(getLocalPath(), pc.getValue());
			else
				return null;
		}

		@Override
		public ValueChange handleTagChange(TagDefinition newTag) {
			return new ValueChange(getLocalPath(), newTag.getAttribute(prop));
		}
	}

	protected static class UdtDefValuePropertyAdapter extends  StandardPropertyAdapter {

		/**
		 * The counter starts at 0, so the first tag change reports 1, the next 2, and so on.
		 */
		AtomicInteger cfgVersion = new AtomicInteger(0);

		public UdtDefValuePropertyAdapter(TagPath localPath, TagProp target) {
			super(localPath, target);
		}

		@Override
		public ValueChange handleTagChange(TagDefinition newTag) {
			newTag.getAttribute(prop);
			// Publishes the incremented counter with Good quality in place of the tag's value, so
			// each definition change shows up as a new number.
			return new ValueChange(getLocalPath(), new BasicQualifiedValue(
					cfgVersion.incrementAndGet(),
					QualityCode.Good));
		}
	}

	protected static class BrowseValueAdapter extends AdaptedProperty {

		public BrowseValueAdapter(TagPath localPath) {
			super(localPath);
		}

		@Override
		public ValueChange handlePropertyChange(PropertyChange pc) {
			TagProp p = pc.getProp();
			// Only Value changes are wrapped in a BrowseValue; changes to any other prop return
			// null.
			if (p == TagProp.Value) {
				BrowseValue bv = new BrowseValue(pc.getValue());
				return new ValueChange(getLocalPath(), BasicQualifiedValue.fromObject(bv));
			}
			return null;
		}

		@Override
		public ValueChange handleTagChange(TagDefinition newTag) {
			NodeDescription.NodeDescriptionBuilder b = NodeDescription.newBuilder();
			// A path of length zero names the provider itself. Its name comes from the path
			// source, and it is given no value, data type or children flag.
			boolean isProvider = getLocalPath().getPathLength() == 0;
			b.name(isProvider ? getLocalPath().getSource() : getLocalPath().getItemName());
			if (!isProvider) {
				b.value(newTag.getCurrentValue());
				b.dataType(newTag.getDataType());
				b.objectType(newTag.getType().toTagObjectType());
				b.hasChildren(newTag.getType().hasSubTags());
			} else {
				b.objectType(TagObjectType.Provider);
			}

			return new ValueChange(getLocalPath(), BasicQualifiedValue.fromObject(new BrowseValue(b.build())));
		}
	}

	protected static class ChildrenConfigVersion extends AdaptedProperty {

		/**
		 * Only tag changes bump this counter, and property changes are ignored. Starting at 0, the
		 * first tag change publishes 1.
		 */
		AtomicLong cfgVersion = new AtomicLong();

		public ChildrenConfigVersion(TagPath localPath) {
			super(localPath);
		}

		@Override
		public ValueChange handlePropertyChange(PropertyChange pc) {
			return null;
		}

		@Override
		public ValueChange handleTagChange(TagDefinition newTag) {
			return new ValueChange(getLocalPath(), BasicQualifiedValue.fromObject(cfgVersion.incrementAndGet()));
		}
	}

	protected static class IllegalPropertyAdapter extends AdaptedProperty {

		public IllegalPropertyAdapter(TagPath localPath) {
			super(localPath);
		}

		@Override
		public ValueChange handlePropertyChange(PropertyChange pc) {
			return null;
		}

		@Override
		public ValueChange handleTagChange(TagDefinition newTag) {
			// Each tag change yields an unsupported value, so subscribers see that this property
			// is not served.
			return new ValueChange(getLocalPath(), QualifiedValue.UNSUPPORTED.derive());
		}
	}
}
