/*
 * Accumulates tag additions, removals and moves and delivers them to the tag provider as one
 * TagStructureEvent per run. The notification methods append under the object's monitor and
 * request execution. execute drains all three lists into a fresh event and passes it to
 * fireStructureChange. DUMMY has no provider and ignores notifications, so its execute never fires
 * anything.
 */
package com.garvozo.ignition.gateway.tags.config;

import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.tags.TagProviderImpl;
import com.garvozo.ignition.gateway.tags.evaluation.AbstractBatchOperation;
import com.garvozo.ignition.gateway.tags.evaluation.providers.ProviderContext;
import com.garvozo.ignition.gateway.tags.model.TagStructureEvent;
import com.garvozo.ignition.gateway.tags.model.TagStructureEventImpl;
import com.garvozo.ignition.gateway.tags.runtime.nodes.model.TagNode;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Batches tag added, removed and moved notifications and fires them to the
 * tag provider as a single structure change event.
 */
public class BatchStructureChangeOperation extends AbstractBatchOperation {

	public static final String ID = "structureChange";
	private static final LoggerEx logger = LoggerEx.newBuilder()
			.build( "tags.execution.batch.changeNotification" );


	private       List<TagNode>               added   = new LinkedList<>();
	private       List<NodeBrowseInfo>        removed = new LinkedList<>();
	/**
	 * Each entry pairs the path given to tagMoved with the node.
	 */
	private       List<Pair<TagPath, TagNode>> moved   = new LinkedList<>();

	private TagProviderImpl tp;


	public BatchStructureChangeOperation(TagProviderImpl tp) {
		super();
		this.tp = tp;
	}


	public void tagAdded(TagNode node) {
		synchronized (this) {
			added.add( node );
		}
		logger.tracef( "Node added: %s", node );
		requestExecution();
	}


	public void tagRemoved(NodeBrowseInfo tagInfo) {
		synchronized (this) {
			removed.add(tagInfo);
		}
		logger.tracef( "Node removed: %s", tagInfo.getFullPath() );
		requestExecution();
	}


	public void tagMoved(TagPath path, TagNode node) {
		synchronized (this) {
			moved.add(Pair.of(path, node));
		}
		logger.tracef( "Node moved: %s->%s", path, node );
		requestExecution();
	}


	@Override
	public boolean shouldSchedule() {
		synchronized (this) {
			return !added.isEmpty() || !removed.isEmpty() || !moved.isEmpty();
		}
	}


	public TagStructureEvent createTagStructureEvent() {

		TagStructureEventImpl ret = new TagStructureEventImpl();

		synchronized(this) {
			// Added and moved nodes become NodeBrowseInfo here, from their path and browse info at
			// drain time rather than at notification time. Draining and clearing share one lock
			// hold, so a notification cannot land between the copy and the clear and be lost.
			added.stream()
					.map(tn -> new NodeBrowseInfo(tn.getPath(), tn.getBrowseInfo()))
					.forEach(ret::addedTag);
			removed.forEach(ret::removedTag);
			moved.forEach(p -> ret.movedTag(p.getLeft(), new NodeBrowseInfo(p.getRight().getPath(), p.getRight().getBrowseInfo())));
			added.clear();
			removed.clear();
			moved.clear();
		}

		logger.debugf("Created structure change event: %s", ret);

		return ret;

	}


	@Override
	public void execute(ProviderContext context) {
		try {
			// The shouldSchedule check skips firing an empty event. A notification that arrives
			// between this check and the drain is still included in the event.
			if (tp != null && shouldSchedule()) {
				tp.fireStructureChange( createTagStructureEvent() );
			}
		}
		catch (Exception e) {
			// Errors are logged, not rethrown. If fireStructureChange failed, the lists were
			// already cleared and those changes are not retried.
			logger.error( "Error notifying tag structure change.", e );
		}
	}


	public static final BatchStructureChangeOperation DUMMY = new BatchStructureChangeOperation( null ) {
		@Override
		public void tagAdded(TagNode node) {
			// no-op
		}

		@Override
		public void tagRemoved(NodeBrowseInfo node) {
			// no-op
		}

		@Override
		public void tagMoved(TagPath path, TagNode node) {
			// no-op
		}
	};

}
