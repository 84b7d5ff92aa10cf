/*
 * Panel that edits the message handler scripts held in a script config, keyed by
 * MessageHandlerKey, on top of a list-based multi-script editor base. This class supplies the
 * handleMessage(payload) signature, icons, the map accessors, and a modal dialog that creates a
 * key or reconfigures one. The dialog edits a key built from the original, not the original
 * itself, and returns null on cancel. Its config panel binds name, enabled and thread type to a
 * model wrapping that key, and copies security permissions straight into the key whenever the
 * security table changes. isClient picks the thread-type list and hides the security panel for
 * client handlers.
 */
package com.garvozo.ignition.designer.scripteditor;

import com.garvozo.ignition.client.icons.VectorIcons;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.client.util.gui.HeaderLabel;
import com.garvozo.ignition.client.util.gui.SelfDescribingCheckBox;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.ScriptConfig;
import com.garvozo.ignition.common.script.message.MessageHandlerKey;
import com.garvozo.ignition.common.script.typing.ExtensionFunctionDescriptor;
import com.garvozo.ignition.common.script.typing.TypeDescriptor;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.designer.gui.tools.SecurityPanel;
import com.palantir.ptoss.cinch.core.Bindable;
import com.palantir.ptoss.cinch.core.Bindings;
import com.palantir.ptoss.cinch.core.DefaultBindableModel;
import com.palantir.ptoss.cinch.swing.Bound;
import com.palantir.ptoss.cinch.swing.BoundSelection;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.lang3.StringUtils;

/**
 * An editor for message handler scripts.
 */
public class MessageHandlerEditor extends AbstractMultiExtensionFunctionScriptEditor<MessageHandlerKey> {

    @Deprecated
    public static final Font HEADER_FONT = new Font("Dialog", Font.BOLD, 11);

    private final String titleKey;
    /**
     * Passed to each config dialog, where it selects client or gateway thread types and controls
     * whether the security panel is shown.
     */
    private final boolean isClient;

    public MessageHandlerEditor(boolean isClient) {
        // Uses the default bundle key prefix for the page title.
        this("GlobalScriptEditor.MessageHandler", isClient);
    }

    public MessageHandlerEditor(String titleKey, boolean isClient) {
        this.titleKey = titleKey;
        this.isClient = isClient;
    }

    @Override
    protected ExtensionFunctionDescriptor buildDescriptor() {
        // Describes the function the user writes: handleMessage with a single dictionary parameter
        // named payload.
        return new ExtensionFunctionDescriptor.Builder("handleMessage")
            .param("payload",
                "A dictionary that holds the objects passed to this message handler. " +
                    "Retrieve them with a subscript, e.g. myObject = payload['argumentName']",
                TypeDescriptor.Dictionary
            )
            .build();
    }

    @Override
    protected String getUserScript() {
        // The script area's text is passed through the descriptor's backwards-compatibility helper
        // before being returned to the base editor.
        return ExtensionFunctionDescriptor.addBackwardsCompatibilityWarning(scriptArea.getScript());
    }

    @Override
    protected void setUserScript(MessageHandlerKey key) {
        // The stored script for the key is passed, together with the function name, to
        // extractUserScript, and the result is what the area shows; getCompilableScript, by
        // contrast, returns the stored text unchanged.
        scriptArea.setUserScript(ExtensionFunctionDescriptor.extractUserScript(scripts.get(key), "handleMessage"));
    }

    @Override
    protected String getCompilableScript(MessageHandlerKey key) {
        return scripts.get(key);
    }

    @Override
    protected boolean isReconfigureActionPresent() {
        return true;
    }

    @Override
    protected String getNoun() {
        return "message handler";
    }

    @Override
    protected Icon getNewIcon() {
        return VectorIcons.get("add");
    }

    @Override
    protected Icon getDeleteIcon() {
        return VectorIcons.get("delete");
    }

    @Override
    protected Icon getReconfigureIcon() {
        return VectorIcons.get("settings");
    }

    @Override
    protected MessageHandlerKey chooseNewKey() {
        // A null original makes the dialog start from a new, default key.
        return showConfigDialog(null, isClient);
    }

    @Override
    protected MessageHandlerKey reconfigureKey(MessageHandlerKey key) {
        return showConfigDialog(key, isClient);
    }

    /**
     * On OK with a null or empty name, an error is shown and IllegalArgumentException is thrown
     * instead of returning. Cancel or closing the dialog gives a result other than OK_OPTION, so
     * null is returned. The original key is never modified here; only the key built from it is
     * edited.
     */
    private MessageHandlerKey showConfigDialog(MessageHandlerKey originalKey, boolean isClient) {
        final MessageHandlerKey key;
        if (originalKey == null) {
            key = new MessageHandlerKey();
        }
        else {
            key = new MessageHandlerKey(originalKey);
        }

        // With null options, the standard OK and Cancel buttons appear; the config panel edits the
        // key while the dialog is open.
        int result = JOptionPane.showOptionDialog(
            this,
            getConfigPanel(key, isClient),
            BundleUtil.get().getStringLenient("MessageHandlerEditor.Dialog.ChooseSettings.Title"),
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.PLAIN_MESSAGE,
            null,
            null,
            null
        );

        if (result == JOptionPane.OK_OPTION && StringUtils.isEmpty(key.getName())) {
            ErrorUtil.showError(BundleUtil.get().getStringLenient("MessageHandlerEditor.ErrorMessages.MustChooseName"));
            throw new IllegalArgumentException("No Name");
        }

        return result == JOptionPane.OK_OPTION ? key : null;
    }

