/*
 * Gathers completion data while walking a Jython AST of a module or class body. Assignments become
 * attributes, class definitions become a class attribute plus an instance type in localClasses,
 * and function definitions become methods that each DocstringFormat may refine. The context's name
 * is the location of every descriptor it creates, and toTypeDescriptor packs the collected maps
 * into one TypeDescriptor. Entries are keyed by name, so a later definition replaces an earlier
 * one. Statements must be fed in source order, because copied names and local-class calls only see
 * what was recorded before them.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier
import org.python.antlr.ast.Assign
import org.python.antlr.ast.Call
import org.python.antlr.ast.ClassDef
import org.python.antlr.ast.Dict
import org.python.antlr.ast.FunctionDef
import org.python.antlr.ast.Name
import org.python.antlr.ast.Num
import org.python.antlr.ast.Set
import org.python.antlr.ast.Str
import org.python.antlr.ast.Tuple
import org.python.core.PyFloat
import org.python.core.PyInteger
import org.python.core.PyLong
import org.python.core.PyUnicode

/** Tracks state as we walk a class or module AST, accumulating methods and attributes. */
internal data class ParseContext(
    val name: String,
    val includeUnderscore: Boolean = false,
    val methods: MutableMap<String, CompletionDescriptor.Method> = mutableMapOf(),
    val attributes: MutableMap<String, CompletionDescriptor.Attribute> = mutableMapOf(),
    val localClasses: MutableMap<String, TypeSupplier> = mutableMapOf(),
) {
    fun addAttribute(
        name: String,
        description: String?,
        kind: CompletionDescriptor.Kind,
        type: TypeSupplier?,
    ) {
        attributes[name] = CompletionDescriptor.Attribute(name, this.name, description, kind, type = type)
    }

    /**
     * The class type is what completion shows for the class name itself, while the instance type
     * is kept apart so that later calls to the class can resolve to it.
     */
    fun addClass(name: String, description: String?, classType: TypeSupplier, instanceType: TypeSupplier) {
        attributes[name] =
            CompletionDescriptor.Attribute(
                name,
                this.name,
                description,
                CompletionDescriptor.Kind.CLASS_DEFINITION,
                type = classType,
            )
        localClasses[name] = instanceType
    }

    /** Parses an assignment statement (e.g., `x = 5`) and records it as an attribute. */
    fun Assign.parse() {
        // Only assignments with exactly one plain name target are recorded. `a = b = 1` has two
        // names, and `a, b = t` or `x.y = 1` have none, so singleOrNull returns null and nothing
        // is added.
        internalTargets.filterIsInstance<Name>().singleOrNull()?.run {
            val varName = internalId
            var description: String? = null
            var kind = CompletionDescriptor.Kind.INSTANCE_MEMBER
            val type = when (val v = this@parse.value) {
                is org.python.antlr.ast.List -> {
                    description = v.toDescriptiveString()
                    TypeDescriptor.List
                }
                is Dict -> {
                    description = v.toDescriptiveString()
                    TypeDescriptor.Dictionary
                }
                is Set -> {
                    description = v.toDescriptiveString()
                    TypeDescriptor.Set
                }
                is Tuple -> {
                    description = v.toDescriptiveString()
                    TypeDescriptor.Tuple
                }
                is Str -> {
                    description = v.text
                    // The literal's payload object decides between the Unicode and String types.
                    if (v.s is PyUnicode) TypeDescriptor.Unicode else TypeDescriptor.String
                }
                is Num -> {
                    description = v.text
                    when (v.n) {
                        is PyInteger -> TypeDescriptor.Integer
                        is PyFloat -> TypeDescriptor.Float
                        is PyLong -> TypeDescriptor.Long
                        else -> null
                    }
                }
                is Call -> {
                    // Builtin constructor names map to container types. Any other plain name is
                    // looked up among classes recorded earlier, so `p = Point()` after `class
                    // Point` gets Point's instance type. Calls such as `mod.f()` have no plain
                    // name and yield no type.
                    when ((v.internalFunc as? Name)?.internalId) {
                        "set" -> TypeDescriptor.Set
                        "list" -> TypeDescriptor.List
                        "dict" -> TypeDescriptor.Dictionary
                        "tuple" -> TypeDescriptor.Tuple
                        else -> localClasses[(v.internalFunc as? Name)?.internalId]?.get()
                    }
                }
                is Name -> {
                    // Copying a name reuses the earlier attribute's description, kind and type, so
                    // `y = x` looks like x. An unknown name keeps the defaults and gets no type.
                    attributes[v.internalId]?.let {
                        description = it.description
                        kind = it.kind
                    }
                    attributes[v.internalId]?.type
                }
                else -> null
            }?.let { TypeDescriptor.Factory.deferred(it) }
            // Any type found has already been passed through TypeDescriptor.Factory.deferred. When
            // no case matched, the attribute is still stored, with a null type.
            addAttribute(varName!!, description, kind, type)
        }
    }

    /** Parses a class definition and records it as a class attribute and local class. */
    fun ClassDef.parse() {
        val className = internalName!!
        val description =
            this.docstring()
                ?: children?.firstOrNull { it.isInitMethod }?.let { it as? FunctionDef }?.docstring()
        // The body is walked twice. The class view uses a decorated name and hides underscore
        // members, while the instance view is named after the class and includes them.
        val classType = internalBody.walk("\ufe64class '$className'\ufe65", inClassDef = true, includeUnderscore = false)
        val instanceType = internalBody.walk(className, inClassDef = true, includeUnderscore = true)
        addClass(className, description, classType, instanceType)
    }

    /**
     * Builds the list of exposed parameters for a method, dropping the first parameter
     * (`self` or `cls`) according to whether the method is a static, class, or instance method
     * inside a class.
     */
    fun FunctionDef.exposedParameters(inClassDef: Boolean): List<CompletionDescriptor.Parameter> {
        val rawParameters = actualParameters()

        return when {
            isStaticMethod -> rawParameters
            // Inside a class, `def f(self, a)` exposes only `a`. A static method keeps every
            // parameter, and a class method drops its first one even outside a class.
            isClassMethod || inClassDef -> rawParameters.drop(1)
            else -> rawParameters
        }
    }

    /** Parses a function definition into a method descriptor, collecting parameters, decorators and docstring info. */
    fun FunctionDef.parse(inClassDef: Boolean) {
        // Underscore-named functions are skipped entirely unless this context includes underscore
        // members.
        if (isProtectedOrPrivate && !includeUnderscore) return
        val description = docstring()
        var method = CompletionDescriptor.Method(
            name = internalName,
            location = this@ParseContext.name,
            description = description,
            parameters = exposedParameters(inClassDef),
            annotations = internalDecorator_list.map { "@${it.toDescriptiveString()}" },
        )

        // Each DocstringFormat entry in turn gets the method as left by the previous one and may
        // replace it.
        for (impl in DocstringFormat.entries) {
            method = impl.updateMethod(method)
        }
        methods[internalName] = method
    }

    /**
     * Only methods and attributes go into the result, not localClasses.
     */
    fun toTypeDescriptor() =
        TypeDescriptor(
            name = name,
            methods = methods.values.toSet(),
            attributes = attributes.values.toSet(),
        )
}
