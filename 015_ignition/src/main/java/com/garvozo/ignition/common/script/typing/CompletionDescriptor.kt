/*
 * Models the identifiers offered to script completion and static analysis (methods, parameters,
 * attributes and mapping items) as subclasses of one sealed type, and converts each of them to and
 * from JSON. Each subclass supplies a deferred type supplier, and the base class resolves it
 * lazily on the first read of type, so a type is looked up only when needed and then cached. The
 * serializers read the resolved type or return type when writing, and rebuild a supplier when
 * reading. Parameters can also be assembled and copied through a builder that keeps the optional
 * flag in line with a default value.
 */
package com.garvozo.ignition.common.script.typing

import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.util.JsonHandler
import com.garvozo.ignition.common.util.asStringOrNull
import com.garvozo.ignition.common.util.deserialize
import java.lang.reflect.Type

/**
 * Describes an identifier that is found in the "current" scope, and can be used in code completions / static analysis.
 */
sealed class CompletionDescriptor {

    /**
     * The name of the member / parameter
     */
    abstract val name: String

    /**
     * Whether this member or parameter is deprecated and should not be used in new scripts.
     */
    abstract val deprecation: Deprecation?

    /**
     * What is the "kind" of this member or parameter. One of [BUILTIN], [MODULE], [INSTANCE_MEMBER],
     * [CLASS_DEFINITION] or [VARIABLE].
     */
    abstract val kind: Kind

    /**
     * A user-friendly description of the purpose of this member of parameter.
     */
    abstract val description: String?

    /**
     * The fully qualified location path for this member or parameter.
     */
    abstract val location: String

    /**
     * A longer description formed of the base [CompletionDescriptor.description] and, if available,
     * the [TypeDescriptor.description] of the value's type.
     */
    val computedDescription: String? by lazy {
        // Resolves type only when description is null. For example, a null description and a type
        // described as "A list" give "A list". A non-null description is returned as it is, and
        // the type is not resolved.
        description ?: type?.description
    }

    /**
     * A supplier that resolves the type of the value on demand; see [type].
     */
    protected abstract val deferredType: TypeSupplier?

    /**
     * A reference to the specific resolved type of the value; available for [Method]s, [Parameter]s, [Item]s,
     * and [Attribute]s.
     */
    val type: TypeDescriptor? by lazy {
        // The supplier runs at most once here, and its result, including null, is cached. A
        // supplier assigned in a subclass constructor is still seen, because this runs only when
        // type is first read after construction.
        deferredType?.get()
    }

    /**
     * What "kind" of member or variable the member or parameter is.
     */
    enum class Kind {
        BUILTIN,
        MODULE,
        INSTANCE_MEMBER,
        CLASS_DEFINITION,
        VARIABLE
    }

    /**
     * A value indicating whether a [CompletionDescriptor] is deprecated.
     */
    data class Deprecation(
        /**
         * The message explaining why the value is deprecated and, if applcable, a suggested replacement.
         */
        val message: String,

        /**
         * The fully qualified name of the value that should be used in place of the current one.
         */
        val replacement: String? = null
    )

