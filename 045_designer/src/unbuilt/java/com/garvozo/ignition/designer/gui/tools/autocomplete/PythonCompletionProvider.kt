/*
 * Supplies Python-style code completion to an RSyntaxTextArea editor by merging the base
 * provider's keyword completions with completions built from the `locals` map of named
 * descriptors. The text before the caret, taken back to the first character that `isValidChar`
 * rejects, is split into identifier tokens. The first token is looked up in `locals`, each middle
 * token is resolved through the current type's completables, and the last token is prefix-matched
 * against the resolved type's members. Script hints are arranged into a package tree per top-level
 * key, and each tree is stored in `locals` as a module attribute.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.hints.ScriptFunctionHint
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import java.awt.Point
import javax.swing.text.Document
import javax.swing.text.JTextComponent
import org.fife.ui.autocomplete.Completion
import org.fife.ui.autocomplete.DefaultCompletionProvider
import org.fife.ui.autocomplete.SortByRelevanceComparator

/**
 * `locals` is keyed by descriptor name, so builtins, script-hint roots and variables that share a
 * name replace one another, and the last one written wins.
 */
class PythonCompletionProvider @JvmOverloads constructor(
    internal val locals: MutableMap<String, CompletionDescriptor> = mutableMapOf()
) : DefaultCompletionProvider(
    arrayOf(
        "assert",
        "break",
        "class",
        "continue",
        "elif",
        "else",
        "except",
        "finally",
        "from",
        "global",
        "import",
        "lambda",
        "pass",
        "raise",
        "return",
        "while",
        "with",
        "yield",
    )
) {
    private val completionComparator = SortByRelevanceComparator()

    init {
        // Letters never trigger the popup automatically; only a typed '.' does.
        setAutoActivationRules(false, ".")
        setParameterizedCompletionParams('(', ", ", ')')
        addBuiltins()
        listCellRenderer = CompletionListRenderer()
    }

    /**
     * Accepting dots, quotes and brackets lets `getTextUpTo` capture whole expressions such as
     * `a.b['c']` instead of stopping at the punctuation.
     */
    override fun isValidChar(ch: Char): Boolean {
        return ch == '.' || ch == '\'' || ch == '"' || ch == '[' || ch == ']' || super.isValidChar(ch)
    }

    /**
     * Runs from `init`, so builtins come first and can later be overwritten by hints or variables
     * with the same name.
     */
    fun addBuiltins() {
        for (builtin in TypeDescriptor.Builtins) {
            locals[builtin.name] = builtin
        }
    }

    /**
     * A null list counts as empty, and the merged result is ordered by relevance.
     */
    private fun sortedList(first: List<Completion>?, second: List<Completion>?): List<Completion> {
        val ret = ArrayList<Completion>((first?.size ?: 0) + (second?.size ?: 0))
        first?.let { ret.addAll(it) }
        second?.let { ret.addAll(it) }
        ret.sortWith(completionComparator)
        return ret
    }

    /**
     * For a method, what follows a dot is its return type, not its own type; a null result ends
     * the chain of lookups.
     */
    private fun getCompletableType(descriptor: CompletionDescriptor): TypeDescriptor? =
        if (descriptor is CompletionDescriptor.Method) descriptor.returnType else descriptor.type

    /**
     * Gets completions based on existing content, or if no content, all available completions
     */
    internal fun autoComplete(inputText: String): List<Completion> {
        // Built lazily, so the full list is made only when the input is empty or contains no
        // identifier tokens.
        val allCompletions by lazy {
            locals.values.map { descriptor -> toCompletion(descriptor, "") }
        }

        if (inputText.isEmpty()) return allCompletions

        // Tokens are letter-led runs of word characters, so dots, quotes and brackets only
        // separate them; for example, "system.tag.re" yields three tokens.
        val matches = TOKEN_PATTERN.findAll(inputText).toList()
        return when (matches.size) {
            0 -> allCompletions
            1 -> {
                val first = matches.first()
                val descriptors = locals.values.filter { it.name.startsWith(first.value) }
                val loneMatch = descriptors.singleOrNull()
                // Taken only when exactly one local starts with the token and its name equals the
                // token; otherwise every prefix match is listed without a prefix.
                if (loneMatch?.name == first.value) {
                    // A method token that ends the input is offered as the method itself, while a
                    // following '.' or '(' means the caller wants the members of its type.
                    if (loneMatch is CompletionDescriptor.Method && first.range.last == inputText.length - 1) {
                        return listOf(toCompletion(loneMatch, ""))
                    }
                    loneMatch.type?.autoCompletables?.map {
                        toCompletion(it, descriptors.first().name)
                    } ?: emptyList()
                } else {
                    descriptors.map { toCompletion(it, "") }
                }
            }
            else -> {
                var lastVisited: MatchResult
                val first = matches.first()
                // The first token must be an exact key in `locals`, and an unknown root gives no
                // completions.
                var type: TypeDescriptor = locals[first.value]?.let(::getCompletableType) ?: return emptyList()
                lastVisited = first
                // Every token between the first and the last must match a completable exactly, and
                // `lastVisited` tracks the last one resolved. For "system.tag.re", the walk
                // resolves "tag" and the prefix becomes "system.tag".
                for (token in matches.subList(fromIndex = 1, toIndex = matches.size - 1)) {
                    lastVisited = token
                    type = type.autoCompletables.find { it.name == token.value }?.let(::getCompletableType) ?: return emptyList()
                }
                val last = matches.last()
                var alreadyEnteredText = inputText.substring(startIndex = 0, lastVisited.range.last + 1)

                val matching = mutableListOf<CompletionDescriptor>()

                // Here the last token is matched against `members`, not against
                // `autocompletables`. An exact name returns at once; otherwise prefix matches are
                // collected.
                for (descriptor in type.members) {
                    if (descriptor.name == last.value) {
                        return if (descriptor is CompletionDescriptor.Method && last.range.last == inputText.length - 1) {
                            listOf(toCompletion(descriptor, alreadyEnteredText))
                        } else {
                            // For an exact non-method match, such as "system.tag." where "tag" is
                            // the last token, the prefix is extended through that token and the
                            // members of its type are listed.
                            alreadyEnteredText = inputText.substring(startIndex = 0, last.range.last + 1)
                            descriptor.type?.autoCompletables?.map {
                                toCompletion(it, alreadyEnteredText)
                            } ?: emptyList()
                        }
                    } else if (descriptor.name.startsWith(last.value)) matching.add(descriptor)
                }

                matching.map { toCompletion(it, alreadyEnteredText) }
            }
        }
    }

    /**
     * An empty prefix stays empty, so top-level completions get no leading dot.
     */
    private inline fun String.ifNotEmpty(defaultValue: (String) -> String): String {
        return if (isNotEmpty()) defaultValue(this) else this
    }

    /**
     * Converts a completion descriptor to a completion object which is consumable by RSyntaxTextArea
     */
    private fun toCompletion(descriptor: CompletionDescriptor, alreadyEnteredText: String): PythonCompletion<*> {
        // Attributes and methods are joined to the prefix with a dot, items receive the prefix
        // unchanged, and parameters get no prefix.
        return when (descriptor) {
            is CompletionDescriptor.Attribute -> AttributeCompletion(
                this,
                alreadyEnteredText.ifNotEmpty { it + "." },
                descriptor
            )
            is CompletionDescriptor.Method -> MethodCompletion(
                this,
                alreadyEnteredText.ifNotEmpty { it + "." },
                descriptor
            )
            is CompletionDescriptor.Item -> ItemCompletion(this, alreadyEnteredText, descriptor)
            is CompletionDescriptor.Parameter -> ParameterCompletion(
                this,
                descriptor
            )
        }
    }

    override fun getCompletionsImpl(comp: JTextComponent): List<Completion?> {
        val baseCompletions = super.getCompletionsImpl(comp)

        // Only text on the caret's line counts, and only as far back as the first character that
        // `isValidChar` rejects.
        val inputText = getTextUpTo(comp, comp.caretPosition)

        val localHints = autoComplete(inputText)

        return sortedList(baseCompletions, localHints)
    }

    override fun getCompletionsAt(textComponent: JTextComponent, point: Point): List<Completion> {
        val offset = textComponent.viewToModel2D(point)
        // An offset at or past the document end, or one that cannot be mapped, gives no
        // completions.
        if (offset < 0 || offset >= textComponent.document.length) return emptyList()
        return autoComplete(getTextUpTo(textComponent, offset))
    }

    private fun getTextUpTo(textComponent: JTextComponent, dot: Int): String {
        // get the text from the beginning of the line to the given offset
        val doc: Document = textComponent.document
        val map = doc.defaultRootElement
        val curLine = map.getElementIndex(dot)
        val lineStart = map.getElement(curLine).startOffset
        // Only the current line is read. For a line `x = system.tag` with the caret at its end,
        // the backward scan stops at the space and returns "system.tag".
        val len = dot - lineStart
        val line = doc.getText(lineStart, len)

        var i = line.length - 1
        while (0 <= i) {
            if (!isValidChar(line[i])) {
                return line.substring(i + 1, line.length)
            }
            i--
        }
        return line
    }

    /**
     * For each key, hints are placed in a tree by the dotted segments of their autocomplete text.
     * With key "system", the text "system.tag.readBlocking" goes under package "tag" as the node
     * "readBlocking".
     */
    fun addScriptHints(hints: Map<String, List<ScriptFunctionHint>>) {
        hints.forEach { (key, value) ->
            val root = PackageNode(key)

            value.forEach { hint ->
                val category = hint.getCategory()

                var pack = root
                for (string in category) {
                    // Returns the existing node when one is present, so hints that share a
                    // category path share one package.
                    pack = pack.getOrPut(string) { PackageNode(string) } as PackageNode
                }
                val abbrev = hint.autocompleteText
                pack.put(abbrev, HintNode(abbrev.substringAfterLast('.'), hint))
            }
            // Replaces any existing local with this key, including a builtin.
            locals[key] = root.toAttributeDescriptor(null)
        }
    }

    fun addVariable(descriptor: CompletionDescriptor) {
        locals[descriptor.name] = descriptor
    }

    private sealed interface TreeNode {
        val name: String
    }

    /**
     * Delegating the map interface to `children` lets `values` and `getOrPut` operate directly on
     * the child nodes.
     */
    private data class PackageNode(
        override val name: String,
        val children: MutableMap<String, TreeNode> = mutableMapOf()
    ) : TreeNode, MutableMap<String, TreeNode> by children {
        fun toAttributeDescriptor(path: String?): CompletionDescriptor.Attribute {
            // The root, which has a null path, uses "Ignition" for both its location and its
            // qualified path, while nested packages append their own name to the parent's path.
            val qualifiedPath = if (path != null) "$path.$name" else "Ignition"
            return CompletionDescriptor.Attribute(name, path ?: "Ignition", "$qualifiedPath scripting functions", CompletionDescriptor.Kind.MODULE) {
                // The lambda rebuilds child attributes and methods from the current tree each time
                // it runs.
                val builder = TypeDescriptor.Builder(qualifiedPath)
                builder.setAttributes(
                    values.filterIsInstance<PackageNode>()
                        .mapTo(mutableSetOf()) { it.toAttributeDescriptor(builder.name) }
                )
                builder.setMethods(
                    values.filterIsInstance<HintNode>()
                        .mapTo(mutableSetOf()) { toMethodDescriptor(it.hint, builder.name) }
                )
                builder.build()
            }
        }
    }

    private data class HintNode(
        override val name: String,
        val hint: ScriptFunctionHint
    ) : TreeNode

    companion object {
        private val TOKEN_PATTERN = Regex("[a-zA-Z]\\w*")

        /**
         * Drops the first and last dotted segments. For "system.tag.readBlocking", the first
         * separator is 7 and the last is 10, so the substring is "tag" and the result is ["tag"].
         */
        private fun ScriptFunctionHint.getCategory(): List<String> {
            val autocompleteText = autocompleteText
            val firstSeparator = autocompleteText.indexOf('.') + 1
            val secondSeparator = autocompleteText.lastIndexOf('.').coerceAtLeast(firstSeparator)
            return autocompleteText.substring(firstSeparator, secondSeparator).split('.')
        }

        private fun toMethodDescriptor(hint: ScriptFunctionHint, location: String): CompletionDescriptor.Method {
            val name = hint.autocompleteText.substringAfterLast('.')

            val methodDescription = StringBuilder().run {
                append(hint.methodDescription)
                append("<br><p><b>Returns:</b></p>")
                append("<ul><li>")
                // A null or empty return description is shown as "None".
                append(hint.returnValueDescription?.takeIf(String::isNotEmpty) ?: "None")
                append("</li></ul>")
                toString()
            }

            val parameters = hint.parameterDescriptions.map { (param, desc) ->
                val parts = param.split(' ', limit = 2)
                val type: String?
                val name: String
                if (parts.size == 2) {
                    type = parts[0]
                    name = parts[1]
                } else {
                    type = null
                    name = param
                }

                // A parameter judged optional from its description gets "None" as its default
                // value.
                val defaultValue = if (isOptionalParameter(desc)) {
                    "None"
                } else null

                CompletionDescriptor.Parameter(name, hint.autocompleteText, defaultValue, desc, TypeDescriptor.Factory.deferred(type?.let(::TypeDescriptor)))
            }

            return CompletionDescriptor.Method(name, location, methodDescription, parameters = parameters)
        }

        /**
         * Guesses from the description text whether a script parameter is optional.
         */
        private fun isOptionalParameter(description: String): Boolean {
            // Any of the three words in the description, in any letter case, marks the parameter
            // as optional.
            return description.contains("optional", ignoreCase = true) ||
                    description.contains("deprecated", ignoreCase = true) ||
                    description.contains("default", ignoreCase = true)
        }
    }
}
