/*
 * Wraps a SimpleTagProviderInternal under a fixed provider name and exposes the
 * SimpleProviderInterface operations on it. String paths are parsed against that name into TagPath
 * objects and then handed to the internal provider; TagPath calls are passed on directly. startup
 * stores the gateway context and registers the internal provider with the tag manager. shutdown
 * unregisters it by name, and does nothing if no context was set.
 */
package com.garvozo.ignition.gateway.sqltags.simple;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.ExtendedTagType;
import com.garvozo.ignition.common.sqltags.model.types.TagMeta;
import com.garvozo.ignition.common.sqltags.parser.TagPathParser;
import com.garvozo.ignition.common.util.Flags;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.io.IOException;
import java.util.Arrays;
import java.util.Set;

/**
 * Simple tag provider, registers itself with the Gateway as a new tag provider, and allows
 * the updating of values in the tag provider.
 */
public class SimpleTagProvider implements SimpleProviderInterface {

	private final SimpleTagProviderInternal internalProvider;
	private final String name;

	public SimpleTagProvider(String providerName) {
		this.name = providerName;
		internalProvider = new SimpleTagProviderInternal(name);
	}

	// // BEGIN LIFECYCLE METHODS

	public void startup(GatewayContext context) throws Exception {
		internalProvider.setContext(context);
		// The context is set before registering, because shutdown later reaches the tag manager
		// through it.
		context.getTagManager().registerTagProvider(internalProvider);
	}

	public void shutdown() {
		// Guards against shutdown without a prior startup, when the internal provider holds no
		// context.
		if (internalProvider != null && internalProvider.getContext() != null) {
			internalProvider.getContext().getTagManager().unregisterTagProvider(name);
		}
	}

	// // END LIFECYCLE METHODS

	// // BEGIN CONVENIENCE ACCESSOR METHODS
	private SimpleTagProviderInternal getInternal() {
		return internalProvider;
	}

	public void setProviderMetaFlag(int flag, boolean value) {
		getInternal().setProviderMetaFlag(flag, value);
	}

	protected TagPath getPath(String path) throws IllegalArgumentException {
		try {
			// Parsing is relative to the provider name, so a plain path string resolves within
			// this provider.
			return TagPathParser.parse(getInternal().getName(), path);
		} catch (IOException e) {
			// Parse failures surface as an unchecked IllegalArgumentException, which every
			// string-path method passes on to its caller.
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public void updateValue(String path, Object value, Quality quality) {
		updateValue(getPath(path), value, quality);
	}

	@Override
	public void updateValue(TagPath path, Object value, Quality quality) {
		internalProvider.updateValue(path, value, quality);
	}

	public void updateValue(TagPath path, QualifiedValue value) {
		internalProvider.updateValue(path, value);

	}

	@Override
	public void configureTag(String path, DataType dType, ExtendedTagType tagType) {
		configureTag(getPath(path), dType, tagType);
	}

	@Override
	public void configureTag(TagPath path, DataType dType, ExtendedTagType tagType) {
		internalProvider.setupTag(path, dType, tagType);
	}

	@Override
	public void removeTag(String path) {
		removeTag(getPath(path));
	}

	@Override
	public void removeTag(TagPath path) {
		// Wrapped in a one-element list because the internal provider takes a list of paths.
		internalProvider.removeTags(Arrays.asList(path));
	}

	@Override
	public void configureTagType(ExtendedTagType tagType, Flags editingFlags,
			Set<TagProp> bindableProperties) {
		// Bundles the tag type, its editing flags and its bindable properties into one TagMeta for
		// the internal provider.
		TagMeta newMeta = new TagMeta(tagType, editingFlags, bindableProperties);
		internalProvider.configureTagType(newMeta);
	}

	@Override
	public void registerWriteHandler(String path, WriteHandler handler) {
		registerWriteHandler(getPath(path), handler);
	}

	public void registerWriteHandler(TagPath path, WriteHandler handler) {
		internalProvider.registerWriteHandler(path, handler);
	}

	// // END CONVENIENCE ACCESSOR METHODS
}
