/*
 * Turns a user-chosen list of OPC browse elements into tag configurations saved under a root
 * folder of a tag provider. The constructor runs the whole scan. initOpcItems builds an OpcItem
 * tree per element with getOpcItem, which browses branch children recursively and counts every
 * item and every leaf lacking details. fetchDetails then completes those leaves. A later call to
 * execute walks each tree with createTagEdit and saves the resulting configurations with the
 * collision policy. The phases share progListener, totalCount and incompleteCount, and a null
 * opcItems left by a failed or canceled scan makes execute throw.
 */
package com.garvozo.ignition.gateway.servlets.gateway.functions;

import com.google.common.collect.Lists;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.FormatUtil;
import com.garvozo.ignition.common.TagPathUtils;
import com.garvozo.ignition.common.browsing.Results;
import com.garvozo.ignition.common.config.PropertySet;
import com.garvozo.ignition.common.gui.progress.TaskProgressUpdater;
import com.garvozo.ignition.common.opc.BrowseElement;
import com.garvozo.ignition.common.sqltags.model.types.AccessRightsType;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.tags.config.BasicTagConfigurationModel;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.OpcTagTypeProperties;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProvider;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.gateway.model.GatewayContext;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

public class OpcItemImport {

    /**
     * These are matched against BrowseElement.getItemType(). Only TYPE_BRANCH steers control flow;
     * any other value is handled as a leaf tag.
     */
    private static final int TYPE_SERVER = 0;
    private static final int TYPE_BRANCH = 1;
    private static final int TYPE_ITEM = 2;

    protected final GatewayContext context;
    private final TagPath rootFolder;
    private final CollisionPolicy policy;
    protected final List<BrowseElement> elements;
    /**
     * Reassigned by initProgressListener and again by execute, so each phase reports to the
     * progress listener of the thread running it.
     */
    protected TaskProgressUpdater progListener;

    /**
     * Counts every item visited, branches included, and sets the progress maximum in execute.
     */
    protected int totalCount;
    /**
     * Counts leaves still missing details after browsing; both counters are reset to 0 when a scan
     * stage fails.
     */
    protected int incompleteCount;
    /**
     * Holds null when the scan failed or was canceled.
     */
    private final List<OpcItem> opcItems;

    public OpcItemImport(GatewayContext context, TagPath rootFolder, CollisionPolicy policy, List<BrowseElement> elements) {
        this.context = context;
        this.rootFolder = rootFolder;
        this.policy = policy;
        this.elements = elements;

        // The scan runs inside the constructor and reads context, rootFolder and elements, so
        // those must be assigned first. The log field declared at the bottom is already
        // initialized, because field initializers run before the constructor body.
        opcItems = initOpcItems();
    }

    @Nullable
    protected List<OpcItem> initOpcItems() {
        // Records the start time for the final duration log.
        long start = initProgressListener();

        //Process every element the user specified; items still missing details are counted as incomplete
        List<OpcItem> items = Lists.newArrayList();
        // An exception from any single element aborts the whole scan. A null elements list yields
        // an empty item list.
        try {
            if (elements != null) {
                for (BrowseElement element : elements) {
                    items.add(getOpcItem(element, rootFolder));
                }
            }
        } catch (Exception ex) {
            // The counters are cleared so getTotalCount reports 0 after a failed scan.
            totalCount = 0;
            incompleteCount = 0;
            log.warn("Failed to get OPC item.", ex);
            return null;
        }

        // A cancel during browsing stops here, before the detail stage starts.
        if (progListener.isCanceled())
            return null;

        //At this point all tags should be represented by the final OPC item tree and nothing except for folders should have children
        if (incompleteCount > 0) {
            long opStart = System.currentTimeMillis();
            log.debugf("There are %d incomplete items, starting operation to retrieve details.", incompleteCount);

            // The bar switches to a determinate range of incompleteCount steps. fetchDetails
            // increments once per leaf it completes, so three incomplete leaves end at 3 of 3.
            progListener.setProgress(0);

            progListener.setProgressMax(incompleteCount);
            progListener.setIndeterminate(false);
            progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.ResolvingDetails"));

            try {
                // Cancellation is checked before each root tree is processed.
                for (OpcItem item : items) {
                    if (progListener.isCanceled())
                        return null;
                    fetchDetails(item);
                }
            } catch (Exception ex) {
                totalCount = 0;
                incompleteCount = 0;
                log.warn("Failed to get OPC item detail.", ex);
                return null;
            }

            log.debugf("Detail retrieval operation finished in %s", FormatUtil.formatDurationSince(opStart));
        }

        //At this point everything has been 'fetched' we just need to make the tags

        log.debugf("Finished opc item scan for %d root items and %d tags in %s",
                elements != null ? elements.size() : 0,
                totalCount,
                FormatUtil.formatDurationSince(start)
        );
        return items;
    }

