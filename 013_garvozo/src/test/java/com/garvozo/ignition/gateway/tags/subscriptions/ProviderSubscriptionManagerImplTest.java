/*
 * Checks that a subscription is dropped when its listener throws InvalidListenerException on its
 * first event, leaving the subscription manager with no nodes. The evaluation manager is a minimal
 * anonymous implementation. Events are published on a single-thread executor that the test owns.
 * Shutting that executor down and waiting for it lets queued events finish before the node count
 * is read.
 */
package com.garvozo.ignition.gateway.tags.subscriptions;

import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.gateway.tags.evaluation.LocateResult;
import com.garvozo.ignition.gateway.tags.evaluation.TagEvaluationManager;
import com.garvozo.ignition.gateway.tags.model.TagSubscription;
import com.garvozo.ignition.gateway.tags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.tags.reference.TagReferenceStore;
import com.garvozo.ignition.gateway.tags.runtime.ProviderRootNode;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ProviderSubscriptionManagerImplTest {

    @Test
    void listenerThatIsNoLongerValidIsRemovedOnItsFirstEvent() throws Exception {
        TagEvaluationManager evalMgr = new TagEvaluationManager() {
            public void startup() {}
            public void shutdown() {}
            public ProviderRootNode getRootNode() { return null; }
            // Every locate returns the same result built from nulls and false flags, so no real
            // tag stands behind the subscribed path.
            public LocateResult locate(TagPath path) { return new LocateResult(null, null, false, null, null, false); }
            public Results<NodeDescription> browse(TagPath root, BrowseFilter filter, SecurityContext sc) { return null; }
        };
        ExecutorService publisher = Executors.newSingleThreadExecutor();
        // The publisher is supplied through a lambda that hands out the test's own executor, so
        // the test can shut it down itself.
        ProviderSubscriptionManagerImpl mgr = new ProviderSubscriptionManagerImpl("default", evalMgr,
            new TagSubscriptionModel() {}, null, () -> publisher, TagReferenceStore.getDisabled());
        mgr.startup();

        // The listener throws InvalidListenerException for every event it receives.
        mgr.manage(new TagSubscription(new BasicTagPath("default", List.of("Tag")),
            event -> { throw new InvalidListenerException(); }), false);
        // shutdown still runs tasks that were already submitted, and awaitTermination waits up to
        // 10 seconds for them.
        publisher.shutdown();
        publisher.awaitTermination(10, TimeUnit.SECONDS);

        assertEquals(0, mgr.nodeCount());
    }
}
