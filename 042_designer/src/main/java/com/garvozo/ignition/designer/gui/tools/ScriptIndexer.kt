package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.resourcecollection.ChangeOperation
import com.garvozo.ignition.common.resourcecollection.Resource
import com.garvozo.ignition.common.resourcecollection.ResourceFilter
import com.garvozo.ignition.common.resourcecollection.ResourceListener
import com.garvozo.ignition.common.script.ModuleLibrary
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier
import com.garvozo.ignition.common.util.LoggerEx
import com.garvozo.ignition.designer.model.DesignerContext
import java.util.concurrent.CopyOnWriteArrayList
import org.python.antlr.ast.Module
import org.python.core.CompileMode
import org.python.core.CompilerFlags
import org.python.core.ParserFacade
import org.python.antlr.PythonTree
import org.python.antlr.ast.Assign
import org.python.antlr.ast.Call
import org.python.antlr.ast.ClassDef
import org.python.antlr.ast.Dict
import org.python.antlr.ast.Expr
import org.python.antlr.ast.FunctionDef
import org.python.antlr.ast.Name
import org.python.antlr.ast.Set
import org.python.antlr.ast.Str
import org.python.antlr.ast.Tuple
import org.python.antlr.base.expr
import org.python.antlr.base.stmt
import org.python.core.PyString

private val LOG = LoggerEx.newBuilder().build("ScriptIndexer")

/**
 * Told each time the project script library is indexed again.
 */
fun interface ScriptIndexListener {
    fun indexUpdated(index: ScriptIndexUpdate)
}

/**
 * One change of the index: the top-level names the previous index held, and the new index.
 */
data class ScriptIndexUpdate(
    val oldKeys: kotlin.collections.Set<String>,
    val cache: Map<String, CompletionDescriptor>,
)

/**
 * Indexes the project script library for code completion: every script package and module of the
 * open project becomes a completion descriptor under its top-level name, with the functions,
 * classes and variables its code defines. The index is rebuilt whenever a script resource is
 * created, modified or deleted, and the registered listeners (the code editors' completion
 * providers) are told.
 */
object ScriptIndexer {
    private val listeners = CopyOnWriteArrayList<ScriptIndexListener>()

    private val resourceListener = object : ResourceListener {
        override fun resourcesCreated(collectionName: String, operations: List<ChangeOperation.CreateResourceOperation>) =
            reindex()

        override fun resourcesModified(collectionName: String, operations: List<ChangeOperation.ModifyResourceOperation>) =
            reindex()

        override fun resourcesDeleted(collectionName: String, operations: List<ChangeOperation.DeleteResourceOperation>) =
            reindex()

        override fun getResourceFilter(): ResourceFilter =
            ResourceFilter.newBuilder().addResourceType(ModuleLibrary.RESOURCE_TYPE).build()
    }

    /**
     * The current index: top-level package or module name to its descriptor.
     */
    @JvmStatic
    @Volatile
    var cache: Map<String, CompletionDescriptor> = emptyMap()
        private set

    /**
     * The designer whose project is indexed; setting it indexes that project and follows its changes.
     */
    var context: DesignerContext? = null
        set(value) {
            field?.project?.removeResourceListener(resourceListener)
            field = value
            value?.project?.addResourceListener(resourceListener)
            reindex()
        }

    @JvmStatic
    fun register(listener: ScriptIndexListener) {
        listeners.addIfAbsent(listener)
    }

    @JvmStatic
    fun unregister(listener: ScriptIndexListener) {
        listeners.remove(listener)
    }

    /**
     * The type of a script module: what its top-level code defines. The script is parsed when the
     * type is first asked for; a script that does not parse gives an empty type.
     */
    @JvmStatic
    fun parse(name: String, script: String): TypeSupplier = TypeSupplier {
        val module = try {
            ParserFacade.parse(script, CompileMode.exec, name, CompilerFlags()) as? Module
        } catch (e: Exception) {
            LOG.debugf("Unable to parse script %s", name, e)
            null
        }
        module?.internalBody?.walk(name)?.get() ?: TypeDescriptor(name)
    }

    /**
     * Builds the package tree of the project's script resources and swaps it in as the index.
     */
    @Synchronized
    fun reindex() {
        val resources: List<Resource> = try {
            context?.project?.getResourcesOfType(ModuleLibrary.RESOURCE_TYPE) ?: emptyList()
        } catch (e: Exception) {
            LOG.error("Unable to read the project script library", e)
            emptyList()
        }

        val roots = mutableListOf<TreeNode>()
        for (resource in resources.filter { !it.isFolder }.sortedBy { it.folderPath }) {
            val parts = resource.resourcePath.path.parts
            if (parts.isEmpty()) continue

            // Each folder on the way is a package; the resource itself is a module.
            var level: MutableList<TreeNode> = roots
            for (part in parts.dropLast(1)) {
                val pkg = level.filterIsInstance<PackageNode>().firstOrNull { it.name == part }
                    ?: PackageNode(part).also { level.add(it) }
                level = pkg.children
            }
            level.add(ModuleNode(resource))
        }

        val location = context?.project?.name ?: ""
        val newCache: Map<String, CompletionDescriptor> = roots.associate { it.name to it.toDescriptor(location) }
        val oldKeys = cache.keys
        cache = newCache

        val update = ScriptIndexUpdate(oldKeys, newCache)
        listeners.forEach {
            try {
                it.indexUpdated(update)
            } catch (e: Exception) {
                LOG.error("Error notifying script index listener", e)
            }
        }
    }
}

