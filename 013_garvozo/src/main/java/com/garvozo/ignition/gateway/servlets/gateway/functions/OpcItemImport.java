/*
 * Turns a selection of browsed OPC elements into tag configurations and saves them to the tag
 * provider named by the root folder's source. The constructor walks the selection right away.
 * getOpcItem browses each branch recursively into an OpcItem tree and counts the items, then
 * fetchDetails asks the server again for each non-branch item that came back incomplete.
 * createEdits later converts that tree into nested TagConfiguration objects through createTagEdit,
 * and execute saves them. progListener, totalCount and incompleteCount are shared by these stages,
 * and createEdits uses the scan's totalCount as its progress maximum.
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
import com.garvozo.ignition.common.tags.TagUtilities;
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
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.jspecify.annotations.Nullable;

/**
 * The browse runs once, in the constructor, on the calling thread, and blocks until every browse
 * request answers; later calls reuse its result.
 */
public class OpcItemImport {
    /**
     * These codes are compared with BrowseElement.getItemType(); only the branch code changes
     * behavior here, and every other value takes the item path.
     */
    private static final int TYPE_SERVER = 0;
    private static final int TYPE_BRANCH = 1;
    private static final int TYPE_ITEM   = 2;

    public enum OpcItemType {
        SERVER,
        BRANCH,
        ITEM;
    }

    /**
     * A non-static inner class, so createTagEdit can advance the enclosing import's progListener.
     * children stays null until the first addChild, so readers must handle a null list.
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
            parentPath = path;
        }

        /**
         * Branches count as complete by definition, so only non-branch items can be sent for a
         * detail request.
         */
        public boolean isComplete() {
            return (browseElement.getItemType() == TYPE_BRANCH)
                    || browseElement.isComplete();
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
         * Builds this item's configuration under parentPath, recursing into children for branches.
         * It returns null if the name can't be sanitized, which drops the item and its whole
         * subtree. parentPath must already be set, as getOpcItem does, or the child-path call
         * throws.
         */
        public TagConfiguration createTagEdit() {

            BrowseElement elm = getBrowseElement();

            String name;
            try {
                name = TagPathUtils.sanitizeName(getName());
            }
            catch (IllegalArgumentException iae) {
                return null;
            }

            BasicTagConfigurationModel model =
                    BasicTagConfigurationModel.newTag(parentPath.getChildPath(name));

            model.setName(name);

            // Branches become folders; every other item type becomes an OPC-backed atomic tag
            // addressed by server and item id.
            if (getType() == TYPE_BRANCH) {
                model.setType(TagObjectType.Folder);

            }
            else {
                model.setType(TagObjectType.AtomicTag);

                model.set(WellKnownTagProps.ValueSource, "opc");

                model.set(OpcTagTypeProperties.OPCServer, elm.getServer());
                model.set(OpcTagTypeProperties.OPCItemPath, elm.getItemId());

                DataType dType = getDataType(elm);
                model.set(WellKnownTagProps.DataType, dType);

                setAccessRights(model, elm);

                // Set the extra config properties
                setEngUnit(model, elm);
                setDocs(model, elm);
                setEngHigh(model, elm);
                setEngLow(model, elm);
            }

            // Children are attached to the local configuration, so the whole subtree travels as
            // one nested edit.
            TagConfiguration cfg = model.getLocalConfiguration();

            if (getType() == TYPE_BRANCH) {
                List<OpcItem> children = getChildren();
                if (children != null) {
                    for (OpcItem child : children) {
                        TagConfiguration childCfg = child.createTagEdit();
                        if (childCfg != null)
                            cfg.addChild(childCfg);
                    }
                }
            }
            // Incremented once per created item, folder or tag, after its children. getOpcItem
            // counts totalCount the same way, so progress reaches the maximum set in createEdits
            // when no item is skipped.
            progListener.increment();
            return cfg;
        }

        // property 1 holds the numeric data type code
        private DataType getDataType(BrowseElement elm) {
            DataType dType;
            // Without property 1 the tag defaults to String; a value that isn't an integer throws
            // NumberFormatException out of createTagEdit and createEdits.
            if (elm.getProperty(1) != null) {
                dType = DataType.getTypeForValue(Integer.parseInt(elm.getProperty(1).getValue()));
            }
            else {
                dType = DataType.String;
            }
            return dType;
        }

        // property 5 holds the numeric access rights code
        private void setAccessRights(PropertySet config, BrowseElement elm) {
            // When property 5 is absent, the access rights property is not written at all.
            if (elm.getProperty(5) != null) {
                config.set(WellKnownTagProps.AccessRights,
                        AccessRightsType.getTypeForValue(Integer.parseInt(
                                elm.getProperty(5).getValue())));
            }
        }

        /**
         * Properties 100 to 103 are copied only when present. Unit and documentation are taken as
         * text, while the high and low limits are parsed as doubles, and a non-numeric value
         * throws NumberFormatException.
         */
        private void setEngUnit(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(100) != null) {
                config.set(WellKnownTagProps.EngUnit, elm.getProperty(100).getValue());
            }
        }

