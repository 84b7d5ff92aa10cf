package com.garvozo.ignition.gateway.config;

import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.PermissionType;
import com.garvozo.ignition.gateway.dataroutes.openapi.SchemaUtil;

import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.NonNull;

public interface ResourceRouteDelegate<R> {

    /**
     * The capabilities that should be enabled for a resource route
     */
    default @NonNull Set<ApiCapability> getCapabilities() {
        return ApiCapability.DEFAULT;
    }

    /**
     * Provides the name that should be used to group the resource route in OpenAPI
     * @return The name to group the resource route in OpenAPI
     */
    Optional<String> getOpenApiGroupName();

    /**
     * Provides the tag name that should be used in OpenAPI for the route
     * @return The tag name for the resource route in OpenAPI
     */
    Optional<String> getOpenApiTagName();

    /**
     * Provides a schema for the config json.
     */
    default JsonObject getConfigSchema() {
        return SchemaUtil.builder().type(JsonType.OBJECT).build();
    }

    default PermissionType getReadPermission() {
        return PermissionType.READ;
    }

    default PermissionType getWritePermission() {
        return PermissionType.WRITE;
    }

    Optional<Object> findFieldValue(R item, String fieldName);

    Set<String> getSearchFields();

    JsonResourceCodec<R> getCodec();

    /**
     * Controls which REST route operations are exposed for a resource type.
     */
    enum ApiCapability {
        Create_Resource,
        Read_Resource,
        Read_Data_File,
        List_Resources,
        List_Names,
        Describe_Type,
        Modify_Resource,
        Modify_Data_File,
        Remove_Resource,
        Remove_Resources,
        Remove_Data_File,
        Rename_Resource,
        Copy_Resource,
        Move_Resource;

        public static final Set<ApiCapability> ALL = EnumSet.allOf(ApiCapability.class);

        public static final Set<ApiCapability> DATA_FILE_CAPABILITIES = EnumSet.of(
            Read_Data_File,
            Modify_Data_File,
            Remove_Data_File
        );

        /**
         * Every capability except the three data-file ones. The cast is valid because
         * DATA_FILE_CAPABILITIES is built with EnumSet.of.
         */
        public static final Set<ApiCapability> DEFAULT =
            EnumSet.complementOf((EnumSet<ApiCapability>) DATA_FILE_CAPABILITIES);

    }
}
