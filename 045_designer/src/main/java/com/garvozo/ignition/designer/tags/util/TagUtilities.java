/*
 * Static helpers for the designer's tag tree. They pick tree icons by object type, validate tag
 * names and data type paths, send edited values and renames through the designer's tag manager,
 * find the enclosing UDT instance of a selected node, build configurations for new tags, and turn
 * configurations into client tag definitions. Writes and renames run asynchronously, and failures
 * are reported through ErrorUtil. Write failures are shown via SwingUtilities.invokeLater.
 * getClientTagManager supplies the ClientSubManager that buildClientTagPath needs, and
 * buildClientTagPath creates any missing client folders along the path it returns.
 */
package com.garvozo.ignition.designer.tags.util;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.sqltags.ClientSubManager;
import com.garvozo.ignition.client.sqltags.impl.SubManagerAdapter;
import com.garvozo.ignition.client.sqltags.util.LegacyTag;
import com.garvozo.ignition.client.tags.model.ClientTagProvider;
import com.garvozo.ignition.client.tags.tree.node.BrowseTreeNode;
import com.garvozo.ignition.client.tags.tree.node.ValueNode;
import com.garvozo.ignition.client.tags.tree.node.values.ArrayValueTreeNode;
import com.garvozo.ignition.client.util.ClientIconUtil;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.config.Property;
import com.garvozo.ignition.common.config.PropertyValue;
import com.garvozo.ignition.common.model.values.BasicQualifiedValue;
import com.garvozo.ignition.common.model.values.QualifiedValue;
import com.garvozo.ignition.common.model.values.QualityCode;
import com.garvozo.ignition.common.sqltags.TagDefinition;
import com.garvozo.ignition.common.sqltags.model.Tag;
import com.garvozo.ignition.common.sqltags.model.TagProp;
import com.garvozo.ignition.common.sqltags.model.types.DataType;
import com.garvozo.ignition.common.sqltags.model.types.TagType;
import com.garvozo.ignition.common.tags.browsing.NodeDescription;
import com.garvozo.ignition.common.tags.config.BasicTagConfiguration;
import com.garvozo.ignition.common.tags.config.CollisionPolicy;
import com.garvozo.ignition.common.tags.config.TagConfiguration;
import com.garvozo.ignition.common.tags.config.TagTypeDescriptor;
import com.garvozo.ignition.common.tags.config.properties.RuntimeTagProps;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.common.tags.config.types.TagObjectType;
import com.garvozo.ignition.common.tags.model.SecurityContext;
import com.garvozo.ignition.common.tags.model.TagConstants;
import com.garvozo.ignition.common.tags.model.TagPath;
import com.garvozo.ignition.common.tags.paths.BasicTagPath;
import com.garvozo.ignition.common.tags.paths.parser.TagPathParser;
import com.garvozo.ignition.common.util.NameUtil;
import com.garvozo.ignition.designer.gui.IconUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.tags.tree.node.TagTreeNode;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.SwingUtilities;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class TagUtilities {

    /**
     * Provider name used to look up the client tag provider and as the source of every client path
     * built in this class.
     */
    public static final String CLIENT_TAG_PROVIDER = "client";

    /** Cannot use \w with U+ as \w is a shortcut for "English Letter Only" - this is intended for unicode usage. */
    private static final Pattern validNamePattern = Pattern.compile("[\\p{L}\\d\\_][\\p{L}\\d_() '\\-:]*");

    /**
     * Any object type without its own case, like AtomicTag, gets the generic vector "tag" icon.
     */
    public static Icon getIconForType(TagObjectType type) {
        switch (type) {
            case AtomicTag:
                return VectorIcons.get("tag");
            case Folder:
                return ClientIconUtil.getRootIcon("tags/tree-folder.png");
            case UdtType:
                return IconUtil.getRootIcon("tags/tree-udt-tag.png");
            case UdtInstance:
                return IconUtil.getRootIcon("tags/tree-udt-instance.png");
            default:
                return VectorIcons.get("tag");
        }
    }

    /**
     * Resolves the quality of a data type reference by reading the definition's NodeDescription.
     * Empty input yields Good, an unparsable path or one on another provider yields
     * Error_InvalidPathSyntax, and a missing definition yields Bad_NotFound. Otherwise it yields
     * the quality of the description's current value, and any exception along the way gives
     * Uncertain.
     */
    public static QualityCode checkDataTypePath(String source, String dataTypePath, DesignerContext context) {

        if (dataTypePath == null || "".equals(dataTypePath)) {
            return QualityCode.Good;
        }

        try {

            // The given source is the default provider for parsing; comparing the parsed source
            // rejects a path that resolves to a different provider than the one being edited.
            BasicTagPath parsed = (BasicTagPath) TagPathParser.parseSafe(source, dataTypePath);
            if (parsed == null || !parsed.getSource().equals(source)) {
                return QualityCode.Error_InvalidPathSyntax;
            }

            // The read targets the definition's type path, not an instance path, and asks only for
            // its NodeDescription runtime property.
            TagPath tagPath = TagConstants.makeTypePath(parsed).getChildPath(RuntimeTagProps.NodeDescription);

            // get() blocks the calling thread until the read finishes; an interruption or read
            // failure lands in the catch and becomes Uncertain.
            List<QualifiedValue> values = context.getTagManager().readAsync(
                Collections.singletonList(tagPath)
            ).get();

            if (values == null || values.isEmpty()) {
                return QualityCode.Good;
            } else if (values.get(0).getQuality().is(QualityCode.Bad_NotFound)) {
                return QualityCode.Bad_NotFound;
            } else {
                NodeDescription description = (NodeDescription) values.get(0).getValue();
                // A description with no current value falls through to the final Good.
                if (description.getCurrentValue() != null) {
                    return description.getCurrentValue().getQuality();
                }
            }
        } catch (Exception e) {
            return QualityCode.Uncertain;
        }

        return QualityCode.Good;
    }

    /**
     * Shorthand for a value write.
     */
    public static void modifyTag(
        final DesignerContext context,
        final BrowseTreeNode node,
        final Object value
    ) {
        modifyTag(context, node, WellKnownTagProps.Value, value);
    }

    /**
     * A Name property renames the node's tag; any other property writes the coerced value to
     * node.getTagPath(), and the property only appears in the error text. Casting failures are
     * reported as an invalid data type, and every other exception is shown as is.
     */
    public static void modifyTag(
        final DesignerContext context,
        final BrowseTreeNode node,
        final Property<?> prop,
        final Object value
    ) {
        try {
            if (WellKnownTagProps.Name.equals(prop)) {
                // A non-String value throws ClassCastException, caught below; null or
                // all-whitespace input becomes "", which the pattern rejects because it needs at
                // least one character.
                String name = StringUtils.trimToEmpty((String) value);
                if (!isValidName(name)) {
                    ErrorUtil.showError(BundleUtil.i18n(
                        "tags.errors.invalidTagName",
                        name)
                    );
                } else if (!isUnique(node, name)) {
                    ErrorUtil.showError(BundleUtil.i18n(
                        "tags.errors.duplicateTagName",
                        name)
                    );
                } else {
                    // CollisionPolicy.Abort leaves an existing sibling untouched; a thrown error
                    // and a non-good result are reported separately by the completion callback.
                    context.getTagManager().renameTagAsync(node.getTagPath(), name, CollisionPolicy.Abort,
                            SecurityContext.emptyContext())
                        .whenComplete((r, t) -> {
                            if (t != null) {
                                ErrorUtil.showError(t);
                            }
                            if (r != null && r.isNotGood()) {
                                ErrorUtil.showError(r.toString());
                            }
                        });
                }
            } else {
                // A value that fails coercion to the tag's Java type is reported by one of the
                // catch blocks below.
                DataType type = node.getInfo().getDataType();
                Object writeValue = TypeUtilities.coerceNullSafe(value, type.getJavaType());

                // Skips the write when the node already shows a good value equal to the new one,
                // so re-committing an unchanged cell sends nothing.
                if (node instanceof ValueNode) {
                    QualifiedValue qv = ((ValueNode) node).getValue();
                    if (qv.getQuality().isGood() && TypeUtilities.equals(qv.getValue(), writeValue)) {
                        return;
                    }
                }

                context.getTagManager().writeAsync(
                    Collections.singletonList(node.getTagPath()),
                    Collections.singletonList(writeValue)
                ).whenCompleteAsync((quals, writeError) -> {
                    // Only one path is written, so only the first quality is checked.
                    boolean badStatus = quals != null && !quals.isEmpty() && quals.get(0).isBadOrError();
                    if (writeError != null || badStatus) {
                        // When only writeError is set, the quality text is empty and the exception
                        // is passed to the dialog instead.
                        String quality = badStatus ? quals.get(0).toString() : "";
                        // whenCompleteAsync runs this callback off the Swing thread, so the error
                        // dialog is posted to the event thread.
                        SwingUtilities.invokeLater(() -> {
                            ErrorUtil.showError(BundleUtil.i18n(
                                "tags.errors.invalidWrite",
                                node.getName(), prop.toString(), quality),
                                writeError
                            );
                        });
                    }
                });
            }
        } catch (ClassCastException cc) {
            ErrorUtil.showError(BundleUtil.i18n(
                "tags.errors.invalidDataType",
                node.getInfo().getDataType(),
                (value == null) ? null : value.getClass()
            ));
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Same coerce, compare and write sequence as the value branch of modifyTag, applied to an
     * array element node and always labelled as the Value property in errors.
     */
    public static void writeTagArrayValue(
        final DesignerContext context,
        final ArrayValueTreeNode arrayNode,
        final Object value
    ) {
        try {
            DataType type = arrayNode.getInfo().getDataType();
            Object writeValue = TypeUtilities.coerceNullSafe(value, type.getJavaType());

            // Unlike modifyTag, there is no instanceof test, since an ArrayValueTreeNode always
            // carries its own value.
            if (arrayNode.getValue().getQuality().isGood()
                && TypeUtilities.equals(arrayNode.getValue().getValue(), writeValue)) {
                return;
            }

            context.getTagManager().writeAsync(
                Collections.singletonList(arrayNode.getTagPath()),
                Collections.singletonList(writeValue)
            ).whenCompleteAsync((quals, writeError) -> {
                boolean badStatus = quals != null && !quals.isEmpty() && quals.get(0).isBadOrError();
                if (writeError != null || badStatus) {
                    String quality = badStatus ? quals.get(0).toString() : "";
                    SwingUtilities.invokeLater(() -> {
                        ErrorUtil.showError(BundleUtil.i18n(
                            "tags.errors.invalidWrite",
                            arrayNode.getName(), WellKnownTagProps.Value.toString(), quality),
                            writeError
                        );
                    });
                }
            });
        } catch (ClassCastException cc) {
            ErrorUtil.showError(BundleUtil.i18n(
                "tags.errors.invalidDataType",
                arrayNode.getInfo().getDataType(),
                (value == null) ? null : value.getClass()
            ));
        } catch (Exception ex) {
            ErrorUtil.showError(ex);
        }
    }

    /**
     * Checks whether a name is unique among the siblings of the selected item
     *
     * @param name the new name that will be validated
     * @return true if the name is unique to the children of the selected item's parent, otherwise false if there's a
     * duplicate.
     */
    private static boolean isUnique(BrowseTreeNode node, String name) {
        // A TagTreeNode is the tag itself; any other node is assumed to sit one level below its
        // tag, so the tag is reached first and the sibling set is the children of the tag's
        // parent.
        BrowseTreeNode tagNode;

        // if this is a tag browse node, we can get the parent node, and then the parent path
        if (node instanceof TagTreeNode) {
            tagNode = node;
        } else {
            tagNode = node.getParent();
        }

        BrowseTreeNode parentNode = tagNode.getParent();
        BrowseTreeNode childNode = parentNode.findChildNodeByName(name);

        // && binds tighter than ||, so this is true when no sibling has the name, or when the
        // lookup returns this very node and the name equals its current name ignoring case
        // (renaming "Pump" to "pump").
        return node.equals(childNode)
            && name.equalsIgnoreCase(tagNode.getName())
            || !parentNode.hasChild(name);
    }

    /**
     * Null and names over 255 characters are rejected before the regex runs; otherwise the whole
     * string must match.
     */
    public static boolean isValidName(String name) {
        if (name == null) {
            return false;
        }
        if (name.length() > 255) {
            return false;
        }
        Matcher m = validNamePattern.matcher(name);

        return m.matches();
    }

    /**
     * Maps each selected node to its base node and keeps the first node seen for each tag path, in
     * selection order. Two members of one UDT instance collapse to that instance once. A null or
     * empty selection returns an immutable empty list.
     */
    public static <T extends BrowseTreeNode> List<T> getBaseNodes(List<T> selected) {
        if (CollectionUtils.isEmpty(selected)) {
            return Collections.emptyList();
        }

        Set<TagPath> included = new HashSet<>();

        List<T> ret = new ArrayList<>();

        for (T n : selected) {
            T toAdd = (T) getBaseNode(n);
            if (toAdd != null && !included.contains(toAdd.getTagPath())) {
                included.add(toAdd.getTagPath());
                ret.add(toAdd);
            }
        }
        return ret;
    }

    /**
     * Walks parents from the node itself until the path is null or empty, returning the nearest
     * UdtInstance found. For Outer/Inner/Tag where both are instances, the result is Inner. When
     * none is found, the node itself is returned, so the result is null only for a null input.
     */
    public static BrowseTreeNode getBaseNode(BrowseTreeNode node) {
        BrowseTreeNode lastUdt = null;
        BrowseTreeNode n = node;
        while (n != null && n.getTagPath() != null && n.getTagPath().getPathLength() > 0) {
            if (n.getInfo().getObjectType() == TagObjectType.UdtInstance) {
                lastUdt = n;
                break;
            }
            n = n.getParent();
        }

        return lastUdt == null ? node : lastUdt;
    }

    public static boolean hasUdtInstanceAncestor(BrowseTreeNode node) {
        // getBaseNode returns the node itself when no instance exists, so equal paths mean there
        // is no instance above; an instance node itself also yields false.
        BrowseTreeNode lastUdt = getBaseNode(node);

        if (lastUdt == null) {
            return false;
        } else {
            return !lastUdt.getTagPath().equals(node.getTagPath());
        }
    }

    /**
     * Same upward walk as getBaseNode, but looking for a UdtType and counting the node itself.
     */
    public static boolean hasUdtDefinitionAncestor(BrowseTreeNode node) {
        BrowseTreeNode lastUdt = null;
        BrowseTreeNode n = node;
        while (n != null && n.getTagPath() != null && n.getTagPath().getPathLength() > 0) {
            if (n.getInfo().getObjectType() == TagObjectType.UdtType) {
                lastUdt = n;
                break;
            }
            n = n.getParent();
        }

        return lastUdt != null;
    }

    /**
     * Converts a type path back to its plain partial form and prefixes it with the provider as
     * "source::path" when the source is not blank; a null id gives "".
     */
    public static String getTypeDefinitionFriendlyDisplay(TagPath typeId) {
        if (typeId == null) {
            return "";
        }
        String path = TagConstants.makeNonTypePath(typeId).toStringPartial();
        return StringUtils.isBlank(typeId.getSource()) ?
            path :
            String.format("%s::%s", typeId.getSource(), path);
    }

    /**
     * Builds an unsaved configuration for a new object under parentPath, using a null parent as
     * the root. It returns null when the folder prompt is cancelled, when the entered name is
     * invalid, or when the object type has no case. With a validator, the default or typed name is
     * passed through NameUtil.nextName before being set.
     */
    public static TagConfiguration createNewTag(
        Component dialogOwner,
        TagPath parentPath,
        TagTypeDescriptor tagType,
        NameUtil.NameValidator nv
    ) {
        TagConfiguration config;
        String name = "New Tag";

        if (parentPath == null) {
            parentPath = new BasicTagPath("");
        }

        switch (tagType.getObjectType()) {

            case AtomicTag:

                name = BundleUtil.get().getStringLenient("tags.NewTag.DefaultName");
                config = BasicTagConfiguration.createNew(parentPath.getChildPath(name));
                // The descriptor's sub id selects the value source of the new atomic tag.
                config.set(WellKnownTagProps.ValueSource, tagType.getSubId());
                break;

            case Folder:

                // Folders are the only type that asks the user for a name; a null answer leaves
                // config null, so the method returns null.
                name = ErrorUtil.showInput(
                    dialogOwner,
                    BundleUtil.get().getStringLenient("Actions.NewFolder.NamePrompt"),
                    BundleUtil.get().getStringLenient("Actions.NewFolder.Name")
                );

                if (name == null) {
                    config = null;
                } else if (!isValidName(name)) {
                    ErrorUtil.showError(BundleUtil.i18n(
                        "tags.errors.invalidTagName",
                        name)
                    );
                    config = null;
                } else {
                    if (StringUtils.isBlank(name)) {
                        name = "New Folder";
                    }
                    config = BasicTagConfiguration.createNew(parentPath.getChildPath(name));
                }

                break;

            case UdtType:

                name = BundleUtil.get().getStringLenient("tags.NewDataType.DefaultName");
                // A new definition lives under the type path of the parent and carries the
                // descriptor's sub id as its TypeId.
                config = BasicTagConfiguration.createNew(TagConstants.makeTypePath(parentPath.getChildPath(name)));
                config.set(WellKnownTagProps.TypeId, tagType.getSubId());

                break;
            case UdtInstance:

                name = BundleUtil.get().getStringLenient("tags.UDTInstance.DefaultName");
                // An instance uses the plain path, and its TypeId names the definition it is built
                // from.
                config = BasicTagConfiguration.createNew(parentPath.getChildPath(name));
                config.set(WellKnownTagProps.TypeId, tagType.getSubId());

                break;

            default:
                config = null;
                break;
        }

        if (config == null) {
            return null;
        }

        config.setName(nv == null ? name : NameUtil.nextName(name, nv));
        config.setType(tagType.getObjectType());

        return config;
    }

    /**
     * Converts a configuration into a legacy client TagDefinition. Enabled defaults to true when
     * unset. Only Folder maps to TagType.Folder, and every other object type becomes Client. Each
     * configured property is then copied as an attribute.
     */
    public static TagDefinition buildClientTag(TagConfiguration tagConfig) {
        TagDefinition def = LegacyTag.createDefaultClientTagDef(tagConfig.getName());
        def.setDataType((DataType) tagConfig.get(TagProp.DataType));
        def.setCurrentValue(BasicQualifiedValue.fromObject(tagConfig.get(TagProp.Value)));
        def.setType(tagConfig.getType().equals(TagObjectType.Folder) ? TagType.Folder : TagType.Client);
        def.setEnabled((Boolean) tagConfig.getTagProperties().getNonNull(TagProp.Enabled, true));

        for (PropertyValue tagProperty : tagConfig.getTagProperties()) {
            def.setAttribute(tagProperty.getProperty(),
                BasicQualifiedValue.fromObject(tagProperty.getValue()));
        }

        return def;
    }

    /**
     * Returns the subscription manager behind the "client" provider. It throws unless that
     * provider is a SubManagerAdapter with a non-null target.
     */
    public static ClientSubManager getClientTagManager(DesignerContext context) throws Exception {
        ClientTagProvider clientProv = context.getTagManager().getClientTagProvider(CLIENT_TAG_PROVIDER);
        ClientSubManager clientManager = null;
        if (clientProv instanceof SubManagerAdapter) {
            clientManager = ((SubManagerAdapter) clientProv).getTarget();
        }
        if (clientManager == null) {
            throw new Exception("Client tag manager not available, client tags cannot be copied");
        }
        return clientManager;
    }

    /**
     * Joins the destination's components with those of the configuration's parent path under the
     * client provider. Destination A/B and config path X/Y/Tag give client path A/B/X/Y, the
     * folder that holds the tag. Folders A, A/B, A/B/X and A/B/X/Y are created if missing.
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

    /**
     * Appends each component to the shared list, so the second call continues below the first
     * call's prefix; each prefix that has no tag gets a default folder definition added with
     * CollisionPolicy.Overwrite.
     */
    private static void buildPath(ClientSubManager client, TagPath path, List<String> pathParts) throws Exception {
        for (int i = 0; i < path.getPathLength(); i++) {
            pathParts.add(path.getPathComponent(i));
            BasicTagPath partialPath = new BasicTagPath(CLIENT_TAG_PROVIDER, pathParts);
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
