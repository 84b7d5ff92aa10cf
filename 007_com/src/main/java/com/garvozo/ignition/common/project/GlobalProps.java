/*
 * Holds project-wide settings: default datasource and tag provider, auth and audit profiles,
 * identity-provider flags, several role lists, and per-id permission and client-role maps.
 * toResource serializes the whole object with XMLSerializer into a single resource.
 * isLegacyProject decides the answer for permission ids never set. The deprecated no-arg
 * constructor sets it true and newInstance resets it to false. A few setters accept values and
 * discard them, so those properties never reach the serialized form.
 */
package com.garvozo.ignition.common.project;

import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.Resource;
import com.garvozo.ignition.common.resourcecollection.ResourcePath;
import com.garvozo.ignition.common.resourcecollection.ResourceType;
import com.garvozo.ignition.common.user.ZoneRoleRequirement;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.xmlserialization.SerializationException;
import com.garvozo.ignition.common.xmlserialization.serialization.XMLSerializer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GlobalProps {

    /**
     * Goes through the constructor, which marks the object legacy, then clears the flag. As a
     * result, unknown permission ids default to disabled instead of enabled.
     */
    public static GlobalProps newInstance() {
        var props = new GlobalProps();
        props.isLegacyProject = false;
        return props;
    }

    /**
     * Module ID for the ignition module (core module)
     */
    public static final String MODULE_ID = "ignition";

    /**
     * Used by toResource with an empty resource name, so each project has at most one path for
     * these properties.
     */
    public static final ResourceType RESOURCE_TYPE = new ResourceType(MODULE_ID, "global-props");

    public static final String DEF_TAG_PROVIDER_PROP = "defaultSQLTagsProviderName";

    private int sqltagsClientPollRate = 250;
    String defaultDatasourceName = null;
    String defaultSQLTagsProviderName = null;
    String authProfileName = null;
    // auth chaining roles
    List<String> requiredRoles = new ArrayList<>(0);
    String idp = null;
    boolean forceIdpAuth;
    boolean autoIdpAuth;
    // general web project roles
    List<String> requiredViewRoles = new ArrayList<>(0);
    List<String> requiredSaveRoles = new ArrayList<>(0);
    List<String> requiredDeleteRoles = new ArrayList<>(0);
    List<String> requiredResourceRoles = new ArrayList<>(0);
    /**
     * Insertion order of permission ids is kept here, while the client-roles map below has no
     * defined order.
     */
    private Map<String, Boolean> permissionEnabledMap = new LinkedHashMap<>();
    private Map<String, String> requiredClientRolesMap = new HashMap<>();
    private boolean isLegacyProject;

    boolean auditingEnabled = false;
    String auditProfileName = null;

    /**
     * Named from the current application scope prefix plus the simple class name; toResource uses
     * it to report serialization failures.
     */
    private LoggerEx logger = LoggerEx.newBuilder().build(ApplicationScope.getScopePrefix() + "." + getClass().getSimpleName());

    @Deprecated
    public GlobalProps() {
        // the default constructor should only be used where there is a GlobalProps resource (due by legacy projects)
        isLegacyProject = true;
    }

    public String getDefaultDatasourceName() {
        return defaultDatasourceName;
    }

    public void setDefaultDatasourceName(String defaultDatasourceName) {
        this.defaultDatasourceName = defaultDatasourceName;
    }

    public String getDefaultSQLTagsProviderName() {
        return defaultSQLTagsProviderName;
    }

    public void setDefaultSQLTagsProviderName(String defaultSQLTagsProviderName) {
        this.defaultSQLTagsProviderName = defaultSQLTagsProviderName;
    }

    public String getAuthProfileName() {
        return authProfileName;
    }

    public void setAuthProfileName(String authProfileName) {
        this.authProfileName = authProfileName;
    }

    public boolean isAuditingEnabled() {
        return auditingEnabled;
    }

    public void setAuditingEnabled(boolean auditingEnabled) {
        this.auditingEnabled = auditingEnabled;
    }

    public String getAuditProfileName() {
        return auditProfileName;
    }

    public void setAuditProfileName(String auditProfileName) {
        this.auditProfileName = auditProfileName;
    }

    public int getSqltagsClientPollRate() {
        return sqltagsClientPollRate;
    }

    public void setSqltagsClientPollRate(int sqltagsClientPollRate) {
        this.sqltagsClientPollRate = sqltagsClientPollRate;
    }

    public List<String> getRequiredRoles() {
        return requiredRoles;
    }

    /**
     * Stores the caller's list reference rather than a copy, and the getter hands back that same
     * list. Edits on either side are therefore shared; the other list setters behave the same way.
     */
    public void setRequiredRoles(List<String> requiredRoles) {
        this.requiredRoles = requiredRoles;
    }

    public void setCommitMessageMode(ProjectCommitMessageMode commitMessageMode) {
        // This is a no-op
    }

    @Deprecated
    public void setRequiredPublishRoles(List<String> requiredPublishRoles) {
        // This is a no-op
    }

    @Deprecated
    public void setPublishMode(ProjectPublishMode publishMode) {
        // This is a no-op
    }

    @Deprecated
    public void setRequiredCopyRoles(List<String> requiredCopyRoles) {
        // This is a no-op
    }

    @Deprecated
    public void setRequiredExportRoles(List<String> requiredExportRoles) {
        // This is a no-op
    }

    public List<String> getRequiredSaveRoles() {
        return requiredSaveRoles;
    }

    public void setRequiredSaveRoles(List<String> requiredSaveRoles) {
        this.requiredSaveRoles = requiredSaveRoles;
    }

    public List<String> getRequiredViewRoles() {
        return requiredViewRoles;
    }

    public void setRequiredViewRoles(List<String> requiredViewRoles) {
        this.requiredViewRoles = requiredViewRoles;
    }

    public List<String> getRequiredDeleteRoles() {
        return requiredDeleteRoles;
    }

    public void setRequiredDeleteRoles(List<String> requiredDeleteRoles) {
        this.requiredDeleteRoles = requiredDeleteRoles;
    }

    public List<String> getRequiredResourceRoles() {
        return requiredResourceRoles;
    }

    public void setRequiredResourceRoles(List<String> requiredResourceRoles) {
        this.requiredResourceRoles = requiredResourceRoles;
    }

    public boolean isPermissionEnabled(String id) {
        // A stored value wins. Otherwise the legacy flag is the default, for example true after
        // the no-arg constructor and false after newInstance.
        return permissionEnabledMap.getOrDefault(id, isLegacyProject);
    }

    public void setPermissionEnabled(String id, boolean enabled) {
        permissionEnabledMap.put(id, enabled);
    }

    public String getRequiredClientRoles(String id) {
        String roles = requiredClientRolesMap.get(id);
        // An absent id and a stored null both come back as an empty string, which
        // getRequiredClientRolesAsList treats as no requirements.
        return roles == null ? "" : roles;
    }

    public void setRequiredClientRoles(String id, String roles) {
        requiredClientRolesMap.put(id, roles);
    }

    public String getIdp() {
        return idp;
    }

    public void setIdp(String idp) {
        this.idp = idp;
    }

    public boolean isForceIdpAuth() {
        return forceIdpAuth;
    }

    public void setForceIdpAuth(boolean forceIdpAuth) {
        this.forceIdpAuth = forceIdpAuth;
    }

    public boolean isAutoIdpAuth() {
        return autoIdpAuth;
    }

    public void setAutoIdpAuth(boolean autoIdpAuth) {
        this.autoIdpAuth = autoIdpAuth;
    }

    public Map<String, Boolean> getPermissionEnabledMap() {
        return permissionEnabledMap;
    }

    public void setPermissionEnabledMap(Map<String, Boolean> permissionEnabledMap) {
        this.permissionEnabledMap = permissionEnabledMap;
    }

    public Map<String, String> getRequiredClientRolesMap() {
        return requiredClientRolesMap;
    }

    public void setRequiredClientRolesMap(Map<String, String> requiredClientRolesMap) {
        this.requiredClientRolesMap = requiredClientRolesMap;
    }

    public boolean isLegacyProject() {
        return isLegacyProject;
    }

    public void setLegacyProject(boolean legacyProject) {
        isLegacyProject = legacyProject;
    }

    /**
     * Splits the stored string on commas and emits one or two requirements per entry. The first
     * always has a null zone and the whole trimmed entry as role. If the entry contains '@', a
     * second one splits at the last '@'. For example, "admin@north, ops" yields
     * (null,"admin@north"), ("north","admin") and (null,"ops"). Role or zone becomes null only
     * when '@' is the very first or last character of the untrimmed entry. An empty or missing
     * string gives an empty list.
     */
    public List<ZoneRoleRequirement> getRequiredClientRolesAsList(String id) {
        List<ZoneRoleRequirement> requiredZRList = new LinkedList<>();
        String str = getRequiredClientRoles(id);
        if (!StringUtils.isEmpty(str)) {
            String[] entries = str.split(",");
            for (String entry : entries) {
                requiredZRList.add(new ZoneRoleRequirement(null, entry.trim()));
                int index = entry.lastIndexOf('@');
                if (index > -1) {
                    String role = index == 0 ? null : entry.substring(0, index).trim();
                    String zone = index == entry.length() - 1 ? null : entry.substring(index + 1, entry.length()).trim();
                    requiredZRList.add(new ZoneRoleRequirement(zone, role));
                }
            }
        }
        return requiredZRList;
    }

    public Resource toResource(String projectName) {
        // Default class-name mappings are registered before adding this object so the serializer
        // can name its types.
        XMLSerializer serializer = new XMLSerializer();
        serializer.getClassNameMap().addDefaults();
        serializer.addObject(this);
        // Starts as an empty array, so a serialization failure still yields a resource whose data
        // is zero bytes instead of throwing.
        byte[] propsArr = new byte[0];
        try {
            propsArr = serializer.serializeBinary(true);
        } catch (SerializationException e) {
            logger.error("Could not serialize global props data", e);
        }
        Map<String, byte[]> dataMap = new HashMap<>();
        // The serialized bytes are the resource's only data entry, stored under the key
        // "data.bin".
        dataMap.put("data.bin", propsArr);
        ResourcePath resourcePath = new ResourcePath(RESOURCE_TYPE, "");
        // The scope flags are OR-ed together, so the resource applies to client, gateway and
        // designer at once.
        return Resource.newBuilder()
                .setResourceCollectionName(projectName)
                .setDataBytes(dataMap)
                .setApplicationScope(ApplicationScope.CLIENT | ApplicationScope.GATEWAY | ApplicationScope.DESIGNER)
                .setResourcePath(resourcePath)
                .build();
    }

}
