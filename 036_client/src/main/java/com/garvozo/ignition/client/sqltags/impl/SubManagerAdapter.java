/*
 * Exposes a ClientSubManager through the ClientTagProvider interface, turning browse, read, write,
 * subscribe, remove and move requests into direct calls on the wrapped manager. readAsync and
 * writeAsync do their work on the common fork-join pool through supplyAsync. The other implemented
 * operations call the manager on the caller's thread and return an already completed future. Tags
 * from the manager become NodeDescription entries through toNodeBrowseInfo, which also answers
 * reads of the NodeDescription runtime property. Configuration, tag group and import operations
 * throw UnsupportedOperationException or return empty or null results.
 */
package com.garvozo.ignition.client.sqltags.impl;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.WriteOperation;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.common.browsing.BrowseFilter;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.ConfigurationPropertyModel;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.sqltags.model.types.WriteResponse;
import com.garvozo.ignition.common.tags.attribute.CommonTagAttributes;
import com.garvozo.ignition.common.tags.browsing.NodeAttribute;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfigurationModel;
import com.garvozo.ignition.common.tags.config.TagGroupConfiguration;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderInformation;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.model.event.TagChangeListener;
import com.garvozo.ignition.common.tags.paths.PropertyAlteredTagPath;
import com.garvozo.ignition.common.tags.status.TagDiagnostics;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

public class SubManagerAdapter implements ClientTagProvider {

    /**
     * Takes debug output for subscribe and unsubscribe, and error output for failed removes and
     * moves.
     */
    LoggerEx logger = LoggerEx.newBuilder().build("tags.system.adapter");
    /**
     * The wrapped manager; every tag operation here, and startup and shutdown, goes to it.
     */
    ClientSubManager target;
    TagProviderProps props;

    public SubManagerAdapter(String name, ClientSubManager target) {
        this.target = target;
        // getName and getPropertiesAsync both read from this properties object, so the name given
        // here is the provider name.
        this.props = TagProviderProps.newBuilder().attribute(4).name(name).build();
    }

    /**
     * Uses the supplied properties as they are, so getName returns whatever name they carry.
     */
    public SubManagerAdapter(ClientSubManager target, TagProviderProps props) {
        this.target = target;
        this.props = props;
    }

    public ClientSubManager getTarget() {
        return target;
    }

    @Override
    public CompletableFuture<Results<NodeDescription>> browseAsync(TagPath tagPath, BrowseFilter filter) {
        // A non-null tag that is not a folder counts as a leaf. Instead of children, the result
        // holds two property nodes: the tag's name and its current value. A null tag or a folder
        // falls through to an ordinary child browse.
        Tag currentTag = getTarget().getTag(tagPath);

        // Special handling required for browses to leaf tags.
        if (currentTag != null && TagType.Folder != currentTag.getType()) {
            QualifiedValue value = currentTag.getCurrentValue();
            QualifiedValue name = new BasicQualifiedValue(currentTag.getName());

            List<NodeDescription> browseValues = new ArrayList<>(2);
            browseValues.add(NodeDescription.property(WellKnownTagProps.Name, name));
            browseValues.add(NodeDescription.property(WellKnownTagProps.Value, value));

            return CompletableFuture.completedFuture(Results.of(browseValues));
        }

        // This is a normal branch.
        List<Tag> tags = getTarget().browse(tagPath);
        // Each child Tag becomes a NodeDescription through toNodeBrowseInfo, so a null entry in
        // the list maps to a null element.
        return CompletableFuture.completedFuture(Results.of(tags.stream().map(this::toNodeBrowseInfo).collect(Collectors.toList())));
    }

    private TagObjectType modernType(TagType type){
        // Only two object types result: Folder for folder tags and AtomicTag for every other tag
        // type.
        return (type == TagType.Folder) ? TagObjectType.Folder : TagObjectType.AtomicTag;
    }

    protected NodeDescription toNodeBrowseInfo(Tag t){
        if(t != null) {
            List<NodeAttribute> nodeAttributes = new ArrayList<>();
            // Scripting is added only when the tag has at least one event script; a null script
            // set or a count of zero leaves the attribute array empty.
            if(t.getEventScripts() != null && t.getEventScripts().getCount() > 0){
                nodeAttributes.add(CommonTagAttributes.Scripting);
            }
            // hasChildren comes from the tag type's hasSubTags, not from any browse of children.
            return NodeDescription.newBuilder()
                .dataType(t.getDataType())
                .objectType(modernType(t.getType()))
                .name(t.getName())
                .hasChildren(t.getType().hasSubTags())
                .value(t.getCurrentValue())
                .attributes(nodeAttributes.toArray(new NodeAttribute[0]))
                .build();
        } else {
            // Null in gives null out; handleModernProp then wraps that null as the value.
            return null;
        }
    }