/**
 * Walks the AST of a piece of python, looking for definitions to index.
 */
internal fun List<PythonTree>.walk(name: String, inClassDef: Boolean = false, includeUnderscore: Boolean = false) =
    TypeSupplier {
        // A fresh context per supplier invocation keeps repeated calls from accumulating
        // definitions.
        val context = ParseContext(name, includeUnderscore)
        for (tree in this) {
            try {
                when (tree) {
                    is FunctionDef -> with(context) { tree.parse(inClassDef) }
                    is ClassDef -> with(context) { tree.parse() }
                    is Assign -> with(context) { tree.parse() }
                }
            } catch (e: Exception) {
                // One bad definition is logged and skipped, so the rest of the script is still
                // indexed.
                LOG.errorf("Error parsing %s under %s", tree, name, e)
            }
        }

        context.toTypeDescriptor()
    }

internal fun stmt.docstring(): String? {
    val children = when (this) {
        is ClassDef -> internalBody
        is FunctionDef -> internalBody
        else -> return null
    }
    // A docstring counts only when the first body statement is a bare string expression; any other
    // first statement means no docstring.
    val str = (children.firstOrNull() as? Expr)?.internalValue as? Str
    return ((str?.internalS) as? PyString)?.string?.trimIndent()
}

internal fun FunctionDef.actualParameters(): List<CompletionDescriptor.Parameter> {
    val ret = mutableListOf<CompletionDescriptor.Parameter>()
    // Python aligns defaults with the trailing parameters, so for def f(a, b, c=1, d=2) the offset
    // is 4 - 2 = 2 and only c and d get a default.
    val defaultsOffset = internalArgs.internalArgs.size - internalArgs.internalDefaults.size
    for (i in 0 until internalArgs.internalArgs.size) {
        ret += CompletionDescriptor.Parameter(
            (internalArgs.internalArgs[i] as Name).internalId,
            internalName,
            if (i >= defaultsOffset) internalArgs.internalDefaults[i - defaultsOffset].toDescriptiveString() else null
        )
    }

    if (internalArgs.internalVararg != null) {
        // Variadic parameters carry an empty default string rather than null.
        ret += CompletionDescriptor.Parameter("*" + internalArgs.internalVararg, internalName, "")
    }

    if (internalArgs.internalKwarg != null) {
        ret += CompletionDescriptor.Parameter("**" + internalArgs.internalKwarg, internalName, "")
    }

    return ret
}

val FunctionDef.isStaticMethod: Boolean
    get() = internalDecorator_list.any { (it as? Name)?.internalId == "staticmethod" }

val FunctionDef.isClassMethod: Boolean
    get() = internalDecorator_list.any { (it as? Name)?.internalId == "classmethod" }

val PythonTree.isInitMethod: Boolean
    get() = this is FunctionDef && internalName == "__init__"

/**
 * Dunder names such as __init__ end in "__" and are not treated as private, while _helper and
 * __secret are.
 */
val FunctionDef.isProtectedOrPrivate: Boolean
    get() = internalName.startsWith("_") && !internalName.endsWith("__")

internal fun expr.toDescriptiveString(): String = when (this) {
    is org.python.antlr.ast.List -> internalElts.joinToString(prefix = "[", postfix = "]") { it.toDescriptiveString() }
    is Set -> internalElts.joinToString(prefix = "{", postfix = "}") { it.toDescriptiveString() }
    is Tuple -> internalElts.joinToString(prefix = "(", postfix = ")") { it.toDescriptiveString() }
    is Dict -> internalKeys.zip(internalValues).joinToString(prefix = "{", postfix = "}") { (k, v) ->
        "${k.toDescriptiveString()}: ${v.toDescriptiveString()}"
    }
    is Call -> {
        // Star and keyword arguments are null when absent and are filtered out, so f(x) renders as
        // "f(x)" with no trailing separators.
        val args = sequence {
            yieldAll(internalArgs)
            yield(internalStarargs)
            yield(internalKwargs)
        }.filterNotNull()

        args.joinToString(prefix = "${internalFunc.text}(", postfix = ")") { it.toDescriptiveString() }
    }

    else -> this.text
}
