/*
 * Creates JIDE CodeEditor instances set up for Python, XML, SQL and an expression language. A
 * static block sets virtual space off and tab size 4 on the DefaultSettings object that each
 * editor here is built from. Each factory method applies a LanguageSpec to a new editor and passes
 * a 12-point monospaced font task to EDTUtil.invokeAfterFirstDisplayed; all but the XML editor
 * also get a Ctrl+wheel font-size listener. The expression editor uses ELTokenMarker, which splits
 * each line into operator, separator, comment, brace and quote literal, and keyword tokens drawn
 * from a FunctionFactory, and is built as a subclass whose dispose drops its marker and transfer
 * handler.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.jedittextarea.KeywordMap;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.language.LanguageSpecManager;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Set;

import javax.swing.text.Segment;

public class CodeEditorFactory {
    static {
        // Runs once at class load, before any editor is made, and changes the object returned by
        // DefaultSettings.getDefaults(), so the settings reach every editor constructed from it.
        DefaultSettings.getDefaults().setVirtualSpaceAllowed(false);
        DefaultSettings.getDefaults().setTabSize(4);
    }

    /**
     * Private constructor; the class is only a holder for static factory methods.
     */
    private CodeEditorFactory() {}

    /**
     * Configures the library's "Python" spec, keeps real tab characters instead of spaces, sets
     * line break style 1 and adds Ctrl+wheel font sizing.
     */
    @Deprecated(since = "8.1.18")
    public static CodeEditor newPythonEditor() {
        CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());

        LanguageSpec pythonLanguageSpec = LanguageSpecManager.getInstance().getLanguageSpec("Python");
        pythonLanguageSpec.configureCodeEditor(codeEditor);
        codeEditor.setReplaceTabWithSpace(false);
        codeEditor.setLineBreakStyle(1);

        //add listener to control font size on control+mouseWheel
        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));

        // "Monospaced" is the same logical font name as the Font.MONOSPACED constant the other
        // methods use.
        EDTUtil.invokeAfterFirstDisplayed(codeEditor, () -> codeEditor.setFont(new Font("Monospaced", Font.PLAIN, 12)));

        return codeEditor;
    }

    /**
     * Unlike the other editors, gets no font-size wheel listener and keeps line-number visibility
     * as the spec leaves it.
     */
    public static CodeEditor newXMLEditor() {
        CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());
        LanguageSpecManager.getInstance().getLanguageSpec("XML").configureCodeEditor(codeEditor);
        EDTUtil.invokeAfterFirstDisplayed(codeEditor,
            () -> codeEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)));
        return codeEditor;
    }

    /**
     * Built from the "TSQL" spec, with line numbers hidden and tabs kept as tabs.
     */
    public static CodeEditor newSQLEditor() {
        CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());
        LanguageSpec sqlLanguageSpec = LanguageSpecManager.getInstance().getLanguageSpec("TSQL");
        // This appends a space to the shared TSQL spec's line comment once, when the first SQL
        // editor is built. With the prefix "--", every editor gets "-- ".
        String lineComment = sqlLanguageSpec.getLineComment();
        if (!lineComment.endsWith(" ")) {
            sqlLanguageSpec.setLineComment(lineComment + " ");
        }
        sqlLanguageSpec.configureCodeEditor(codeEditor);
        codeEditor.setLineNumberVisible(false);
        codeEditor.setReplaceTabWithSpace(false);
        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));
        EDTUtil.invokeAfterFirstDisplayed(codeEditor,
            () -> codeEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)));
        return codeEditor;
    }

    /**
     * A new LanguageSpec is made per call, so each editor gets its own ELTokenMarker tied to the
     * given factory; "//" is passed as the spec's line comment, the same marker the token marker
     * treats as a comment.
     */
    public static CodeEditor newExpressionLanguageEditor(FunctionFactory functionFactory) {
        CodeEditor codeEditor = new DisposableCodeEditor(DefaultSettings.getDefaults());
        LanguageSpec spec = new LanguageSpec(
            "ExpressionLanguage",
            "",
            new ELTokenMarker(functionFactory),
            "",
            "//");

        spec.configureCodeEditor(codeEditor);
        codeEditor.setReplaceTabWithSpace(false);
        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));
        EDTUtil.invokeAfterFirstDisplayed(codeEditor,
            () -> codeEditor.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12)));
        return codeEditor;
    }

    /**
     * Clears the transfer handler and token marker before the library's dispose, then removes
     * child components, so the editor stops referencing its ELTokenMarker and that marker's
     * keyword map.
     */
    private static class DisposableCodeEditor extends CodeEditor {
        private DisposableCodeEditor(DefaultSettings defaultSettings) {
            super(defaultSettings);
        }

        @Override
        public void dispose() {
            setTransferHandler(null);
            setTokenMarker(null);
            super.dispose();
            removeAll();
        }
    }

    /**
     * Changes the editor's font size with the mouse wheel only while Ctrl is held; other wheel
     * events fall through untouched.
     */
    private static class FontSizeMouseListener implements MouseWheelListener {
        private final CodeEditor editor;

        public FontSizeMouseListener(CodeEditor codeEditor) {
            editor = codeEditor;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {
            if (e.isControlDown()) {
                int amount = e.getWheelRotation();
                Font currentFont = editor.getFont();
                // New size is the current size minus the rotation: at 12 pt a rotation of -1 gives
                // 13 and a rotation of 1 gives 11. Once size is 1 or less, only a negative
                // rotation is applied.
                if (currentFont.getSize() > 1 || amount < 0) {
                    editor.setFont(currentFont.deriveFont((float) (currentFont.getSize() - amount)));
                }
            }
        }
    }

    /**
     * Splits one line at a time into tokens for the expression language. Byte ids are passed
     * straight to addToken; keywords come from the map built by getKeywords.
     */
    private static class ELTokenMarker extends TokenMarker {

        /**
         * Start index of the current line inside the segment's shared array.
         */
        private int offset;

        /**
         * Start of text not yet emitted as a token; every addToken call is followed by moving this
         * forward.
         */
        private int lastOffset;

        /**
         * Start of the word currently being collected as a keyword candidate; searchBack moves it
         * past each delimiter.
         */
        private int lastKeyword;

        /**
         * End index of the line in the array (offset plus count), not a character count.
         */
        private int length;

        private KeywordMap keywords;

        public ELTokenMarker(FunctionFactory factory) {
            this.keywords = getKeywords(factory);
        }

        @Override
        public byte markTokensImpl(byte token, Segment line, int lineIndex) {
            lastKeyword = lastOffset = offset = line.offset;
            length = line.count + offset;

            boolean backslash = false;

            exit:
            for (int i = offset; i < length; i++) {
                // Each backslash toggles the flag, so "\\" cancels itself and only an odd run
                // escapes the next quote.
                if (line.array[i] == '\\') {
                    backslash = !backslash;
                } else {
                    switch (line.array[i]) {
                        case '!':
                        case '%':
                        case '*':
                        case '+':
                        case '-':
                        case '=':
                        case '<':
                        case '>':
                        case '&':
                        case '^':
                        case '|':
                            // Outside literals an operator character first flushes any keyword or
                            // plain text before it, then becomes a one-character token with id 9.
                            if (token == 0) {
                                searchBack(line, i);
                                addToken(1, (byte) 9);
                                lastOffset = i + 1;
                            }
                            break;
                        case '(':
                        case ')':
                        case '[':
                        case ']':
                        case ',':
                        case '.':
                            if (token == 0) {
                                searchBack(line, i);
                                addToken(1, (byte) 0);
                                lastOffset = i + 1;
                            }
                            break;
                        case '/':
                            if (token == 0) {
                                // "//" turns the rest of the line into one id 1 token and ends the
                                // scan; a lone '/' is handled like any other operator.
                                if (length - i >= 2 && line.array[i + 1] == '/') {
                                    searchBack(line, i);
                                    addToken(length - i, (byte) 1);
                                    lastOffset = length;
                                    break exit;
                                } else {
                                    searchBack(line, i);
                                    addToken(1, (byte) 9);
                                    lastOffset = i + 1;
                                }
                            }
                            break;
                        case '{':
                            // Opening brace starts literal state 4 without emitting anything, so
                            // the text from the brace on stays pending until the matching '}'.
                            if (token == 0) {
                                searchBack(line, i);
                                token = 4;
                                literalChar = '{';
                                lastOffset = i;
                            }
                            break;
                        case '}':
                            // Closes only a literal opened by '{' and emits the whole span, braces
                            // included, as id 4.
                            if (token == 4 && literalChar == '{') {
                                token = 0;
                                literalChar = '\0';
                                this.addToken(i + 1 - lastOffset, (byte) 4);
                                lastOffset = i + 1;
                            }
                            break;
                        case ' ':
                        case '\t':
                            if (token == 0) {
                                // Whitespace only checks for a keyword ending here (padNull
                                // false), so plain words and the spaces after them stay pending
                                // and merge into one id 0 token.
                                searchBack(line, i, false);
                            }
                            break;
                        case '"':
                        case '\'':
                            // An escaped quote is consumed and resets the flag, so it neither
                            // opens nor closes a literal.
                            if (backslash) {
                                backslash = false;
                                break;
                            }
                            // Opening quote flushes pending plain text as id 0; only the same
                            // quote character closes the literal, so a single quote inside a
                            // double-quoted string stays part of it.
                            if (token == 0) {
                                token = 3;
                                literalChar = line.array[i];
                                addToken(i - lastOffset, (byte) 0);
                                lastOffset = i;
                            } else if (token == 3 && literalChar == line.array[i]) {
                                token = 0;
                                literalChar = '\0';
                                addToken(i + 1 - lastOffset, (byte) 3);
                                lastOffset = i + 1;
                            }
                            break;
                        default:
                            if (backslash) {
                                backslash = false;
                            }
                    }
                }
            }

            // A keyword at the very end of the line has no delimiter after it, so it is checked
            // here against the line end.
            if (token == 0) {
                // search for a keyword
                searchBack(line, length, false);
            }

            // Remaining text takes the current state, so an unclosed literal colours to the end of
            // the line and its state is returned for the next.
            if (lastOffset != length) {
                addToken(length - lastOffset, token);
            }

            return token;
        }

        /**
         * Declared after the methods but it is instance state: the quote or brace that opened the
         * current literal, kept between lines.
         */
        private char literalChar = '\0';

        private void searchBack(Segment line, int pos) {
            searchBack(line, pos, true);
        }

        /**
         * Looks up the text from lastKeyword to pos; on a hit it flushes any plain text before the
         * word as id 0 and emits the word with its id. With padNull, everything still pending
         * before pos is emitted as id 0 so the delimiter token that follows starts exactly at pos.
         */
        private void searchBack(Segment line, int pos, boolean padNull) {
            int len = pos - lastKeyword;
            byte id = keywords.lookup(line, lastKeyword, len);
            if (id != 0) {
                if (lastKeyword != lastOffset) {
                    addToken(lastKeyword - lastOffset, (byte) 0);
                }
                addToken(len, id);
                lastOffset = pos;
            }

            // pos is a delimiter, so the next candidate word starts one character after it.
            lastKeyword = pos + 1;

            if (padNull && lastOffset < pos) {
                addToken(pos - lastOffset, (byte) 0);
            }
        }

        /**
         * Every function name and the literals false, true, null and None get id 6; "xor" gets id
         * 9, the same id used for operator characters.
         */
        public static KeywordMap getKeywords(FunctionFactory factory) {
            KeywordMap functions = new KeywordMap(true);
            Set<String> funcs = factory.getFunctionNames();
            for (String name : funcs) {
                functions.add(name, (byte) 6);
            }
            functions.add("false", (byte) 6);
            functions.add("true", (byte) 6);
            functions.add("null", (byte) 6);
            functions.add("None", (byte) 6);
            functions.add("xor", (byte) 9);
            return functions;
        }
    }
}
