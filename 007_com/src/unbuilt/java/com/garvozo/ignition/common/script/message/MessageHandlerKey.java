/*
 * Identifies a project message handler by name and carries its enabled flag, thread type and
 * optional zone/role requirements. Equality and hash use the exact name, while ordering compares
 * names case-insensitively through a null-safe comparator. hasPermissions decides whether a
 * caller's roles and zones may reach the handler.
 */
package com.garvozo.ignition.common.script.message;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

/**
 * A object which is used to uniquely identify a message handler in a project.
 */
public class MessageHandlerKey implements Comparable<MessageHandlerKey> {
    public static final String THREAD_SHARED = "Shared";
    public static final String THREAD_DEDICATED = "Dedicated";
    public static final String THREAD_EDT = "EDT";

    /**
     * The EDT thread type appears only in the client list; the gateway list offers Shared and
     * Dedicated.
     */
    public static final List<String> CLIENT_THREAD_TYPES = Arrays.asList(THREAD_SHARED, THREAD_DEDICATED, THREAD_EDT);
    public static final List<String> GATEWAY_THREAD_TYPES =
            Arrays.asList(MessageHandlerKey.THREAD_SHARED, MessageHandlerKey.THREAD_DEDICATED);

    private String name;
    private boolean enabled;
    private String threadType;
    private List<ZoneRoleRequirement> permissions = null;

    /**
     * The instance initializer below runs after this field initializer in textual order and gives
     * every new key enabled true and the Shared thread type before any constructor body.
     */
    private LoggerEx log = LoggerEx.newBuilder().build("Scripting.Message." + getClass().getSimpleName());
    {
        this.enabled = true;
        this.threadType = THREAD_SHARED;
    }

    public MessageHandlerKey() {
    }

    /**
     * Copies fields one by one; the permissions list reference is shared with the source, not
     * duplicated.
     */
    public MessageHandlerKey(MessageHandlerKey copy) {
        this.name = copy.name;
        this.threadType = copy.threadType;
        this.enabled = copy.enabled;
        this.permissions = copy.permissions;
    }

    public int compareTo(MessageHandlerKey other) {
        int nameCompare = TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(name, other.name);

        return nameCompare;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MessageHandlerKey) {
            // Only the name takes part; enabled state, thread type and permissions are ignored.
            return this.name.equals(((MessageHandlerKey) obj).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // An enabled key named alpha yields alpha followed by a trailing space; a disabled one
        // appends the bundle's disabled word in parentheses.
        return String.format("%s %s", name, (enabled ? "" : "(" + BundleUtil.get().getString("words.disabled") + ")"));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getThreadType() {
        return threadType;
    }

    public void setThreadType(String threadType) {
        this.threadType = threadType;
    }

    @Nullable
    public List<ZoneRoleRequirement> getPermissions() {
        return permissions;
    }


    public void setPermissions(List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;
    }

    public boolean hasPermissions(@Nullable Collection<String> roles,
            @Nullable Collection<String> zones) {
        // a null value for permissions means no zone/role restrictions apply
        if (permissions == null) {
            log.trace("Permissions were null; permission granted");
            return true;
        }

        // Access is granted when any single requirement grants it; an empty, non-null list grants
        // nothing and returns false.
        for (ZoneRoleRequirement requirement : permissions) {
            if (requirement.checkAccess(roles, zones) == ZoneRoleRequirement.PermissionResult.GRANTED) {
                return true;
            }
        }
        return false;
    }
}