        private void setDocs(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(101) != null) {
                config.set(WellKnownTagProps.Documentation, elm.getProperty(101).getValue());
            }
        }

        private void setEngHigh(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(102) != null) {
                config.set(WellKnownTagProps.EngHigh, Double.parseDouble(elm.getProperty(102).getValue()));
            }
        }

        private void setEngLow(PropertySet config, BrowseElement elm) {
            if (elm.getProperty(103) != null) {
                config.set(WellKnownTagProps.EngLow, Double.parseDouble(elm.getProperty(103).getValue()));
            }
        }

    }

    protected final GatewayContext context;
    private final TagPath rootFolder;
    private final CollisionPolicy policy;
    protected final List<BrowseElement> elements;
    /**
     * Assigned in initProgressListener and again in createEdits, each time bound to the progress
     * listener of the calling thread.
     */
    protected TaskProgressUpdater progListener;
    /**
     * totalCount counts every browsed item including branches; incompleteCount counts non-branch
     * items that still need a detail request. Both are reset to zero when a scan stage fails.
     */
    protected int totalCount;
    protected int incompleteCount;

    private final LoggerEx log = new LoggerEx.Builder().build("Tags.OPCImport");
    private final List<OpcItem> opcItems;


    /**
     * Runs the full browse scan before returning, so construction blocks on every browse request.
     */
    public OpcItemImport(GatewayContext context, TagPath rootFolder, CollisionPolicy policy, List<BrowseElement> elements) {
        this.context = context;
        this.rootFolder = rootFolder;
        this.policy = policy;
        this.elements = elements;
        opcItems = initOpcItems();
    }


    /**
     * Returns null when browsing or detail retrieval fails, or when the task is canceled; in those
     * cases createEdits throws an IllegalStateException.
     */
    protected @Nullable List<OpcItem> initOpcItems() {
        List<OpcItem> items;

        // Stage one browses with indeterminate progress while counting items.
        long start = initProgressListener();

        items = Lists.newArrayList();
        try {
            if (elements != null) {
                for (BrowseElement element : elements) {
                    OpcItem item = getOpcItem(element, rootFolder);
                    if (item != null)
                        items.add(item);
                }
            }
        }
        catch (Exception ex) {
            // Any browse failure aborts the whole scan rather than keeping a partial tree.
            totalCount = 0;
            incompleteCount = 0;
            log.warn("Failed to get OPC item.", ex);
            return null;
        }
        
        if (progListener.isCanceled())
            return null;

        // Stage two switches to determinate progress sized by incompleteCount. For example, a root
        // folder holding one complete and one incomplete item gives totalCount 3 and a maximum of
        // 1.
        if (incompleteCount > 0) {
            long opStart = System.currentTimeMillis();
            log.debugf("There are %d incomplete items, starting operation to retrieve details.", incompleteCount);
            progListener.setProgress(0);
            progListener.setProgressMax(incompleteCount);
            progListener.setIndeterminate(false);
            progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.ResolvingDetails"));

            try {
                // Cancellation is checked between root items here and between children inside
                // fetchDetails, so a cancel takes effect after the current detail request.
                for (OpcItem item : items) {
                    if (progListener.isCanceled())
                        return null;
                    fetchDetails(item);
                }
            }
            catch (Exception ex) {
                totalCount = 0;
                incompleteCount = 0;
                log.warn("Failed to get OPC item detail.", ex);
                return null;
            }

            log.debugf("Detail retrieval operation finished in %s", FormatUtil.formatDurationSince(opStart));
        }
        log.debugf("Finished opc item scan for %d root items and %d tags in %s",
                (elements != null ? elements.size() : 0), totalCount, FormatUtil.formatDurationSince(start));
        return items;
    }


    /**
     * Returns the scan start time so initOpcItems can log the total duration.
     */
    protected long initProgressListener() {
        long start = System.currentTimeMillis();
        progListener = new TaskProgressUpdater(context.getProgressManager().getProgressListenerForThread());
        log.debugf("Starting opc item scan for %d root items.", (elements != null ? elements.size() : 0));
        progListener.setProgress(0);
        progListener.setIndeterminate(true);
        progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.BrowsingTags"));
        return start;
    }


    public int getTotalCount() {
        return totalCount;
    }



    /**
     * Binds progress to the listener of whichever thread calls it, which need not be the thread
     * that ran the constructor.
     */
    public List<TagConfiguration> createEdits() {
        progListener = new TaskProgressUpdater(context.getProgressManager().getProgressListenerForThread());
        progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingOPCTags.Stage.CreatingTags"));
        progListener.setProgress(0);
        progListener.setIndeterminate(true);
        // The maximum is totalCount because createTagEdit increments once per item, folders
        // included.
        progListener.setProgressMax(totalCount);
        log.debugf("Starting opc import for %d root items.", elements.size());

        // A failed or canceled scan leaves opcItems null and surfaces here as an exception. A
        // cancel during creation instead returns an empty list and drops any edits already built.
        if (opcItems == null)
            throw new IllegalStateException("OPC item scan failed or was canceled; no tags to import.");

        List<TagConfiguration> edits = Lists.newArrayList();
        for (OpcItem i : opcItems) {
            TagConfiguration cfg = i.createTagEdit();
            if (cfg != null)
                edits.add(cfg);
            if (progListener.isCanceled())
                return Collections.emptyList();
        }

        if (progListener.isCanceled())
            return Collections.emptyList();
        return edits;
    }


    /**
     * Saves only when at least one edit was built; an empty result, including one from a canceled
     * run, skips the provider entirely.
     */
    public void execute(SecurityContext securityContext) throws Exception {
        long start = System.currentTimeMillis();
        List<TagConfiguration> edits = createEdits();
        log.debugf("Created tag objects in %s", FormatUtil.formatDurationSince(start));

        if (!edits.isEmpty()) {
            long opStart = System.currentTimeMillis();
            progListener.setNote(BundleUtil.get().getStringLenient("tasks.ImportingSQLTags.Stage.AddingToProvider"));
            progListener.setProgress(0);
            progListener.setIndeterminate(true);

            // The provider is the source part of the root folder path. If no provider has that
            // name, the edits are discarded with only a debug log and execute returns normally.
            String tagProviderName = rootFolder.getSource();
            TagProvider tagProvider = context.getTagManager().getTagProvider(tagProviderName);
            if (tagProvider == null)
            {
                log.debugf("Tag Provider with name '%s' does not exist", tagProviderName);
            }
            else
            {
                // The returned future is awaited, so a failed save propagates out of execute.
                tagProvider.saveTagConfigsAsync(edits, policy, securityContext).get();
                log.debugf("Tags added to provider in %s", FormatUtil.formatDurationSince(opStart));
            }
        }

        // totalCount is the scan count, including folders, rather than a count of saved edits.
        log.debugf("Imported %d opc tags in %s",
                totalCount, FormatUtil.formatDurationSince(start));
    }



    protected OpcItem getOpcItem(BrowseElement elem, TagPath parentPath) throws Exception {
        // The name is sanitized up front, but it is written back to the element only after the
        // children are browsed under the sanitized path. An item whose name can't be sanitized is
        // skipped with its subtree, as createTagEdit skips it.
        String sanitizedName;
        try {
            sanitizedName = TagUtilities.sanitizeName(elem.getItemName());
        } catch (IllegalArgumentException iae) {
            return null;
        }

        OpcItem ret = new OpcItem(elem);

        // On cancel, null is returned and the caller leaves the item out.
        if (progListener.isCanceled())
            return null;

        ret.setParentPath(parentPath);

        // Each branch triggers its own blocking browse, and the recursion is depth-first, so a
        // tree issues one request per folder, one after another.
        if (elem.getItemType() == TYPE_BRANCH) {
            TagPath thisPath = parentPath.getChildPath(sanitizedName);

            // Get children (request detail level 3)
            CompletableFuture<Results<BrowseElement>> childrenFuture =
                    context.getTagManager().browseTagDataSourcesAsync(parentPath.getSource(),
                            elem.createRequestElement(3), null);
            // Block
            Collection<BrowseElement> sub = childrenFuture.get().getResults();
            // A null result is treated as a folder with no children.
            if (sub != null) {
                for (BrowseElement e : sub) {
                    OpcItem child = getOpcItem(e, thisPath);
                    if (child != null)
                        ret.addChild(child);
                }
            }

        } else if (!ret.isComplete()) {
            // Incomplete non-branch items are only counted here; their details are fetched in the
            // second stage.
            incompleteCount++;
        }

        // Counted after the children, so totalCount and progress grow in post-order and include
        // the branch itself.
        totalCount += 1;
        progListener.increment();
        elem.setItemName(sanitizedName);
        return ret;
    }



    /**
     * Walks the tree depth-first and fills in missing details in place. It returns early on cancel
     * without throwing, and initOpcItems then sees the cancel and returns null.
     */
    private void fetchDetails(OpcItem item) throws Exception {
        if (item.getType() == TYPE_BRANCH) {
            // Recurse
            List<OpcItem> children = item.getChildren();
            if (children != null) {
                for (OpcItem child : children) {
                    fetchDetails(child);
                    if (progListener.isCanceled())
                        return;
                }
            }
        } else if (!item.isComplete()) {
            // Request full details (detail level 4)
            CompletableFuture<Results<BrowseElement>> browseFuture =
                    context.getTagManager().browseTagDataSourcesAsync(rootFolder.getSource(),
                            item.getBrowseElement().createRequestElement(4), null);

            // Block
            Collection<BrowseElement> response = browseFuture.get().getResults();
            // Only the first returned element is used. Its details are merged into the existing
            // element, so the OpcItem and its parentPath stay the same.
            Iterator<BrowseElement> itr = response.iterator();
            if (itr.hasNext()) {
                // Swap the returned attributes into the OPCItem object
                BrowseElement oldElm = item.getBrowseElement();
                BrowseElement newElm = itr.next();
                oldElm.fillInDetails(newElm);
                assert item.isComplete();
                progListener.increment();
            }
            else {
                // An empty response is an error, which initOpcItems catches and turns into a null
                // scan result.
                throw new Exception("No response received for details request on item " + item.getBrowseElement().getItemName());
            }
        }
    }
}
