/*
 * Tag manager facade for a store-based provider: identity, datasource and error logger come from
 * the owning provider, while reads, subscriptions, browsing and tag edits are passed to the
 * gateway-wide tag manager. Before delegating, every path goes through getSourceFixedPath, so
 * paths written without a source resolve against this provider. The same object serves as both tag
 * manager and tag reference manager for its callers.
 */
package com.garvozo.ignition.gateway.sqltags.providers;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagSubscriptionManager;
import com.garvozo.ignition.common.sqltags.model.event.TagChangeListener;
import com.garvozo.ignition.common.sqltags.tagpaths.SourceAlteredTagPath;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.ignition.gateway.sqltags.model.SQLTagsExecutor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class ProviderSQLTagExecutor implements SQLTagsExecutor, TagManagerBase {
    /**
     * Provider whose name, object path, datasource and error logger this executor reports.
     */
    private final AbstractStoreBasedTagProvider owner;
    private final GatewayContext context;

    public ProviderSQLTagExecutor(GatewayContext context,AbstractStoreBasedTagProvider owner) {
        this.owner = owner;
        this.context = context;
    }
    
    public GatewayContext getGatewayContext() {
        return context;
    }

    public String getName() {
        return owner.getName();
    }

    public QualifiedPath getObjectPath() {
        return owner.getObjectPath();
    }

    /**
     * Display names are formatted directly from the path as given, with no source fixing.
     */
    public String getDisplayNameForPath(TagPath path) {
        return path.toStringPartial();
    }

    public String getDefaultDatasource() {
        return owner.getDatasourceName();
    }

    public String getDefaultTagSource() {
        return null;
    }

    public Logger getTagErrorLogger() {
        return owner.getSQLTErrorLogger();
    }

    /**
     * Both the reference manager and tag manager accessors return this object, so lookups through
     * them also get source fixing.
     */
    public TagSubscriptionManager getTagReferenceManager() {
        return this;
    }

    public TagManagerBase getTagManager() {
        return this;
    }

    public ScriptManager getScriptManager() {
        return getGatewayContext().getScriptManager();
    }

    /**
     * Example: with a provider named Default, a path with no source becomes a SourceAlteredTagPath
     * sourced Default, a path already carrying a source comes back unchanged, and null comes back
     * as null.
     */
    protected TagPath getSourceFixedPath(TagPath path) {
        // paths without a source (null or empty) get this provider's name as their source
        TagPath ret = path;
        String source = path == null ? null : path.getSource();

        if (path != null && (source == null || source.equals(""))) {
            ret = new SourceAlteredTagPath(path, getName());
        }

        return ret;
    }

    /**
     * Builds a parallel list of fixed paths, so the returned values line up index by index with
     * the input paths.
     */
    public List<QualifiedValue> read(List<TagPath> paths) {
        List<TagPath> realPaths = new ArrayList<TagPath>(paths.size());
        for (int i = 0; i < paths.size(); i++) { realPaths.add( getSourceFixedPath(paths.get(i)) ); }
        return getGatewayContext().getTagManager().read(realPaths);
    }

    /**
     * Lengths are checked before any path is fixed; listeners are passed on unchanged and stay
     * paired with their path by index.
     */
    public void subscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        List<TagPath> realPaths = new ArrayList<TagPath>(paths.size());
        for (int i = 0; i < paths.size(); i++) {  realPaths.add( getSourceFixedPath(paths.get(i)) ); }

        getGatewayContext().getTagManager().subscribe(realPaths, listeners);
    }

    public void unsubscribe(List<TagPath> paths, List<TagChangeListener> listeners) {
        if (paths.size() != listeners.size()) {
            throw new IllegalArgumentException("Path and listener lists are not the same length.");
        }
        List<TagPath> realPaths = new ArrayList<TagPath>(paths.size());
        for (int i = 0; i < paths.size(); i++) { realPaths.add( getSourceFixedPath(paths.get(i)) ); }
        getGatewayContext().getTagManager().unsubscribe(realPaths, listeners);
    }

    /**
     * Single-item forms wrap their arguments in one-element lists and go through the same length
     * check and source fixing.
     */
    public void subscribe(TagPath path, TagChangeListener listener) {
        subscribe(Arrays.asList(path), Arrays.asList(listener));
    }

    public void unsubscribe(TagPath path, TagChangeListener listener) {
        unsubscribe(Arrays.asList(path), Arrays.asList(listener));
    }

    /**
     * Only the parent folder is source-fixed; the tag nodes and collision policy are passed
     * through as given, and any exception from the gateway tag manager propagates.
     */
    public void addTags(TagPath parentFolder, List<TagNode> tag, TagManagerBase.CollisionPolicy collisionPolicy) throws Exception
    {
        getGatewayContext().getTagManager().addTags(getSourceFixedPath(parentFolder), tag, collisionPolicy);
    }

    public List<Tag> browse(TagPath root) {
        return getGatewayContext().getTagManager().browse(getSourceFixedPath(root));
    }

    /**
     * Every path is fixed into a new list, so the caller's list is left untouched.
     */
    public void editTags(List<TagPath> paths, TagDiff edit) throws Exception {
        List<TagPath> fixed = new ArrayList<TagPath>();
        for (TagPath p : paths) {
            fixed.add(getSourceFixedPath(p));
        }
        getGatewayContext().getTagManager().editTags(fixed, edit);
    }

    public Tag getTag(TagPath path)
    {
        return getGatewayContext().getTagManager().getTag(getSourceFixedPath(path));
    }

    public TagDiagnostics getTagDiagnostics(TagPath path) {
        return getGatewayContext().getTagManager().getTagDiagnostics(getSourceFixedPath(path));
    }

    public void removeTags(List<TagPath> tagPath) throws Exception {
        List<TagPath> fixed = new ArrayList<TagPath>();
        for (TagPath p : tagPath) {
            fixed.add(getSourceFixedPath(p));
        }
        getGatewayContext().getTagManager().removeTags(fixed);
    }
}
