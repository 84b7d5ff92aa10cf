/*
 * Builds one document value from the current values of the tags below a root path and republishes
 * it as they change. On startup, this node subscribes itself as listener to the root tag's
 * configuration version and to the Value of each direct child matched by a wildcard. tagChanged
 * stores each value in a case-sensitive path tree, or records the root's configuration quality,
 * and then queues an update. The base class later calls generateValue, which walks the tree
 * recursively into nested documents. The path tree and last quality are shared between the
 * listener callback and generation.
 */
package com.garvozo.ignition.gateway.tags.runtime.nodes.ext;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.config.BasicProperty;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.document.Document;
import com.garvozo.ignition.common.execution.ExecutionManager;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.event.InvalidListenerException;
import com.garvozo.ignition.common.tags.model.event.TagChangeEvent;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Generates a document value from the values of all child tags of a root path.
 */
public class JsonValueNode extends AbstractGeneratingTagNode implements TagChangeListener {

    /**
     * Property under which the generated document is exposed. Its name also serves as the node
     * name.
     */
    public static final Property<Document> PROPERTY = new BasicProperty<>("jsonValues", Document.class);
    private static final LoggerEx logger = LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues");
    private static final LoggerEx subLogger = LoggerEx.newBuilder().build("tags.execution.nodes.ext.jsonvalues.subscription");

    private final PathTree<TagPath, QualifiedValue> valueTree;

    TagPath rootPath;
    GatewayContext context;

    /**
     * Quality of the most recent configuration-version event for the root. When this is
     * Bad_NotFound, generateValue returns a null Bad_NotFound value instead of a document.
     */
    QualityCode lastQual = QualityCode.Uncertain_InitialValue;

    public JsonValueNode(GatewayContext context, TagPath rootPath) {
        this.context = context;
        this.rootPath = rootPath;
        valueTree = new PathTree<>();
        // Case sensitivity keeps paths that differ only in letter case as separate entries and
        // separate document keys.
        valueTree.setCaseSensitive(true);
    }

    @Override
    protected ExecutionManager getExecutionManager() {
        return context.getExecutionManager();
    }

    @Override
    public int getDebounceTimeMS() {
        return 100;       // 10hz
    }

    public String getName() {
        return PROPERTY.getName();
    }

    @Override
    protected LoggerEx getLogger() {
        return logger;
    }

    /**
     * Paths for subscription
     */
    protected List<TagPath> getPaths() {
        // config version is first position
        TagPath thisPath = new PropertyAlteredTagPath(rootPath, RuntimeTagProps.ConfigurationVersion);

        // we listen for all child tags
        TagPath wcPath = rootPath.getChildPath("*").getChildPath(WellKnownTagProps.Value);

        // startup and shutdown both call this, so the same two paths are subscribed and
        // unsubscribed. tagChanged tells events apart by the ConfigurationVersion property that
        // only the first path carries.
        return Arrays.asList(thisPath, wcPath);
    }

    @Override
    public void startup() {
        if (context == null) {
            logger.warnf("Invalid state for jsonValues node '%s'", rootPath);
        } else {
            // subscribe to all tagchanges
            List<TagPath> paths = getPaths();

            // nCopies supplies this node once per path, so the listener list has the same length
            // as the path list.
            context.getTagManager().subscribeAsync(paths, Collections.nCopies(paths.size(), this));
            getLogger().debugf("Subscribed to '%s'", paths);

            // Subscriptions are requested before the node is activated with the scheduler.
            super.startup();    // activate this node with the scheduler
        }
    }

    @Override
    public void shutdown() {
        // Deactivation happens first, and then the same paths from getPaths are unsubscribed.
        super.shutdown();           // deactivate this node

        if (context != null) {
            // unsubscribe all tag changes
            List<TagPath> paths = getPaths();

            context.getTagManager().unsubscribeAsync(paths, Collections.nCopies(paths.size(), this));
            getLogger().debugf("Unsubscribed from '%s'", paths);
        }
    }

    /**
     * Generate a full document map from recursively walking the children of a given path
     * @param elem Parent doc
     * @param pos This index
     * @return Whether the path has any child branches (eg is an intermediary)
     */
    protected boolean visit(Document elem, TagPath pos) {
        // A branch that has branches of its own becomes a nested document. A branch without any
        // becomes a property holding its stored value, or null when none is stored. Example: if
        // the root has branches a and c, a has branch b holding 5, and c holds 1, the result is
        // {a:{b:5}, c:1}.
        List<String> branches = valueTree.getBranches(pos);

        for (String b : branches) {
            Document belem = new Document();
            TagPath child = pos.getChildPath(b);

            if (visit(belem, child)) {
                elem.add(b, belem);        // just another branch element
            } else {
                QualifiedValue val = valueTree.get(child);
                elem.addProperty(b, val == null ? null : val.getValue());
            }
        }

        return !branches.isEmpty();
    }

    @Override
    protected QualifiedValue generateValue() {
        // Short-circuits without walking the tree when the root tag was last reported as not
        // found.
        if (QualityCode.Bad_NotFound.equals(lastQual)) {
            return new BasicQualifiedValue(null, QualityCode.Bad_NotFound);
        }

        try {
            Document root = new Document();
            visit(root, rootPath);

            return BasicQualifiedValue.fromObject(root);
        } catch (Exception e) {
            getLogger().error("Error generating json value", e);
            // A failure during the walk is returned as an Error_Exception quality carrying the
            // exception message, not thrown.
            return new BasicQualifiedValue(null, QualityCode.Error_Exception.derive(e.getMessage()));
        }
    }

    @Override
    public void tagChanged(TagChangeEvent e) throws InvalidListenerException {
        subLogger.tracef("Change received: %s", e);

        // Only events for the first subscribed path carry the ConfigurationVersion property, and
        // only their quality is kept. Any other event with Bad_NotFound quality marks a deleted
        // child and removes its tree entry rather than storing it.
        if (RuntimeTagProps.ConfigurationVersion.equals(e.getTagPath().getProperty())) {
            // only watch for changes to config version
            lastQual = e.getValue().getQuality();
        } else {
            // otherwise assume this is a value change

            if (e.getValue().getQuality().is(QualityCode.Bad_NotFound)) {
                // remove deleted tag
                valueTree.remove(e.getTagPath());

                logger.debugf("Tag removed: %s", e.getTagPath());
            } else {
                // The lookup happens before put, so a path seen for the first time can be logged
                // as added. It is skipped unless debug logging is on.
                if (logger.isDebugEnabled() && valueTree.get(e.getTagPath()) == null) {
                    logger.debugf("Tag added: %s", e.getTagPath());
                }

                valueTree.put(e.getTagPath(), e.getValue());
            }
        }

        // Every event, including configuration-version events, queues a regeneration.
        queueUpdate();
    }
}
