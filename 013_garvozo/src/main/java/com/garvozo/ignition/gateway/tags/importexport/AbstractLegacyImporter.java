/*
 * Turns legacy tag exports into nested tag configurations, with each subclass supplying only its
 * XML or CSV parser. decodeData parses the text into a flat list of configs with full paths and
 * files each one in a case-sensitive path tree. It then adds folder configs for path segments that
 * have none. Finally it rebuilds a nested list in which every child carries only its own name as
 * its path. A top-level entry on a type path is replaced by its children.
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

import org.jspecify.annotations.Nullable;

public abstract class AbstractLegacyImporter implements TagDecoder {

    public static class XmlLegacyImporter extends AbstractLegacyImporter {
        @Override
        protected AbstractTagImporter instantiateImporter(TagPath basePath) {
            return new TagXMLImporter(basePath);
        }
    }

    public static class CsvLegacyImporter extends AbstractLegacyImporter {
        @Override
        protected AbstractTagImporter instantiateImporter(TagPath basePath) {
            return new TagCSVImporter(basePath);
        }
    }

    /**
     * Called once per decodeData call, so each decode gets a fresh parser bound to the given base
     * path.
     */
    protected abstract AbstractTagImporter instantiateImporter(TagPath basePath);

    @Override
    public List<TagConfiguration> decodeData(String data, TagPath basePath, TaskProgressListener progress) throws Exception {
        AbstractTagImporter legacyImporter = instantiateImporter(basePath);

        // The parser receives the base path, but the hierarchy below is built from an empty root
        // using the full paths on the returned configs.
        List<TagConfiguration> tagConfigurations = legacyImporter.importFromString(data, progress);
        return buildConfigHierarchy(tagConfigurations);
    }

    /**
     * Builds a config hierarchy from a list of TagConfigurations with full paths.
     */
    private List<TagConfiguration> buildConfigHierarchy(@Nullable List<TagConfiguration> data) {
        // A null result from the parser becomes an empty list.
        if (data == null) {
            return Collections.emptyList();
        }

        TagPath basePath = new BasicTagPath("");

        PathTree<TagPath, TagConfiguration> tree = new PathTree<>();
        // Case-sensitive, so "Motor" and "motor" stay separate entries.
        tree.setCaseSensitive(true);

        data.forEach(config -> tree.put(BasicTagPath.append(basePath,  config.getPath()),
                config));

        //create folder configs for paths that do not have configs
        addIntermediateFolders(basePath, tree);

        return addChildrenToParentConfigs(basePath, tree);
    }

    /**
     * Creates a folder config for each branch path that has no config.
     */
    private void addIntermediateFolders(TagPath path, PathTree<TagPath, TagConfiguration> tree) {
        // Depth-first, so for a lone config at "A/B/T" it creates folder configs at "A" and then
        // "A/B" before descending further.
        tree.getBranches(path).forEach(branchName -> {
            TagPath currentPath = BasicTagPath.append(path, branchName);
            TagConfiguration config = tree.get(currentPath);
            // Configs that came from the import are kept as they are; only empty branch points get
            // a folder.
            if (config == null) {
                // add folder config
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
            // The top-level config's path is reset to its location under the empty root.
            TagPath currentPath = BasicTagPath.append(root, config.getPath());
            config.setPath(currentPath);

            addChildConfigs(currentPath, tree, config);

            // When the top-level entry sits on a path TagConstants.isTypePath accepts, its
            // children are returned in its place.
            if (TagConstants.isTypePath(currentPath)) {
                hierarchicalConfigs.addAll(config.getChildren());
            } else {
                hierarchicalConfigs.add(config);
            }
        });

        return hierarchicalConfigs;
    }

    private void addChildConfigs(TagPath parentPath, PathTree<TagPath, TagConfiguration> tree, TagConfiguration parentConfig) {
        tree.getChildren(parentPath).forEach(config -> {
            // A child at "A/B/T" gets the path "T", while the recursion keeps the full "A/B/T" to
            // look up its own children in the tree.
            TagPath currentPath = new BasicTagPath("", Collections.singletonList(config.getName()));
            config.setPath(currentPath);

            parentConfig.addChild(config);

            //Check for children of children
            addChildConfigs(BasicTagPath.append(parentPath, currentPath), tree, config);
        });
    }
}
