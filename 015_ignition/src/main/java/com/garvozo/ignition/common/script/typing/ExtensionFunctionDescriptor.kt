/*
 * Models a named function with an ordered parameter list and turns it into a `def` header that is
 * placed before a user's script body. The Builder gathers the name, docs and parameters, and can
 * put a self parameter first. The static helpers work on the stored text: they strip the header,
 * and a qualifying doc string, back off; mark the first line with a warning comment; or indent
 * every line with a tab.
 */
package com.garvozo.ignition.common.script.typing

import com.garvozo.ignition.common.BundleUtil

import org.apache.commons.lang3.StringUtils

/**
 * Describes the structure of a Extension Function
 *
 * @property documentationLink An optional link that contains documentation for this extension function.
 * @property params A list of parameters for this extension function.
 */
data class ExtensionFunctionDescriptor @JvmOverloads constructor(
  val name: String,
  val description: String? = null,
  val documentationLink: String? = null,
  val params: List<CompletionDescriptor.Parameter> = emptyList(),
) {

  /**
   * Names are joined with ", ", so params self and event give "def name(self, event):\n", and no
   * params give "def name():\n".
   */
  fun buildDef(): String {
    val builtParams = params.joinToString { it.name }
    return "def $name($builtParams):\n"
  }

  /**
   * The header already ends in a newline, so the script starts on the next line; no indentation is
   * added here.
   */
  fun buildMethod(userScript: String) = buildString {
    append(buildDef())
    append(userScript)
  }

  /**
   * Both fields are replaced, so passing null clears one; name and params carry over unchanged.
   */
  fun withDocumentation(
    description: String?,
    documentationLink: String?,
  ): ExtensionFunctionDescriptor {
    return copy(
      description = description,
      documentationLink = documentationLink,
    )
  }

  fun toBuilder(): Builder {
    return Builder(this)
  }

  class Builder private constructor(
    private val functionName: String,
    private var description: String?,
    private var documentationLink: String?,
    private var params: MutableList<CompletionDescriptor.Parameter>,
  ) {

    constructor(functionName: String) : this(functionName, null, null, mutableListOf())
    /**
     * Copies the params into a new list so that builder edits leave the existing descriptor
     * untouched.
     */
    constructor(existing: ExtensionFunctionDescriptor) : this(
      existing.name,
      existing.description,
      existing.documentationLink,
      existing.params.toMutableList(),
    )

    fun description(desc: String?) = also { description = desc }
    fun documentation(url: String) = also { documentationLink = url }
    fun param(param: CompletionDescriptor.Parameter) = also { params.add(param) }

    /**
     * The new parameter's location is always the builder's function name.
     */
    @JvmOverloads
    fun param(name: String, description: String? = null, type: TypeDescriptor? = null) = param(
      CompletionDescriptor.Parameter(
        name,
        location = functionName,
        description = description,
        type = TypeDescriptor.deferred(type),
      )
    )

    /**
     * Inserts at index 0, so self comes first whenever it is called; a second call adds a second
     * self.
     */
    @JvmOverloads
    fun addSelf(
      description: String? = BundleUtil.i18n("CodeEditor.SelfDesc"),
      type: TypeDescriptor? = null,
    ): Builder {
      params.add(
        0,
        CompletionDescriptor.Parameter(
          name = "self",
          location = functionName,
          description = description,
          type = TypeDescriptor.deferred(type),
        ),
      )

      return this
    }

    /**
     * The builder's own list is handed over, so the descriptor and the builder share it.
     */
    fun build() = ExtensionFunctionDescriptor(
      functionName,
      description,
      documentationLink,
      params,
    )
  }

  companion object {
    @JvmStatic
    fun extractUserScript(code: String, methodName: String): String {
      // This is a prefix match, so a method "foo" also matches "def foobar"; any other code is
      // returned as is.
      return if (code.startsWith("def $methodName")) {
        val firstLineBreak = code.indexOf('\n')
        // A doc string counts only when the second line starts with a tab and triple quotes; the
        // index is then that of the second triple quote, the closing one, and -1 becomes null.
        val docCommentStartIdx = if (code.indexOf("\n\t\"\"\"") == firstLineBreak) {
          StringUtils.ordinalIndexOf(code, "\"\"\"", 2)
        } else {
          -1
        }.takeIf { it != -1 }

        // Worked case: "def f(a):\n\t\"\"\"\n\tArguments:\n\t\"\"\"\n\tbody" yields "\tbody",
        // since the newline after the closing quotes is also dropped.
        if (docCommentStartIdx != null && code.substring(firstLineBreak, docCommentStartIdx).contains("Arguments:")) {
          val substring = code.substring(docCommentStartIdx + "\"\"\"".length)
          val printCount = if (substring.startsWith('\n')) {
            1
          } else {
            0
          }

          // skip the closing quotes and the line break right after them, if there is one
          try {
            code.substring(docCommentStartIdx + "\"\"\"".length + printCount)
          } catch (e: Exception) {
            // On any exception the result is the same as when there is no doc string: only the
            // first line is dropped.
            e.printStackTrace()
            code.substringAfter('\n')
          }
        } else {
          // With no newline at all, substringAfter returns the whole code unchanged.
          code.substringAfter('\n')
        }
      } else {
        code
      }
    }

    @JvmStatic
    fun addBackwardsCompatibilityWarning(code: String): String {
      // The code must contain a line break; with none, indexOf gives -1 and the substring call
      // throws.
      val firstLineBreak = code.indexOf('\n')
      val firstLine = code.substring(0, firstLineBreak)
      // The rest keeps its leading newline, so the warning ends up at the end of the first line.
      val rest = code.substring(firstLineBreak)
      return buildString {
        append(firstLine)
        append(" # WARNING: This resource was generated in a newer version of Ignition. ")
        append("For the best editing experience, recreate it in the current version.")
        append(rest)
      }
    }

    @JvmStatic
    fun prependIndent(userScript: String): String {
      // Kotlin's prependIndent puts a tab before each non-blank line and handles blank lines
      // separately.
      return userScript.prependIndent("\t")
    }
  }
}
