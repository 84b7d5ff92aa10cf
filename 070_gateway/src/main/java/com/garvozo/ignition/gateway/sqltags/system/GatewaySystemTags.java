package com.garvozo.ignition.gateway.sqltags.system;

import com.garvozo.ignition.common.config.BasicBoundPropertySet;
import com.garvozo.ignition.common.config.BoundPropertySet;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;

import java.util.Date;

/**
 * Used to configure and update system tags.
 */
public interface GatewaySystemTags {
	/**
	 * Get the parent provider's current running status. The caller should subscribe to
	 * {@link #whenRunning(Runnable)} to get notified when the parent provider has started and is ready to
	 * create tags.
	 *
	 * @return true if the parent provider is currently running
	 */
	boolean isRunning();

	/**
	 * Sets the current value of the designated system tag, stamped with the current time. If the tag is not in
	 * place, it will be created.
	 *
	 * @param path path relative to the provider's system folder, part of a short system name, not fully qualified
	 * @param value value to assign to the tag
	 * @param quality quality of the value
	 */
	default void updateValue(String path, Object value, QualityCode quality) {
		// The timestamp is taken at call time, so a value reported late is stamped with the time
		// of the call rather than the time it was read.
		updateValue(path, value, quality, new Date());
	}

	/**
	 * Sets the current value of the designated system tag. If the tag is not in place, it will be created.
	 *
	 * @param path path relative to the provider's system folder, part of a short system name, not fully qualified
	 * @param value value to assign to the tag
	 * @param quality quality of the value
	 * @param timestamp timestamp of the value
	 */
	void updateValue(String path, Object value, QualityCode quality, Date timestamp);

	/**
	 * Configures the properties of the designated system tag. If the tag is not in place, it will be created. Tag
	 * properties have per-type defaults, so it is not necessary to explicitly set all properties that matter for
	 * a type. Calling this method repeatedly for the same tag path will replace any existing properties.
	 *
	 * @param path path relative to the provider's system folder; part of a short system name; not fully qualified
	 * @param properties complete tag properties to assign to the tag. Must include data type
	 */
	void configureTag(String path, BoundPropertySet properties);

	/**
	 * Configures the designated system tag with a property set holding only the given data type.
	 *
	 * @param path path relative to the provider's system folder, part of a short system name, not fully qualified
	 * @param type tag value data type
	 */
	default void configureTag(String path, DataType type) {
		// The set holds only the data type; every other property falls back to its per-type
		// default and replaces whatever the tag had before.
		configureTag(path,
			new BasicBoundPropertySet(new PropertyValue(WellKnownTagProps.DataType, type)));
	}

	/**
	 * Removes the designated system tag. If the tag does not exist, no action is taken.
	 * 
	 * @param path path relative to the provider's system folder, part of a short system name, not fully qualified
	 */
	void removeTag(String path);

	/**
	 * Call this method to register code that needs to be executed after the parent provider/manager has started and
	 * is ready to create tags. The provided runnable is called immediately if the provider/manager has already
	 * completely started; otherwise it will be called upon startup completion.
	 *
	 * @param callback Method to call when tag setup has started.
	 */
	default void whenRunning(Runnable callback) {
		// This default runs the callback at once on the calling thread without checking
		// isRunning(). An implementation that can start late has to override it to defer the call.
		callback.run();
	}
}
