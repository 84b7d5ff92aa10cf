package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier
import com.garvozo.ignition.common.util.LoggerEx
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
 * Walks the AST of a piece of python, looking for definitions to index.
 */
internal fun List<PythonTree>.walk(name: String, inClassDef: Boolean = false) =
    TypeSupplier {
        // A fresh context per supplier invocation keeps repeated calls from accumulating
        // definitions.
        val context = ParseContext(name)
        for (tree in this) {
            try {
                when (tree) {
                    is FunctionDef -> context.parse(tree, inClassDef)
                    is ClassDef -> context.parse(tree)
                    is Assign -> context.parse(tree)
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
