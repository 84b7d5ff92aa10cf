package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.SubIndex;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValueSource;
import com.garvozo.ignition.common.config.QualifiedValuePropertySource;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.browsing.BrowseValue;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.TagPropertyDirectory;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.BrowsableNode;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.Node;

import java.util.Collection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tag that represents a node with children that represent a set of {@link Property} values that can be read... somewhere
 */
public abstract class AbstractPropertySetNode extends AbstractGeneratingTagNode implements BrowsableNode {

	/**
	 * Helper to get browse description for a new node
	 */
	public static NodeDescription getNodeDescription(String name, NodeAttribute... attrs) {
		return NodeDescription.newBuilder().name(name).objectType(TagObjectType.Node).dataType(DataType.Document)
				.attributes(attrs).hasChildren(true).build();
	}

	/**
	 * Helper to get node description for a property
	 */
	public static NodeDescription getPropertyDescription(Property<?> prop, DataType type, QualifiedValue v,
			NodeAttribute... attrs) {
		return NodeDescription.newBuilder().name(prop.getName()).objectType(TagObjectType.Property).dataType(type)
				.value(v).hasChildren(false).attributes(attrs).build();
	}

	// map of subnodes that are subscribed, used to track genertion and fire property updates
	Map<Property<?>, PropertyNode> propNodes = null;

	// every started subnode per property, so each one gets property updates
	private final Map<Property<?>, List<PropertyNode>> installedNodes = new HashMap<>();

	// used to send browse value updates (version counter)
	AtomicLong childrenVersion = new AtomicLong(0);

	// abstract methods
	public abstract String getName();

	/**
	 * Subclass implements to provide a property source we can look up properties from
	 */
	protected abstract PropertyValueSource getTarget();

	@Override
	public NodeDescription getBrowseInfo() {
		return getNodeDescription(getName());
	}

	@Override
	public Node getChildNode(String name) {
		// Each call returns a new child node; it is tracked for updates only once it starts.
		return getPropertyNode(TagPropertyDirectory.getInstance().locateNotNull(name));
	}

	@Override
	public Node getPropertyNode(Property<?> property) {
		// A null property refers to this set node itself.
		if (property == null) {
			return this;
		}

		// Browse_Value is served from the children version counter instead of the property source.
		if (RuntimeTagProps.Browse_Value.equals(property)) {
			return new BrowseValuePropNode();
		}

		return new PropertyNode(property);
	}

	@Override
	protected QualifiedValue generateValue() {
		// node has no value of its own
		return QualifiedValue.BAD.derive();
	}

	/**
	 * Installs a new PropertyNode on this node. Updates its tracking of nodes and sets it up for updates.
	 */
	protected synchronized void install(PropertyNode pn) {
		if (propNodes == null) {
			propNodes = new HashMap<>();
		}

		// Keyed by property; every started node for the same property is kept and gets change
		// updates.
		installedNodes.computeIfAbsent(pn.target, k -> new ArrayList<>()).add(pn);
		propNodes.put(pn.target, pn);
	}

	/**
	 * Uninstalls an installed property node from this instance. Properly cleans up node tracking
	 */
	protected synchronized void uninstall(PropertyNode pn) {
		// remove from tracked nodes
		List<PropertyNode> nodes = installedNodes.get(pn.target);
		if (nodes != null) {
			nodes.remove(pn);
			if (nodes.isEmpty()) {
				installedNodes.remove(pn.target);
			}
		}
		if (propNodes != null) {
			if (nodes == null || nodes.isEmpty()) {
				propNodes.remove(pn.target);
			} else {
				propNodes.put(pn.target, nodes.get(nodes.size() - 1));
			}
			// The map is dropped when empty so that onPropertyChange returns early on null.
			if (propNodes.isEmpty()) {
				propNodes = null;
			}
		}
	}

	/**
	 * Call when the children of this node change to notify the browser of a change to 'childrenVersion'
	 */
	public void onChildrenChanged() {
		// Incremented before notifying, so the queued Browse_Value publish reads the new version.
		childrenVersion.incrementAndGet();
		onPropertyChange(Collections.singletonList(RuntimeTagProps.Browse_Value));
	}

	/**
	 * Call to notify this node that a property that is being subscribed too has been changed
	 */
	public void onPropertyChange(Collection<? extends Property<?>> properties) {
		// A null or empty collection does nothing.
		if (properties == null || properties.isEmpty()) {
			return;
		}

		// The lock is held while iterating so that install and uninstall cannot change the map
		// during the loop.
		synchronized (this) {
			// nothing subscribed
			if (propNodes == null) {
				return;
			}

			// for each property call update which will re-query this nodes get 
			for (Property<?> p : properties) {
				List<PropertyNode> nodes = installedNodes.get(p);
				// Properties with no started child node are ignored.
				if (nodes != null) {
					for (PropertyNode pn : nodes) {
						pn.queueUpdate();
					}
				}
			}
		}
	}

	protected void writeProperty(CompletableFuture<QualityCode> cf, Property<?> target, Object value) {
		// By default every write completes Bad_Unsupported; subclasses override this to accept
		// writes.
		cf.complete(QualityCode.Bad_Unsupported);
	}

	/**
	 * Child tag used to surface subscribed property values
	 */
	protected class PropertyNode extends AbstractGeneratingTagNode {

		private final Property<?> target;

		public PropertyNode(Property<?> prop) {
			this.target = prop;
		}

		@Override
		public void startup() {
			// Installed before super.startup() queues the first publish, so property changes from
			// that point are routed to this node.
			AbstractPropertySetNode.this.install(this);
			super.startup();
		}

		@Override
		public void shutdown() {
			// Stopped first, then removed from tracking, so no further updates are routed to it.
			super.shutdown();
			AbstractPropertySetNode.this.uninstall(this);
		}

		@Override
		protected ExecutionManager getExecutionManager() {
			return AbstractPropertySetNode.this.getExecutionManager();
		}

		@Override
		protected LoggerEx getLogger() {
			return AbstractPropertySetNode.this.getLogger();
		}

		@Override
		protected QualifiedValue generateValue() {
			PropertyValueSource ps = AbstractPropertySetNode.this.getTarget();

			// A missing source gives BAD; a source without the property gives NOT_FOUND.
			if (ps == null) {
				return QualifiedValue.BAD.derive();
			} else if (!ps.contains(target)) {
				return QualifiedValue.NOT_FOUND.derive();
			}

			// A qualified-value source keeps its own quality; other values are wrapped with
			// fromObject.
			if (ps instanceof QualifiedValuePropertySource) {
				return ((QualifiedValuePropertySource) ps).getQualifiedValue(target);
			} else {
				Object rawVal = AbstractPropertySetNode.this.getTarget().getOrDefault(target);
				return BasicQualifiedValue.fromObject(rawVal);
			}
		}

		@Override
		public void write(CompletableFuture<QualityCode> cf,
						  SecurityContext security, 
						  Object value, 
						  Optional<SubIndex> subIndex) {
			AbstractPropertySetNode.this.writeProperty(cf, target, value);
		}
	}

	/**
	 * Child tag class used to provide queued updates of a node's children to browsers
	 */
	protected class BrowseValuePropNode extends PropertyNode {

		public BrowseValuePropNode() {
			super(RuntimeTagProps.Browse_Value);
		}

		@Override
		protected QualifiedValue generateValue() {
			return BasicQualifiedValue.fromObject(new BrowseValue(childrenVersion.get()));
		}
	}
}
