// Stand-in for com.jidesoft.editor.language.LanguageSpec (JIDE Code Editor, commercial, no registry serves it): how a code editor colors and comments a language.
package com.jidesoft.editor.language;

import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.tokenmarker.TokenMarker;

/**
 * A language of the code editor: its name, the file extensions it is for, how its text is colored
 * (a {@link TokenMarker}, or a syntax style of RSyntaxTextArea such as "text/sql"), and its
 * comments.
 */
public class LanguageSpec {

    private final String name;
    private String fileExtensions;
    private TokenMarker tokenMarker;
    private String syntaxStyle;
    private String blockComment;
    private String lineComment;

    /**
     * @param fileExtensions the extensions of the language's files, separated by commas
     * @param blockComment   the start and end of a block comment, separated by a space (empty for
     *                       none)
     */
    public LanguageSpec(String name, String fileExtensions, TokenMarker tokenMarker, String blockComment, String lineComment) {
        this.name = name;
        this.fileExtensions = fileExtensions;
        this.tokenMarker = tokenMarker;
        this.blockComment = blockComment;
        this.lineComment = lineComment;
    }

    /**
     * A language colored by one of RSyntaxTextArea's syntax styles.
     */
    public LanguageSpec(String name, String fileExtensions, String syntaxStyle, String blockComment, String lineComment) {
        this(name, fileExtensions, (TokenMarker) null, blockComment, lineComment);
        this.syntaxStyle = syntaxStyle;
    }

    public String getName() {
        return name;
    }

    public String getFileExtensions() {
        return fileExtensions;
    }

    public TokenMarker getTokenMarker() {
        return tokenMarker;
    }

    public String getBlockComment() {
        return blockComment;
    }

    public String getLineComment() {
        return lineComment;
    }

    public void setLineComment(String lineComment) {
        this.lineComment = lineComment;
    }

    /**
     * Makes the editor color its text as this language and comment lines with its line comment.
     */
    public void configureCodeEditor(CodeEditor editor) {
        if (tokenMarker != null) {
            editor.setTokenMarker(tokenMarker);
        } else {
            editor.setSyntaxStyle(syntaxStyle);
        }
        editor.setLanguageSpec(this);
    }
}
