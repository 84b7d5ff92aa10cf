/*
 * Operations for feeding a tag provider: pushing values with a quality, defining tags by data type
 * and tag type, removing them, setting editing flags and bindable properties for a tag type, and
 * attaching a write handler to a path. Most path-taking calls come in both a string form and a
 * TagPath form.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.util.Flags;

import java.util.Set;

public interface SimpleProviderInterface {

	public void updateValue(String path, Object value, Quality quality);

	public void updateValue(TagPath path, Object value, Quality quality);

	public void configureTag(String path, DataType dataType, ExtendedTagType tagType);

	public void configureTag(TagPath path, DataType dataType, ExtendedTagType tagType);

	public void removeTag(String path);

	public void removeTag(TagPath path);

	public void configureTagType(ExtendedTagType tagType, Flags editingFlags,
			Set<TagProp> bindableProperties);

	public void registerWriteHandler(String path, WriteHandler handler);

}
