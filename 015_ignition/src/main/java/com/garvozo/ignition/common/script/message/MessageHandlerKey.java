/*
 * Describes one message handler by name plus an enabled flag, thread type and optional zone/role
 * permission list, and serves as the lookup key for handlers and their execution reports. Equality
 * and hashCode use only the exact name, while ordering compares names case-insensitively and
 * tolerates nulls. hasPermissions grants access when no permission list is set or when any
 * requirement grants the given roles and zones. The nested Serializer stores thread type, enabled
 * flag and permissions as resource attributes and rebuilds a key from them.
 */
package com.garvozo.ignition.common.script.message;

import com.google.common.reflect.TypeToken;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gson.Gson;
import com.garvozo.ignition.common.gson.GsonBuilder;
import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourceAttributeSerializer;
import com.garvozo.ignition.common.resourcecollection.ResourceBuilder;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

import org.jspecify.annotations.Nullable;

public class MessageHandlerKey implements Comparable<MessageHandlerKey> {
    public static final String THREAD_SHARED = "Shared";
    public static final String THREAD_DEDICATED = "Dedicated";
    public static final String THREAD_EDT = "EDT";

    /**
     * Thread types offered for client handlers; in MessageHandlerManager an EDT handler is run
     * through SwingUtilities.invokeLater instead of a pool.
     */
    public static final List<String> CLIENT_THREAD_TYPES =
            Arrays.asList(THREAD_SHARED, THREAD_DEDICATED, THREAD_EDT);

    /**
     * Gateway handlers choose only between the shared pool and a dedicated thread.
     */
    public static final List<String> GATEWAY_THREAD_TYPES =
            Arrays.asList(THREAD_SHARED, THREAD_DEDICATED);

    private String name;
    private boolean enabled = true;
    private String threadType = THREAD_SHARED;
    /**
     * null means no restriction and grants everyone; an empty list grants nobody because no
     * requirement can match.
     */
    private List<ZoneRoleRequirement> permissions = null;

    private LoggerEx log = LoggerEx.newBuilder().build("Scripting.Message.".concat(this.getClass().getSimpleName()));

    public MessageHandlerKey() {
        // Starts with an empty name, which Serializer.decodeFromResource leaves in place since it
        // never sets a name.
        name = "";
    }

    public MessageHandlerKey(MessageHandlerKey copy) {
        this.name = copy.name;
        this.threadType = copy.threadType;
        this.enabled = copy.enabled;
        // The permissions list is shared by reference, so changing its contents affects both keys.
        this.permissions = copy.permissions;
    }

    @Override
    public int compareTo(MessageHandlerKey other) {
        return TypeUtilities.NULL_SAFE_CASE_INSENSITIVE_ORDER.compare(this.name, other.name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof MessageHandlerKey) {
            // Equality only based on name.
            MessageHandlerKey messageHandlerKey = (MessageHandlerKey) obj;

            // Only the name decides whether two keys match in a map, whatever their enabled flag,
            // thread type or permissions.
            return name.equals(messageHandlerKey.getName());
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        // An enabled "alarm" prints "alarm " with a trailing space; a disabled one prints "alarm
        // (", the localized word for disabled, and ")".
        return String.format("%s %s", name, enabled ? "" : "(" + BundleUtil.get().getString("words.disabled") + ")");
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


    public @Nullable List<ZoneRoleRequirement> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<ZoneRoleRequirement> permissions) {
        this.permissions = permissions;
    }

    public boolean hasPermissions(@Nullable Collection<String> roles, @Nullable Collection<String> zones) {
        if (permissions == null) {
            log.trace("Permissions were null; permission granted");
            return true;
        } else {
            // Requirements are OR-ed: the first one returning GRANTED ends the check, and if none
            // does the method falls through to false.
            for (ZoneRoleRequirement requirement : permissions) {
                if (requirement.checkAccess(roles, zones) == ZoneRoleRequirement.PermissionResult.GRANTED) {
                    return true;
                }
            }
        }
        return false;
    }

    public static class Serializer implements ResourceAttributeSerializer<MessageHandlerKey> {
        private static final String THREAD_TYPE_KEY = "threadType";
        private static final String ENABLED_KEY = "enabled";
        private static final String PERMISSIONS_KEY = "permission";
        /**
         * The ZoneRoleRequirement adapter is registered so requirements serialize to and from JSON
         * through it.
         */
        private static final Gson GSON = new GsonBuilder()
                .registerTypeAdapter(ZoneRoleRequirement.class, new ZoneRoleRequirement.GsonAdapter())
                .create();
        /**
         * The TypeToken keeps the element type at runtime, so fromJson builds ZoneRoleRequirement
         * elements through the registered adapter.
         */
        private static final Type PERMISSIONS_LIST = new TypeToken<List<ZoneRoleRequirement>>() {}.getType();

        @Override
        public Consumer<ResourceBuilder> encodeToResource(MessageHandlerKey key) {
            return builder -> {
                // The thread type and enabled flag are always written; only permissions may be
                // absent.
                builder.putAttribute(THREAD_TYPE_KEY, key.getThreadType());
                builder.putAttribute(ENABLED_KEY, key.isEnabled());
                // Null is stored as no attribute; an empty list is stored as is, so it reads
                // back as empty and still grants nobody.
                if (key.getPermissions() != null) {
                    builder.putAttribute(PERMISSIONS_KEY, GSON.toJsonTree(key.getPermissions()));
                } else {
                    builder.removeAttribute(PERMISSIONS_KEY);
                }
            };
        }

        @Override
        public MessageHandlerKey decodeFromResource(Resource resource) {
            // Absent attributes leave the constructor defaults: Shared thread type, enabled, and
            // null permissions that grant everyone. The name stays empty here.
            MessageHandlerKey messageHandlerKey = new MessageHandlerKey();
            resource.getAttribute(THREAD_TYPE_KEY)
                    .map(JsonElement::getAsString)
                    .ifPresent(messageHandlerKey::setThreadType);
            resource.getAttribute(ENABLED_KEY)
                    .map(JsonElement::getAsBoolean)
                    .ifPresent(messageHandlerKey::setEnabled);
            resource.getAttribute(PERMISSIONS_KEY)
                    .map(permissionsJson -> (List<ZoneRoleRequirement>) GSON.fromJson(permissionsJson, PERMISSIONS_LIST))
                    .ifPresent(messageHandlerKey::setPermissions);
            return messageHandlerKey;
        }
    }
}