    /**
     * Overridable factory for the dialog body, taking the key to edit and the client flag.
     */
    protected JPanel getConfigPanel(MessageHandlerKey key, boolean isClient) {
        return new MessageHandlerConfigPanel(key, isClient);
    }

    @Override
    protected Map<MessageHandlerKey, String> getScripts(ScriptConfig sc) {
        return sc.getMessageHandlerScripts();
    }

    @Override
    protected void storeScripts(ScriptConfig sc, Map<MessageHandlerKey, String> scripts) {
        sc.setMessageHandlerScripts(scripts);
    }

    @Override
    public String getTitleKey() {
        return titleKey;
    }

    @Override
    public Icon getIcon() {
        return VectorIcons.getInteractive("mail-out");
    }

    @Override
    protected void configureListCell(JLabel cell, MessageHandlerKey item, boolean selected) {
        // Selected cells keep the renderer's selection colors. Unselected cells are black in the
        // normal font when enabled, and gray in the disabled font otherwise.
        if (!selected) {
            cell.setForeground(item.isEnabled() ? Color.BLACK : Color.GRAY);
            cell.setFont(item.isEnabled() ? LIST_NORMAL : LIST_DISABLED);
        }
    }

    @Bindable
    static class MessageHandlerConfigPanel extends JPanel {
        private static final long serialVersionUID = 1L;

        private final Bindings bindings = new Bindings();

        @Bound(to = "name")
        JTextField nameField;

        @Bound(to = "enabled")
        JCheckBox enabledCB;

        @Bound(to = "threadTypes")
        @BoundSelection(to = "threadType")
        JComboBox<String> threadCombo = new JComboBox<>();

        SecurityPanel securityPanel;

        private final MessageHandlerKeyModel model;

        /**
         * Order matters: the model exists before binding, addComponents creates nameField,
         * enabledCB and securityPanel, which updateSecurityPanel and bind need to be non-null, and
         * the table listener is added only after the initial permissions are loaded.
         */
        public MessageHandlerConfigPanel(MessageHandlerKey key, boolean isClient) {
            model = new MessageHandlerKeyModel(key, isClient);

            addComponents(isClient);

            updateSecurityPanel(key.getPermissions());

            bindings.bind(this);

            // Each later edit to the security table is copied straight into the key, not through
            // the model.
            securityPanel.addTableModelListener(e ->
                key.setPermissions(securityPanel.getPermissions()));
        }

        private void addComponents(boolean isClient) {
            setLayout(new MigLayout("fillx"));
            add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.NameLabel"), "wrap r");
            nameField = new JTextField(12);
            add(nameField, "gapleft 1mm, spanx 2, growx, wrap");
            add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.ThreadLabel"));
            add(HeaderLabel.forKey("MessageHandlerEditor.MessageHandlerConfig.EnabledLabel"), "wrap r");

            // Not editable, so only the listed thread types can be chosen.
            threadCombo.setEditable(false);

            add(threadCombo, "gapleft 1mm");

            enabledCB = new SelfDescribingCheckBox(true);
            add(enabledCB, "wrap");

            // Always created, even for client handlers where it is not added, because the
            // constructor fills it and its listener reads from it.
            securityPanel = new SecurityPanel(BundleUtil.i18n("MessageHandlerEditor.MessageHandlerConfig.noun"));

            // The security panel is only shown for gateway-side handlers
            if (!isClient) {
                add(securityPanel, "spanx 2, wrap, push, grow");
            }
        }

        private void updateSecurityPanel(List<ZoneRoleRequirement> permissions) {
            securityPanel.update(permissions);
        }

        private void updateKeyPermissions(MessageHandlerKey key) {
            key.setPermissions(securityPanel.getPermissions());
        }

        /**
         * Bindable view over one key: each setter writes through to the wrapped key, then calls
         * update to notify the bound controls.
         */
        public static class MessageHandlerKeyModel extends DefaultBindableModel {
            private static final long serialVersionUID = 1L;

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
                update();
            }

            public boolean isEnabled() {
                return wrapped.isEnabled();
            }

            public void setEnabled(boolean b) {
                wrapped.setEnabled(b);
                update();
            }

            /**
             * The list offered depends only on the flag given at construction.
             */
            public java.util.List<String> getThreadTypes() {
                if (isClient)
                    return MessageHandlerKey.CLIENT_THREAD_TYPES;
                else
                    return MessageHandlerKey.GATEWAY_THREAD_TYPES;
            }

            public String getThreadType() {
                return wrapped.getThreadType();
            }

            /**
             * Returns the same value as getThreadType.
             */
            public String getThreadTypeString() {
                return wrapped.getThreadType();
            }

            public void setThreadType(String threadType) {
                wrapped.setThreadType(threadType);
                update();
            }
        }
    }
}
