/*
 * Describes a script type for code completion as a name, an optional description and three sets of
 * completion entries (methods, attributes and items), and builds such descriptors from several
 * sources. Built-in descriptors are read from JSON resources beside the class while the companion
 * initialises; each is merged with the members of a superclass descriptor and stored in a shared
 * concurrent cache keyed by name. A Java class is resolved by first mapping it to a Jython alias
 * whose descriptor must already be cached, and otherwise by walking Jython's reflected view of the
 * class. JSON schemas become nested attribute trees. Gson writes descriptors as objects and reads
 * a bare string back as a cache or class-name lookup.
 */
package com.garvozo.ignition.common.script.typing

import com.garvozo.ignition.common.BundleUtil
import com.garvozo.ignition.common.gson.GsonBuilder
import com.garvozo.ignition.common.gson.JsonDeserializationContext
import com.garvozo.ignition.common.gson.JsonElement
import com.garvozo.ignition.common.gson.JsonObject
import com.garvozo.ignition.common.gson.JsonParseException
import com.garvozo.ignition.common.gson.JsonSerializationContext
import com.garvozo.ignition.common.jsonschema.JsonSchema
import com.garvozo.ignition.common.jsonschema.JsonType
import com.garvozo.ignition.common.jsonschema.TypeValidator
import com.garvozo.ignition.common.script.builtin.DatasetUtilities
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Attribute
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Item
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Method
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Parameter
import com.garvozo.ignition.common.util.JsonHandler
import com.garvozo.ignition.common.util.asStringOrNull
import com.garvozo.ignition.common.util.registerTypeAdapter
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Modifier
import java.util.concurrent.ConcurrentHashMap
import org.apache.commons.lang3.reflect.FieldUtils
import org.python.core.AbstractDict
import org.python.core.Py
import org.python.core.PyBaseException
import org.python.core.PyBaseString
import org.python.core.PyBeanProperty
import org.python.core.PyBoolean
import org.python.core.PyDictProxy
import org.python.core.PyFloat
import org.python.core.PyFunction
import org.python.core.PyInteger
import org.python.core.PyIterator
import org.python.core.PyJavaType
import org.python.core.PyList
import org.python.core.PyLong
import org.python.core.PyMethodDescr
import org.python.core.PyNone
import org.python.core.PyObject
import org.python.core.PyReflectedConstructor
import org.python.core.PyReflectedField
import org.python.core.PyReflectedFunction
import org.python.core.PySequence
import org.python.core.PySet
import org.python.core.PyTuple
import org.python.core.PyType
import org.python.core.PyUnicode

/**
 * Equality and hashing come from the five constructor properties only. The two lazy sets below are
 * outside them and are computed once per instance, on first read.
 */
