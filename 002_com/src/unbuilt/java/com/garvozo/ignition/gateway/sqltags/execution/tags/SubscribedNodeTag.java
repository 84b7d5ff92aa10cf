/*
 * Ties a tag to one server node, named by the OPC server and item path attributes, and keeps its
 * current value in step with a subscription. configure builds the node id. initialize registers
 * the tag with the context as its own subscription definition, and uninitialize unregisters it
 * only if a node id exists. setValue and setQuality share one lock; they turn incoming data into
 * tag values and keep the last raw value for getLastSubscriptionValue. Writes are passed to the
 * context as OPC write requests for this node.
 */
package com.garvozo.ignition.gateway.sqltags.execution.tags;

import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BasicServerNodeId;
import com.garvozo.ignition.common.opc.ServerNodeId;
import com.garvozo.ignition.common.sqltags.BasicTagValue;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataQuality;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.TagValue;
import com.garvozo.ignition.gateway.opc.NodeSubscriptionDefinition;
import com.garvozo.ignition.gateway.opc.SubscribableNode;
import com.garvozo.ignition.gateway.sqltags.contexts.TagInitializationContext;
import com.garvozo.ignition.gateway.sqltags.contexts.TagUninitializeContext;
import com.garvozo.ignition.gateway.sqltags.model.AsyncWriteRequest;
import com.garvozo.ignition.gateway.sqltags.model.TagOPCWriteRequest;

public class SubscribedNodeTag extends AbstractExecutableTag implements
		SubscribableNode, NodeSubscriptionDefinition {
	
	/**
	 * Guards _rawIncValue so that a raw value and the tag value built from it are set together,
	 * across setValue and setQuality.
	 */
	private final Object _valueLock = new Object();
	/**
	 * Holds the last raw value from the subscription, or the value rebuilt by setQuality; it is
	 * null until the first delivery.
	 */
	private QualifiedValue _rawIncValue = null;
	private ServerNodeId myNodeId;
	
	public SubscribedNodeTag() {
		
	}
	
	
	public SubscribedNodeTag(SubscribedNodeTag copy) {
		super(copy);
	}

	@Override
	public TagType getType() {
		return TagType.OPC;
	}
	
	@Override
	public String toString() {
		return String.format("Subscribed Node [%s]", myNodeId);
	}

	@Override
	public boolean isWritable() {
		return true;
	}

	@Override
	public void resetEvaluation() {
		super.resetEvaluation();
	}

	public void configure(Tag def) {
		super.configure(def);
		// Setup the endpoint and node-id
		String server = (String) def.getAttribute(TagProp.OPCServer).getValue();
		String itemPath = (String) def.getAttribute(TagProp.OPCItemPath).getValue();
		
		// The node id is built only here, so configure must run before initialize; otherwise
		// getServerNodeId returns null to the subscription.
		myNodeId = new BasicServerNodeId(server, itemPath);
	}
	
	protected void internalUninitialize(TagUninitializeContext context) {
		// Without a node id there is nothing to unsubscribe, for example when configure never ran.
		if (myNodeId != null) {
			context.unsubscribe(this);
		}
	}
	
	@Override
	public void initialize(TagInitializationContext context) {
		super.initialize(context);
		context.subscribe(this);
	}


	/**
	 * This tag serves as its own subscription definition.
	 */
	@Override
	public NodeSubscriptionDefinition getNodeSubscriptionDefinition() {
		return this;
	}

	
	/**
	 * @return The executor's OPC subscription name.
	 */
	@Override
	public String getSubscriptionName() {
		return getExecutor().getOpcSubscriptionName();
	}
	
	@Override
	public ServerNodeId getServerNodeId() {
		return myNodeId;
	}

	@Override
	public DataType getRequestedDataType() {
		return this.getDataType();
	}
	
	public String getServerName() {
		return (String) this.getAttribute(TagProp.OPCServer).getValue();
	}


	

	/**
	 * Called when the subscription delivers a new value.
	 */
	@Override
	public void setValue(QualifiedValue value) {
		synchronized (_valueLock) {
			// Deliveries that arrive before initialization are dropped, so neither the raw value
			// nor the tag value changes.
			if (!isInitialized()) {
				return;
			}
			
			TagValue incValue = null;
			if(value == null) {
				// A null delivery still records a tag value, null with UNKNOWN quality, and
				// _rawIncValue becomes null.
				incValue = new BasicTagValue(null,DataQuality.UNKNOWN);
			} else {
				incValue = new BasicTagValue(value.getValue(),
						DataQuality.getQualityFor(value.getQuality()),value.getTimestamp());
			}
			
			_rawIncValue = value;
			setCurrentValue(incValue);
		}
	}


	/**
	 * Called if the quality needs to change.
	 */
	@Override
	public void setQuality(Quality quality) {
		synchronized (_valueLock) {
			if (!isInitialized()) {
				return;
			}
			
			// For example, if the last raw value was 42 and a bad quality arrives, the tag becomes
			// 42 with the mapped bad quality. Before any delivery the value is null. No timestamp
			// is passed, so the earlier timestamp is not carried over.
			Object val = _rawIncValue == null ? null : _rawIncValue.getValue();
			//We create a new value but persist the old value from the old subscription.
			_rawIncValue = new BasicQualifiedValue(val,quality);
			setCurrentValue(new BasicTagValue(val,DataQuality.getQualityFor(quality)));
		}
		
	}

	/**
	 * @return the last value that was received from the subscription.
	 * Can be null.
	 */
	@Override
	public QualifiedValue getLastSubscriptionValue() {
		QualifiedValue value;
		synchronized (_valueLock) {
			value = _rawIncValue;
		}
		return value;
	}
	
	@Override
	protected void internalWrite(AsyncWriteRequest<TagPath> req) {
		// The write is sent through the context as an OPC write to this tag's node and does not
		// set the current value directly here.
		getContext().writeOPCValue(TagOPCWriteRequest.createAWV(this, getServerNodeId(), req));
	}
}