    @Override
    public String getName() {
        return  props.getName();
    }

    @Override
    public CompletableFuture<TagProviderProps> getPropertiesAsync() {
        return CompletableFuture.completedFuture(props);
    }

    @Override
    public CompletableFuture<Void> subscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        logger.debugf("Subscribing to paths: %s", tagPaths);
        // The manager call returns nothing, so the future is complete on return. An exception from
        // subscribe reaches the caller directly rather than through the future.
        target.subscribe(tagPaths, listeners);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> unsubscribeAsync(List<TagPath> tagPaths, List<TagChangeListener> listeners) {
        logger.debugf("Unsubscribing from paths: %s", tagPaths);
        target.unsubscribe(tagPaths, listeners);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Results<BrowseElement>> browseTagDataSourcesAsync(BrowseElement root, BrowseFilter filter) {
        // Data-source browsing is not offered; the result carries the Bad_Unsupported quality.
        return CompletableFuture.completedFuture(new Results<>(QualityCode.Bad_Unsupported));
    }

    @Override
    public CompletableFuture<List<QualifiedValue>> readAsync(List<TagPath> tagPaths, final SecurityContext security) {
        // The list matches tagPaths in size and order, with one entry per path: a NodeDescription,
        // a found tag's current value or a Bad_NotFound placeholder.
        return CompletableFuture.supplyAsync(() -> {
            List<QualifiedValue> ret = new ArrayList<>();
            for (TagPath p : tagPaths) {
                // A path whose property is NodeDescription gets the description of the underlying
                // tag rather than a value.
                if (hasModernProp(p)) {
                    ret.add(handleModernProp(p));
                } else {
                    Tag tag = getTarget().getTag(p);
                    if (tag == null) {
                        // A missing tag yields a null value with Bad_NotFound quality, so later
                        // results keep their positions.
                        ret.add(new BasicQualifiedValue(null, QualityCode.Bad_NotFound));
                    } else {
                        ret.add(tag.getCurrentValue());
                    }
                }
            }

            return ret;
        });
    }

    @Override
    public CompletableFuture<List<QualityCode>> writeAsync(List<TagPath> tagPaths, List<QualifiedValue> values, final SecurityContext security) {
        return CompletableFuture.supplyAsync(() -> {
            // Checked inside the async task, so a mismatch completes the future exceptionally
            // instead of throwing from writeAsync itself.
            if (tagPaths.size() != values.size()) {
                throw new IllegalArgumentException("Length mismatch between paths and listeners");
            }

            List<WriteOperation> ops = Lists.newArrayList();

            for (int i = 0; i < tagPaths.size(); i++) {
                TagPath path = tagPaths.get(i);
                QualifiedValue value = values.get(i);
                // Writes go out one by one in request order; each yields the manager's
                // WriteOperation, which opToQuality also accepts as null.
                ops.add(getTarget().write(path, value));
            }
            // Qualities are worked out after every write is issued and stay index-aligned with
            // tagPaths, e.g. paths [A, B] with A succeeding and B rejected give [Good, Bad with
            // B's message].
            return ops.stream().map(this::opToQuality).collect(Collectors.toList());
        });
    }

    private QualityCode opToQuality(WriteOperation op){
        // A null operation has no response to read, so it counts as plain Bad.
        if(op == null){
            return QualityCode.Bad;
        } else {
            // Only WriteResponse.SUCCESS maps to Good; any other response becomes Bad derived with
            // the operation's response message.
            return (op.getWriteResponse() == WriteResponse.SUCCESS) ? QualityCode.Good : QualityCode.Bad.derive(op.getResponseMessage());
        }
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagConfigsAsync(List<TagPath> tagPaths, SecurityContext securityContext) {
        // All or nothing: removeTags is one call for the whole list, so every path reports Good,
        // or, if it throws, every path reports Error_Exception. An empty list gives an empty
        // result.
        List<QualityCode> ret = Collections.nCopies(tagPaths.size(), QualityCode.Good);
        try{
            target.removeTags(tagPaths);
        } catch(Exception e){
            logger.error("Error deleting tags", e);
            ret = Collections.nCopies(tagPaths.size(), QualityCode.Error_Exception);
        }
        return CompletableFuture.completedFuture(ret);
    }

    @Override
    public CompletableFuture<List<QualityCode>> moveTagsAsync(List<TagPath> tags, TagPath destination,
            boolean copy, CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        List<QualityCode> ret = Collections.nCopies(tags.size(), QualityCode.Good);
        try{
            // The manager takes the destination before the tags. As with removal, one exception
            // marks every entry Error_Exception.
            target.moveTags(destination, tags, copy, collisionPolicy);
        } catch(Exception e){
            logger.error("Error moving tags", e);
            ret = Collections.nCopies(tags.size(), QualityCode.Error_Exception);
        }
        return CompletableFuture.completedFuture(ret);
    }

    @Override
    public CompletableFuture<List<TagConfigurationModel>> getTagConfigsAsync(List<TagPath> tagPaths, boolean recursive,
            boolean localPropsOnly) {
        // Tag configuration reads are not offered; the exception is thrown directly, not through a
        // future.
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagConfigsAsync(List<TagConfiguration> tagEdits,
            CollisionPolicy collisionPolicy, SecurityContext securityContext) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<List<TagGroupConfiguration>> getTagGroupsAsync() {
        // Always empty: the sub-manager has no tag groups.
        return CompletableFuture.completedFuture(Collections.emptyList());
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames) {
        throw new UnsupportedOperationException();
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagGroupConfigModelAsync() {
        // Returns null rather than a future, so a caller must check before chaining.
        return null;
    }

    @Override
    public CompletableFuture<ConfigurationPropertyModel> getTagConfigModelAsync() {
        return null;
    }

    @Override
    public CompletableFuture<TagDiagnostics> getDiagnosticsAsync(TagPath path) {
        return null;
    }

    @Override
    public CompletableFuture<TagProviderInformation> getStatusInformation() {
        return null;
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText,
            String importType, CollisionPolicy cp) {
        return null;
    }

    @Override
    public CompletableFuture<QualityCode> importTagDataSourcesAsync(TagPath location, List<BrowseElement> elements) {
        return null;
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsAsync(TagPath basePath, String importText,
            String importType, CollisionPolicy cp, SecurityContext context) {
        // Drops the security context and uses the four-argument import, which returns null.
        return importTagsAsync(basePath, importText, importType, cp);
    }

    @Override
    public CompletableFuture<List<QualityCode>> importTagsZippedAsync(TagPath basePath, byte[] raw,
            String importType, CollisionPolicy cp, SecurityContext context) {
        // Goes to the same import with no text, so the result is that method's null.
        return importTagsAsync(basePath, null, importType, cp);
    }

    @Override
    public CompletableFuture<List<QualityCode>> saveTagGroupsAsync(List<TagGroupConfiguration> tagGroups,
            SecurityContext securityContext) {
        // Drops the security context and delegates, so this also throws
        // UnsupportedOperationException.
        return saveTagGroupsAsync(tagGroups);
    }

    @Override
    public CompletableFuture<List<QualityCode>> removeTagGroupsAsync(List<String> tagGroupNames,
            SecurityContext securityContext) {
        return removeTagGroupsAsync(tagGroupNames);
    }

    /**
     * The sub-manager has no tag groups (see getTagGroupsAsync), so the request is ignored, as
     * TagProvider asks of providers without groups.
     */
    @Override
    public void requestTagGroupExecution(String groupName) {
        logger.debugf("Ignoring request to execute tag group '%s': client tags have no tag groups", groupName);
    }

    @Override
    public void startup() {
        // Lifecycle calls go straight to the manager; no state is kept here.
        target.startup();
    }

    @Override
    public void shutdown() {
        target.shutdown();
    }

    protected QualifiedValue handleModernProp(TagPath p) {
        // Clears the property to look up the tag itself, then wraps its NodeDescription as the
        // value; if no tag is found, the wrapped value is null.
        return new BasicQualifiedValue(toNodeBrowseInfo(getTarget().getTag(new PropertyAlteredTagPath(p, null))));
    }

    protected Boolean hasModernProp(TagPath p){
        // Returns a Boolean that is never null: false for a null path or for any property other
        // than NodeDescription.
        return (p != null) && RuntimeTagProps.NodeDescription.equals(p.getProperty());
    }

    protected TagPath mapToClientProp(TagPath modernPath){
        if(modernPath == null){
            return null;
        } else {
            // Only a Browse_Value property is cleared, which gives a plain tag path. Paths with
            // any other property, or none, come back unchanged.
            if(RuntimeTagProps.Browse_Value.equals(modernPath.getProperty())){
                return new PropertyAlteredTagPath(modernPath, null);
            } else {
                return modernPath;
            }
        }
    }

}