    /**
     * A method available to call in the current scope.
     */
    data class Method @JvmOverloads constructor(
        override val name: String,
        override val location: String,
        override val description: String? = null,
        override val kind: Kind = Kind.INSTANCE_MEMBER,
        val parameters: List<Parameter> = emptyList(),
        val annotations: List<String> = emptyList(),
        val throws: List<ThrowsDetail> = emptyList(),
        override val deprecation: Deprecation? = null,
    ) : CompletionDescriptor() {
        /**
         * Assigned only by the secondary constructor. Because it sits outside the primary
         * constructor, it takes no part in the data class equals, hashCode or copy.
         */
        private var deferredReturnType: TypeSupplier? = null

        /**
         * Resolved once on first read, like type. Both toString and the serializer read it, which
         * triggers the supplier.
         */
        val returnType: TypeDescriptor? by lazy {
            deferredReturnType?.get()
        }

        /**
         * Every method reports the Callable type as its own type, whatever its return type is.
         */
        override val deferredType: TypeSupplier = TypeSupplier { TypeDescriptor.Callable }

        constructor(name: String,
                    location: String,
                    description: String? = null,
                    kind: Kind = Kind.INSTANCE_MEMBER,
                    parameters: List<Parameter> = emptyList(),
                    annotations: List<String> = emptyList(),
                    throws: List<ThrowsDetail> = emptyList(),
                    deprecation: Deprecation? = null,
                    returnType: TypeSupplier? = null)
                : this(name, location, description, kind, parameters, annotations, throws, deprecation) {
            deferredReturnType = returnType
        }

        /**
         * Parameters are rendered with their own toString, separated by commas. For example, name
         * "get", one parameter "key" with default "None" and no type, and a return type named
         * "str" give get(key=None): str.
         */
        override fun toString(): String = buildString {
            append(name)
            parameters.joinTo(this, prefix = "(", postfix = ")")
            returnType?.let { append(": ").append(it.name) }
        }

        /**
         * Information about exceptions that this method may throw.
         */
        data class ThrowsDetail(
            /**
             * The name of the exception that can be thrown.
             */
            val exception: String,

            /**
             * A description of when the exception may be thrown.
             */
            val description: String? = null
        )

        /**
         * Converts [Method] instances to JSON representations.
         */
        internal class Serializer : JsonHandler<Method> {
            /**
             * Name, location, description, kind, return type and parameters are written every
             * time. Annotations, throws and deprecation are written only when non-empty or
             * non-null, and deserialize restores their defaults when they are absent.
             */
            override fun serialize(src: Method, type: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject().apply {
                    addProperty("name", src.name)
                    addProperty("location", src.location)
                    addProperty("description", src.description)
                    add("kind", context.serialize(src.kind))
                    // Reading returnType here runs the deferred supplier if it has not already
                    // run.
                    addTypeProperty("returnType", src.returnType)
                    add("parameters", context.serialize(src.parameters))
                    if(src.annotations.isNotEmpty()) {
                        add("annotations", context.serialize(src.annotations))
                    }
                    if(src.throws.isNotEmpty()) {
                        add("throws", context.serialize(src.throws))
                    }
                    if(src.deprecation != null) {
                        add("deprecation", context.serialize(src.deprecation))
                    }
                }

                return jsonObject
            }

            override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Method {
                val json = element.asJsonObject

                // Name and location are read without the null-safe call used for the optional
                // fields, so both are treated as required.
                val name = json.get("name").asString
                val location = json.get("location").asString
                val description = json.get("description")?.asStringOrNull()
                val kind = context.deserialize<Kind>(json.get("kind"))
                // Unlike annotations and throws, parameters has no fallback, which matches
                // serialize always writing it.
                val parameters = context.deserialize<List<Parameter>>(json.get("parameters"))
                val annotations = json.get("annotations")
                    ?.let { context.deserialize<List<String>>(it) }
                    ?: emptyList()
                val throws = json.get("throws")
                    ?.let { context.deserialize<List<ThrowsDetail>>(it) }
                    ?: emptyList()
                val deprecation = json.get("deprecation")
                    ?.let { context.deserialize<Deprecation>(it) }

                // The return type comes back as a TypeSupplier. It is passed through the secondary
                // constructor, so it stays deferred until returnType is read.
                val returnType = json.getTypeProperty(context, "returnType")

                return Method(
                    name = name,
                    location = location,
                    description = description,
                    kind = kind,
                    parameters = parameters,
                    annotations = annotations,
                    throws = throws,
                    deprecation = deprecation,
                    returnType = returnType
                )
            }
        }
    }

