/*
 * Holds shared names for tag-system logging. These are MDC keys for gateway, tag provider and scan
 * class context, plus logger names grouped under legacy provider, history, annotation and
 * optimized engine. The dotted names nest, so for example the scan class logger sits under the
 * provider execution logger, which sits under the provider logger.
 */
package com.garvozo.ignition.gateway.sqltags;

import com.garvozo.ignition.common.util.LoggerEx;

public class TagConstants {

	public static final String MDC_GATEWAY_NAME = "gw-name";
	public static final String MDC_PROVIDER_NAME = "tag-provider";
	public static final String MDC_SCANCLASS = "scanclass";

	public static final String LOGGER_BASE = "Tags";
	/**
	 * Unlike the other logger entries, which are only name strings, this one is a built logger
	 * created once when the class loads.
	 */
	public static final LoggerEx SUBSCRIPTIONS = LoggerEx.newBuilder().build("tags.subscriptions");

	public static final String LOGGER_PROVIDER = "tags.legacy.provider";
	public static final String LOGGER_PROVIDER_CONFIG = "tags.legacy.provider.config";
	public static final String LOGGER_DATATYPEMGR = "tags.legacy.provider.datatypemanager";
	public static final String LOGGER_PROVIDER_EXECUTION = "tags.legacy.provider.execution";
	public static final String LOGGER_SCANCLASS = "tags.legacy.provider.execution.scanclass";
	public static final String LOGGER_TAG_EXECUTION = "tags.legacy.provider.execution.tag";

	public static final String LOGGER_HIST_PROVIDER = "tags.history.provider";
	public static final String LOGGER_HIST_BASE = "tags.history";
	public static final String LOGGER_HIST_QUERY = "tags.history.query";
	public static final String LOGGER_HIST_STORAGE = "tags.history.storage";
	public static final String LOGGER_HIST_BROWSE = "tags.history.browse";
	public static final String LOGGER_HIST_DATALOADER = "tags.history.query.dataloader";

	public static final String LOGGER_ANNOTATION_QUERY = "tags.history.annotation.query";
	public static final String LOGGER_ANNOTATION_STORAGE = "tags.history.annotation.storage";

	public static final String LOGGER_OPTIMIZED_ENGINE = "tags.history.optimized.engine";
}
