package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.common.gson.JsonElement;
import com.garvozo.ignition.common.gson.JsonObject;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.gateway.dataroutes.openapi.ExternalDocumentationObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ParameterObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.RequestBodyObject;
import com.garvozo.ignition.gateway.dataroutes.openapi.ResponseObject;

import org.jspecify.annotations.Nullable;

/**
 * A builder interface for constructing OpenAPI operation documentation for use with add-on routes.
 *
 * @see RouteGroup
 * @see Route
 */
public interface OpenApiOperationBuilder {
	/**
	 * Mark the operation as internal, meaning it shouldn't be included in public API documentation.
	 *
	 * @return this builder
	 * @see ExtensionUtils
	 */
	OpenApiOperationBuilder internal();

	/**
	 * Sets the short summary of the operation.
	 *
	 * @see OperationObject#summary()
	 *
	 * @param summary a short summary of the operation.
	 * @return this builder
	 */
	OpenApiOperationBuilder summary(String summary);

	/**
	 * Sets the description of the operation
	 *
	 * @see OperationObject#description()
	 *
	 * @param description a description of the operation.
	 * @return this builder
	 */
	OpenApiOperationBuilder description(String description);

	/**
	 * Adds the operation to a tag. Ideally tags should already be defined before calling this method.
	 *
	 * @see OperationObject#tags()
	 *
	 * @param tag a tag for the operation. If null is supplied instead, the operation is untagged.
	 * @return this builder
	 */
	OpenApiOperationBuilder tag(@Nullable String tag);

	/**
	 * Marks the operation as deprecated.
	 *
	 * @see OperationObject#deprecated()
	 *
	 * @return this builder
	 */
	OpenApiOperationBuilder deprecated();

	/**
	 * Additional external/reference documentation.
	 *
	 * @see OperationObject#externalDocs()
	 *
	 * @param externalDocs the documentation to associate with this operation.
	 * @return this builder
	 */
	OpenApiOperationBuilder externalDocs(ExternalDocumentationObject externalDocs);

	/**
	 * Declares a required path parameter for this operation. All templated path parameters must be declared via this method.
	 *
	 * @see OperationObject#parameters
	 * @see ParameterObject
	 *
	 * @param name        the name of the parameter. Parameter names are case sensitive.
	 * @param description a description of the parameter.
	 * @param type        the type and optional constraints of the parameter.
	 * @return this builder
	 */
	default OpenApiOperationBuilder pathParameter(String name, String description, JsonType type) {
		// Declares the parameter as required with no example.
		return pathParameter(name, description, type, null);
	}

	/**
	 * Declares a required path parameter for this operation. All templated path parameters must be declared via this method.
	 *
	 * @see OperationObject#parameters
	 * @see ParameterObject
	 *
	 * @param name        the name of the parameter. Parameter names are case sensitive.
	 * @param description a description of the parameter.
	 * @param type        the type of the parameter.
	 * @param example     the example value of the parameter.
	 * @return this builder
	 */
	default OpenApiOperationBuilder pathParameter(String name, String description, JsonType type, @Nullable JsonElement example) {
		// Always passes required=true. Use the five-argument overload to declare an optional path
		// parameter.
		return pathParameter(name, description, true, type, example);
	}

	/**
	 * Declares a path parameter for this operation. All templated path parameters must be declared via this method.
	 *
	 * @see OperationObject#parameters
	 * @see ParameterObject
	 *
	 * @param name        the name of the parameter. Parameter names are case sensitive.
	 * @param description a description of the parameter.
	 * @param required    whether this parameter is required. Some OpenAPI documentation tools may not handle optional path parameters correctly.
	 * @param type        the type of the parameter.
	 * @param example     the example value of the parameter.
	 * @return this builder
	 */
	OpenApiOperationBuilder pathParameter(String name, String description, boolean required, JsonType type, @Nullable JsonElement example);

	/**
	 * Reference an already-declared path or operation parameter.
	 *
	 * @see OperationObject#parameters
	 * @see ParameterObject
	 *
	 * @param name        the name of the parameter. Parameter names must match one of the method's parameter names, or they will be ignored.
	 * @return this builder
	 */
	OpenApiOperationBuilder refParameter(String name);

	/**
	 * Declares a query parameter for this operation.
	 *
	 * @see OperationObject#parameters()
	 * @see ParameterObject#In
	 * @see ParameterObject
	 *
	 * @param name        the name of the parameter. Parameter names are case sensitive.
	 * @param description a description of the parameter.
	 * @param required    whether this parameter must be included in the query.
	 * @param type        the type and optional constraints of the parameter.
	 * @param example     the example value of the parameter.
	 * @return this builder
	 */
	OpenApiOperationBuilder queryParameter(String name, String description, boolean required, JsonType type, @Nullable JsonElement example);

	/**
	 * Declares a request body for this operation.
	 *
	 * @see RequestBodyObject
	 *
	 * @param required whether the request body is required.
	 * @param name the name of the entity, usually corresponding to a {@link com.garvozo.ignition.common.model.ResourceType}.
	 * @param description a description of the request body.
	 * @param schema the schema that defines the request body; likely built by {@link SchemaUtil}
	 * @return this builder
	 */
	OpenApiOperationBuilder requestBody(String name, boolean required, String description, JsonObject schema);

	/**
	 * Declares a request body for this operation.
	 *
	 * @see RequestBodyObject
	 *
	 * @param required whether the request body is required.
	 * @param name the name of the entity, usually corresponding to a {@link com.garvozo.ignition.common.model.ResourceType}.
	 * @param description a description of the request body.
	 * @param schema the schema that defines the request body; likely built by {@link SchemaUtil}
	 * @param example an example for the mime type of this content.
	 * @return this builder
	 */
	OpenApiOperationBuilder requestBody(String name, boolean required, String description, JsonObject schema, @Nullable JsonElement example);

	/**
	 * Declares a request body for this operation.
	 *
	 * @see RequestBodyObject
	 *
	 * @param requestBody the request body object.
	 * @return this builder
	 */
	OpenApiOperationBuilder requestBody(RequestBodyObject requestBody);


	/**
	 * Adds a fully built parameter whose name, location, style and schema come from the object
	 * itself. One example is the parameter constants in FilterSortPageRouteAdapter, which cannot
	 * be expressed through queryParameter's single JsonType.
	 */
	OpenApiOperationBuilder parameter(ParameterObject parameter);

	/**
	 * Declares a response code and a short description of the response.
	 *
	 * @see OperationObject#responses()
	 * @see ResponseObject
	 *
	 * @param description a description of the response.
	 * @param status      the HTTP status code.
	 * @return this builder
	 */
	OpenApiOperationBuilder response(int status, String description);

	/**
	 * Declares a response code and a short description of the response.
	 *
	 * @see OperationObject#responses()
	 * @see ResponseObject
	 *
	 * @param description a description of the response.
	 * @param status      the HTTP status code.
	 * @return this builder
	 */
	OpenApiOperationBuilder response(int status, String description, String mimeType, JsonObject schema);

	/**
	 * Declares the response for a status from a prebuilt ResponseObject, instead of building one
	 * from a description, MIME type and schema.
	 */
	OpenApiOperationBuilder response(int status, ResponseObject responseObject);
}
