/*
 * Describes a resource type for a tabbed workspace: its type, scope, icons, navigation-tree text
 * and position, and the i18n key for its noun. Instances come only from Builder. Each Builder
 * setter changes one shared descriptor, and build checks that a resource type is set.
 */
package com.garvozo.ignition.designer.tabbedworkspace;

import com.garvozo.ignition.common.resourcecollection.ResourceType;

import javax.swing.Icon;

import org.apache.commons.lang3.StringUtils;

public class ResourceDescriptor {

    private ResourceType resourceType;
    /**
     * Defaults are scope 7, not global, and sort order 20000; NewResourceAction and ResourceEditor
     * pass the scope to resource builders.
     */
    private int scope = 7;
    private boolean global = false;
    private Icon smallIcon;
    private Icon navRootIcon;
    private Icon openIcon;
    private String rootFolderText;
    private int navTreeSortOrder = 20000;
    private String nounKey;

    private ResourceDescriptor() {

    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public int getScope() {
        return scope;
    }

    public int getNavTreeSortOrder() {
        return navTreeSortOrder;
    }

    public String getRootFolderText() {
        return rootFolderText;
    }

    public boolean isGlobal() {
        return global;
    }

    public Icon getSmallIcon() {
        return smallIcon;
    }

    /**
     * Falls back to the small icon when no open icon was set.
     */
    public Icon getOpenIcon() {
        return openIcon == null ? smallIcon : openIcon;
    }

    public String getNounKey() {
        return nounKey;
    }

    public Icon getNavRootIcon() {
        return navRootIcon;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * build hands out this same instance rather than a copy, so setter calls made after build
         * also change the returned descriptor.
         */
        ResourceDescriptor d = new ResourceDescriptor();

        public Builder resourceType(ResourceType resourceType) {
            d.resourceType = resourceType;
            return this;
        }

        public Builder nounKey(String noun) {
            d.nounKey = noun;
            return this;
        }

        public Builder scope(int scope) {
            d.scope = scope;
            return this;
        }

        public Builder navTreeLocation(int location) {
            d.navTreeSortOrder = location;
            return this;
        }

        public Builder rootFolderText(String text) {
            d.rootFolderText = text;
            return this;
        }

        public Builder global() {
            d.global = true;
            return this;
        }

        public Builder icon(Icon icon) {
            d.smallIcon = icon;
            return this;
        }

        public Builder openIcon(Icon icon) {
            d.openIcon = icon;
            return this;
        }

        public Builder rootIcon(Icon icon) {
            d.navRootIcon = icon;
            return this;
        }

        public ResourceDescriptor build() {
            // Rejects a missing type, or a typeId that is null, empty or whitespace only, such as
            // "  ".
            if (null == d.getResourceType() || StringUtils.isBlank(d.getResourceType().typeId())) {
                throw new IllegalArgumentException("Blank resource type");
            }
            return d;
        }
    }
}
