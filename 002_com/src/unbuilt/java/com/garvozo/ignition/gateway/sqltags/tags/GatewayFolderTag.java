/*
 * A folder node in the gateway tag tree that meets the executable-tag contract with inert
 * behavior. Its lifecycle, executor, config-provider and evaluation hooks do nothing, and its
 * getters for listener, executor, config provider and diagnostics return null. Writes are answered
 * with a no-write-support quality. The path, entity id and type are its only state, and all three
 * are fixed at construction.
 */
package com.garvozo.ignition.gateway.sqltags.tags;

import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagQualities;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.common.sqltags.parser.BasicTagPath;
import com.garvozo.ignition.common.sqltags.tags.FolderTag;
import com.garvozo.ignition.gateway.sqltags.contexts.TagEvaluationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.ExecutableTag;
import com.garvozo.ignition.gateway.sqltags.model.TagExecutor;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.EntityId;
import com.garvozo.ignition.gateway.sqltags.model.tagstore.TagConfigProvider;

import java.util.Arrays;

/**
 * A folder in a gateway tag tree. It holds no value, does no execution and rejects writes.
 */
public class GatewayFolderTag extends FolderTag implements ExecutableTag {
	
	private TagPath path;
	private EntityId id = null;
	
	private TagType type;
	
	public GatewayFolderTag(String name) {
		super(name);
		
		// Builds a one-segment path from the name alone, so getTagPath yields a path whose only
		// item is this name. The entity id is left null here.
		this.path = new BasicTagPath("", Arrays.asList(name));
		this.type = TagType.Folder;
	}

	/**
	 * Unlike the name-only constructor, the type is taken as given rather than forced to Folder,
	 * and the id may be non-null.
	 */
	public GatewayFolderTag(TagPath path, EntityId id, TagType type) {
		super(path);
		this.path = path;
		this.id = id;
		this.type = type;
	}
	
	public TagType getType() {
		return type;
	}

	public void setTagChangeListener(TagChangeListener listener) {
	}

	public TagChangeListener getTagChangeListener() {
		return null;
	}

	public TagPath getTagPath() {
		return path;
	}

	public EntityId getEntityId() {
		return id;
	}

	public void initialize(TagInitializationContext context) {
	}

	public void unInitialize(TagUninitializeContext context) {
	}

	public void setExecutor(TagExecutor value) {
	}

	public void setConfigProvider(TagConfigProvider value) {
	}

	public TagConfigProvider getConfigProvider() {
		return null;
	}

	public TagExecutor getExecutor() {
		return null;
	}

	/**
	 * Always false, and resetEvaluation and evaluate do nothing, so this flag never changes.
	 */
	public boolean isEvaluated() {
		return false;
	}

	public void resetEvaluation() {
	}

	public void evaluate() {
	}

	public void evaluateHistory(TagEvaluationContext context) {
	}

	public boolean isWritable() {
		return false;
	}

	public boolean supportsCurrentValueUpdate() {
		return false;
	}

	public void updateCurrentValue(TagValue value) {
	}

	/**
	 * Completes the request at once by setting its result, rather than throwing, so whoever waits
	 * on the asynchronous request still gets an answer.
	 */
	public void write(AsyncWriteRequest<TagPath> value) {
		value.setResult(TagQualities.NO_WRITE_SUPPORT);
	}

	public TagDiagnostics getDiagnostics() {
		return null;
	}
}
