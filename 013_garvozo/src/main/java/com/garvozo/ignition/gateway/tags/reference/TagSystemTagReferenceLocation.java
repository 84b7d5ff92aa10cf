package com.garvozo.ignition.gateway.tags.reference;

import com.garvozo.ignition.common.QualifiedPath;
import com.garvozo.ignition.common.model.ApplicationScope;
import com.garvozo.ignition.common.resourcecollection.ResourceId;
import com.garvozo.ignition.common.tags.config.model.TagReferenceLocation;
import com.garvozo.ignition.common.tags.config.properties.WellKnownTagProps;
import com.garvozo.ignition.gateway.clientcomm.ClientReqSession;
import com.garvozo.ignition.gateway.tags.evaluation.nodes.NodeContext;
import com.garvozo.metro.api.ServerId;

import org.jspecify.annotations.Nullable;

/**
 * Utility class to provide convenience methods for adding tag reference sources within the TagSystem
 *
 */
public class TagSystemTagReferenceLocation {
    /**
     * Keys used in the location details of built references; readers look entries up under these
     * names.
     */
    public static final String VALUE_SOURCE_KEY = "valueSource";
    public static final String ALARM_NAME_KEY = "alarmName";
    public static final String ALARM_PROPERTY_KEY = "alarmProperty";

    // ResourcePath folders for each of the TagSystem resource source types containing tag references.
    private static final String PROVIDER_RESOURCE_PATH = "provider";
    private static final String SCRIPTING_RESOURCE_PATH = "scripting";

    /**
     * Static helpers only; not instantiable.
     */
    private TagSystemTagReferenceLocation() {}

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: PROVIDER_RESOURCE_PATH
    //             ResourceId scope: ""  (gateway)
    //             ResourcePath location: [<provider>, <tag path>, "valueSource"]
    public static TagReferenceLocation actorSub(String providerName, String tagPath, @Nullable String locationDetail) {
        // All provider-based references use the gateway scope, an empty project, so they are not
        // tied to any project.
        return create(PROVIDER_RESOURCE_PATH, "")
            .setProvider(providerName)
            .setTag(tagPath)
            .set(VALUE_SOURCE_KEY, locationDetail)
            .build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: PROVIDER_RESOURCE_PATH
    //             ResourceId scope: ""  (gateway)
    //             ResourcePath location: [<provider>, <tag path>, "valueSource"]
    public static TagReferenceLocation actor(NodeContext context, String valueSource) {
        return create(PROVIDER_RESOURCE_PATH, "")
            .setProvider(context.getProviderContext().getName())
            .setTag(context.getPath().toStringPartial())
            .set(VALUE_SOURCE_KEY, valueSource)
            .build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //      ResourcePath: PROVIDER_RESOURCE_PATH
    //          ResourceId scope: ""  (gateway)
    //          Completes a builder from alarmBuilder() with the alarm property.
    public static TagReferenceLocation alarm(TagReferenceLocation.Builder alarmContext, String alarmElement) {
        // Expects a builder from alarmBuilder, which already holds provider, tag, the Alarms
        // property and the alarm name.
        return alarmContext.set(ALARM_PROPERTY_KEY, alarmElement).build();
    }

    /**
     * Creates an alarm builder for alarms in memory or external systems.
     *
     * @param alarmSourceBrowsePath The alarm provider, tag path, etc.
     * @param alarmName             The name of the alarm.
     * @return A partial build of a tag reference for an alarm; developers should add alarm property path.
     */
    public static TagReferenceLocation.Builder alarmBuilder(QualifiedPath alarmSourceBrowsePath, String alarmName) {
        // The provider and tag come from the "prov" and "tag" components of the browse path; the
        // result is unbuilt so the caller adds the alarm property.
        return create(PROVIDER_RESOURCE_PATH, "")
            .setProvider(alarmSourceBrowsePath.getPathComponent("prov"))
            .setTag(alarmSourceBrowsePath.getPathComponent("tag"))
            .setProperty(WellKnownTagProps.Alarms.getName())
            .set(ALARM_NAME_KEY, alarmName);
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: CLIENT_REFERENCE_RESOURCE_PATH
    //             ResourceId scope: ClientReqSession .scope
    public static TagReferenceLocation clientSub(ClientReqSession session) {
        String scopeCode = ApplicationScope.toCode(session.getScope());
        // Only CLIENT-scope sessions carry a project; other scopes use an empty project.
        String project = session.getScope() == ApplicationScope.CLIENT ? (String) session.getAttribute("projectName") : "";
        return create(TagReferenceLocation.CLIENT_REFERENCE_RESOURCE_PATH.getFolderPath(), project)
            .setScope(scopeCode)
            .build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: SCRIPTING_RESOURCE_PATH
    //             ResourceId scope: ""  (gateway)
    //             ResourcePath location: [<provider>, <tag path>, <function name>]
    public static TagReferenceLocation scripting(String providerName, String tagPath, String valueSource) {
        return create(SCRIPTING_RESOURCE_PATH, "")
            .setProvider(providerName)
            .setTag(tagPath)
            .setFunction(valueSource)
            .build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: CLIENT_REFERENCE_RESOURCE_PATH
    //             ResourceId scope: ClientReqSession .scope
    //             ResourceId user: the session's user name
    //             ResourcePath location: []
    public static TagReferenceLocation rpc(String projectName, @Nullable ClientReqSession session) {
        // A null session gives null scope and user, and an empty project even if projectName is
        // given.
        String scopeCode = session != null ? ApplicationScope.toCode(session.getScope()) : null;
        String userName = session != null ? (String) session.getAttribute("userName") : null;
        String project = (session != null && session.getScope() == ApplicationScope.CLIENT) ? projectName : "";
        return create(TagReferenceLocation.CLIENT_REFERENCE_RESOURCE_PATH.getFolderPath(), project)
            .setScope(scopeCode)
            .setUser(userName)
            .build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: PROVIDER_RESOURCE_PATH
    //             ResourceId scope: ""
    //             ResourcePath location: [<provider>, <path>, <property>]
    public static TagReferenceLocation propertySub(String providerName, String sourcePath, String propertyName) {
        return create(PROVIDER_RESOURCE_PATH, "")
            .setProvider(providerName)
            .setTag(sourcePath)
            .setProperty(propertyName).build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: PROVIDER_RESOURCE_PATH
    //             ResourceId system: <server name>
    //             ResourcePath location: []
    public static TagReferenceLocation remote(ServerId serverId) {
        // Identifies the remote server by name only; no provider or tag is set.
        return create(PROVIDER_RESOURCE_PATH, "")
            .setSystem(serverId.getServerName()).build();
    }

    // ResourceType: TAG_SYSTEM_RESOURCE_TYPE
    //       ResourcePath: PROVIDER_RESOURCE_PATH
    //             ResourceId: system not included
    //             ResourcePath location: []
    public static TagReferenceLocation.Builder toRemote() {
        // Returned unbuilt so the caller can add the system and other fields.
        return create(PROVIDER_RESOURCE_PATH, "");
    }

    /**
     * Every reference uses the tag system resource type; folder selects the provider, scripting or
     * client path.
     */
    private static TagReferenceLocation.Builder create(String folder, String project) {
        return TagReferenceLocation.builder(
            new ResourceId(project, TagReferenceLocation.TAG_SYSTEM_RESOURCE_TYPE, folder)
        );
    }


}
