/*
 * Parses Google-style docstrings to enrich a completion Method. updateMethod splits the
 * description into description, Args, Returns/Yields and Raises sections, joining deeper-indented
 * lines onto the previous entry, and returns the method unchanged when there is no description or
 * no section. Otherwise Args entries are matched to parameters by name, the Returns text becomes a
 * return type built when the supplier is asked for it, and each Raises line becomes a
 * ThrowsDetail.
 */
package com.garvozo.ignition.designer.gui.tools

import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Method
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Parameter
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier
import kotlin.text.RegexOption.DOT_MATCHES_ALL

// Docstring conventions that can be parsed to enrich a method's completion details.
enum class DocstringFormat {
    GOOGLE {
        // Example: "**kwargs (dict, optional): extra values" gives star "**", param "kwargs", type
        // "dict" and desc "extra values"; the qualifier after the comma is not captured.
        private val paramRegex = Regex("""(?<star>\*{0,2})(?<param>\w+)(?: \((?<type>\w+)(?:, ?\w+)?\))?: (?<desc>.+)""")
        private val returnTypeRegex = Regex("((?<type>\\w+): )?(?<desc>.+)", DOT_MATCHES_ALL)

        override fun updateMethod(method: Method): Method {
            // Lets returnTypeRegex be searched with a nullable string, yielding null for null; a
            // non-null String still resolves to the member find.
            fun Regex.find(str: String?) = str?.let { find(it) }

            val docstring = method.description ?: return method
            val description = mutableListOf<String>()
            val args = mutableListOf<String>()
            val returns = mutableListOf<String>()
            val raises = mutableListOf<String>()

            var current = description
            var lastIndent = 0
            for (line in docstring.lines()) {
                if (line.isBlank()) {
                    current.add("")
                    continue
                }
                val trimmedLine = line.trim()
                // Only the header is matched: text after it on the same line is dropped, and a
                // header line leaves lastIndent unchanged.
                if (trimmedLine.startsWith("Args:")) {
                    current = args
                } else if (trimmedLine.startsWith("Raises:")) {
                    current = raises
                } else if (trimmedLine.startsWith("Returns:") || trimmedLine.startsWith("Yields:")) {
                    current = returns
                } else {
                    // Counts leading whitespace: "    a (int): x" gives 4, an unindented line
                    // gives 0.
                    val currentIndent = line.takeWhile(Char::isWhitespace).lastIndex +1
                    // A deeper line continues the last entry: "a (int): first" at indent 4 then
                    // "value" at 8 becomes "a (int): first value"; an empty entry left by a blank
                    // line is replaced instead.
                    if (currentIndent > lastIndent) {
                        if (current.isEmpty()) {
                            current.add(trimmedLine)
                        } else {
                            current[current.lastIndex] = current.last().let {
                                if (it.isEmpty()) trimmedLine else "$it $trimmedLine"
                            }
                        }
                    } else {
                        // padStart only changes the text when it is shorter than its indent.
                        current.add(trimmedLine.padStart(currentIndent))
                    }
                    lastIndent = currentIndent
                }
            }

            if (args.isEmpty() && returns.isEmpty() && raises.isEmpty()) {
                return method
            }

            val describedParams = mutableMapOf<String, MatchResult>().apply {
                for (arg in args) {
                    paramRegex.find(arg)?.let { paramMatch ->
                        put(
                            (paramMatch.groups["star"]?.value ?: "") + (paramMatch.groups["param"]?.value ?: ""),
                            paramMatch
                        )
                    }
                }
            }

            val argsList = method.parameters.map { original ->
                describedParams[original.name]?.let { params ->
                    Parameter(
                        name = original.name,
                        location = method.name,
                        default = original.default,
                        description = params.groups["desc"]?.value,
                        type = TypeDescriptor.Factory.deferred(
                            params.groups["type"]?.value?.run { TypeDescriptor.Factory.lookupOrNull(this) }
                        )
                    )
                } ?: original
            }

            val returnType = if (returns.isNotEmpty()) {
                TypeSupplier {
                    val desc = returns.joinToString("\n")
                        .trim()
                        .takeIf(String::isNotBlank)
                    // A blank Returns section gives null here and so Any with no description; a
                    // type name lookupOrNull cannot resolve also falls back to Any.
                    returnTypeRegex.find(desc)?.let { mr ->
                        (mr.groups["type"]?.value
                            ?.let(TypeDescriptor.Factory::lookupOrNull)
                            ?: TypeDescriptor.Any)
                            .copy(description = mr.groups["desc"]?.value)
                    } ?: TypeDescriptor.Any.copy(description = desc)
                }
            } else null

            return Method(
                name = method.name,
                location = method.location,
                description = description.joinToString("\n")
                    .trim()
                    .takeIf(String::isNotBlank),
                parameters = argsList,
                annotations = method.annotations,
                throws = raises.filter(String::isNotBlank)
                    .map {
                        // Splits at the first colon: "ValueError: if x < 0" gives ValueError and
                        // "if x < 0"; a line with no colon uses the whole line for both.
                        Method.ThrowsDetail(
                            it.substringBefore(':').trim(),
                            it.substringAfter(':').trim(),
                        )
                    },
                returnType = returnType
            )
        }
    };

    /**
     * Returns a new Method built from the parsed docstring, or the same instance when there is
     * nothing to parse.
     */
    abstract fun updateMethod(method: CompletionDescriptor.Method): CompletionDescriptor.Method
}
