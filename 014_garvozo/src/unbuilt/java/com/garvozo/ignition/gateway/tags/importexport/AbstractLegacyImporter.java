/*
 * Decodes legacy CSV or XML tag exports in two phases. A subclass picks the importer that parses
 * the text into a flat list, and shared code rebuilds a nested tree from the configurations'
 * paths. The flat list goes into a case-sensitive PathTree, and a recursive walk over its branches
 * creates any missing folders. A second recursive walk then attaches each configuration to its
 * parent, shortening child paths to a bare name.
 */
package com.garvozo.ignition.gateway.tags.importexport;

import com.garvozo.ignition.common.PathTree;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.sqltags.importexport.AbstractTagImporter;
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter;
import com.garvozo.ignition.common.sqltags.importexport.csv.TagCSVImporter;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Import handler for old-style tag CSV and XML documents. This will not work on JSON documents.
 */
public abstract class AbstractLegacyImporter implements TagDecoder {

    /**
     * Parses XML exports with TagXMLImporter rooted at the given base path.
     */
    public static class XmlLegacyImporter extends AbstractLegacyImporter {
        @Override
        protected AbstractTagImporter instantiateImporter(TagPath basePath) {
            return new TagXMLImporter(basePath);
        }
    }

    /**
     * Works like the XML variant but parses CSV text.
     */
    public static class CsvLegacyImporter extends AbstractLegacyImporter {
        @Override
        protected AbstractTagImporter instantiateImporter(TagPath basePath) {
            return new TagCSVImporter(basePath);
        }
    }

    @Override
    public List<TagConfiguration> decodeData(String data, TagPath basePath, TaskProgressListener progress) throws Exception {
        AbstractTagImporter legacyImporter = instantiateImporter(basePath);
        // Only this parsing step is given the progress listener; rebuilding the hierarchy
        // afterwards reports no progress.
        List<TagConfiguration> tagConfigurations = legacyImporter.importFromString(data, progress);
        return buildConfigHierarchy(tagConfigurations);
    }

    protected abstract AbstractTagImporter instantiateImporter(TagPath basePath);

    /**
     * Legacy importers will handle the import of all the tag configurations as one big, nested, unorganized list.
     * This method analyzes this list of tags to determine the correct place in the hierarchy for each, and to fill out
     * any missing "intermediate" tag folders that may not have been specified.
     */
    private List<TagConfiguration> buildConfigHierarchy(@Nullable List<TagConfiguration> data) {
        if (data == null) {
            return Collections.emptyList();
        }
        // An empty root, so each configuration is keyed by its own path as given.
        TagPath basePath = new BasicTagPath("");
        PathTree<TagPath, TagConfiguration> tree = new PathTree<>();
        // Paths that differ only in letter case stay separate entries.
        tree.setCaseSensitive(true);
        data.forEach(config -> tree.put(BasicTagPath.append(basePath, config.getPath()), config));
        addIntermediateFolders(basePath, tree);
        return addChildrenToParentConfigs(basePath, tree);
    }

    private void addIntermediateFolders(TagPath path, PathTree<TagPath, TagConfiguration> tree) {
        // Depth-first: each branch name under path gets a Folder configuration when nothing sits
        // there, then its own branches are visited; a lone tag at A/B/C gets folders at A and A/B.
        tree.getBranches(path).forEach(branchName -> {
            TagPath currentPath = BasicTagPath.append(path, branchName);
            TagConfiguration config = tree.get(currentPath);
            if (config == null) {
                BasicTagConfiguration folderConfig = new BasicTagConfiguration();
                folderConfig.setPath(currentPath);
                folderConfig.setType(TagObjectType.Folder);
                tree.put(currentPath, folderConfig);
            }
            addIntermediateFolders(currentPath, tree);
        });
    }

    private List<TagConfiguration> addChildrenToParentConfigs(TagPath root, PathTree<TagPath, TagConfiguration> tree) {
        ArrayList<TagConfiguration> hierarchicalConfigs = new ArrayList<>();
        tree.getChildren(root).forEach(config -> {
            // Top-level configurations keep a path joined to the root, while addChildConfigs gives
            // their descendants name-only paths.
            TagPath currentPath = BasicTagPath.append(root, config.getPath());
            config.setPath(currentPath);
            addChildConfigs(currentPath, tree, config);
            // A type path node is left out of the result, and the children already attached to it
            // are promoted to the top level.
            if (TagConstants.isTypePath(currentPath)) {
                // skip adding config, and add its children instead
                hierarchicalConfigs.addAll(config.getChildren());
            } else {
                hierarchicalConfigs.add(config);
            }
        });
        return hierarchicalConfigs;
    }

    private void addChildConfigs(TagPath parentPath, PathTree<TagPath, TagConfiguration> tree, TagConfiguration parentConfig) {
        tree.getChildren(parentPath).forEach(config -> {
            // Each child's path becomes just its name, so its place comes from nesting under
            // parentConfig, while recursion passes the full path for tree lookups.
            TagPath currentPath = new BasicTagPath("", Collections.singletonList(config.getName()));
            config.setPath(currentPath);
            parentConfig.addChild(config);
            addChildConfigs(BasicTagPath.append(parentPath, currentPath), tree, config);
        });
    }
}