    /**
     * A "variable" that is known to be usable in the current scope, such as a parameter that a function takes.
     */
    data class Parameter @JvmOverloads constructor(
        override val name: String,
        override val location: String,
        /**
         * A string representation of the defualt value of the parameter.
         */
        val default: String? = null,
        val optional: Boolean = false,
        override val description: String? = null,
        override val deprecation: Deprecation? = null,
        val keywordOnly: Boolean = false,
    ) : CompletionDescriptor() {
        /**
         * Assigned only by the secondary constructor, after the primary one has run. It still
         * reaches type because type resolves lazily. Being outside the primary constructor, it
         * takes no part in equals, hashCode or copy, but toBuilder carries it across.
         */
        override var deferredType: TypeSupplier? = null
            private set

        /**
         * Every parameter is a VARIABLE; kind is not a constructor argument.
         */
        override val kind: Kind = Kind.VARIABLE

        constructor(name: String,
                    location: String,
                    default: String? = null,
                    optional: Boolean = false,
                    description: String? = null,
                    deprecation: Deprecation? = null,
                    keywordOnly: Boolean = false,
                    type: TypeSupplier? = null)
                : this(name, location, default, optional, description, deprecation, keywordOnly) {
            this.deferredType = type
        }


        /**
         * For example, name "count", a type named "int" and default "0" give count: int=0. An
         * optional parameter without a default shows no "=" part.
         */
        override fun toString(): String = buildString {
            append(name)
            type?.let { append(": ").append(it.name) }
            if(default != null) { append("=").append(default) }
        }

        /**
         * defaultValue runs before optional, so the copied optional flag overrides the one derived
         * from the default. The unresolved supplier is copied, not the resolved type.
         */
        fun toBuilder(): Builder =
            Builder(name, location).defaultValue(default)
                .optional(optional)
                .description(description)
                .deprecation(deprecation)
                .keywordOnly(keywordOnly)
                .type(deferredType)

        /**
         * Builds through the secondary constructor of Parameter, so that a type supplier can be
         * attached.
         */
        class Builder(
            private val name: String,
            private val location: String
        ) {
            private var default: String? = null
            private var optional: Boolean = false
            private var description: String? = null
            private var deprecation: Deprecation? = null
            private var keywordOnly: Boolean = false
            private var type: TypeSupplier? = null

            // Also sets optional to whether a default was given. Call optional afterwards to
            // override it, because a later defaultValue call resets it.
            fun defaultValue(default: String?) = apply { this.default = default; optional = default != null }
            fun optional(optional: Boolean) = apply { this.optional = optional }
            fun keywordOnly(keywordOnly: Boolean) = apply { this.keywordOnly = keywordOnly }
            fun description(description: String?) = apply { this.description = description }
            fun deprecation(deprecation: Deprecation?) = apply { this.deprecation = deprecation }
            fun type(type: TypeSupplier?) = apply { this.type = type }
            // Wraps an already known descriptor with TypeDescriptor.deferred, so it is stored as a
            // supplier just like the other overload.
            fun type(type: TypeDescriptor?) = apply { this.type = TypeDescriptor.deferred(type) }


            // Each call creates a new Parameter from the current settings, so one builder can
            // produce several.
            fun build() = Parameter(name, location, default, optional, description, deprecation, keywordOnly, type)
        }

        /**
         * Converts between [Parameter] objects and their JSON representation.
         */
        internal class Serializer : JsonHandler<Parameter> {
            /**
             * Optional and keywordOnly are always written, so their fallbacks in deserialize only
             * matter for input that lacks them.
             */
            override fun serialize(src: Parameter, type: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject().apply {
                    addProperty("name", src.name)
                    addProperty("location", src.location)
                    addProperty("description", src.description)
                    addProperty("default", src.default)
                    addProperty("optional", src.optional)
                    addProperty("keywordOnly", src.keywordOnly)

                    if(src.deprecation != null) {
                        add("deprecation", context.serialize(src.deprecation))
                    }

                    // Reading src.type here resolves the supplier if it has not already run.
                    addTypeProperty("type", src.type)
                }

                return jsonObject
            }

            override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Parameter {
                val json = element.asJsonObject
                // Default is read first because the optional fallback below depends on it.
                val default = json.get("default")?.asStringOrNull()
                val name = json.get("name").asString
                val location = json.get("location").asString
                val description = json.get("description")?.asStringOrNull()
                // Without an explicit flag, a parameter is optional when it has a default value
                val optional = json.get("optional")?.asBoolean ?: (default != null)
                val deprecation = json.get("deprecation")?.let { context.deserialize<Deprecation>(it) }
                // A missing keywordOnly flag reads as false.
                val keywordOnly = json.get("keywordOnly")?.asBoolean ?: false
                val type = json.getTypeProperty(context)

                return Parameter(
                    name = name,
                    location = location,
                    default = default,
                    optional = optional,
                    description = description,
                    deprecation = deprecation,
                    keywordOnly = keywordOnly,
                    type = type
                )
            }
        }
    }

