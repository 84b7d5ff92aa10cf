/*
 * Supplies Python code-completion suggestions for a Swing text editor by merging the keyword
 * completions of `DefaultCompletionProvider` with descriptors kept in the name-keyed `locals` map.
 * That map is filled from builtins, the script indexer's cache and optional package hints, and it
 * is kept current by index-update callbacks and by the `hints` setter. On each request, the text
 * before the caret on the current line is trimmed to its trailing run of valid characters and
 * split into identifier tokens. Those tokens are walked through type descriptors to pick the
 * members to offer, and `getCompletions` sorts the resulting completions by deprecation, kind,
 * descriptor class, relevance and text.
 */
package com.garvozo.ignition.designer.gui.tools.autocomplete

import com.garvozo.ignition.common.script.PackageTreeNode
import com.garvozo.ignition.common.script.typing.CompletionDescriptor
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Attribute
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Item
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Kind
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Method
import com.garvozo.ignition.common.script.typing.CompletionDescriptor.Parameter
import com.garvozo.ignition.common.script.typing.TypeDescriptor
import com.garvozo.ignition.common.script.typing.TypeSupplier
import com.garvozo.ignition.common.util.Comparators
import com.garvozo.ignition.designer.gui.tools.ScriptIndexListener
import com.garvozo.ignition.designer.gui.tools.ScriptIndexUpdate
import com.garvozo.ignition.designer.gui.tools.ScriptIndexer
import java.awt.Point
import javax.swing.text.Document
import javax.swing.text.Element
import javax.swing.text.JTextComponent
import kotlin.comparisons.nullsLast
import org.fife.ui.autocomplete.Completion
import org.fife.ui.autocomplete.DefaultCompletionProvider

/**
 * The keyword array goes to the base provider, which serves the plain-word completions. The
 * `locals` map may be supplied by the caller, and this class mutates it in place.
 */
