package com.garvozo.ignition.client.util;

import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.util.LegacyTag;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.gui.progress.TaskProgressListener;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.importexport.TagXMLImporter;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Helpers that turn tag configurations into client tags under the "client" provider, creating
 * parent folders as needed.
 */
public final class ClientTagImportUtils {

    public static final String CLIENT_TAG_PROVIDER = "client";


    private ClientTagImportUtils() {
    }


    /**
     * Parses and imports an XML tree representing Tag
     * configurations into the ClientTagManager
     *
     * @param tagMgr           the client manager
     * @param xmlText          the XML to import
     * @param destinationPath  name of the root folder to import to (if any)
     * @param policy           the CollisionPolicy to use
     * @param progressListener a ProgressListener to hear about the parsing progress
     * @throws Exception
     */
    public static void importFromXml(
            ClientSubManager tagMgr,
            String xmlText,
            TagPath destinationPath,
            CollisionPolicy policy,
            TaskProgressListener progressListener
    ) throws Exception {
        TagXMLImporter importer = new TagXMLImporter(destinationPath);
        importer.setIsClientTagImporter(true);

        List<TagConfiguration> configs = importer.importFromString(xmlText, progressListener);
        importTagConfigurations(tagMgr, configs, destinationPath, policy);
    }


    /**
     * Imports a list of TagConfigurations to the ClientTagManager
     *
     * @param tagMgr            the client manager
     * @param tagConfigurations a list of tag configurations to import
     * @param destinationPath   name of the root folder to import to (if any)
     * @param policy            the CollisionPolicy to use
     * @throws Exception
     */
    public static void importTagConfigurations(
            ClientSubManager tagMgr,
            List<TagConfiguration> tagConfigurations,
            TagPath destinationPath,
            CollisionPolicy policy
    ) throws Exception {
        // A null or empty list is a no-op.
        if (tagConfigurations == null || tagConfigurations.isEmpty()) return;

        List<TagConfiguration> sortedConfigs = new ArrayList<>(tagConfigurations);
        sortedConfigs.sort(Comparator.comparing(TagConfiguration::getPath));
        // Iterates the caller's list in its original order; each tag's parent folders are created
        // on demand by buildClientTagPath, so order does not decide whether folders exist.
        for (TagConfiguration c : tagConfigurations) {
            TagDefinition def = buildClientTag(c);
            TagPath finalPath = buildClientTagPath(tagMgr, c, destinationPath);

            // A null policy means Overwrite.
            tagMgr.addTags(finalPath, List.of(def), (policy == null ? CollisionPolicy.Overwrite : policy));
        }
    }


    /**
     * Data type, value, type and enabled are set first; the loop then copies every tag property as
     * an attribute, so a property of the same name also lands as an attribute.
     */
    public static TagDefinition buildClientTag(TagConfiguration tagConfig) {
        TagDefinition def = LegacyTag.createDefaultClientTagDef(tagConfig.getName());
        def.setDataType((DataType) tagConfig.get(TagProp.DataType));
        def.setCurrentValue(BasicQualifiedValue.fromObject(tagConfig.get(TagProp.Value)));
        def.setType(tagConfig.getType().equals(TagObjectType.Folder) ? TagType.Folder : TagType.Client);
        // Enabled defaults to true when the property is absent.
        def.setEnabled((Boolean) tagConfig.getTagProperties().getNonNull(TagProp.Enabled, true));

        for (PropertyValue tagProperty : tagConfig.getTagProperties()) {
            def.setAttribute(tagProperty.getProperty(), BasicQualifiedValue.fromObject(tagProperty.getValue()));
        }

        return def;
    }


    /**
     * The result is destinationPath's components followed by the tag's parent components under the
     * client provider. For example, destination "A" and tag "B/C/T" give "A/B/C". Each folder on
     * the way is created if missing.
     */
    public static TagPath buildClientTagPath(
            ClientSubManager tagMgr,
            TagConfiguration tagConfig,
            TagPath destinationPath
    ) throws Exception {
        TagPath destPath = tagConfig.getPath();
        List<String> pathParts = new ArrayList<>();
        buildPath(tagMgr, destinationPath, pathParts);
        buildPath(tagMgr, destPath.getParentPath(), pathParts);

        return new BasicTagPath(CLIENT_TAG_PROVIDER, pathParts);
    }


    //Build the full path to the Tag, creating parent folders if neccessary
    private static void buildPath(ClientSubManager client, TagPath path, List<String> pathParts) throws Exception {
        // A null path adds nothing, so a null destination places tags relative to the provider
        // root.
        if (path == null) return;

        // pathParts is appended to as it goes, so each prefix is checked and created in order:
        // "A", then "A/B", and so on.
        for (int i = 0; i < path.getPathLength(); i++) {
            pathParts.add(path.getPathComponent(i));
            BasicTagPath partialPath = new BasicTagPath(CLIENT_TAG_PROVIDER, pathParts);

            //Create the folder if it doesn't exist yet
            Tag maybeFolder = client.getTag(partialPath);
            if (maybeFolder == null) {
                client.addTags(
                        partialPath,
                        List.of(LegacyTag.createDefaultClientFolderDef(path.getPathComponent(i))),
                        CollisionPolicy.Overwrite
                );
            }
        }
    }
}