    /**
     * A member of an object that is accessible by attribute getter / setter.
     */
    data class Attribute @JvmOverloads constructor(
        override val name: String,
        override val location: String,
        override val description: String? = null,
        override val kind: Kind = Kind.INSTANCE_MEMBER,
        override val deprecation: Deprecation? = null,
    ) : CompletionDescriptor() {
        /**
         * Set only by the secondary constructor and resolved lazily through type. It is outside
         * the primary constructor, so it takes no part in equals, hashCode or copy.
         */
        override var deferredType: TypeSupplier? = null
            private set

        constructor(
            name: String,
            location: String,
            description: String? = null,
            kind: Kind = Kind.INSTANCE_MEMBER,
            deprecation: Deprecation? = null,
            type: TypeSupplier? = null
        ) : this(name, location, description, kind, deprecation) {
            deferredType = type
        }

        /**
         * For example, location "system.tag", name "value" and a type named "str" give
         * system.tag.value: str.
         */
        override fun toString(): String = buildString {
            append(location)
            append(".")
            append(name)
            type?.let { append(": ").append(it.name) }
        }

        internal class Serializer : JsonHandler<Attribute> {
            /**
             * Kind goes through the context, deprecation is added only when present, and the type
             * is written under "type" through addTypeProperty, which resolves the supplier.
             */
            override fun serialize(src: Attribute, type: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject().apply {
                    addProperty("name", src.name)
                    addProperty("location", src.location)
                    addProperty("description", src.description)
                    add("kind", context.serialize(src.kind))
                    if(src.deprecation != null) {
                        add("deprecation", context.serialize(src.deprecation))
                    }

                    addTypeProperty("type", src.type)
                }

                return jsonObject
            }

            override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Attribute {
                val json = element.asJsonObject

                val name = json.get("name").asString
                val location = json.get("location").asString
                val description = json.get("description")?.asStringOrNull()
                // Kind is rebuilt through the context, mirroring how serialize wrote it.
                val kind = context.deserialize<Kind>(json.get("kind"))
                val deprecation = json.get("deprecation")?.let { context.deserialize<Deprecation>(it) }
                val type = json.getTypeProperty(context)

                return Attribute(
                    name = name,
                    location = location,
                    description = description,
                    kind = kind,
                    deprecation = deprecation,
                    type = type
                )
            }
        }
    }

    /**
     * An item available in a mapping object such as a [Map] or [dict] instance.
     */
    data class Item @JvmOverloads constructor(
        override val name: String,
        override val location: String,
        override val description: String? = null,
    ) : CompletionDescriptor() {
        /**
         * Set only by the secondary constructor. Being outside the primary constructor, it takes
         * no part in equals, hashCode or copy.
         */
        override var deferredType: TypeSupplier? = null
            private set

        /**
         * Every item is an INSTANCE_MEMBER, whatever its location.
         */
        override val kind: Kind = Kind.INSTANCE_MEMBER

        /**
         * Nothing in this class assigns it, so it stays null, and the serializer writes no
         * deprecation for items.
         */
        override var deprecation: Deprecation? = null
            private set

        constructor(name: String,
                    location: String,
                    description: String? = null,
                    type: TypeSupplier? = null)
                : this(name, location, description) {
            deferredType = type
        }

        /**
         * For example, location "params", name "limit" and a type named "int" give
         * params['limit']: int.
         */
        override fun toString(): String = buildString {
            append(location)
            append("['")
            append(name)
            append("']")
            type?.let { append(": ").append(it.name) }
        }

        internal class Serializer : JsonHandler<Item> {
            /**
             * Only name, location, description and type are written. Kind and deprecation are
             * fixed for items and are left out. The type is stored as a plain string holding just
             * its name, or null when no type resolves.
             */
            override fun serialize(src: Item, type: Type, context: JsonSerializationContext): JsonElement {
                val jsonObject = JsonObject().apply {
                    addProperty("name", src.name)
                    addProperty("location", src.location)
                    addProperty("description", src.description)
                    addProperty("type", src.type?.name)
                }

                return jsonObject
            }

            override fun deserialize(element: JsonElement, type: Type, context: JsonDeserializationContext): Item {
                val json = element.asJsonObject

                val name = json.get("name").asString
                val location = json.get("location").asString
                val description = json.get("description")?.asStringOrNull()
                // The type property is turned back into a supplier by getTypeProperty, the same
                // helper the attribute and parameter readers use.
                val type = json.getTypeProperty(context)

                return Item(
                    name = name,
                    location = location,
                    description = description,
                    type = type
                )
            }
        }
    }
}
