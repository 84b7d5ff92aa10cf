/*
 * Designer root node that keeps only some tag providers and can hide or isolate each provider's
 * types folder. Because the constructor is private, instances come only from filterFor or
 * filterAgainst, each of which returns an anonymous subclass whose filter tests the lower-cased
 * provider name against the stored list. createProviderNode reads setUdtNodeVisibility when
 * provider nodes are created, so the setting must be made before that to take effect.
 */
package com.garvozo.ignition.designer.tags.tree.selection;

import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.TagProviderNode;
import com.garvozo.ignition.common.tags.model.TagProviderProps;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.nodes.DataTypeFilteredProviderNode;
import com.garvozo.ignition.designer.tags.tree.nodes.DataTypesOnlyProviderNode;
import com.garvozo.ignition.designer.tags.tree.nodes.DesignerRootTagManagerNode;

import java.util.List;
import java.util.stream.Collectors;

public abstract class ProviderFilteredRootNode extends DesignerRootTagManagerNode {

    public enum UdtNodeVisibility {
        TYPES_HIDDEN, TYPES_VISIBLE, TYPES_ONLY
    }

    protected List<String> providers;
    /**
     * Left null until setUdtNodeVisibility is called, and null behaves the same as TYPES_VISIBLE.
     */
    protected UdtNodeVisibility udtNodeVisibility;

    private ProviderFilteredRootNode(DesignerContext context, List<String> providers) {
        super(context);
        // Names are stored in lower case so the filters match regardless of case; for example,
        // Default in the list matches a provider named DEFAULT. A null list throws here.
        this.providers = providers.stream()
            .map(String::toLowerCase)
            .collect(Collectors.toList());
    }

    /**
     * Static Factory for filtering all but the specified providers
     * @param providerNames Provider names to keep; an empty list keeps all providers.
     */
    public static ProviderFilteredRootNode filterFor(DesignerContext context, List<String> providerNames) {
        return new ProviderFilteredRootNode(context, providerNames) {
            @Override
            protected boolean filter(TagProviderProps prop) {
                return providers.isEmpty() || providers.contains(prop.getName().toLowerCase());
            }
        };
    }

    /**
     * Static factory for filtering against the specified providers
     * @param providerNames The Providers to exclude from the root node
     */
    public static ProviderFilteredRootNode filterAgainst(DesignerContext context, List<String> providerNames) {
        return new ProviderFilteredRootNode(context, providerNames) {
            @Override
            protected boolean filter(TagProviderProps prop) {
                // With an empty list nothing is excluded.
                return !providers.contains(prop.getName().toLowerCase());
            }
        };
    }

    /**
     * Set Udt Node visiblity
     */
    public ProviderFilteredRootNode setUdtNodeVisibility(UdtNodeVisibility udtNodeVisibility) {
        this.udtNodeVisibility = udtNodeVisibility;
        return this;
    }

    @Override
    public TagProviderNode createProviderNode(TagProviderProps props, BrowseTreeNode parent) {
        // The client provider always gets the default handling, whatever the visibility setting.
        if (!isClientProvider(props)) {
            if (udtNodeVisibility == UdtNodeVisibility.TYPES_HIDDEN) {
                return new DataTypeFilteredProviderNode((DesignerContext) context, props, parent);
            } else if (udtNodeVisibility == UdtNodeVisibility.TYPES_ONLY) {
                return new DataTypesOnlyProviderNode((DesignerContext) context, props, parent);
            }
        }
        // Reached for TYPES_VISIBLE, for a null setting and for the client provider.
        return super.createProviderNode(props, parent);
    }


}
