/*
 * Each constant describes one kind of gateway event script in the designer's script editor. It
 * holds the resource type, a singleton flag, a localization title key and an icon, and overrides
 * three factories. createNode builds the navigation-tree entry, createEditor builds the tab for a
 * resource path, and createSearchObject wraps a resource for find/replace. STARTUP, SHUTDOWN and
 * UPDATE are flagged singleton and build one node at their type's root path. TIMER, TAG_CHANGE,
 * MESSAGE and SCHEDULE build EventScriptFolderNode subclasses, each with a supplier of default
 * content. BY_RESOURCE_TYPE maps a resource type back to its constant.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.common.gateway.script.UpdateScriptConfig;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.script.ScheduledScript;
import com.garvozo.ignition.common.script.ScriptConfig.MessageHandlerScript;
import com.garvozo.ignition.common.script.ScriptConfig.ShutdownScript;
import com.garvozo.ignition.common.script.ScriptConfig.StartupScript;
import com.garvozo.ignition.common.script.ScriptConfig.TagChangeScriptEvent;
import com.garvozo.ignition.common.script.ScriptConfig.TimerScript;
import com.garvozo.ignition.common.script.TagChangeScript;
import com.garvozo.ignition.common.script.TimerKey;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.designer.findreplace.SearchObject;
import com.garvozo.ignition.designer.navtree.icon.InteractiveSvgIcon;
import com.garvozo.ignition.designer.navtree.model.AbstractResourceNavTreeNode;
import com.garvozo.ignition.designer.scripteditor.search.MessageHandlerScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.ScheduledScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.ShutdownScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.StartupScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.TagChangeScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.TimerScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.search.UpdateScriptSearchObject;
import com.garvozo.ignition.designer.scripteditor.workspace.EventScriptFolderNode;
import com.garvozo.ignition.designer.scripteditor.workspace.MessageHandlerScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.ScheduledScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.ShutdownScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.ShutdownScriptTab.ShutdownScriptNode;
import com.garvozo.ignition.designer.scripteditor.workspace.StartupScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.StartupScriptTab.StartupScriptNode;
import com.garvozo.ignition.designer.scripteditor.workspace.TagChangeScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.TimerScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.UpdateScriptTab;
import com.garvozo.ignition.designer.scripteditor.workspace.UpdateScriptTab.UpdateScriptNode;
import com.garvozo.ignition.designer.tabbedworkspace.ResourceEditor;
import com.garvozo.ignition.designer.tabbedworkspace.TabbedResourceWorkspace;

import java.util.Arrays;
import java.util.Map;

import javax.swing.Icon;

import static java.util.function.Function.identity;
import static java.util.stream.Collectors.toUnmodifiableMap;

public enum GatewayEventScriptType {
    /**
     * Uses the four-argument constructor with true, so isSingleton() reports true; its icon key is
     * the same one UPDATE uses.
     */
    STARTUP(
        StartupScript.RESOURCE_TYPE,
        true,
        "GlobalScriptEditor.StartupScript",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            // The node is anchored at the resource type's root path, and its content comes from a
            // lambda, so serializing a default StartupScript with tab indentation happens only
            // when the node invokes the supplier, not when the enum loads.
            return new StartupScriptNode(
                workspace,
                StartupScript.RESOURCE_TYPE.rootPath(),
                getTitleKey(),
                () -> StartupScript.serialize("\t", true, StartupScript.DESCRIPTOR)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            // The title key is written as a literal here rather than through getTitleKey(), so
            // renaming the key in the constant's arguments must be repeated on this line or the
            // tab and the tree node will disagree.
            return new StartupScriptTab(workspace, path, "GlobalScriptEditor.StartupScript");
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // The anonymous subclass only decorates the owner name shown for a match: if the base
            // class returns "Startup", this returns "(G) Startup"; every other behaviour comes
            // from StartupScriptSearchObject.
            return new StartupScriptSearchObject(workspace, workspace.getContext(), resource) {
                @Override
                public String getOwnerName() {
                    return String.format("(G) %s", super.getOwnerName());
                }
            };
        }
    },

    SHUTDOWN(
        ShutdownScript.RESOURCE_TYPE,
        true,
        "GlobalScriptEditor.ShutdownScript",
        VectorIcons.getInteractive("scroll-stop")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            // Mirrors STARTUP but serializes a default ShutdownScript; the supplier again defers
            // that work until the node calls it.
            return new ShutdownScriptNode(
                workspace,
                ShutdownScript.RESOURCE_TYPE.rootPath(),
                getTitleKey(),
                () -> ShutdownScript.serialize("\t", true, ShutdownScript.DESCRIPTOR)
            );
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            // Unlike STARTUP, this reads the key through getTitleKey(), so it follows any change
            // to the constant's arguments.
            return new ShutdownScriptTab(workspace, path, getTitleKey());
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // Adds the same "(G) " prefix to the owner name as the other decorated search objects.
            return new ShutdownScriptSearchObject(workspace, workspace.getContext(), resource) {
                @Override
                public String getOwnerName() {
                    return String.format("(G) %s", super.getOwnerName());
                }
            };
        }
    },

    /**
     * A singleton like STARTUP and SHUTDOWN, but its node receives only the workspace and root
     * path, with no title key or content supplier, so those come from UpdateScriptNode itself.
     */
    UPDATE(
        UpdateScriptConfig.RESOURCE_TYPE,
        true,
        "GlobalScriptEditor.UpdateScript",
        VectorIcons.getInteractive("scroll-run")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new UpdateScriptNode(workspace, UpdateScriptConfig.RESOURCE_TYPE.rootPath());
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new UpdateScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // No owner-name override here, so update-script matches show the base owner name
            // without the "(G) " prefix.
            return new UpdateScriptSearchObject(workspace, workspace.getContext(), resource);
        }
    },

    /**
     * The three-argument constructor is used, so isSingleton is false and the tree shows a folder
     * that can hold many timer scripts.
     */
    TIMER(
        TimerScript.RESOURCE_TYPE,
        "GlobalScriptEditor.TimerScripts",
        VectorIcons.getInteractive("scanclasses")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new TimerScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            // Each timer resource opens in its own tab for the given path, titled with this
            // constant's key.
            return new TimerScriptTab(workspace, path, getTitleKey());
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            return new TimerScriptSearchObject(workspace, workspace.getContext(), resource) {
                @Override
                public String getOwnerName() {
                    return String.format("(G) %s", super.getOwnerName());
                }
            };
        }

        // The folder node is nested in the constant's body. It reads TIMER.getTitleKey() inside
        // its constructor, which runs only when createNode is called, after enum initialization
        // has finished, so TIMER is never null there.
        public static class TimerScriptFolderNode extends EventScriptFolderNode {
            public TimerScriptFolderNode(TabbedResourceWorkspace workspace) {
                // The supplier serializes a default TimerScript built from a fresh TimerKey, using
                // the same tab indentation as the singleton types.
                super(
                    workspace,
                    TimerScript.RESOURCE_TYPE,
                    TIMER.getTitleKey(),
                    1,
                    () -> TimerScript.serialize(new TimerKey(), "\t", TimerScript.DESCRIPTOR)
                );

                // The icon fields inherited from EventScriptFolderNode are assigned after super
                // returns, replacing whatever the base constructor set; closed and open folders
                // get separate SVGs.
                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-timer.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-timer-open.svg");
                // Entries for new resources reuse the constant's own icon, so the folder and its
                // menu item match.
                newResourceIcon = TIMER.getIcon();
            }
        }
    },

    TAG_CHANGE(
        TagChangeScriptEvent.RESOURCE_TYPE,
        "GlobalScriptEditor.TagChange",
        VectorIcons.getInteractive("script-tag")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            // Like TIMER, the tree entry is a folder node rather than a single script node.
            return new TagChangeScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            return new TagChangeScriptTab(workspace, path, getTitleKey());
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // Decorates tag-change matches with the same "(G) " owner prefix.
            return new TagChangeScriptSearchObject(workspace, workspace.getContext(), resource) {
                @Override
                public String getOwnerName() {
                    return String.format("(G) %s", super.getOwnerName());
                }
            };
        }

        public static class TagChangeScriptFolderNode extends EventScriptFolderNode {
            public TagChangeScriptFolderNode(TabbedResourceWorkspace workspace) {
                // Same shape as the timer folder, but the default content serializes a new
                // TagChangeScript through TagChangeScriptEvent.
                super(
                    workspace,
                    TagChangeScriptEvent.RESOURCE_TYPE,
                    TAG_CHANGE.getTitleKey(),
                    1,
                    () -> TagChangeScriptEvent.serialize(
                        new TagChangeScript("", "\t"),
                        TagChangeScriptEvent.DESCRIPTOR
                    )
                );

                // Closed and open folder icons are set after the base constructor, as in the other
                // folder nodes.
                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-tag-change.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-tag-change-open.svg");
                newResourceIcon = TAG_CHANGE.getIcon();
            }
        }
    },

    MESSAGE(
        MessageHandlerScript.RESOURCE_TYPE,
        "GlobalScriptEditor.MessageHandler",
        VectorIcons.getInteractive("mail-out")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new MessageHandlerScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            // Each message handler opens in its own tab titled with this constant's key.
            return new MessageHandlerScriptTab(workspace, path, getTitleKey());
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // Message handler matches get the "(G) " owner prefix too.
            return new MessageHandlerScriptSearchObject(workspace, workspace.getContext(), resource) {
                @Override
                public String getOwnerName() {
                    return String.format("(G) %s", super.getOwnerName());
                }
            };
        }

        public static class MessageHandlerScriptFolderNode extends EventScriptFolderNode {
            public MessageHandlerScriptFolderNode(TabbedResourceWorkspace workspace) {
                // The default content serializes a MessageHandlerScript built from a fresh
                // MessageHandlerKey with tab indentation.
                super(
                    workspace,
                    MessageHandlerScript.RESOURCE_TYPE,
                    MESSAGE.getTitleKey(),
                    1,
                    () -> MessageHandlerScript.serialize(
                        new MessageHandlerKey(),
                        "\t",
                        MessageHandlerScript.DESCRIPTOR
                    )
                );

                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-message-open.svg");
                newResourceIcon = MESSAGE.getIcon();
            }
        }
    },

    /**
     * Not a singleton; the last constant, whose closing semicolon ends the constant list before
     * the shared fields.
     */
    SCHEDULE(
        ScheduledScript.RESOURCE_TYPE,
        "GlobalScriptEditor.ScheduledScripts",
        VectorIcons.getInteractive("scheduled-scripts")
    ) {
        @Override
        public AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace) {
            return new ScheduledScriptFolderNode(workspace);
        }

        @Override
        public ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path) {
            // ScheduledScriptTab takes no title key, unlike the timer, tag-change and message
            // tabs.
            return new ScheduledScriptTab(workspace, path);
        }

        @Override
        public SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource) {
            // No owner-name override, so scheduled-script matches carry no "(G) " prefix, the same
            // as UPDATE.
            return new ScheduledScriptSearchObject(workspace, workspace.getContext(), resource);
        }

        public static class ScheduledScriptFolderNode extends EventScriptFolderNode {
            public ScheduledScriptFolderNode(TabbedResourceWorkspace workspace) {
                // The default content comes from encodeToResource on a new ScheduledScript instead
                // of a serialize call with an indent string as the other folders use.
                super(
                    workspace,
                    ScheduledScript.RESOURCE_TYPE,
                    SCHEDULE.getTitleKey(),
                    1,
                    () -> ScheduledScript.encodeToResource(new ScheduledScript())
                );

                icon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-scheduled.svg");
                expandedIcon = InteractiveSvgIcon.createIcon("/images/svgicons/scripts/folder-scheduled-open.svg");
                newResourceIcon = SCHEDULE.getIcon();
            }
        }
    };

    private final ResourceType resourceType;
    private final boolean isSingleton;
    private final String titleKey;
    private final Icon icon;

    /**
     * Built during class initialization, after every constant exists. toUnmodifiableMap throws
     * IllegalStateException if two constants share a resource type, and NullPointerException on a
     * null type, so either mistake fails enum loading. A lookup for a type not listed here returns
     * null.
     */
    public static final Map<ResourceType, GatewayEventScriptType> BY_RESOURCE_TYPE =
        Arrays.stream(values())
            .collect(toUnmodifiableMap(GatewayEventScriptType::getResourceType, identity()));

    /**
     * Defaults isSingleton to false; TIMER, TAG_CHANGE, MESSAGE and SCHEDULE use this form.
     */
    GatewayEventScriptType(ResourceType resourceType, String titleKey, Icon icon) {
        this(resourceType, false, titleKey, icon);
    }

    GatewayEventScriptType(ResourceType resourceType, boolean isSingleton, String titleKey, Icon icon) {
        this.resourceType = resourceType;
        this.isSingleton = isSingleton;
        this.titleKey = titleKey;
        this.icon = icon;
    }

    public ResourceType getResourceType() {
        return resourceType;
    }

    public boolean isSingleton() {
        return isSingleton;
    }

    public String getTitleKey() {
        return titleKey;
    }

    public Icon getIcon() {
        return icon;
    }

    /**
     * Each constant overrides all three abstract factories, so any value from values() or
     * BY_RESOURCE_TYPE can build its node, editor and search object.
     */
    public abstract AbstractResourceNavTreeNode createNode(TabbedResourceWorkspace workspace);

    /**
     * Receives the path of the resource to open; the singleton constants and the folder constants
     * all build a new tab on every call.
     */
    public abstract ResourceEditor<?> createEditor(TabbedResourceWorkspace workspace, ResourcePath path);

    /**
     * Wraps one resource for find/replace. Most constants return an anonymous subclass that adds
     * the "(G) " prefix; UPDATE and SCHEDULE return their search object as is.
     */
    public abstract SearchObject createSearchObject(TabbedResourceWorkspace workspace, Resource resource);
}