data class TypeDescriptor @JvmOverloads constructor(
    val name: String,
    val description: String? = null,
    val methods: Set<Method> = emptySet(),
    val attributes: Set<Attribute> = emptySet(),
    val items: Set<Item> = emptySet()
) {

    /**
     * Methods plus attributes, leaving out items; Builtins below exposes just this set.
     */
    val members: Set<CompletionDescriptor> by lazy {
        methods + attributes
    }

    /**
     * Everything offered for completion, items included.
     */
    val autoCompletables: Set<CompletionDescriptor> by lazy {
        methods + attributes + items
    }

    /**
     * The builder copies each set into a new mutable one, so edits made through it never reach
     * this instance.
     */
    fun toBuilder() = Builder(this)

    /**
     * The name and description change only through setName and setDescription. The three sets are
     * public vars, which the factory replaces wholesale inside apply blocks.
     */
    class Builder(name: String) {
        var name: String = name
            private set

        var description: String? = null
            private set
        var methods: MutableSet<Method> = mutableSetOf()
        var attributes: MutableSet<Attribute> = mutableSetOf()
        var items: MutableSet<Item> = mutableSetOf()

        constructor(existing: TypeDescriptor) : this(existing.name) {
            description = existing.description
            methods = existing.methods.toMutableSet()
            attributes = existing.attributes.toMutableSet()
            items = existing.items.toMutableSet()
        }

        // Renaming also rewrites the location of every member already in the builder. Members
        // copied from another descriptor, as Iterator does from Any, then appear to belong to this
        // type.
        fun setName(name: String) = apply {
            this.name = name
            methods = methods.map { it.copy(location = name) }.toMutableSet()
            attributes = attributes.map { it.copy(location = name) }.toMutableSet()
            items = items.map { it.copy(location = name) }.toMutableSet()
        }

        fun setDescription(description: String?) = apply { this.description = description }

        @JvmOverloads
        fun addMethod(
            name: String,
            description: String? = null,
            parameters: List<Parameter> = emptyList(),
            returnType: TypeSupplier? = null
        ) = apply {
            // Each added member records the builder's current name as its location.
            methods.add(Method(name, this.name, description, parameters = parameters, returnType = returnType))
        }

        @JvmOverloads
        fun addAttribute(
            name: String,
            description: String? = null,
            type: TypeSupplier? = null
        ) = apply {
            attributes.add(Attribute(name, this.name, description, type = type))
        }

        @JvmOverloads
        fun addItem(
            name: String,
            description: String? = null,
            type: TypeSupplier? = null
        ) = apply {
            items.add(Item(name, this.name, description, type = type))
        }

        /**
         * A read-only Java bean property, as Jython exposes it: the attribute and its getter
         * method (for example "currentValue" and "getCurrentValue()"), with no setter.
         */
        @JvmOverloads
        fun addReadOnlyBeanProperty(
            name: String,
            description: String? = null,
            type: TypeSupplier? = null
        ) = addAttribute(name, description, type)
            .addMethod("get" + name.replaceFirstChar { it.uppercase() }, description, returnType = type)

        // The mutable sets are passed on without copying, so adding to this builder after build
        // changes the built descriptor too.
        fun build() = TypeDescriptor(
            name = name,
            description = description,
            methods = methods,
            attributes = attributes,
            items = items
        )
    }

    class Serializer : JsonHandler<TypeDescriptor> {
        /**
         * The member sets go through the context, which hands them to the Method, Attribute and
         * Item serializers registered in GSON.
         */
        override fun serialize(src: TypeDescriptor, type: java.lang.reflect.Type, context: JsonSerializationContext): JsonElement {
            return JsonObject().also { obj ->
                obj.addProperty("name", src.name)
                obj.addProperty("description", src.description)
                obj.add("methods", context.serialize(src.methods))
                obj.add("attributes", context.serialize(src.attributes))
                obj.add("items", context.serialize(src.items))
            }
        }

        /**
         * Accepts two forms: a full object, or a bare string naming a type or class.
         */
        override fun deserialize(element: JsonElement, type: java.lang.reflect.Type, context: JsonDeserializationContext): TypeDescriptor? {

            if (element.isJsonObject) {

                val json = element.asJsonObject

                val name = json["name"].asString
                // A missing description key gives null.
                val description = json["description"]?.asStringOrNull()

                // The type tokens supply the generic Set types that Gson needs to pick the
                // member serializers.
                val methods = context.deserialize<Set<Method>>(
                    json["methods"],
                    MethodSetTypeToken().type
                )

                val attributes = context.deserialize<Set<Attribute>>(
                    json["attributes"],
                    AttributeSetTypeToken().type
                )

                val items: Set<Item> = context.deserialize(
                    json["items"],
                    ItemSetTypeToken().type
                )

                return TypeDescriptor(name, description, methods, attributes, items)

            } else if (element.isJsonPrimitive) {
                // The string is resolved through the cache and, failing that, through
                // Class.forName. A class this side does not have (the Gateway's hints name its
                // own classes) leaves the type unknown (null).
                return Factory.lookupOrNull(element.asString)
            } else {
                // Arrays and JSON null end here rather than yielding a descriptor.
                throw JsonParseException("Unexpected element type; TypeDescriptor must be an object or string")
            }
        }
    }

    /**
     * Declaration order matters here. GSON and typeCache must exist before the builtin fields,
     * which call ofJson during companion initialisation, and each builtin may only use descriptors
     * declared above it.
     */
    companion object Factory {

        /* A shared Gson instance for the (de-)serialization of TypeDescriptor and its completion descriptors */
        private val GSON = GsonBuilder()
            .setPrettyPrinting()
            .disableHtmlEscaping()
            .registerTypeAdapter<TypeDescriptor>(Serializer())
            .registerTypeAdapter<Method>(Method.Serializer())
            .registerTypeAdapter<Attribute>(Attribute.Serializer())
            .registerTypeAdapter<Item>(Item.Serializer())
            .registerTypeAdapter<Parameter>(Parameter.Serializer())
            .create()

        /* Known descriptors, keyed by type name or class name */
        private val typeCache = ConcurrentHashMap<String, TypeDescriptor>()

        /* Common attributes and methods for Ignition Type Descriptors */

        // start builtin-types //
        @JvmField
        val Any: TypeDescriptor = Factory.getSerializedDescriptor("Any", null)

        /**
         * Any was loaded with no superclass, so it inherits nothing. This field and the later
         * resource-backed ones default to Any as superclass and so include all of its members.
         */
        @JvmField
        val Integer: TypeDescriptor = Factory.getSerializedDescriptor("Integer")

        @JvmField
        val Boolean: TypeDescriptor = Factory.getSerializedDescriptor("Boolean")

        @JvmField
        val Long: TypeDescriptor = Factory.getSerializedDescriptor("Long")

        @JvmField
        val Float: TypeDescriptor = Factory.getSerializedDescriptor("Float")

        /**
         * Holds only the members that Integer and Float share. It is cached under "number", the
         * alias getJythonAlias gives to any other Number subclass such as BigDecimal.
         */
        @JvmField
        val Number: TypeDescriptor = TypeDescriptor(
            "number",
            attributes = Integer.attributes.intersect(Float.attributes),
            methods = Integer.methods.intersect(Float.methods),
            items = Integer.items.intersect(Float.items)
        ).also { typeCache.put("number", it) }

        @JvmField
        val String: TypeDescriptor = Factory.getSerializedDescriptor("String")

        @JvmField
        val Unicode: TypeDescriptor = Factory.getSerializedDescriptor("Unicode")

        @JvmField
        val List: TypeDescriptor = Factory.getSerializedDescriptor("List")

        @JvmField
        val Dictionary: TypeDescriptor = Factory.getSerializedDescriptor("Dictionary")

        @JvmField
        val Set: TypeDescriptor = Factory.getSerializedDescriptor("Set")

        @JvmField
        val Tuple: TypeDescriptor = Factory.getSerializedDescriptor("Tuple")

        @JvmField
        val Type: TypeDescriptor = Factory.getSerializedDescriptor("Type")

        @JvmField
        val Iterable: TypeDescriptor = Factory.getSerializedDescriptor("Iterable")

        /**
         * Starts from Any's members, relocated to "iterator" by setName, and adds __next__, whose
         * return type resolves lazily to Any. The result is cached under "iterator".
         */
        @JvmField
        val Iterator: TypeDescriptor = Any.toBuilder()
            .setName("iterator")
            .setDescription("An iterator object")
            .addMethod("__next__", returnType = { Any }).build()
            .also { typeCache.put("iterator", it) }

        @JvmField
        val Callable: TypeDescriptor = Factory.getSerializedDescriptor("Callable")

        /**
         * None and Exception are loaded with no superclass, so they carry only their own members.
         */
        @JvmField
        val None: TypeDescriptor = Factory.getSerializedDescriptor("None", null)

        @JvmField
        val PyException: TypeDescriptor = Factory.getSerializedDescriptor("Exception", null)

        @JvmField
        val Dataset: TypeDescriptor = Factory.getSerializedDescriptor("Dataset")

        /**
         * PyDataset inherits Dataset's members rather than Any's directly; those already include
         * Any's, because Dataset was merged with Any.
         */
        @JvmField
        val PyDataset: TypeDescriptor = Factory.getSerializedDescriptor("PyDataset", Dataset)

        @JvmField
        val QualifiedValue: TypeDescriptor = Factory.getSerializedDescriptor("QualifiedValue")

        @JvmField
        val QualityCode: TypeDescriptor = Factory.getSerializedDescriptor("QualityCode")
        // end builtin-types //

        @JvmField
        val Date: TypeDescriptor = Factory.getSerializedDescriptor("Date")

        @JvmField
        val AlarmEvent: TypeDescriptor = Factory.getSerializedDescriptor("AlarmEvent")

        @JvmField
        val TagPath: TypeDescriptor = Factory.getSerializedDescriptor("TagPath")

        /**
         * Only the methods and attributes of the builtins resource are kept here. The full
         * descriptor is still cached by ofJson under its own name.
         */
        @JvmField
        val Builtins: Set<CompletionDescriptor> = Factory.getSerializedDescriptor("builtins", null).members

        /**
         * @param filename the name of a JSON resource located next to this class (without the `.json` extension)
         * @param superClass the desired the super class (the completions from which will be a subset of this type's completions)
         */
        private fun getSerializedDescriptor(filename: String, superClass: TypeDescriptor? = Any) =
            ofJson(checkNotNull(javaClass.getResourceAsStream("$filename.json")), superClass)

        /**
         * The resource name is resolved relative to this class's package. A missing resource makes
         * checkNotNull throw during companion initialisation.
         */
        @JvmStatic
        @JvmOverloads
        fun ofJson(
            inputStream: InputStream,
            superClass: TypeDescriptor? = Any
        ): TypeDescriptor {
            // The stream is closed once read. Gson returns null at end of input, and
            // requireNotNull turns that into IllegalArgumentException. The final descriptor,
            // merged or not, replaces any cache entry under its name.
            return inputStream.use {
                requireNotNull(GSON.fromJson(InputStreamReader(it, Charsets.UTF_8), TypeDescriptor::class.java)) {
                    "Stream was exhausted or invalid"
                }
            }.let {
                // Inherit the specified superclass's members, if applicable
                if (superClass != null) {
                    it.toBuilder().apply {
                        // Union keeps the resource's own members and adds the superclass ones; an
                        // equal member is not added twice.
                        methods = it.methods.union(superClass.methods).toMutableSet()
                        attributes = it.attributes.union(superClass.attributes).toMutableSet()
                        items = it.items.union(superClass.items).toMutableSet()
                    }.build()
                } else it
            }.also { typeCache.put(it.name, it) }
        }

        // Cache results based on class name as a key.
        @JvmStatic
        fun of(clazz: Class<*>): TypeDescriptor {

            // A class with a Jython alias never gets its own generated descriptor, and its alias
            // must already be cached, because getValue throws NoSuchElementException otherwise.
            // For example, java.lang.String matches CharSequence and returns whatever is cached
            // under "str".
            clazz.getJythonAlias()?.also { jyAlias ->
                return typeCache.getValue(jyAlias)
            }

            // Kotlin's getOrPut on a ConcurrentMap stores one value per key. Two threads may still
            // both run generateDescriptor for the same class before one result wins.
            return typeCache.getOrPut(clazz.name) {
                clazz.generateDescriptor()
            }
        }

        @JvmStatic
        fun of(className: String) = typeCache.getOrPut(className) {
            // Class.forName throws ClassNotFoundException for unknown names. Whatever of returns,
            // even an alias descriptor, is also cached under the class name, so a later call skips
            // both steps.
            of(Class.forName(className))
        }

        /**
         * The descriptor known or loadable under the type or class name, or null when there is
         * none (an unknown class, or an alias nothing is registered under).
         */
        @JvmStatic
        fun lookupOrNull(name: String): TypeDescriptor? =
            typeCache[name] ?: try {
                // A direct cache hit, such as a builtin's own name, needs no class loading. The
                // two catches cover an unknown class and an alias with no cache entry.
                of(name)
            } catch (e: ClassNotFoundException) {
                null
            } catch (e: NoSuchElementException) {
                null
            }

        @JvmStatic
        fun register(descriptor: TypeDescriptor) {
            // Replaces any descriptor already cached under the same name, builtins included.
            typeCache.put(descriptor.name, descriptor)
        }

        /**
         * True when clazz is T or a subtype of T.
         */
        private inline fun <reified T : Any> isAssignableFrom(clazz: Class<*>) =
            T::class.java.isAssignableFrom(clazz)

        /**
         * The first matching branch wins, so the order settles overlaps. Primitives and the exact
         * Object and PyObject classes are compared by equality, since every class is assignable to
         * Object. Subclasses come before their bases, such as PyUnicode before PyBaseString and
         * PyBoolean before PyInteger, and the specific number types come before Number. With no
         * match the result is null, and of then generates a descriptor.
         */
        @JvmStatic
        internal fun Class<*>.getJythonAlias(): String? {
            val clazz = this
            return when {
                clazz == java.lang.Boolean.TYPE -> "bool"
                clazz == java.lang.Character.TYPE -> "str"
                clazz == java.lang.Byte.TYPE -> "int"
                clazz == java.lang.Short.TYPE -> "int"
                clazz == java.lang.Integer.TYPE -> "int"
                clazz == java.lang.Long.TYPE -> "long"
                clazz == java.lang.Float.TYPE -> "float"
                clazz == java.lang.Double.TYPE -> "float"
                clazz == Void.TYPE -> "None"
                clazz == java.lang.Object::class.java -> "any"
                clazz == PyObject::class.java -> "any"
                // Any array, whatever its element type, is treated as a list.
                clazz.isArray -> "list"
                isAssignableFrom<PyUnicode>(clazz) -> "unicode"
                isAssignableFrom<PyBaseString>(clazz) -> "str"
                isAssignableFrom<PyTuple>(clazz) -> "tuple"
                isAssignableFrom<PySet>(clazz) -> "set"
                isAssignableFrom<PyFunction>(clazz) -> "callable"
                // Checked ahead of the PySequence test, so that a dataset which is also a
                // PySequence is not reported as a plain list.
                isAssignableFrom<DatasetUtilities.PyDataSet>(clazz) -> "PyDataset"
                isAssignableFrom<PySequence>(clazz) -> "list"
                isAssignableFrom<PyList>(clazz) -> "list"
                isAssignableFrom<PyBoolean>(clazz) -> "bool"
                isAssignableFrom<PyInteger>(clazz) -> "int"
                isAssignableFrom<AbstractDict>(clazz) -> "dict"
                isAssignableFrom<PyIterator>(clazz) -> "iterable"
                isAssignableFrom<PyLong>(clazz) -> "long"
                isAssignableFrom<PyFloat>(clazz) -> "float"
                isAssignableFrom<PyType>(clazz) -> "type"
                isAssignableFrom<PyBaseException>(clazz) -> "Exception"
                isAssignableFrom<PyNone>(clazz) -> "None"
                isAssignableFrom<kotlin.CharSequence>(clazz) -> "str"
                isAssignableFrom<kotlin.Boolean>(clazz) -> "bool"
                isAssignableFrom<kotlin.Byte>(clazz) -> "int"
                isAssignableFrom<kotlin.Short>(clazz) -> "int"
                isAssignableFrom<kotlin.Int>(clazz) -> "int"
                isAssignableFrom<kotlin.Long>(clazz) -> "long"
                isAssignableFrom<kotlin.Float>(clazz) -> "float"
                isAssignableFrom<kotlin.Double>(clazz) -> "float"
                // Catches Number subclasses not matched above, for example BigInteger, and maps
                // them to the cached Number descriptor.
                isAssignableFrom<kotlin.Number>(clazz) -> "number"
                isAssignableFrom<Class<*>>(clazz) -> "type"
                isAssignableFrom<kotlin.Throwable>(clazz) -> "Exception"
                isAssignableFrom<java.lang.Void>(clazz) -> "None"
                isAssignableFrom<kotlin.collections.Map<*, *>>(clazz) -> "dict"
                isAssignableFrom<kotlin.collections.List<*>>(clazz) -> "list"
                isAssignableFrom<kotlin.collections.Set<*>>(clazz) -> "set"
                isAssignableFrom<com.garvozo.ignition.common.Dataset>(clazz) -> "Dataset"
                isAssignableFrom<java.util.Date>(clazz) -> "Date"
                isAssignableFrom<com.garvozo.ignition.common.alarming.AlarmEvent>(clazz) -> "AlarmEvent"
                else -> null
            }
        }

        /**
         * Every generated descriptor starts from Any's members and adds what Jython reflects for
         * the class. The result is not cached here; the calling of does that. Constructors, and
         * dict entries of kinds not listed below, add nothing.
         */
        private fun Class<*>.generateDescriptor(): TypeDescriptor {

            val attributes = HashSet(Any.attributes)
            val methods = HashSet(Any.methods)

            // Get Jython reflection for the given Java class
            val proxyType = Py.getAdapter().adapt(this) as PyType
            // The proxy type's dict holds Jython's view of the class members, which the loop sorts
            // by kind. The casts throw ClassCastException if the adapter returns something else.
            val fields = proxyType.dict as PyDictProxy

            val clazzName = this.name

            fields.dictproxy_values().asIterable().forEach {

                when (it) {

                    is PyReflectedConstructor -> {
                        // Constructors are skipped
                    }
                    is PyReflectedFunction -> {
                        methods.addAll(it.toMethodDescriptors(clazzName))
                    }
                    is PyBeanProperty -> {
                        attributes.add(it.toAttributeDescriptor(clazzName))
                    }
                    is PyReflectedField -> {
                        // Static fields are left out. A reflected field with no Field object
                        // counts as modifiers 0 and so is kept.
                        if (!Modifier.isStatic(it.field?.modifiers ?: 0)) {
                            attributes.add(it.toAttributeDescriptor(clazzName))
                        }
                    }
                    is PyMethodDescr -> {
                        methods.add(it.toMethodDescriptor(clazzName))
                    }
                    is PyJavaType -> { // Inner classes
                        // A nested Java class appears as an attribute whose type resolves to the
                        // nested class's own descriptor.
                        attributes.add(it.toAttributeDescriptor(clazzName))
                    }
                }
            }

            return TypeDescriptor(clazzName, methods = methods, attributes = attributes)
        }

        /**
         * Converts the non-static overloads of the given reflected function into low-level completions for the Method object.
         */
        private fun PyReflectedFunction.toMethodDescriptors(location: String): List<Method> {

            // One Method per overload in argslist. Static overloads are dropped, as are entries
            // that are null or whose member is not a java.lang.reflect.Method.
            return argslist.mapNotNull { args ->

                if (args?.isStatic == true) return@mapNotNull null

                val method = args?.method as? java.lang.reflect.Method
                    ?: return@mapNotNull null

                val name = this.__name__
                // Any exception while reading or converting __doc__ gives a null description.
                val doc = runCatching { this.__doc__.asString() }.getOrNull()
                // Real parameter names are used only when the class file kept them; otherwise
                // names are positional, so a two-argument method gets arg1 and arg2. Each
                // parameter's location is the function name, not the class.
                val params = method.parameters.mapIndexed { i, param ->
                    val paramName = if (param.isNamePresent) param.name else "arg${i + 1}"
                    Parameter(paramName, this.__name__) { TypeDescriptor.of(param.type) }
                }
                // Types are wrapped in suppliers, so of runs only when a completion asks for them.
                // Generating one class therefore does not generate every class its signatures
                // mention.
                val returnType = TypeSupplier { of(method.returnType) }

                Method(name, location, doc, parameters = params, returnType = returnType)

            }
        }

        /**
         * Converts reflected instance fields into low-level completions for the Attribute object.
         */
        private fun PyReflectedField.toAttributeDescriptor(location: String): Attribute {
            val name = this.field.name
            val returnType = TypeSupplier { of(this.field.type) }
            return Attribute(
                name,
                location,
                kind = CompletionDescriptor.Kind.INSTANCE_MEMBER,
                type = returnType
            )
        }

        /**
         * Converts Python beans into low-level Attribute objects
         */
        private fun PyBeanProperty.toAttributeDescriptor(location: String): Attribute {
            // Reads the non-public __name__ field reflectively, forcing access. requireNotNull
            // throws IllegalArgumentException when the value is null or not a String.
            val name = requireNotNull(readField<String>("__name__"))
            val returnType = TypeSupplier { of(this.myType) }
            return Attribute(
                name,
                location,
                kind = CompletionDescriptor.Kind.INSTANCE_MEMBER,
                type = returnType
            )
        }

        private fun PyMethodDescr.toMethodDescriptor(location: String): Method {

            val name = this.name
            val description = this.doc

            // When the descriptor's owning class is a PyType, the method is located on that type's
            // name rather than on the class being generated.
            val type = objClass as? PyType
            val loc = type?.name ?: location
            // Lists maxargs minus one positional parameters, with no types: maxargs 3 gives arg1
            // and arg2, while 0 or 1 gives none.
            val params = (1 until maxargs).map {
                Parameter("arg$it", this.name)
            }

            return Method(name, loc, description, parameters = params)
        }

        private fun PyJavaType.toAttributeDescriptor(location: String): Attribute {

            val name = this.name
            val description = "Inner class ${this.name} of $location"
            val type = TypeSupplier { of(this.proxyType) }

            return Attribute(name, location, description, type = type)
        }

        /**
         * Returns null both for a null field value and for a value of another type, because as?
         * yields null on a mismatch.
         */
        private inline fun <reified T> kotlin.Any.readField(fieldName: String): T? =
            FieldUtils.readField(this, fieldName, true) as? T

        /**
         * Produces a type descriptor for the supplied JsonSchema.
         * If the supplied schema contains properties, a set of attribute descriptor will be generated recursively.
         */
        @JvmStatic
        @JvmOverloads
        fun ofSchema(schema: JsonSchema, typeName: String? = null): TypeDescriptor {
            // Name precedence is the explicit typeName, then the schema title, then "object". A
            // schema titled "Motor", passed with no typeName, becomes a descriptor named Motor.
            val type = typeName ?: schema.title ?: "object"
            val children = getAttributes(schema, type)
            // Without a schema description, the text comes from the bundle: one key when
            // properties were found, another for an empty object.
            val description = schema.description
                ?: if (children.isNotEmpty()) {
                    BundleUtil.i18n("CodeEditor.ObjDesc")
                } else {
                    BundleUtil.i18n("CodeEditor.EmptyObjDesc")
                }

            // Only attributes are filled; schema descriptors carry no methods or items.
            return Builder(type).setDescription(description).apply {
                attributes = children.toMutableSet()
            }.build()
        }

        /**
         * If the supplied schema has attributes, a set of attribute descriptors will be generated for each of those attributes.
         */
        private fun toVariableDescriptor(schema: JsonSchema, location: String, name: String): Attribute {

            val children = getAttributes(schema, name)
            val description = schema.description
                ?: if (children.isNotEmpty()) {
                    BundleUtil.i18n("CodeEditor.ObjDesc")
                } else {
                    BundleUtil.i18n("CodeEditor.EmptyObjDesc")
                }

            // A property that has properties of its own becomes a nested descriptor named after
            // the property. Otherwise the type comes from the JSON types the validator accepts,
            // and stays null when there is no validator or no mapped type.
            val descriptor = when {
                children.isNotEmpty() -> Builder(name).apply { attributes = children.toMutableSet() }.build()
                else -> schema.typeValidator?.typeDescriptor()
            }

            // deferred turns a null descriptor into a null supplier, which leaves the attribute
            // untyped.
            return Attribute(name, location, description, type = descriptor.deferred())
        }

        /**
         * If the supplied schema contains properties, a list of attribute descriptors will be generated for the properties it contains.
         */
        private fun getAttributes(schema: JsonSchema, location: String): List<Attribute> {
            return schema.getSchemasForProperties().let { properties ->
                if (properties.isNotEmpty()) {
                    // Recursion runs through toVariableDescriptor, which calls back here for the
                    // nested schema with the property name as location, so the depth follows the
                    // schema's nesting.
                    properties.map { (name, schema) ->
                        if (schema.hasChildren()) {
                            // Nested structures get a variable descriptor carrying their own attributes
                            toVariableDescriptor(schema, location, name)
                        } else {
                            Attribute(name, location, schema.description, type = schema.typeValidator?.typeDescriptor()?.deferred())
                        }
                    }
                } else {
                    emptyList()
                }
            }
        }


        /**
         * Maps each accepted JSON type to a builtin, drops unmapped ones, sorts the rest with the
         * comparator and folds them into one descriptor. None gives null and one gives that
         * builtin. Several give a descriptor whose name joins theirs with " & " and which keeps
         * only the methods and attributes common to all, with no items. NUMBER and INTEGER both
         * map to Integer.
         */
        private fun TypeValidator.typeDescriptor() = acceptedTypes.mapNotNull { type ->
            when (type) {
                JsonType.OBJECT -> Dictionary
                JsonType.ARRAY -> List
                JsonType.STRING -> String
                JsonType.NUMBER -> Integer
                JsonType.INTEGER -> Integer
                JsonType.BOOLEAN -> Boolean
                JsonType.NULL -> None
                JsonType.DATASET -> Dataset
                JsonType.DATE -> Date
                else -> null
            }
        }.sortedWith(
            TypeDescriptorNameComparator<TypeDescriptor>()
        ).fold<TypeDescriptor, TypeDescriptor?>(null) { acc, type ->
            acc?.let {
                // Each step intersects with the running result. Three accepted types keep only the
                // members shared by all three, and the name grows to the form "A & B & C".
                Builder("${it.name} & ${type.name}").apply {
                    methods = it.methods.intersect(type.methods).toMutableSet()
                    attributes = it.attributes.intersect(type.attributes).toMutableSet()
                }.build()
            } ?: type
        }


        /**
         * Wraps a known descriptor in a supplier that always returns it; null in gives null out.
         * This extension and the deferred overload below would compile to the same static JVM
         * signature, so that overload is given the JVM name deferredOf.
         */
        @JvmStatic
        fun TypeDescriptor?.deferred(): TypeSupplier? = this?.let {
            TypeSupplier { it }
        }

        /**
         * The same as [deferred] above, for callers that pass the descriptor as an argument.
         */
        @JvmStatic
        @JvmName("deferredOf")
        fun deferred(type: TypeDescriptor?): TypeSupplier? = type.deferred()
    }

}
