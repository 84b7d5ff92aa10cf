// Stand-in for com.jidesoft.editor.language.LanguageSpecManager (JIDE Code Editor, commercial, no registry serves it): the languages the code editor knows.
package com.jidesoft.editor.language;

import org.fife.ui.rsyntaxtextarea.SyntaxConstants;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The known languages by name (case does not matter), colored with RSyntaxTextArea's syntax
 * styles; more may be registered.
 */
public class LanguageSpecManager {

    private static final LanguageSpecManager INSTANCE = new LanguageSpecManager();

    private final Map<String, LanguageSpec> specs = new LinkedHashMap<>();

    private LanguageSpecManager() {
        register(new LanguageSpec("XML", "xml,xsd,xsl,svg", SyntaxConstants.SYNTAX_STYLE_XML, "<!-- -->", ""));
        register(new LanguageSpec("HTML", "html,htm", SyntaxConstants.SYNTAX_STYLE_HTML, "<!-- -->", ""));
        register(new LanguageSpec("SQL", "sql", SyntaxConstants.SYNTAX_STYLE_SQL, "/* */", "--"));
        register(new LanguageSpec("TSQL", "sql", SyntaxConstants.SYNTAX_STYLE_SQL, "/* */", "--"));
        register(new LanguageSpec("Python", "py", SyntaxConstants.SYNTAX_STYLE_PYTHON, "", "#"));
        register(new LanguageSpec("Java", "java", SyntaxConstants.SYNTAX_STYLE_JAVA, "/* */", "//"));
        register(new LanguageSpec("JavaScript", "js", SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT, "/* */", "//"));
        register(new LanguageSpec("JSON", "json", SyntaxConstants.SYNTAX_STYLE_JSON, "", ""));
        register(new LanguageSpec("CSS", "css", SyntaxConstants.SYNTAX_STYLE_CSS, "/* */", ""));
        register(new LanguageSpec("Properties", "properties", SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE, "", "#"));
    }

    public static LanguageSpecManager getInstance() {
        return INSTANCE;
    }

    public void register(LanguageSpec spec) {
        specs.put(spec.getName().toLowerCase(), spec);
    }

    /**
     * @return the language of that name, or null
     */
    public LanguageSpec getLanguageSpec(String name) {
        return name == null ? null : specs.get(name.toLowerCase());
    }
}
