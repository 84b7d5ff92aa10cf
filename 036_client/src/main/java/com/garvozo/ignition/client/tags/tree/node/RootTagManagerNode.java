/*
 * Forms the top of the client tag tree, with one child per visible tag provider plus an
 * all-providers node. Children are built from the tag manager's provider properties, skipping
 * blocked names and any non-top-level provider except the default one, which is shown under a
 * localized name. The sort places the default provider first and the all-providers node last.
 * Block and allow calls update the blocked set on the executor and then change the child list on
 * the Swing event thread, replacing the list and name map together and notifying the tree model.
 */
package com.garvozo.ignition.client.tags.tree.node;

import com.google.common.collect.Sets;
import com.garvozo.ignition.client.model.ClientContext;
import com.garvozo.ignition.client.tags.model.ClientTagManager;
import com.garvozo.ignition.client.tags.tree.TagTreeModel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.tags.browsing.NodeBrowseInfo;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.EditRights;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public class RootTagManagerNode extends AbstractBrowseNode implements FilterableRootNode {
    /**
     * Localized label for the default provider; the sort and the node factory both match on it.
     */
    protected static final String DEFAULT_PROV = BundleUtil.i18n("Tags.DefaultProvider.Name");

    /**
     * Names of providers hidden from the tree; it is checked by filter during the full child
     * browse.
     */
    protected Set<String> blockedNames = Sets.newHashSet();

    protected ClientContext context;

    public RootTagManagerNode(ClientContext context) {
        // The root has no tag path and is typed as a provider node.
        super(NodeBrowseInfo.create(null,
            NodeDescription.newBuilder().name("_root_").objectType(TagObjectType.Provider).build()));
        this.context = context;
    }

    @Override
    public String getName() {
        return "ROOT";
    }

    /**
     * A root node of the tag tree will never be editable.
     */
    @Override
    public EditRights getEditRights() {
        return EditRights.noRights();
    }

    /**
     * No new object types can be created directly on the root node.
     */
    @Override
    public @Nullable Set<TagTypeDescriptor> getAllowedNewObjectTypes() {
        return NO_TYPES;
    }

    public String getTooltipText() {
        return null;
    }

    @Override
    public TagPath getTagPath() {
        return null;
    }

    // This sort places the default provider on top and the all-providers node last
    protected Comparator<BrowseTreeNode> providerSort = (n1, n2) -> {
        // Example: children named Alpha, the default label and the all-providers node sort as the
        // default label, Alpha, then the all-providers node; other names compare ignoring case.
        if (n1 == n2) {
            return 0;
        }
        if (DEFAULT_PROV.equalsIgnoreCase(n1.toString())) {
            return -1;
        }
        if (DEFAULT_PROV.equalsIgnoreCase(n2.toString())) {
            return 1;
        }
        if (n1 instanceof AllProvidersNode) {
            return 1;
        }
        if (n2 instanceof AllProvidersNode) {
            return -1;
        }
        return n1.toString().compareToIgnoreCase(n2.toString());
    };

    @Override
    public void install(TagTreeModel model, int index) {
        super.install(model, index);
        // Installing the root starts loading its children immediately rather than waiting for
        // expansion.
        loadChildrenAsync(true);
    }

    public BrowseTreeNode getParent() {
        return null;
    }

    public String toString() {
        return getName();
    }

    @Override
    public void allow(String name) {
        // Unblocks the name first, then builds and inserts its node, so repeated allows only
        // insert when the node is absent.
        executor.submit(() -> {
            blockedNames.remove(name);
            addProvider(name);
        });
    }

    private void addProvider(String name) {
        // Matches the provider name ignoring case; only the first matching node is used.
        List<BrowseTreeNode> nodes = createNodes((prop) -> prop.getName().equalsIgnoreCase(name));
        if (!nodes.isEmpty()) {
            BrowseTreeNode newNode = nodes.get(0);

            // Update the tree on the EDT
            EventQueue.invokeLater(() -> {
                BrowseTreeNode child = findChildNodeByName(name);
                boolean haveChild = child != null;
                boolean notLoaded = childStatus != AbstractBrowseNode.LoadingStatus.LOADED;

                // Inserts only if no child with that name exists and the children have finished
                // loading; otherwise the next full load picks the provider up.
                if (!haveChild && !notLoaded) {
                    // A copied list is sorted and swapped in with a rebuilt name map, so the list
                    // and map are replaced together.
                    List<BrowseTreeNode> newNodes = new ArrayList<>(nodeList);
                    newNodes.add(newNode);
                    newNodes.sort(providerSort);
                    nodeMap = createNodeMap(newNodes);
                    nodeList = newNodes;

                    // The index is read after the swap, so it is the node's position in the sorted
                    // list.
                    int[] addedIndices = {getIndex(newNode)};
                    treeModel.nodesWereInserted(this, addedIndices);
                }
            });
        }
    }


    @Override
    public void block(String name) {
        // The name is blocked on the executor, and the tree change is queued afterwards on the
        // event thread.
        executor.execute(() -> {
            blockedNames.add(name);
            EventQueue.invokeLater(() -> removeProvider(name));
        });
    }

    private void removeProvider(String name) {
        // Returns early when no child has that name, so blocking an absent or already removed
        // provider changes nothing.
        BrowseTreeNode blockedChild = findChildNodeByName(name);
        boolean alreadyRemoved = blockedChild == null;
        if (alreadyRemoved) {
            return;
        }

        blockedChild.uninstall();
        // The index is read before the list is replaced, because the removal event needs the
        // node's former position.
        int[] removedIndices = {getIndex(blockedChild)};
        Object[] removedNode = {blockedChild};

        List<BrowseTreeNode> newNodes = new ArrayList<>(nodeList);
        newNodes.remove(blockedChild);
        newNodes.sort(providerSort);
        nodeMap = createNodeMap(newNodes);
        nodeList = newNodes;

        treeModel.nodesWereRemoved(this, removedIndices, removedNode);
    }

    public TagProviderNode createProviderNode(TagProviderProps props, BrowseTreeNode parent) {
        return new TagProviderNode(props, parent);
    }

    protected boolean filter(TagProviderProps prop) {
        // The check is exact and case-sensitive on the provider name.
        return !blockedNames.contains(prop.getName());
    }

    @Override
    public List<BrowseTreeNode> executeChildrenBrowse() throws Exception {
        List<BrowseTreeNode> nodes = createNodes(this::filter);

        // The all-providers node is added after filtering, so blocking never hides it, and the
        // sort puts it last.
        nodes.add(new AllProvidersNode(this));
        nodes.sort(providerSort);

        return nodes;
    }

    private List<BrowseTreeNode> createNodes(Predicate<TagProviderProps> filter) {
        ClientTagManager manager = getManager();
        // Without a tag manager there are no providers, so the root shows only the all-providers
        // node.
        List<TagProviderProps> provProps = manager == null ?
            Collections.emptyList() : manager.getProviderProperties();

        return provProps.stream()
            .filter(filter)
            .map(this::propsToNode)
            .filter(Objects::nonNull)
            .collect(Collectors.toList());
    }

    private @Nullable BrowseTreeNode propsToNode(TagProviderProps props) {
        // The default provider is found by a case-insensitive match against the context's
        // configured name.
        boolean defaultProvider = TypeUtilities.equalsIgnoreCase(props.getName(),
            context.getDefaultTagProviderName());

        if (defaultProvider) {
            // The default provider gets a custom root and a custom name
            BasicTagPath rootPath = new BasicTagPath(context.getDefaultTagProviderName());

            // A copy of the properties keeps the real provider name as the root path but shows the
            // localized default label.
            return createProviderNode(
                TagProviderProps.newBuilder()
                    .copy(props)
                    .rootPath(rootPath)
                    .name(DEFAULT_PROV)
                    .build(),
                this);
        }

        // Other providers appear only if top-level; the rest map to null and are filtered out.
        if (props.isTopLevel()) {
            return createProviderNode(props, this);
        }

        return null;
    }
}
