/*
 * An editor tab for one message handler script, built as a split pane with handler settings on the
 * left and, on the right, an enabled checkbox above the script editor. Loading turns a resource
 * into a MessageHandlerScript, and init fills the widgets from it. The settings panel's model
 * wraps the same MessageHandlerKey object. As a result, thread type changes through the combobox
 * and permission edits through the security table are written into that key in place.
 * getObjectForSave then copies the checkbox state into the key and pairs it with the edited script
 * text. serializeResource writes the key, the script and a fixed descriptor into the builder.
 */
package com.garvozo.ignition.designer.scripteditor.workspace;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.script.ScriptConfig.MessageHandlerScript;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.designer.gui.tools.SecurityPanel;
import com.garvozo.ignition.designer.model.ResourceWorkspace;
import com.palantir.ptoss.cinch.core.Bindable;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;

import net.miginfocom.swing.MigLayout;

/**
 * The warning is suppressed for the explicit JComboBox<String> type argument.
 */
@SuppressWarnings("Convert2Diamond")
public class MessageHandlerScriptTab extends EventScriptTab<MessageHandlerScript> {

    /**
     * This panel is created in init; getObjectForSave reads its model, so it needs init to have
     * run.
     */
    protected MessageConfigPanel messageConfigPanel;

    public MessageHandlerScriptTab(
        ResourceWorkspace workspace,
        ResourcePath resourcePath,
        String titleKey
    ) {
        super(workspace, resourcePath, titleKey);
    }

    @Override
    public Icon getTabIcon() {
        return VectorIcons.getInteractive("mail-out");
    }

    @Override
    protected MessageHandlerScript deserialize(Resource resource) throws Exception {
        return MessageHandlerScript.ofResource(resource);
    }

    @Override
    protected void serializeResource(ResourceBuilder builder, MessageHandlerScript config) throws Exception {
        // Only the key and the script are taken from the config. The descriptor is always
        // MessageHandlerScript.DESCRIPTOR.
        MessageHandlerScript.serialize(config.messageHandlerKey(), config.script(), getFunctionDescriptor())
            .accept(builder);
    }

    @Override
    protected MessageHandlerScript getObjectForSave() throws Exception {
        // This is the key object given to init, already changed by the combobox and the security
        // table; only the enabled flag is set here.
        MessageHandlerKey mk = messageConfigPanel.model.getKey();
        mk.setEnabled(enabledCheckbox.isSelected());

        return new MessageHandlerScript(
            mk,
            scriptEditor.getUserScript()
        );
    }

    @Override
    protected ExtensionFunctionDescriptor getFunctionDescriptor() {
        return MessageHandlerScript.DESCRIPTOR;
    }

    @Override
    protected void init(MessageHandlerScript config) {
        // Clearing first means a repeated init replaces the layout rather than appending a second
        // split pane.
        this.removeAll();
        this.setLayout(new MigLayout("fill, insets 8"));

        JSplitPane split = new JSplitPane();
        split.setOneTouchExpandable(true);

        // Passing false for isClient, then true and true, gives gateway thread types, a visible
        // thread selector and a visible security panel.
        messageConfigPanel = new MessageConfigPanel(config.messageHandlerKey(), false, true, true);
        split.setLeftComponent(messageConfigPanel);

        // initEditorPanel creates the checkbox and the script editor, so it must run before the
        // next two lines use them.
        initEditorPanel();
        enabledCheckbox.setSelected(config.messageHandlerKey().isEnabled());
        scriptEditor.setUserScript(config.script());

        split.setRightComponent(editorPanel);

        this.add(split, "push, grow");
    }

    @Bindable
    protected static class MessageConfigPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private final Bindings bindings = new Bindings();

        /**
         * These annotations tie the combobox to the model's threadTypes and threadType properties
         * once bindings.bind runs.
         */
        @Bound(to = "threadTypes")
        @BoundSelection(to = "threadType")
        protected JComboBox<String> threadCombo = new JComboBox<String>();

