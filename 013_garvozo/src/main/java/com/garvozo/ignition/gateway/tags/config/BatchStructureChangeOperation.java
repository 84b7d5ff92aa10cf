/*
 * Queues tag structure changes (adds, removals, moves) reported from any thread and turns them
 * into one TagStructureEvent per batch run. Each notification stores a browse snapshot of the node
 * and calls requestExecution. execute later checks whether anything is pending, drains all three
 * queues under the same lock, and fires the event on the provider. The DUMMY instance ignores
 * every notification and, having no provider, never fires anything.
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

public class BatchStructureChangeOperation extends AbstractBatchOperation {

    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.batch.changeNotification");
    public static final String ID = "structureChange";
    private final List<NodeBrowseInfo> added = new LinkedList<>();
    private final List<NodeBrowseInfo> removed = new LinkedList<>();
    private final List<Pair<TagPath, NodeBrowseInfo>> moved = new LinkedList<>();
    private final TagProviderImpl tp;


    public BatchStructureChangeOperation(TagProviderImpl tp) {

        this.tp = tp;
    }

    public void tagAdded(TagNode node) {
        // The browse info is built before taking the lock, so the lock only covers the list add.
        NodeBrowseInfo browseInfo = new NodeBrowseInfo(node.getPath(),node.getBrowseInfo());
        synchronized (this) {
            added.add(browseInfo);
        }
        logger.tracef("Node added: %s", node);
        requestExecution();
    }
    public void tagRemoved(NodeBrowseInfo tagInfo) {
        synchronized (this) {
            removed.add(tagInfo);
        }
        logger.tracef("Node removed: %s", tagInfo.getFullPath());
        requestExecution();
    }
    /**
     * path is the node's former location; it is paired with the node's current browse info for
     * movedTag.
     */
    public void tagMoved(TagPath path, TagNode node) {

        Pair<TagPath, NodeBrowseInfo> pair = Pair.of(path,new NodeBrowseInfo(node.getPath(),node.getBrowseInfo()));
        synchronized (this) {
            moved.add(pair);
        }
        logger.tracef("Node moved: %s->%s", path, node);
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
        // Copying into the event and clearing happen under one lock, so a change reported
        // meanwhile is neither lost nor reported twice; it waits for the next event.
        synchronized (this) {
            ret.addTags(added);
            ret.removedTags(removed);
            moved.forEach(p->ret.movedTag(p.getLeft(),p.getRight()));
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
            // The null check covers DUMMY, which is built with no provider.
            if (tp != null && shouldSchedule()) {
                tp.fireStructureChange(createTagStructureEvent());
            }
        } catch (Exception e) {
            // Failures are logged and not rethrown, so a failing listener does not break the batch
            // run.
            logger.error("Error notifying tag structure change.", e);
        }
    }


    /**
     * The three notifications are no-ops, so nothing is queued and requestExecution is never
     * called.
     */
    public static final BatchStructureChangeOperation DUMMY = new BatchStructureChangeOperation(null) {
        @Override
        public void tagAdded(TagNode node) {

        }

        @Override
        public void tagRemoved(NodeBrowseInfo node) {

        }

        @Override
        public void tagMoved(TagPath path, TagNode node) {

        }
    };
}
