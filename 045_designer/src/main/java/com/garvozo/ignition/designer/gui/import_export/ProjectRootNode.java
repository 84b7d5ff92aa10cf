/*
 * Builds the root of a Swing tree that groups a project's resources into category nodes, each
 * holding resource nodes with display labels. Both public constructors reduce their source, either
 * an import or a resource collection, to a project name and a resource list, then delegate to the
 * private constructor. That constructor filters, categorizes, labels and sorts everything in one
 * pass. The sorted category list it stores is the only state, and it backs every TreeNode query as
 * well as findResourceNode.
 */
package com.garvozo.ignition.designer.gui.import_export;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.model.PlatformEdition;
import com.garvozo.ignition.common.project.ProjectImport;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceCollection;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.designer.DesignerContextImpl;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.tree.TreeNode;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ProjectRootNode implements TreeNode {
    private List<CategoryNode> categories;

    public ProjectRootNode(DesignerContext context, ProjectImport projectImport) {
        this(context, projectImport.getName(), new ArrayList<>(projectImport.resources()));
    }

    public ProjectRootNode(DesignerContext context, ResourceCollection project) {
        this(context, project.getName(), project.getResources());
    }

    private ProjectRootNode(DesignerContext context, String projectName, List<Resource> projectResources) {
        // Keyed by the final category string, so resources whose derived categories match share
        // one node.
        Map<String, CategoryNode> cats = new HashMap<>();

        // keep only resources that belong to this project
        projectResources = projectResources.stream()
            .filter(r -> projectName.equals(r.getCollectionName()))
            .collect(Collectors.toList());

        for (Resource res : projectResources) {
            if (res.isFolder()) {
                continue;
            }

            if (res.isRestricted()) {
                continue;
            }

            // The context must be a DesignerContextImpl; any other implementation fails here with
            // a ClassCastException.
            String category = ((DesignerContextImpl) context).getResourceCategoryKey(res.getResourceId());

            if (category == null) {
                continue;
            }

            if (PlatformEdition.isEdge() && ScriptConfig.RESOURCE_TYPE.equals(res.getResourceType())) {
                continue;
            }

            // Both names start as the localized category. Only when that lookup gives "Unknown"
            // and the type id is non-blank is the category rebuilt from the type id. For example,
            // "logicalDevice.mtConnector" becomes displayName "LogicalDevice.mtConnector" and
            // category "LogicalDevice".
            String displayName = category = BundleUtil.get().getStringLenient(category);
            if (category.equals("Unknown") && StringUtils.isNotBlank(res.getResourceType().typeId())) {
                try{
                    // Handle case where the resource type isn't in BundleUtil yet
                    category = res.getResourceType().typeId().substring(0,1).toUpperCase()
                        + res.getResourceType().typeId().substring(1);

                    // handle case where typeId = logicalDevice.mtConnector so display name should be
                    // MtConnector but category should be LogicalDevice
                    if(category.contains(".")) {
                        displayName = category;
                        category = category.substring(0, category.indexOf("."));
                    }

                    if("Model".equals(category)){
                        // Special case: type id for MES Production Model is "Model"
                        category = "MES Production Model";
                    }

                }catch (Exception e){
                    // Any failure while deriving the name puts the resource under the "Unknown"
                    // category.
                    category = "Unknown";
                }

            }

            // Category nodes are created lazily, on the first resource that needs them.
            CategoryNode categoryNode = cats.get(category);
            if (categoryNode == null) {
                categoryNode = new CategoryNode(this, category);
                cats.put(category, categoryNode);
            }

            String display = ((DesignerContextImpl) context).getResourceDisplayName(res.getResourceId());
            if (display.isEmpty()) {
                try{
                    String s, u;
                    char t;
                    // loops for the cases:
                    // scriptPackage.subPackage
                    // scriptpackage.subPackage.subSubPackage
                    while(displayName.contains(".")){
                        int index = displayName.indexOf(".");
                        // The post-increments move index past the dot and then past the uppercased
                        // character. A trailing dot makes charAt throw, which falls through to
                        // "Unknown".
                        s = displayName.substring(0, index++);
                        t = Character.toUpperCase(displayName.charAt(index++));
                        u = displayName.substring(index, displayName.length());
                        displayName = s + " " + t + u;
                    }

                    // An empty displayName makes substring throw, so display becomes "Unknown".
                    display = displayName.substring(0, 1).toUpperCase() + displayName.substring(1);
                }catch (Exception e){
                    display = "Unknown";
                }
            }

            ResourceNode resourceNode = new ResourceNode(categoryNode, res, display);
            categoryNode.addChild(resourceNode);
        }

        // Categories are ordered by their names' natural String order, and each category sorts its
        // own resources before it is added.
        categories = new ArrayList<>(cats.size());
        List<String> names = new ArrayList<>(cats.keySet());
        Collections.sort(names);
        for (String name : names) {
            CategoryNode cat = cats.get(name);
            cat.sortChildren();
            categories.add(cat);
        }
    }

    /**
     * Searches categories in display order and returns the first resource whose path equals id, or
     * null if none matches.
     */
    public ResourceNode findResourceNode(ResourcePath id) {
        for (CategoryNode category : categories) {
            for (ResourceNode resource : category.resources) {
                if (Objects.equals(resource.getResource().getResourcePath(), id)) {
                    return resource;
                }
            }
        }
        return null;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return categories.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return categories.size();
    }

    @Override
    public TreeNode getParent() {
        return null;
    }

    @Override
    public int getIndex(TreeNode node) {
        // Returns -1 when node is not one of this root's categories.
        return categories.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public Enumeration children() {
        return Collections.enumeration(categories);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) { return true; }
        if (o == null || getClass() != o.getClass()) { return false; }

        ProjectRootNode that = (ProjectRootNode) o;

        // Two roots are equal when their category lists are equal element by element under
        // List.equals.
        return new EqualsBuilder()
            .append(categories, that.categories)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(categories)
            .toHashCode();
    }
}
