/*
 * Builds preconfigured JIDE CodeEditor instances for Python, XML, TSQL and the expression
 * language, all sharing the one DefaultSettings object that the static block adjusts. Each factory
 * method applies a LanguageSpec and defers a 12-point monospaced font until the editor is first
 * displayed; the Python, SQL and expression editors also keep tabs as tabs and get a Ctrl+wheel
 * font-size listener. The Python editor is an AutoCompileCodeEditor, which recompiles its text
 * with Jython one second after the last edit, marks the reported error span and passes the raw
 * error text to registered ScriptCompilerListeners. The expression editor colours its text with
 * ELTokenMarker, whose function keywords come from the supplied FunctionFactory.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.jedittextarea.KeywordMap;
import com.garvozo.ignition.client.util.EDTUtil;
import com.garvozo.ignition.client.util.gui.CatchAllListener;
import com.garvozo.ignition.common.expressions.DefaultFunctionFactory;
import com.garvozo.ignition.common.expressions.FunctionFactory;
import com.garvozo.ignition.designer.scripteditor.ScriptCompilerListener;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.DefaultSettings;
import com.jidesoft.editor.language.LanguageSpec;
import com.jidesoft.editor.language.LanguageSpecManager;
import com.jidesoft.editor.marker.MarkerArea;
import com.jidesoft.editor.tokenmarker.TokenMarker;

import java.awt.Font;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Timer;
import javax.swing.event.EventListenerList;
import javax.swing.text.Segment;

import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * Builds CodeEditors for Python, XML, SQL and the expression language.
 */
public class CodeEditorFactory
{

    static {
        // These calls change the process-wide defaults object, so they affect every editor built
        // from DefaultSettings.getDefaults() once this class has been loaded.
        DefaultSettings.getDefaults().setVirtualSpaceAllowed(false);
        DefaultSettings.getDefaults().setTabSize(4);
    }

    /**
     * No instances; everything is reached through the static factory methods.
     */
    private CodeEditorFactory()
    {
    }

