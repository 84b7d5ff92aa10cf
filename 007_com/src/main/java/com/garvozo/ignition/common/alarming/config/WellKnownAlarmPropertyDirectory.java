/*
 * Resolves alarm property ids, ignoring case, to the well-known constants from
 * CommonAlarmProperties and AlarmModeProperties. These are loaded once into a static map when the
 * class initializes.
 */
package com.garvozo.ignition.common.alarming.config;

import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyResolver;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class WellKnownAlarmPropertyDirectory implements PropertyResolver {
	
	private static Map<String, Property<?>> values;
	
	static {
		// Later arrays overwrite earlier entries that have the same lower-cased name.
		add(CommonAlarmProperties.values());
		add(AlarmModeProperties.values());
	}
	
	public static Property<?> get(String id) {
		// Ids are lower-cased before lookup; an unknown id gives null.
		return values.get(StringUtils.lowerCase(id));
	}
	
	protected static void add(Property<?>[] props) {
		if (props == null) {
			return;
		}
		if (values == null) {
			values = new HashMap<String, Property<?>>();
		}
		
		if (props != null) {
			for(Property<?> p : props) {
				values.put(StringUtils.lowerCase(p.getName()), p);
			}
		}
	}
	
	public static boolean contains(Property<?> prop) {
		// Membership is decided by name alone, ignoring case.
		return values.containsKey(StringUtils.lowerCase(prop.getName()));
	}
	
	@Override
	public Property<?> resolve(String id) {
		return get(id);
	}
}