class PythonCompletionProvider(
    private val locals: MutableMap<String, CompletionDescriptor> = mutableMapOf()
) : DefaultCompletionProvider(
    arrayOf(
        "assert", "break", "class", "continue", "elif", "else", "except", "finally", "from",
        "global", "import", "lambda", "pass", "raise", "return", "while", "with", "yield"
    )
), ScriptIndexListener {

    /**
     * Replacing the hints first deletes every name the old hints contributed, then adds the new
     * ones, so a name present in both ends up with the new descriptor.
     */
    var hints: PackageTreeNode? = null
        set(value) {
            field?.let { oldHints ->
                oldHints.attributes()?.forEach { locals.remove(it.name) }
                oldHints.methods()?.forEach { locals.remove(it.name) }
                oldHints.children()?.keys?.forEach { locals.remove(it) }
            }
            // Add new completions and help for objects
            value?.attributes()?.forEach { locals[it.name] = it }
            value?.methods()?.forEach { locals[it.name] = it }
            // Each child package node becomes a module `Attribute` keyed by its map key, which is
            // also passed in as its location.
            value?.children()?.forEach { (key, node) ->
                locals[key] = node.toAttributeDescriptor(key)
            }
            // The field is assigned last so that `field` still refers to the old hints during the
            // removal step above.
            field = value
        }

    companion object {
        private val TOKEN_PATTERN = """[a-zA-Z_]\w*""".toRegex()

        /**
         * `false` sorts before `true`, so descriptors without a deprecation come first.
         */
        private val byDeprecation: Comparator<CompletionDescriptor> = Comparator { i, j ->
            (i.deprecation != null).compareTo(j.deprecation != null)
        }

        /**
         * Ties on deprecation fall back to kind, compared in reverse by swapping `j` and `i`.
         */
        private val byKind: Comparator<CompletionDescriptor> = Comparator { i, j ->
            val c = byDeprecation.compare(i, j)

            if (c != 0) {
                c
            } else {
                // Compare based on kind of completion
                j.kind.compareTo(i.kind)
            }
        }

        /**
         * Gives the final tie-breaker an order between descriptor classes: `Item`, then `Method`,
         * then `Attribute`, then `Parameter`.
         */
        private val CompletionDescriptor.rank: Int
            get() = when (this) {
                is Item -> 0
                is Method -> 1
                is Attribute -> 2
                is Parameter -> 3
            }

        /**
         * `nullsLast` puts completions with no descriptor after all others, for example the base
         * provider's keywords.
         */
        private val DESCRIPTOR_COMPARATOR: Comparator<CompletionDescriptor?> = nullsLast(
            Comparator { i, j ->
                val c = byKind.compare(i, j)

                if (c != 0) {
                    c
                } else {
                    i.rank.compareTo(j.rank)
                }
            }
        )

        /**
         * Names starting with "_" sort after the rest; within each group the order comes from the
         * alpha-numeric comparator.
         */
        private val TEXT_COMPARATOR: Comparator<String> = Comparator<String> { i, j ->
            (i.startsWith("_")).compareTo(j.startsWith("_"))
        }.thenBy(Comparators.alphaNumeric(false)) { it }

        private val byDescriptor = Comparator<Completion> { i, j ->
            val iDescriptor = (i as? PythonCompletion<*>)?.descriptor
            val jDescriptor = (j as? PythonCompletion<*>)?.descriptor

            DESCRIPTOR_COMPARATOR.compare(iDescriptor, jDescriptor)
        }

        /**
         * Ties on descriptor fall back to the completion's relevance, in ascending order.
         */
        private val byRelevance = Comparator<Completion> { i, j ->
            val c = byDescriptor.compare(i, j)

            if (c != 0) {
                c
            } else {
                i.relevance.compareTo(j.relevance)
            }
        }

        /**
         * The final tie-breaker compares only the text after the last dot, so "sys.path" is
         * ordered as "path".
         */
        private val COMPLETION_COMPARATOR: Comparator<Completion> = Comparator<Completion> { i, j ->
            val c = byRelevance.compare(i, j)

            if (c != 0) {
                c
            } else {
                // Sort by completion text
                TEXT_COMPARATOR.compare(
                    i.replacementText.substringAfterLast('.'),
                    j.replacementText.substringAfterLast('.')
                )
            }
        }
    }

    /**
     * Completion pops up automatically after a '.', and parameterized completions are written as
     * "(a, b)".
     */
    init {
        setAutoActivationRules(false, ".")
        setParameterizedCompletionParams('(', ", ", ')')
        locals.putAll(TypeDescriptor.Builtins.associateBy { it.name })
        // The indexer cache is added after the builtins, so an indexed entry replaces a builtin
        // that has the same name. Registering makes the indexer call `indexUpdated` later.
        locals.putAll(ScriptIndexer.cache)
        ScriptIndexer.register(this)

        listCellRenderer = CompletionListRenderer()
    }

    override fun indexUpdated(index: ScriptIndexUpdate) {
        // Stale keys are removed before the new cache is merged, so a key present in both keeps
        // its fresh value.
        index.oldKeys.forEach(locals::remove)
        locals += index.cache
    }

    override fun isValidChar(ch: Char): Boolean {
        // Accepting '.' lets `getTextUpTo` keep whole dotted chains such as "sys.pa".
        return ch == '.' || super.isValidChar(ch)
    }

    /**
     * Unlike `init`, the hints are applied before the builtins and the cache here, so on a name
     * clash those two win.
     */
    fun resetCompletions() {
        locals.clear()
        hints = hints // re-applies the current hints to the cleared locals
        locals.putAll(TypeDescriptor.Builtins.associateBy { it.name })
        locals.putAll(ScriptIndexer.cache)
    }

    private fun CompletionDescriptor.getCompletableType(): TypeDescriptor? {
        return when (this) {
            is Method -> returnType
            else -> type
        }
    }

    internal fun autoComplete(inputText: String): List<Completion> {
        // The lazy delegate builds the full list only for the branches that return it.
        val allCompletions by lazy { locals.values.map { it.toCompletion("") } }

        when {
            inputText.isEmpty() -> return allCompletions
            inputText.startsWith(".") -> return emptyList()

            else -> {
                // The text "sys.pa" gives the tokens "sys" and "pa" and takes the nested path,
                // while "sys." gives one token and takes the top-level path. Text with no token,
                // such as digits only, yields every local.
                val matches = TOKEN_PATTERN.findAll(inputText).toList()
                return when (matches.size) {
                    0 -> allCompletions

                    1 -> getTopLevelCompletions(matches, inputText)

                    else -> getDeeplyNestedCompletions(matches, inputText)
                }
            }
        }
    }

    // Handle the basic case, if matches.size == 1 aka e.g. "sys" or "sys."
    private fun getTopLevelCompletions(matches: List<MatchResult>, inputText: String): List<PythonCompletion<*>> {
        val match = matches.single()

        // For "sys." the members of the type of `locals["sys"]` are offered, each prefixed "sys.".
        if (inputText.endsWith('.')) {
            return locals[match.value] // Check if we have an object
                ?.type                 // Pull it's type information
                ?.autoCompletables     // Return the members we can auto complete
                ?.map { it.toCompletion(match.value) }
                ?: emptyList()                 // Otherwise return nothing
        } else {
            val descriptors = locals.values.filter {
                it.name.startsWith(match.value)
            }

            // Only a unique prefix match gets special handling; zero or several matches are listed
            // as they are.
            return when (val singleMatch = descriptors.singleOrNull()) {
                null -> descriptors.map { it.toCompletion("") }

                // If we get matches, find the single match and generate type/method help information
                else -> if (singleMatch.name == match.value) {
                    // When the token ends the input and exactly names a method, the method itself
                    // is offered so its parameters can be shown. A unique exact non-method match
                    // instead offers its type's members under its name.
                    if (singleMatch is Method && match.range.last == inputText.lastIndex) {
                        listOf(singleMatch.toCompletion(""))
                    } else {
                        singleMatch.type
                            ?.autoCompletables
                            ?.map { it.toCompletion(singleMatch.name) }
                            ?: emptyList()
                    }
                } else {
                    descriptors.map { it.toCompletion("") }
                }
            }
        }
    }

    // Handle multilevel (deeply nested) tokens such as "sys.modules[. | __name__ ]"
    private fun getDeeplyNestedCompletions(matches: List<MatchResult>, inputText: String): List<PythonCompletion<*>> {
        // For a method, the walk continues from its return type, so a call result can be completed
        // further.
        var type: TypeDescriptor? = locals[matches.first().value]?.getCompletableType()

        var lastVisited: MatchResult = matches.first()

        // The walk covers only the middle tokens. For "a.b.c.d" it visits "b" and "c", leaving
        // `lastVisited` at "c" and the last token "d"; with two tokens it visits none. A name that
        // is not found makes `type` null, and it stays null.
        matches.subList(1, matches.lastIndex).forEach { result ->
            lastVisited = result
            if (type != null) {
                val completableDescriptor = type?.autoCompletables?.firstOrNull { it.name == result.value }
                type = completableDescriptor?.getCompletableType()
            }
        }

        if (type == null) {
            return emptyList()
        }

        // At this point the current `type` represents the data we should display completions for.
        val lastIdentifier = matches.last()

        // For "a.b.c.d" this is "a.b.c"; for "sys.pa" it is "sys".
        val alreadyEnteredText = inputText.substring(0, lastVisited.range.last + 1)

        val filteredList = type!!
            .members
            .filter { it.name.startsWith(lastIdentifier.value) }

        // With "a.b." the last token is "b". An exact match is used if it is unique, otherwise the
        // single exact-name `Attribute`; in either case its type's members are offered under the
        // prefix "a.b".
        if (inputText.endsWith('.')) {
            val completableDescriptor = filteredList
                .filter { it.name == lastIdentifier.value }
                .let { completions -> completions.singleOrNull() ?: completions.filterIsInstance<Attribute>().singleOrNull() }

            return completableDescriptor?.type      // Check if we have an object
                ?.autoCompletables                  // Pull it's type information
                ?.map { cd ->                      // Then return the members we can auto complete
                    cd.toCompletion("$alreadyEnteredText.${lastIdentifier.value}")
                }
                ?: emptyList()                      // Otherwise return nothing
        } else {
            return when (val singleMatch = filteredList.singleOrNull()) {
                null -> filteredList.map { it.toCompletion(alreadyEnteredText) }

                // If we get matches, find the single match and generate type/method help information
                else -> {
                    if (singleMatch.name == lastIdentifier.value) {
                        if (singleMatch is Method) {
                            listOf(singleMatch.toCompletion(alreadyEnteredText))
                        } else {
                            // An exactly named class definition is turned into a `Method` built
                            // from its `__init__`, so a constructor call gets parameter help.
                            // `drop(1)` leaves out the first parameter, which is the instance
                            // parameter in Python. If no `__init__` exists, the class's own
                            // description and an empty parameter list are used.
                            if (singleMatch is Attribute && singleMatch.kind == Kind.CLASS_DEFINITION) {
                                val type = singleMatch.type
                                val init = type?.methods?.firstOrNull { it.name == "__init__" }

                                with(singleMatch) {
                                    listOf(
                                        Method(
                                            name = name,
                                            location = location,
                                            description = init?.description ?: description,
                                            kind = Kind.CLASS_DEFINITION,
                                            parameters = init?.parameters?.drop(1) ?: emptyList(),
                                            returnType = TypeSupplier { TypeDescriptor(singleMatch.name) }
                                        ).toCompletion(alreadyEnteredText)
                                    )
                                }
                            } else {
                                filteredList.map { it.toCompletion(alreadyEnteredText) }
                            }
                        }
                    } else {
                        filteredList.map { it.toCompletion(alreadyEnteredText) }
                    }
                }
            }
        }
    }

    /**
     * Passes a non-empty string through the transform and returns an empty one unchanged, so ""
     * stays "" and "sys" becomes "sys.".
     */
    private inline fun String.ifNotEmpty(defaultValue: (String) -> String) = if (isNotEmpty()) defaultValue(this) else this

    /**
     * `Attribute` and `Method` completions receive the dotted prefix, `Item` receives the raw
     * prefix, and `Parameter` receives none.
     */
    private fun CompletionDescriptor.toCompletion(alreadyEnteredText: String): PythonCompletion<*> {
        return when (this) {
            is Attribute -> AttributeCompletion(this@PythonCompletionProvider, alreadyEnteredText.ifNotEmpty { "$it." }, this)
            is Method -> MethodCompletion(this@PythonCompletionProvider, alreadyEnteredText.ifNotEmpty { "$it." }, this)
            is Item -> ItemCompletion(this@PythonCompletionProvider, alreadyEnteredText, this@toCompletion)
            is Parameter -> ParameterCompletion(this@PythonCompletionProvider, this@toCompletion)
        }
    }

    override fun getCompletionsImpl(comp: JTextComponent): MutableList<Completion> {
        val baseCompletions = super.getCompletionsImpl(comp)

        val inputText = comp.getTextUpTo(comp.caretPosition)
        val localHints = autoComplete(inputText)

        // The list is presized to hold the keyword completions followed by the local completions.
        return ArrayList<Completion>(baseCompletions.size + localHints.size).apply {
            addAll(baseCompletions)
            addAll(localHints)
        }
    }

    override fun getCompletions(comp: JTextComponent): List<Completion> {
        // Sorting happens only here; `getCompletionsImpl` and `getCompletionsAt` return their
        // lists unsorted.
        return getCompletionsImpl(comp).apply { sortWith(COMPLETION_COMPARATOR) }
    }

    override fun getCompletionsAt(textComponent: JTextComponent, point: Point): List<Completion> {
        val offset = textComponent.viewToModel2D(point)

        // A point outside the document text yields no tooltip.
        if (offset < 0 || offset >= textComponent.document.length) {
            return emptyList()
        }

        val textToTooltip = textComponent.getTextUpTo(offset)

        // Text of five characters or fewer yields no tooltip completions.
        return if (textToTooltip.length > 5) autoComplete(textToTooltip) else emptyList()
    }

    private fun JTextComponent.getTextUpTo(dot: Int): String {
        val doc: Document = document
        val root: Element = doc.defaultRootElement
        // The root element's children are the lines of the document, so this is the offset where
        // the caret's line starts.
        val startOfLine = root.getElement(root.getElementIndex(dot)).startOffset

        // On the line "x = sys.pa" with the caret at the end, this returns "sys.pa", assuming the
        // space is not a valid character.
        return doc.getText(startOfLine, dot - startOfLine).takeLastWhile(::isValidChar)
    }

    /**
     * A null location falls back to "Ignition", which is also used in the description and as the
     * type name.
     */
    private fun PackageTreeNode.toAttributeDescriptor(location: String?): Attribute {
        val displayLocation = location ?: "Ignition"

        return Attribute(
            name = name(),
            location = displayLocation,
            description = "$displayLocation scripting functions",
            kind = Kind.MODULE,
            type = TypeSupplier {
                // The type is built inside the supplier, so nested child nodes are converted,
                // recursively with this location, only when the supplier runs.
                TypeDescriptor(
                name = displayLocation,
                attributes = buildSet {
                    addAll(attributes())
                    addAll(children().values.map { child ->
                        child.toAttributeDescriptor(displayLocation)
                    })
                },
                methods = methods().toSet()
            ) }
        )
    }

    /**
     * Adds the descriptor or replaces any existing entry with the same name.
     */
    fun addVariable(descriptor: CompletionDescriptor) {
        locals[descriptor.name] = descriptor
    }

    fun removeVariable(name: String) {
        locals.remove(name)
    }
}
