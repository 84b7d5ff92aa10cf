package com.garvozo.ignition.gateway.sqltags;

import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.Quality;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.ScanClass;
import com.garvozo.ignition.common.sqltags.model.TagCollection;
import com.garvozo.ignition.common.sqltags.model.TagDiagnostics;
import com.garvozo.ignition.common.sqltags.model.TagManagerBase;
import com.garvozo.ignition.common.sqltags.model.TagNode;
import com.garvozo.ignition.common.sqltags.model.TagPath;
import com.garvozo.ignition.common.sqltags.model.TagProviderInformation;
import com.garvozo.ignition.common.sqltags.model.TagProviderMeta;
import com.garvozo.ignition.common.sqltags.tags.TagDiff;
import com.garvozo.ignition.common.user.AuthenticatedUser;
import com.garvozo.ignition.gateway.sqltags.model.TagSubscriptionModel;
import com.garvozo.ignition.gateway.sqltags.model.WriteRequest;

import java.util.List;

/**
 * A tag provider is created by an SQLTagProviderType from its record and registered with
 * SQLTagsManager by name; startup and shutdown bracket its service life.
 */
public interface TagProvider extends TagCollection {

    /**
     * Format pattern for the logger name, where %s is filled with the provider name, for example
     * "SQLTags.TagProviders.Provider[default]".
     */
    String LOG_NAME_TEMPLATE = "SQLTags.TagProviders.Provider[%s]";

    /**
     * Receives the subscription model the provider uses while running; startup is called before
     * tags are served.
     */
    void startup(TagSubscriptionModel subscriptionModel);

    void shutdown();

    boolean isPublic();

    TagProviderMeta getInformation();

    TagProviderInformation getStatusInformation();

    TagDiagnostics getTagDiagnostics(TagPath tagPath);

    /**
     * This command reads the tag value and qualities of the tags identified by the provided
     * paths. The paths should be in string form without the provider or history information.
     * They will be delimited by slashes '/' and provider names such as [provider]folder1/folder2/tag would only be read for provider.
     * Tag hierarchies should follow: <br />
     * root tag: element <br />
     * tag parent folders: element/subelement/subelement.
     *
     * @param paths the path the paths of the tags to read. These will be in the following format: "[provider]folder1/folder2/tag"
     * @param requester the user requesting the read operation
     * @param registerSubscription whether or not a call to this method should count as a gateway subscription to the elements
     * @return the values and qualities of the of the tag at the time of read
     */
    List<QualifiedValue> read(List<TagPath> paths, AuthenticatedUser requester, boolean registerSubscription);

    /**
     * Returns one Quality per write request.
     */
    public List<Quality> write(List<WriteRequest<TagPath>> tagWrites, AuthenticatedUser user, boolean enableSL);

    List<ScanClass> getScanClasses();

    void addScanClasses(List<ScanClass> scanClass) throws Exception;

    void modifyScanClass(String name, ScanClass scanClass) throws Exception;

    void removeScanClasses(List<String> scanClassName);

    /**
     * The collision policy decides what happens when an added node's name already exists under
     * parentPath.
     */
    void addTags(TagPath parentPath, List<TagNode> nodes, TagManagerBase.CollisionPolicy collisionPolicy) throws Exception;

    /**
     * Applies the same TagDiff to every listed path.
     */
    void editTags(List<TagPath> tagPaths, TagDiff tagDiff) throws Exception;

    void removeTags(List<TagPath> path) throws Exception;

    /**
     * Browses the OPC address space under the given driver starting at node; the drivers available
     * are listed by getDrivers.
     */
    List<BrowseElement> browseOPC(String driver, BrowseElement node) throws Exception;

    List<String> getDrivers();
}
