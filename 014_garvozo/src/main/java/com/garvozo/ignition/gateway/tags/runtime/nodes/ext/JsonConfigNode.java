/*
 * Publishes the configuration of the tag at nodePath as a document value, and rebuilds it whenever
 * that tag's configuration version property changes. Changes arrive through the inherited
 * subscription, and each one queues a publish delayed by 100 ms. generateValue fetches the
 * configuration from the tag's provider and serializes it to JSON before converting it to a
 * document. The node subscription is also handed to the subscription monitor, so both see the same
 * subscriber.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGson;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.tags.evaluation.subscriptions.SubscriptionMonitor;
import com.garvozo.ignition.gateway.tags.subscriptions.NodeSubscription;

import java.util.Collections;
import java.util.List;

/**
 * Basic node that can provide the json-represnetation of a given node's configuration. Surfaces this as a document value
 */
public class JsonConfigNode extends AbstractSubscriptionGeneratingTagNode {

	// Use a propery document to represent the entire tag set
	public static final Property<Document> PROPERTY = new BasicProperty("jsonConfig", Document.class);

	// logger
	private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.nodes.ext.config");

	// Path of tag we'll represent
	TagPath nodePath;

	private final SubscriptionMonitor subscriptionMonitor;

	public JsonConfigNode(GatewayContext context, TagPath nodePath, final SubscriptionMonitor subscriptionMonitor) {
		super(context);
		this.nodePath = nodePath;
		this.subscriptionMonitor = subscriptionMonitor;
	}

	// Delay each publish by 100ms
	@Override
	public int getDebounceTimeMS() {
		// Because a queued update stays pending until publish runs, several version changes within
		// these 100 ms collapse into one regenerated value.
		return 100;
	}

	@Override
	protected LoggerEx getLogger() {
		return logger;
	}

	@Override
	protected TagPath getTagPath() {
		// listen for config version
		return new PropertyAlteredTagPath(nodePath, RuntimeTagProps.ConfigurationVersion);
	}

	public String getName() {
		return PROPERTY.getName();
	}

	@Override
	public void setSubscription(NodeSubscription subscription) {
		// The superclass call starts or stops the node first, and then the monitor receives the
		// same subscription, null included.
		super.setSubscription(subscription);
		subscriptionMonitor.setSubscription(subscription);
	}

	@Override
	public void setLeased(boolean value) {
		// don't care, always leased (for now)
	}

	@Override
	protected QualifiedValue generateValue() {
		try {
			TagProvider p = context.getTagManager().getTagProvider(nodePath.getSource());
			// The get call blocks the executor thread until the provider answers; a missing
			// provider yields null, which ends in NOT_FOUND.
			List<TagConfigurationModel> cfg = (p == null ? null : p.getTagConfigsAsync(Collections.singletonList(nodePath), false, true).get());
			TagConfigurationModel m = ((cfg == null || cfg.isEmpty()) ? null : cfg.get(0));
			return m == null ? QualifiedValue.NOT_FOUND.derive() : BasicQualifiedValue.fromObject(TypeUtilities.toDocument(TagGson.create().toJson(m)));
		} catch (Exception e) {
			logger.error("Error generating json value for configuration.", e);
			return new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(e.getMessage()));
		}
	}

}