        JPanel settingsPanel;
        protected SecurityPanel securityPanel;
        protected final MessageHandlerKeyModel model;

        public MessageConfigPanel(
            MessageHandlerKey key,
            boolean isClient,
            boolean showThreadSelector,
            boolean showSecurityPanel
        ) {
            // The model and the combobox must both exist before bindings.bind(this) runs last.
            model = new MessageHandlerKeyModel(key, isClient);
            addComponents(isClient, showThreadSelector, showSecurityPanel);
            // Permissions are loaded before the listener is attached, so the listener only reacts
            // to later table changes.
            updateSecurityPanel(key.getPermissions());
            bindings.bind(this);
            // Each table change copies the panel's permissions into the key passed in, which is
            // the object the model wraps.
            securityPanel.addTableModelListener(e -> key.setPermissions(securityPanel.getPermissions()));
        }

        protected void addComponents(
            boolean isClient,
            boolean showThreadSelector,
            boolean showSecurityPanel
        ) {
            setLayout(new MigLayout("insets 0"));

            settingsPanel = new JPanel(new MigLayout("insets 0, fill"));

            // The combobox is not editable, so only the listed thread types can be chosen.
            threadCombo.setEditable(false);

            // When the selector is hidden, the whole settings panel is left out of the layout.
            if (showThreadSelector) {
                settingsPanel.add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.ThreadLabel"));
                settingsPanel.add(threadCombo, "wrap");
                add(settingsPanel, "wrap");
            }

            // The security panel is always created, even when hidden, because the constructor
            // fills it and listens to it.
            securityPanel = new SecurityPanel(BundleUtil.i18n("MessageHandlerEditor.MessageHandlerConfig.noun"));

            // the security panel is only shown for non-client handlers
            if (
                showSecurityPanel &&
                    !isClient
            ) {
                add(securityPanel, "spanx 2, wrap, push, grow");
            }
        }

        private void updateSecurityPanel(List<ZoneRoleRequirement> permissions) {
            securityPanel.update(permissions);
        }
    }

    /**
     * Class which adapts the MessageHandlerKey class for the model.
     */
    public static class MessageHandlerKeyModel extends DefaultBindableModel {
        private static final long serialVersionUID = 1L;
        /**
         * The key is held by reference, so every setter changes the caller's MessageHandlerKey
         * directly.
         */
        private final MessageHandlerKey wrapped;
        private final boolean isClient;

        public MessageHandlerKeyModel(MessageHandlerKey key, boolean isClient) {
            this.wrapped = key;
            this.isClient = isClient;
        }

        public String getName() {
            return wrapped.getName();
        }

        public void setName(String name) {
            wrapped.setName(name);
            update(); // refresh binding to UI
        }

        public boolean isEnabled() {
            return wrapped.isEnabled();
        }

        public void setEnabled(boolean b) {
            wrapped.setEnabled(b);
            update(); // refresh binding to UI
        }

        public List<String> getThreadTypes() {
            // isClient decides between the two thread type lists; this tab always passes false, so
            // it gets GATEWAY_THREAD_TYPES.
            if (isClient) {
                return MessageHandlerKey.CLIENT_THREAD_TYPES;
            }
            else {
                return MessageHandlerKey.GATEWAY_THREAD_TYPES;
            }
        }

        public String getThreadType() {
            return wrapped.getThreadType();
        }

        /**
         * This returns the same value as getThreadType.
         */
        public String getThreadTypeString() {
            return wrapped.getThreadType();
        }

        public void setThreadType(String threadType) {
            wrapped.setThreadType(threadType);
            update(); // refresh binding to UI
        }

        /**
         * The wrapped key is returned itself, so later changes to it reach the model.
         */
        public MessageHandlerKey getKey() {
            return wrapped;
        }
    }
}