    @Deprecated(since = "8.1.18")
    public static CodeEditor newPythonEditor() {

        // Creating an AutoCompileCodeEditor here is what lets newAutoCompilePythonEditor downcast
        // the result.
        CodeEditor codeEditor = new AutoCompileCodeEditor(DefaultSettings.getDefaults());

        LanguageSpec pythonLanguageSpec = LanguageSpecManager.getInstance().getLanguageSpec("Python");
        pythonLanguageSpec.configureCodeEditor(codeEditor);
        codeEditor.setReplaceTabWithSpace(false);
        codeEditor.setLineBreakStyle(1);

        //add listener to control font size on control+mouseWheel
        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));

        // The font is applied through EDTUtil once the editor is first displayed rather than now;
        // every factory method here defers it the same way.
        EDTUtil.invokeAfterFirstDisplayed(codeEditor, () -> codeEditor.setFont(new Font("Monospaced", Font.PLAIN, 12)));

        return codeEditor;
    }

    public static CodeEditor newXMLEditor() {
        CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());
        LanguageSpecManager.getInstance().getLanguageSpec("XML").configureCodeEditor(codeEditor);

        EDTUtil.invokeAfterFirstDisplayed(codeEditor, () -> codeEditor.setFont(new Font("Monospaced", Font.PLAIN, 12)));

        return codeEditor;
    }

    @Deprecated(since = "8.1.18")
    public static AutoCompileCodeEditor newAutoCompilePythonEditor()
    {
        // The cast always succeeds because newPythonEditor constructs an AutoCompileCodeEditor.
        return (AutoCompileCodeEditor) newPythonEditor();
    }

    public static CodeEditor newSQLEditor()
    {
        CodeEditor codeEditor = new CodeEditor(DefaultSettings.getDefaults());
        LanguageSpec sqlLanguageSpec = LanguageSpecManager.getInstance().getLanguageSpec("TSQL");
        // This appends a space to the shared TSQL spec's line comment once, when the first SQL
        // editor is built.
        String lineComment = sqlLanguageSpec.getLineComment();
        // The spec must have a non-null line comment, otherwise endsWith throws
        // NullPointerException.
        if (!lineComment.endsWith(" ")) {
            sqlLanguageSpec.setLineComment(lineComment + " ");
        }
        sqlLanguageSpec.configureCodeEditor(codeEditor);

        // Only the SQL editor turns line numbers off in this class.
        codeEditor.setLineNumberVisible(false);
        codeEditor.setReplaceTabWithSpace(false);

        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));

        EDTUtil.invokeAfterFirstDisplayed(codeEditor, () -> codeEditor.setFont(new Font("Monospaced", Font.PLAIN, 12)));

        return codeEditor;
    }

    /**
     * Uses the shared default function factory.
     */
    @Deprecated
    public static CodeEditor newExpressionLanguageEditor()
    {
        return newExpressionLanguageEditor(DefaultFunctionFactory.getSharedInstance());
    }

    /**
     * @param functionFactory The function factory that contains the function whitelist for this EL application.
     */
    public static CodeEditor newExpressionLanguageEditor(FunctionFactory functionFactory)
    {
        // A DisposableCodeEditor is used so that dispose also detaches the ELTokenMarker built
        // below.
        CodeEditor codeEditor = new DisposableCodeEditor(DefaultSettings.getDefaults());
        // A new spec and token marker are built on each call, so each editor's keyword colouring
        // follows the function names of the factory it was given.
        LanguageSpec spec = new LanguageSpec("ExpressionLanguage", "", new ELTokenMarker(functionFactory), "", "//");

        spec.configureCodeEditor(codeEditor);
        codeEditor.setReplaceTabWithSpace(false);

        codeEditor.addMouseWheelListener(new FontSizeMouseListener(codeEditor));

        EDTUtil.invokeAfterFirstDisplayed(codeEditor, () -> codeEditor.setFont(new Font("Monospaced", Font.PLAIN, 12)));

        return codeEditor;
    }

    private static class DisposableCodeEditor extends CodeEditor {

        private DisposableCodeEditor(DefaultSettings defaultSettings)
        {
            super(defaultSettings);
        }

        public void dispose()
        {
            // The handler and token marker are cleared before the base dispose, so the editor
            // drops its references to them, including the ELTokenMarker's keyword map.
            setTransferHandler(null);
            setTokenMarker(null);

            super.dispose();
            // Child components are removed only after the base dispose has run.
            removeAll();
        }
    }

    /**
     * CodeEditor that checks its own Python syntax after edits, marks the error span in its marker
     * area and reports each result to ScriptCompilerListeners.
     */
    public static class AutoCompileCodeEditor extends CodeEditor
    {
        /**
         * Records whether compileDocumentListener is attached to the document; the timer callback
         * also checks it, so a pending compile is skipped once auto-compile is off or the editor
         * is disposed.
         */
        boolean listening;
        /**
         * Holds ScriptCompilerListener entries as class/listener pairs, walked by
         * fireScriptCompiled.
         */
        EventListenerList compileListeners = new EventListenerList();

        public AutoCompileCodeEditor(DefaultSettings settings) {
            super(settings);
            setMarkerArea(new MarkerArea(this));
            setShowToolTipOverMarkedText(true);
            // compileDocumentListener is already non-null here because instance field initializers
            // run right after super(settings) returns, before the rest of this constructor.
            getDocument().addDocumentListener(compileDocumentListener);
            listening = true;
        }

        @Override
        public String getText() {
            String text = super.getText();
            // Every carriage return is stripped, so "a\r\nb" comes back as "a\nb"; this applies to
            // all callers, compile included.
            return text.replaceAll("\\r", "");
        }

        @Override
        public void dispose() {
            super.dispose();
            // Clearing listening makes any timer tick still pending skip the compile.
            listening = false;
        }

        public void addCompilerListener(ScriptCompilerListener listener) {
            compileListeners.add(ScriptCompilerListener.class, listener);
        }

        public void removeCompilerListener(ScriptCompilerListener listener) {
            compileListeners.remove(ScriptCompilerListener.class, listener);
        }

        /**
         * Recompiles one second after the last document change and publishes the outcome to the
         * markers and the compiler listeners.
         */
        private CatchAllListener compileDocumentListener = new CatchAllListener() {

                Timer timer;
                Pattern errorPattern;

                {
                    // For error text shaped like ("msg", ("<string>", 3, 5, ...)) group 1 is msg,
                    // group 2 is 3 and group 3 is 5; DOTALL lets the wildcards cross newlines in
                    // multi-line error text.
                    errorPattern = Pattern.compile(".*?\\(\"(.*?)\", \\(.*?, (\\d+), (\\d+), .*?\\)\\).*", Pattern.DOTALL);
                    // A Swing Timer runs this callback on the event dispatch thread, so compile
                    // can touch the editor and its markers directly.
                    timer = new Timer(1000, e -> {
                        if (listening) {
                            String message = compile(getText());
                            fireScriptCompiled(message);
                        }
                    });
                    // Single-shot: it compiles once after 1000 ms with no further changes.
                    timer.setRepeats(false);
                }

                @Override
                protected void onChange() {

                    // wait until document is finished updating to compile
                    if (timer.isRunning()) {
                        // Stopping and restarting on every change resets the 1000 ms delay, so a
                        // burst of typing yields one compile after the last keystroke.
                        timer.stop();
                    }

                    timer.start();


                }

                private void fireScriptCompiled(String message) {
                    // getListenerList returns alternating class and listener entries; stepping
                    // back by two from the end visits each pair, the most recently added first.
                    // The message is empty when the code compiled.
                    Object[] listeners = compileListeners.getListenerList();
                    for (int i = listeners.length - 2; i >= 0; i -= 2) {
                        if (listeners[i] == ScriptCompilerListener.class) {
                            ((ScriptCompilerListener) listeners[i + 1]).scriptCompiled(message);
                        }
                    }
                }

                // Compiles only to check syntax and discards the result; returns "" on success or
                // the full PyException text, while the marker gets only the parsed message.
                private String compile(String code) {
                    boolean valid = false;
                    String errorMessage = "";

                    CodeEditor editor = AutoCompileCodeEditor.this;

                    try {
                        Py.compile_flags(code, "<string>", CompileMode.exec,
                            CompilerFlags.getCompilerFlags().combine(256));
                        valid = true;
                    } catch (PyException pyE) {
                        errorMessage = pyE.toString();
                    }

                    // Markers are cleared on every run, so an error that has been fixed
                    // disappears.
                    editor.getMarkerModel().clearMarkers();

                    if (!valid) {
                        Matcher matcher = errorPattern.matcher(errorMessage);

                        // mark the line containing the error
                        int lineNumber = parseLineNumber(matcher);

                        int lineStart = 0;
                        int lineEnd = 0;

                        if (lineNumber != -1) {

                            int columnStart = parseColumnNumber(matcher);

                            lineStart = editor.getLineStartOffset(lineNumber - 1) + columnStart;
                            lineEnd = lineStart + (editor.getLineLength(lineNumber - 1) - columnStart);

                            if (editor.getLineCount() != lineNumber) {
                                lineEnd--;
                            }
                        }
                        editor.getMarkerModel().addMarker(
                            lineStart,
                            lineEnd,
                            0,
                            parseErrorMessage(matcher));
                    }

                    // Repaints the stripe and the text so the new marker set is shown.
                    editor.getMarkerArea().getMarkerStripe().repaint();
                    editor.repaint();

                    return errorMessage;
                }

                // Each parse helper calls matches() itself, so group() is read only after a
                // successful match; otherwise they return -1, 0 or "" respectively.
                private int parseLineNumber(Matcher errorMatcher) {
                    int offset = -1;

                    if (errorMatcher.matches()) {
                        offset = Integer.parseInt(errorMatcher.group(2));
                    }

                    return offset;
                }

                private int parseColumnNumber(Matcher errorMatcher) {
                    int offset = 0;

                    if (errorMatcher.matches()) {
                        offset = Integer.parseInt(errorMatcher.group(3));
                    }

                    return offset;
                }

                private String parseErrorMessage(Matcher errorMatcher) {
                    String message = "";

                    if (errorMatcher.matches()) {
                        message = errorMatcher.group(1);
                    }

                    return message;
                }
            };

        /**
         * Attaches or detaches the listener only when the requested state differs from listening,
         * so repeated calls with the same value do nothing.
         */
        public void setAutoCompile(boolean autoCompile) {
            if (autoCompile && !listening) {
                getDocument().addDocumentListener(compileDocumentListener);
                listening = true;
            } else if (!autoCompile && listening) {
                getDocument().removeDocumentListener(compileDocumentListener);
                listening = false;
            }
        }
    }

    /**
     * Ctrl plus the mouse wheel changes the editor's font size by one point per wheel notch; wheel
     * events without Ctrl are ignored here.
     */
    private static class FontSizeMouseListener implements MouseWheelListener
    {
        private final CodeEditor editor;

        public FontSizeMouseListener(CodeEditor codeEditor)
        {
            editor = codeEditor;
        }

        @Override
        public void mouseWheelMoved(MouseWheelEvent e)
        {
            if (e.isControlDown()) {
                int amount = e.getWheelRotation();
                Font currentFont = editor.getFont();
                // Do not decrement font size if at min, however, allow increment
                if (currentFont.getSize() > 1 || amount < 0) {
                    // The new size is the current size minus the rotation: 12 with rotation -1
                    // gives 13, and with rotation 2 gives 10.
                    editor.setFont(
                        currentFont.deriveFont((float) (currentFont.getSize() - amount))
                    );
                }
            }
        }
    }

    /**
     * Colours one line of expression-language text per call, tracking state 0 for plain text, 3
     * for a quoted string and 4 for a brace-enclosed span; the state still open at line end is
     * returned, and literalChar holds the character that will close it.
     */
    private static class ELTokenMarker extends TokenMarker
    {
        private int offset;
        /**
         * lastOffset is the start of text not yet emitted as a token, lastKeyword the start of the
         * current word candidate, and length the exclusive end index in array.
         */
        private int lastOffset;
        private int lastKeyword;
        private int length;

        private KeywordMap keywords;

        public ELTokenMarker(FunctionFactory factory)
        {
            keywords = getKeywords(factory);
        }

        public byte markTokensImpl(byte token, Segment line, int lineIndex)
        {
            final char[] array = line.array;
            offset = line.offset;
            lastOffset = offset;
            lastKeyword = offset;
            length = line.count + offset;
            // Each backslash toggles the flag, so a pair cancels: in 'a\\' the quote closes the
            // string, while in 'a\'' the escaped quote is skipped.
            boolean backslash = false;

            loop:
            for (int i = offset; i < length; i++) {
                int i1 = i + 1;

                char c = array[i];
                if (c == '\\') {
                    backslash = !backslash;
                    continue;
                }

                switch (c) {
                    case '}':
                        // Closes a brace span with one token from the opening brace through this
                        // one; in "{a} + 1" that is a 3-character token with id 4.
                        if (token == 4 && literalChar == '{') {
                            token = 0;
                            literalChar = 0;
                            addToken(i1 - lastOffset, (byte) 4);
                            lastOffset = i1;
                        }
                        break;
                    case '{':
                        if (token == 0) {
                            // Inside a string or brace span the state is not 0, so delimiters and
                            // operators there are not split out.
                            searchBack(line, i);
                            token = 4;
                            literalChar = '{';
                            lastOffset = i;
                        }
                        break;
                    case '[':
                    case ']':
                    case '(':
                    case ')':
                    case ',':
                    case '.':
                        if (token == 0) {
                            // searchBack first emits the word ending here and any gap, then the
                            // delimiter becomes its own 1-character token.
                            searchBack(line, i);
                            addToken(1, (byte) 0);
                            lastOffset = i1;
                        }
                        break;
                    case '-':
                    case '+':
                    case '*':
                    case '%':
                    case '&':
                    case '|':
                    case '^':
                    case '!':
                    case '<':
                    case '>':
                    case '=':
                        if (token == 0) {
                            searchBack(line, i);
                            // Operators get id 9, the same id getKeywords gives to xor.
                            addToken(1, (byte) 9);
                            lastOffset = i1;
                        }
                        break;
                    case '/':
                        if (token == 0) {
                            // a double slash comments out the rest of the line
                            if (length - i >= 2 && array[i1] == '/') {
                                searchBack(line, i);
                                addToken(length - i, (byte) 1);
                                lastOffset = length;
                                break loop;
                            }

                            searchBack(line, i);
                            addToken(1, (byte) 9);
                            lastOffset = i1;
                        }
                        break;

                    case '"':
                    case '\'':
                        // A quote after an odd number of backslashes is escaped and neither opens
                        // nor closes a string.
                        if (backslash) {
                            backslash = false;
                            continue;
                        }

                        if (token == 0) {
                            token = 3;
                            literalChar = array[i];
                            // Text before an opening quote is emitted as plain text with no
                            // keyword lookup, and the string token starts at the quote itself.
                            addToken(i - lastOffset, (byte) 0);
                            lastOffset = i;
                        }
                        else if (token == 3 && literalChar == array[i]) {
                            token = 0;
                            literalChar = 0;
                            addToken(i1 - lastOffset, (byte) 3);
                            lastOffset = i1;
                        }
                        break;

                    case ' ': //fall through
                    case '\t':
                        if (token == 0) {
                            // The word before the blank is still looked up, but with padNull false
                            // the blank is not flushed and joins the next token.
                            searchBack(line, i, false);
                        }
                        break;
                    default:
                        if (backslash) {
                            backslash = false;
                        }
                        break;
                }
            }
            // Looks up the word that runs to the line end, since no delimiter follows it.
            if (token == 0) {
                searchBack(line, length, false);
            }

            // The remainder is emitted with the current state, so an unclosed string or brace
            // keeps its colour to the line end.
            if (lastOffset != length) {
                addToken(length - lastOffset, token);
            }
            return token;
        }

        /**
         * Not reset at the start of a line, so it stays paired with the state passed in for the
         * next line.
         */
        private char literalChar = 0;

        private void searchBack(Segment line, int pos)
        {
            searchBack(line, pos, true);
        }

        /**
         * Example with "abs(x)" when abs is a function name of the factory: at pos 3 the word
         * [0,3) is found with id 6 and emitted, lastOffset becomes 3 and lastKeyword 4; at pos 5
         * "x" is no keyword, so with padNull it is emitted as plain text.
         */
        private void searchBack(Segment line, int pos, boolean padNull)
        {
            int len = pos - lastKeyword;
            byte id = keywords.lookup(line, lastKeyword, len);

            if (id != 0) {
                if (lastKeyword != lastOffset) {
                    addToken(lastKeyword - lastOffset, (byte) 0);
                }
                addToken(len, id);
                lastOffset = pos;
            }
            // Skips the delimiter at pos, so the next word starts after it.
            lastKeyword = pos + 1;

            //gap
            if (padNull && lastOffset < pos) {
                addToken(pos - lastOffset, (byte) 0);
            }
        }

        /**
         * Function names from the factory plus false, true, null and None get id 6; xor gets id 9
         * so it is coloured like an operator.
         */
        public static KeywordMap getKeywords(FunctionFactory factory)
        {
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