    protected long initProgressListener() {
        long start = System.currentTimeMillis();
        // Binds to the progress listener of the thread running the constructor.
        progListener = new TaskProgressUpdater(context.getProgressManager().getProgressListenerForThread());
        log.debugf("Starting opc item scan for %d root items.", elements != null ? elements.size() : 0);
        progListener.setProgress(0);
        progListener.setIndeterminate(true);
        progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.BrowsingTags"));
        return start;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * Must run after a successful scan. The progress maximum is totalCount because createTagEdit
     * increments once per item it builds, whether folder or tag.
     */
    public void execute(SecurityContext securityContext) throws Exception {
        long start = System.currentTimeMillis();
        progListener = new TaskProgressUpdater(context.getProgressManager().getProgressListenerForThread());

        progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.CreatingTags"));
        progListener.setProgress(0);
        progListener.setIndeterminate(true);
        progListener.setProgressMax(totalCount);

        log.debugf("Starting opc import for %d root items.", elements.size());
        List<TagConfiguration> edits = Lists.newArrayList();

        // A null value here means initOpcItems failed or was canceled.
        if (opcItems == null)
            throw new IllegalStateException("OPC item scan failed or was canceled; no tags to import.");

        // Each root item yields one configuration tree. A null tree, from an invalid name, is
        // dropped, and a cancel returns without saving anything.
        for (OpcItem i : opcItems) {
            TagConfiguration cfg = i.createTagEdit();
            if (cfg != null)
                edits.add(cfg);

            if (progListener.isCanceled())
                return;
        }

        log.debugf("Created tag objects in %s", FormatUtil.formatDurationSince(start));

        if (progListener.isCanceled())
            return;

        // If every item was rejected, nothing is sent to the provider.
        if (!edits.isEmpty()) {
            long opStart = System.currentTimeMillis();

            progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingSQLTags.Stage.AddingToProvider"));
            progListener.setProgress(0);
            progListener.setIndeterminate(true);

            // The provider is chosen by the root folder's source. A missing provider is only
            // logged at debug level, so execute returns normally without saving.
            String tagProviderName = rootFolder.getSource();
            TagProvider tagProvider = context.getTagManager().getTagProvider(tagProviderName);
            if (tagProvider == null) {
                log.debugf("Tag Provider with name '%s' does not exist", tagProviderName);
            } else {
                // The returned future is awaited, so a failed save propagates out of execute.
                tagProvider.saveTagConfigsAsync(edits, policy, securityContext).get();
                log.debugf("Tags added to provider in %s", FormatUtil.formatDurationSince(opStart));
            }
        }
        log.debugf("Imported %d opc tags in %s", totalCount, FormatUtil.formatDurationSince(start));
    }

    /**
     * Builds one OpcItem and, for branches, its whole subtree. A cancel returns null before the
     * item is counted.
     */
    protected OpcItem getOpcItem(BrowseElement elem, TagPath parentPath) throws Exception {
        OpcItem ret = new OpcItem(elem);

        if (progListener.isCanceled())
            return null;

        ret.setParentPath(parentPath); //We want this for all types so we can store it for path resolution later

        // Only branches are browsed further; every other type is treated as a leaf.
        if (elem.getItemType() == TYPE_BRANCH) {
            String safeName;
            try {
                // When the name fails to sanitize, the early return also skips totalCount, so that
                // branch is never counted.
                safeName = TagPathUtils.sanitizeName(elem.getItemName());
            } catch (IllegalArgumentException ignored) {
                // createTagEdit skips a branch with an invalid name, so its children are not browsed.
                return ret;
            }
            TagPath thisPath = parentPath.getChildPath(safeName);
            // The browse is awaited synchronously on the parent path's source. Each child becomes
            // a subtree under this branch's sanitized path, and a null result leaves the branch
            // without children.
            Collection<BrowseElement> sub = context.getTagManager().browseTagDataSourcesAsync(
                    parentPath.getSource(), elem.createRequestElement(3), null).get().getResults();
            if (sub != null) {
                for (BrowseElement e : sub) {
                    ret.addChild(getOpcItem(e, thisPath));
                }
            }
        } else {
            // Leaves lacking details are counted here and completed later in fetchDetails.
            if (!ret.isComplete()) {
                incompleteCount++;
            }
        }
        // Reached once per successfully built item, branch or leaf, which is what totalCount
        // measures.
        totalCount++;
        progListener.increment();
        return ret;
    }

    /**
     * Walks the tree depth first. For each incomplete leaf it makes one detail browse on the root
     * folder's source and merges the first returned element into the existing browse element. An
     * empty response throws, which ends the detail stage in initOpcItems and discards the scan.
     */
    private void fetchDetails(OpcItem item) throws Exception {
        if (item.getType() == TYPE_BRANCH) {
            //At this point children will only be populated if the children were non-null at the time of the query
            //if they were, this indicates that the children should have been fetched already AND thus can exist
            List<OpcItem> children = item.getChildren();
            if (children != null) {
                for (OpcItem child : children) {
                    fetchDetails(child);
                    if (progListener.isCanceled())
                        return;
                }
            }
        } else {
            if (!item.isComplete()) {
                Collection<BrowseElement> response = context.getTagManager().browseTagDataSourcesAsync(
                        rootFolder.getSource(), item.getBrowseElement().createRequestElement(4), null).get().getResults();
                Iterator<BrowseElement> itr = response.iterator();
                // Only the first element of the response is used; any further elements are
                // ignored.
                if (!itr.hasNext())
                    throw new Exception("No response received for details request on item " + item.getBrowseElement().getItemName());

                BrowseElement oldElm = item.getBrowseElement();
                BrowseElement newElm = itr.next();
                oldElm.fillInDetails(newElm);

                // The assertion is evaluated only when the JVM runs with assertions enabled.
                assert item.isComplete();
                // Progress advances only for leaves that needed details, matching the
                // incompleteCount maximum.
                progListener.increment();
            }
        }
    }

    public enum OpcItemType {
        SERVER, BRANCH, ITEM
    }

    /**
     * A non-static inner class, so createTagEdit can advance the enclosing import's progListener.
     * children stays null until the first addChild.
     */
    public class OpcItem {
        List<OpcItem> children;
        BrowseElement browseElement;
        TagPath parentPath;

        public OpcItem(BrowseElement browseElement) {
            this.browseElement = browseElement;
        }

        public void addChild(OpcItem item) {
            if (children == null)
                children = Lists.newArrayList();

            children.add(item);
        }

        public BrowseElement getBrowseElement() {
            return browseElement;
        }

        public void setParentPath(TagPath path) {
            this.parentPath = path;
        }

        /**
         * Branches always count as complete; a leaf is complete only when its browse element says
         * so.
         */
        public boolean isComplete() {
            return browseElement.getItemType() == TYPE_BRANCH ||
                    browseElement.isComplete();
        }

        public int getType() {
            return browseElement.getItemType();
        }

        public String getName() {
            return browseElement.getItemName();
        }

        public List<OpcItem> getChildren() {
            return children;
        }

        /**
         * Returns null when the name cannot be sanitized; otherwise it builds a folder or an OPC
         * tag at parentPath plus the sanitized name. Branches recurse into children, and
         * invalid-named children are silently dropped.
         */
        public TagConfiguration createTagEdit() {
            BrowseElement elm = getBrowseElement();

            String name;
            try {
                name = TagPathUtils.sanitizeName(getName());
            } catch (IllegalArgumentException ignored) {
                // The name is invalid once sanitized, so this item is skipped.
                return null;
            }

            // parentPath is set in getOpcItem before any tree reaches this point.
            BasicTagConfigurationModel model = BasicTagConfigurationModel.newTag(parentPath.getChildPath(name));
            model.setName(name);

            if (getType() == TYPE_BRANCH) {
                model.setType(TagObjectType.Folder);
            } else {
                model.setType(TagObjectType.AtomicTag);
                // Leaves become atomic tags bound to "opc" with the element's server and item id.
                // The remaining properties are copied only when the browse element supplies them.
                model.set(WellKnownTagProps.ValueSource, "opc");
                model.set(OpcTagTypeProperties.OPCServer, elm.getServer());
                model.set(OpcTagTypeProperties.OPCItemPath, elm.getItemId());
                DataType dType = getDataType(elm);
                model.set(WellKnownTagProps.DataType, dType);
                setAccessRights(model, elm);
                setEngUnit(model, elm);
                setDocs(model, elm);
                setEngHigh(model, elm);
                setEngLow(model, elm);
            }
            // Children are attached after the local configuration is taken, so the folder's
            // configuration carries its whole subtree.
            TagConfiguration cfg = model.getLocalConfiguration();

            if (getType() == TYPE_BRANCH) {
                List<OpcItem> children = getChildren();
                if (children != null) {
                    for (OpcItem child : children) {
                        TagConfiguration childCfg = child.createTagEdit();
                        if (childCfg != null) {
                            cfg.addChild(childCfg);
                        }
                    }
                }
            }

            // The increment comes after any children, so a folder is counted only once its subtree
            // is built.
            progListener.increment();

            return cfg;
        }

        /**
         * Property 1 is parsed as an integer and mapped through DataType.getTypeForValue; without
         * it the tag defaults to String. A non-numeric value throws NumberFormatException out of
         * execute.
         */
        private DataType getDataType(BrowseElement elm) {
            DataType dType;
            if (elm.getProperty(1) != null)
                dType = DataType.getTypeForValue(Integer.parseInt(elm.getProperty(1).getValue()));
            else
                dType = DataType.String;
            return dType;
        }

        /**
         * Property 5 is parsed as an integer access-rights code; when absent, access rights stay
         * unset.
         */
        private void setAccessRights(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(5) != null)
                config.set(WellKnownTagProps.AccessRights, AccessRightsType.getTypeForValue(Integer.parseInt(elm.getProperty(5).getValue())));
        }

        /**
         * The engineering unit and documentation (property 101 below) are copied as raw strings.
         */
        private void setEngUnit(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(100) != null)
                config.set(WellKnownTagProps.EngUnit, elm.getProperty(100).getValue());
        }

        private void setDocs(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(101) != null)
                config.set(WellKnownTagProps.Documentation, elm.getProperty(101).getValue());
        }

        /**
         * Properties 102 and 103 are parsed as doubles. A non-numeric value throws
         * NumberFormatException, which propagates out of createTagEdit and execute.
         */
        private void setEngHigh(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(102) != null)
                config.set(WellKnownTagProps.EngHigh, Double.parseDouble(elm.getProperty(102).getValue()));
        }

        private void setEngLow(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(103) != null)
                config.set(WellKnownTagProps.EngLow, Double.parseDouble(elm.getProperty(103).getValue()));
        }
    }

    /**
     * Though declared last, this instance logger is initialized before the constructor body calls
     * initOpcItems.
     */
    private final LoggerEx log = new LoggerEx.Builder().build("Tags.OPCImport");
}
