/*
 * Persists the gateway's websocket channel settings in the WSChannelSettings table under a long
 * primary key. Each field declares its own default. Two categories group the fields for the
 * settings form: general channel and thread settings, then incoming-connection security. The
 * accessors read the flags and the policy, and getWhitelist turns the comma-separated whitelist
 * text into a list of trimmed entries.
 */
package com.garvozo.ignition.gateway.gan;

import com.garvozo.ignition.gateway.localdb.persistence.BooleanField;
import com.garvozo.ignition.gateway.localdb.persistence.Category;
import com.garvozo.ignition.gateway.localdb.persistence.EnumField;
import com.garvozo.ignition.gateway.localdb.persistence.IntField;
import com.garvozo.ignition.gateway.localdb.persistence.LongField;
import com.garvozo.ignition.gateway.localdb.persistence.PersistentRecord;
import com.garvozo.ignition.gateway.localdb.persistence.RecordMeta;
import com.garvozo.ignition.gateway.localdb.persistence.StringField;
import com.garvozo.ignition.gateway.web.components.editors.TextAreaEditorSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import fenmevik.dataset.SFieldFlags;

public class WSChannelSettings extends PersistentRecord {
    public static final RecordMeta<WSChannelSettings> META = new RecordMeta<WSChannelSettings>(
            WSChannelSettings.class, "WSChannelSettings");
    public static final LongField Id = new LongField(META, "Id", SFieldFlags.SPRIMARY_KEY);
    public static final BooleanField Enabled =
            new BooleanField(META, "enabled", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    public static final BooleanField RequireSSL =
            new BooleanField(META, "requiressl", SFieldFlags.SDESCRIPTIVE).setDefault(true);
    public static final BooleanField RequireTwoWayAuth =
            new BooleanField(META, "requireTwoWayAuth", SFieldFlags.SMANDATORY).setDefault(false);
    public static final IntField SendThreads =
            new IntField(META, "sendThreads", SFieldFlags.SMANDATORY).setDefault(5);
    public static final IntField ReceiveThreads = new IntField(META, "receivethreads").setDefault(5);
    public static final IntField Receive_Queue_Max = new IntField(META, "receivemax").setDefault(100);
    public static final IntField Overload_Wait_Secs = new IntField(META, "overloadwait").setDefault(60);
    public static final BooleanField AllowIncoming = new BooleanField(META, "allowincoming").setDefault(true);
    /**
     * Defaults to ApprovedOnly; the other choices are Unrestricted and SpecifiedList from
     * ConnectionSecurityPolicy.
     */
    public static final EnumField<ConnectionSecurityPolicy> SecurityPolicy =
            new EnumField<ConnectionSecurityPolicy>(META, "securitypolicy", ConnectionSecurityPolicy.class)
                    .setDefault(ConnectionSecurityPolicy.ApprovedOnly);
    /**
     * Held as one comma-separated string, which getWhitelist splits into separate entries.
     */
    public static final StringField Whitelist = new StringField(META, "whitelist").setDefault("");
    public static final BooleanField AllowProxying = new BooleanField(META, "allowproxying").setDefault(false);
    /**
     * The default is 30 * 1000, which is 30000.
     */
    public static final IntField WebsocketSessionIdleTimeout =
            new IntField(META, "websocketSessionIdleTimeout").setDefault(30 * 1000);
    /**
     * Id and Overload_Wait_Secs belong to neither category, and the static block below also hides
     * both of them on the form.
     */
    static final Category Main = new Category("WSChannelSettings.Category.Main", 0)
            .include(Enabled, RequireSSL, RequireTwoWayAuth, SendThreads, ReceiveThreads, Receive_Queue_Max,
                    WebsocketSessionIdleTimeout);
    /**
     * Holds the incoming-connection fields, including the policy and the whitelist that the
     * accessors below read.
     */
    static final Category Security = new Category("WSChannelSettings.Category.Security", 30)
            .include(AllowIncoming, AllowProxying, SecurityPolicy, Whitelist);

    static {
        Id.getFormMeta().setVisible(false);
        Overload_Wait_Secs.getFormMeta().setVisible(false);
        // The whitelist is edited in the shared multi-line text area editor, and its default value
        // is not displayed on the form.
        Whitelist.getFormMeta().setEditorSource(TextAreaEditorSource.getSharedInstance()).setShowDefault(false);
    }

    @Override
    public RecordMeta<WSChannelSettings> getMeta() {
        return META;
    }

    public boolean isEnabled() {
        return getBoolean(Enabled);
    }

    public boolean requireSSL() {
        return getBoolean(RequireSSL);
    }

    public boolean requireTwoWayAuth() {
        return getBoolean(RequireTwoWayAuth);
    }

    public ConnectionSecurityPolicy getSecurityPolicy() {
        // The cast holds because SecurityPolicy is declared with ConnectionSecurityPolicy.class.
        return (ConnectionSecurityPolicy) getEnum(SecurityPolicy);
    }

    /**
     * A null column gives an immutable empty list. Otherwise the text is trimmed, split on commas,
     * and each piece trimmed again, so " a, b ,c " yields [a, b, c].
     */
    public List<String> getWhitelist() {
        String whitelistStr = getString(Whitelist);
        if (whitelistStr != null) {
            String[] elements = whitelistStr.trim().split(",");
            // Sized to the number of pieces from split, all of which are added.
            List<String> whitelist = new ArrayList<String>(elements.length);
            for (String element : elements) {
                whitelist.add(element.trim());
            }

            return whitelist;
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Reads the allowproxying flag, which defaults to false.
     */
    public boolean isProxyEnabled() {
        return getBoolean(AllowProxying);
    }
}
