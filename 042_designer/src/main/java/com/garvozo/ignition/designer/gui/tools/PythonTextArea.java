/*
 * Sets up a Python editor on the text area that CodeEditor provides and wires its parts together.
 * The constructor sets the style, token maker, paste handling and auto-indent, then installs code
 * completion, a compile-check parser and the find/replace bars with their shortcut keys.
 * Completion data reaches the shared completion provider as a package tree, either directly or
 * built from the older hint map through MutableNode. On each parse, PythonParser compiles the
 * whole text, marks any syntax error in the text area and passes the result to the compile
 * listeners on the event thread. IS_SEARCHING and COMPLETE_ALL_PARAMETERS are static, so their
 * values are shared by every editor in the process.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.garvozo.ignition.client.util.gui.VerticalToolbar;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.PackageTreeNode;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.designer.gui.tools.autocomplete.PythonCompletionProvider;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.garvozo.ignition.designer.scripteditor.ScriptCompilerListener;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.rsyntaxtextarea.PopupWindowDecorator;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.jspecify.annotations.Nullable;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * The designer's Python script editor: a {@link CodeEditor} with Python highlighting and folding,
 * code completion from the scripting hints and the project script library, a compile check that
 * marks syntax errors and tells {@link ScriptCompilerListener}s, a find/replace bar, and a vertical
 * toolbar on its left edge that callers may add buttons to.
 */
public class PythonTextArea extends CodeEditor {

    /**
     * True on a thread while it runs a find or replace in a script editor, so documents that hide
     * protected text from searches know to do so.
     */
    public static final ThreadLocal<Boolean> IS_SEARCHING = ThreadLocal.withInitial(() -> false);

    /**
     * When set, completed function calls include the optional parameters too.
     */
    public static boolean COMPLETE_ALL_PARAMETERS = false;

    /**
     * Taken from the platform toolkit, so the shortcuts below use Command on macOS and Ctrl on
     * most other systems.
     */
    private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    static {
        // Runs once, when the class is loaded, and sets the decorator used for all RSyntaxTextArea
        // popup windows, not just this editor's.
        PopupWindowDecorator.set(new PopupDecorator());
    }

    private final PythonCompletionProvider completionProvider = new PythonCompletionProvider();
    private final AutoCompletion autoCompletion;
    private final VerticalToolbar toolbar;
    private final FindToolBar findToolBar;
    private final ReplaceToolBar replaceToolBar;
    /**
     * Notification walks over a snapshot of the list, so a listener may add or remove listeners
     * while scriptCompiled is being called without causing a ConcurrentModificationException.
     */
    private final List<ScriptCompilerListener> compileListeners = new CopyOnWriteArrayList<>();

    public PythonTextArea() {
        // Without a designer context; the editor still works, as the other constructor's parameter
        // notes.
        this(null);
    }

    /**
     * @param context the designer, if there is one; the editor works without it
     */
    public PythonTextArea(@Nullable DesignerContext context) {
        super(context);

        // The style first: setting it resets the document's token maker, which is then replaced.
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
        textArea.getDocument().setSyntaxStyle(new CustomBreakHandlingPythonTokenMaker());
        textArea.setTransferHandler(new IndentingTransferHandler());
        textArea.setAutoIndentEnabled(true);
        fixCommentAction(textArea);

        autoCompletion = new AutoCompletion(completionProvider);
        autoCompletion.setShowDescWindow(true);
        autoCompletion.setParameterAssistanceEnabled(true);
        autoCompletion.setAutoActivationEnabled(true);
        // The completion popup opens 600 ms after a trigger character is typed, unless the user
        // keeps typing.
        autoCompletion.setAutoActivationDelay(600);
        autoCompletion.install(textArea);

        // From here on, the text area runs this parser when its document changes, and each run
        // compiles the whole script.
        textArea.addParser(new PythonParser());

        SearchListener searchListener = new EditorSearchListener();
        findToolBar = new FindToolBar(searchListener);
        replaceToolBar = new ReplaceToolBar(searchListener);
        // Both bars share one search context, so the text and options entered in one bar also
        // apply to the other.
        replaceToolBar.setSearchContext(findToolBar.getSearchContext());
        // The returned action shows its bar in the bottom section; the bind calls below hook it to
        // the same keystroke on the text area.
        Action showFind = collapsingSectionPanel.addBottomComponent(
            KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_SHORTCUT_KEY_MASK), findToolBar);
        Action showReplace = collapsingSectionPanel.addBottomComponent(
            KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_SHORTCUT_KEY_MASK), replaceToolBar);
        // The keys are bound with WHEN_FOCUSED on the text area, so Ctrl/Command+F, R and G act
        // only while the text area itself has focus.
        bind("PythonTextArea.showFind", KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_SHORTCUT_KEY_MASK), showFind);
        bind("PythonTextArea.showReplace", KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_SHORTCUT_KEY_MASK), showReplace);
        bind("PythonTextArea.goToLine", KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_SHORTCUT_KEY_MASK), new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                goToLine();
            }
        });

        toolbar = VerticalToolbar.fromActions();
        add(toolbar, BorderLayout.LINE_START);
    }

    /**
     * The string key links the input map to the action map; binding an existing key again replaces
     * the action it ran before.
     */
    private void bind(String key, KeyStroke keyStroke, Action action) {
        textArea.getInputMap(JComponent.WHEN_FOCUSED).put(keyStroke, key);
        textArea.getActionMap().put(key, action);
    }

    private void goToLine() {
        // The prompt gets the current line count as its argument. For a 10-line script, "12" and
        // "abc" do nothing, and " 3 " is trimmed and moves the caret to the start of the third
        // line (index 2).
        String answer = javax.swing.JOptionPane.showInputDialog(this,
            BundleUtil.i18n("CodeEditor.GoToLine.Message", textArea.getLineCount()));
        // Cancelling or closing the prompt gives null.
        if (answer == null) {
            return;
        }
        try {
            int line = Integer.parseInt(answer.trim());
            if (line >= 1 && line <= textArea.getLineCount()) {
                textArea.setCaretPosition(textArea.getLineStartOffset(line - 1));
            }
        } catch (NumberFormatException | BadLocationException ignored) {
            // Not a line of this script: nothing to go to.
        }
    }

    /**
     * The vertical toolbar on the editor's left edge; empty until callers add to it.
     */
    public VerticalToolbar getToolbar() {
        return toolbar;
    }

    public PythonCompletionProvider getCompletionProvider() {
        return completionProvider;
    }

    public AutoCompletion getAutoCompletion() {
        return autoCompletion;
    }

    public RTextScrollPane getScrollPane() {
        return rTextScrollPane;
    }

    /**
     * Drops the local variables added for completion and restores the hints, builtins and script
     * index.
     */
    public void resetCompletions() {
        completionProvider.resetCompletions();
    }

    /**
     * Completion data for the scripting namespaces (system.*, the project library, ...).
     */
    public void setScriptHintTree(@Nullable PackageTreeNode hints) {
        completionProvider.setHints(hints);
    }

    /**
     * Completion data in the older form: function hints listed under their dotted package path.
     * It is turned into a package tree and used as {@link #setScriptHintTree(PackageTreeNode)}.
     */
    public void setScriptHintMap(@Nullable Map<String, List<ScriptFunctionHint>> hintMap) {
        // A null map passes null on as the hint tree.
        setScriptHintTree(hintMap == null ? null : toTree(hintMap));
    }

    /**
     * Splits each dotted path into nested nodes, so "system.tag" gives root → system → tag, and
     * its hints are attached to the deepest node. A null or empty path puts its hints on the root.
     * Paths that share a prefix share the same nodes, and the LinkedHashMap keeps children in the
     * order they were first seen.
     */
    private static PackageTreeNode toTree(Map<String, List<ScriptFunctionHint>> hintMap) {
        MutableNode root = new MutableNode("");
        hintMap.forEach((path, hints) -> {
            MutableNode node = root;
            if (path != null && !path.isEmpty()) {
                for (String part : path.split("\\.")) {
                    node = node.children.computeIfAbsent(part, MutableNode::new);
                }
            }
            if (hints != null) {
                for (ScriptFunctionHint hint : hints) {
                    node.methods.add(toMethod(path, hint));
                }
            }
        });
        return root.toImmutable();
    }

    private static CompletionDescriptor.Method toMethod(String location, ScriptFunctionHint hint) {
        // Worked example: "system.tag.read(path)" gives qualified "system.tag.read" and name
        // "read". A text with no '(' or '.' is used whole, and a null text gives an empty name.
        String text = hint.getAutocompleteText() == null ? "" : hint.getAutocompleteText();
        int paren = text.indexOf('(');
        String qualified = paren >= 0 ? text.substring(0, paren) : text;
        String name = qualified.substring(qualified.lastIndexOf('.') + 1);

        List<CompletionDescriptor.Parameter> parameters = new ArrayList<>();
        if (hint.getParameterDescriptions() != null) {
            hint.getParameterDescriptions().forEach((param, description) ->
                parameters.add(new CompletionDescriptor.Parameter.Builder(param, name).description(description).build()));
        }
        String description = hint.getMethodDescription();
        // The return note goes after the method description, separated by two HTML line breaks;
        // with no method description, the result is just "Returns: …".
        if (hint.getReturnValueDescription() != null && !hint.getReturnValueDescription().isEmpty()) {
            description = (description == null ? "" : description + "<br><br>")
                + "Returns: " + hint.getReturnValueDescription();
        }
        // Every converted hint becomes an INSTANCE_MEMBER, and a null location is stored as an
        // empty string.
        return new CompletionDescriptor.Method(name, location == null ? "" : location, description,
            CompletionDescriptor.Kind.INSTANCE_MEMBER, parameters);
    }

    private static final class MutableNode {
        final String name;
        final Map<String, MutableNode> children = new LinkedHashMap<>();
        final List<CompletionDescriptor.Method> methods = new ArrayList<>();

        MutableNode(String name) {
            this.name = name;
        }

        /**
         * Builds the tree from the bottom up, converting the children before their parent and
         * copying each node's methods into a List.copyOf list.
         */
        PackageTreeNode toImmutable() {
            Map<String, PackageTreeNode> kids = new LinkedHashMap<>();
            children.forEach((k, v) -> kids.put(k, v.toImmutable()));
            return new PackageTreeNode(name, kids, List.of(), List.copyOf(methods));
        }
    }

    /**
     * Puts the caret back at the start and clears the undo history, so undo cannot bring back the
     * text that was replaced.
     */
    public void setText(String text) {
        textArea.setText(text);
        textArea.setCaretPosition(0);
        textArea.discardAllEdits();
    }

    public String getSelectedText() {
        return textArea.getSelectedText();
    }

    public void replaceSelection(String text) {
        textArea.replaceSelection(text);
    }

    public void setSelectedText(String text) {
        // Does the same as replaceSelection.
        textArea.replaceSelection(text);
    }

    public void addCompileListener(ScriptCompilerListener listener) {
        compileListeners.add(listener);
    }

    public void removeCompileListener(ScriptCompilerListener listener) {
        compileListeners.remove(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        textArea.setEnabled(enabled);
        // Disabling also makes the text read-only, so keyboard edits stop as well as mouse input.
        textArea.setEditable(enabled);
        toolbar.setEnabled(enabled);
    }

    @Override
    public boolean requestFocusInWindow() {
        return textArea.requestFocusInWindow();
    }

    private void fireCompiled(String message) {
        // Always delivered later on the event thread, after the current event has been handled,
        // whatever thread the parse ran on.
        EventQueue.invokeLater(() -> compileListeners.forEach(l -> l.scriptCompiled(message)));
    }

    /**
     * Runs the find and replace bars' requests against the text area, with {@link #IS_SEARCHING}
     * set while the search engine reads the document.
     */
    private class EditorSearchListener implements SearchListener {
        @Override
        public void searchEvent(SearchEvent e) {
            SearchContext context = e.getSearchContext();
            SearchResult result;
            // Set only around the engine call; the finally block clears it even if the search
            // throws, so no later code on this thread sees a stale true.
            IS_SEARCHING.set(true);
            try {
                switch (e.getType()) {
                    case MARK_ALL:
                        result = SearchEngine.markAll(textArea, context);
                        break;
                    case FIND:
                        result = SearchEngine.find(textArea, context);
                        break;
                    case REPLACE:
                        result = SearchEngine.replace(textArea, context);
                        break;
                    default:
                        // Covers REPLACE_ALL and any other event type.
                        result = SearchEngine.replaceAll(textArea, context);
                        break;
                }
            } finally {
                IS_SEARCHING.set(false);
            }
            // Mark-all only highlights matches, so only find and replace beep when nothing
            // matched.
            if (e.getType() != SearchEvent.Type.MARK_ALL && !result.wasFound()) {
                Toolkit.getDefaultToolkit().beep();
            }
        }

        @Override
        public String getSelectedText() {
            return textArea.getSelectedText();
        }
    }

    /**
     * Compiles the text (without running it) whenever the document settles, marks a syntax error
     * in the text area, and tells the compile listeners: an empty message when the script compiles,
     * the error otherwise.
     */
    private class PythonParser extends AbstractParser {

        /**
         * Group 1 is the message, groups 2 and 3 the line and column from the exception text. For
         * example, …("invalid syntax", ('<string>', 3, 5, 'x'))… gives "invalid syntax", 3 and 5.
         * DOTALL lets the pattern match text that spans several lines.
         */
        private final Pattern errorPattern = Pattern.compile(
            ".*?\\(\"(.*?)\", \\(.*?, (\\d+), (\\d+), .*?\\)\\).*",
            Pattern.DOTALL);

        @Override
        public ParseResult parse(RSyntaxDocument doc, String style) {
            DefaultParseResult result = new DefaultParseResult(this);
            String message = "";
            try {
                String code = doc.getText(0, doc.getLength());
                // Compiles the script without running it, so each parse costs a full compile but
                // never executes any script code.
                Py.compile_flags(code, "<string>", CompileMode.exec,
                    CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException pyE) {
                ParserNotice notice = buildNoticeFromMessage(pyE.toString(), doc);
                result.addNotice(notice);
                message = notice.getMessage();
            } catch (Exception e) {
                // Other failures produce no notice.
            }
            // Called after every parse. Listeners get an empty message both when the script
            // compiles and when some other exception was caught.
            fireCompiled(message);
            return result;
        }

        private ParserNotice buildNoticeFromMessage(String error, RSyntaxDocument doc) {
            Matcher matcher = errorPattern.matcher(error);
            DefaultParserNotice notice;
            if (matcher.matches()) {
                String message = matcher.group(1);
                int line = Integer.parseInt(matcher.group(2));
                int col = Integer.parseInt(matcher.group(3));
                int offset;
                int len;
                try {
                    offset = textArea.getLineStartOffset(line - 1) + col;
                    len = Math.max(0, textArea.getLineEndOffset(line - 1) - offset - 1);
                } catch (BadLocationException ignored) {
                    // When the reported position is outside the text, the whole document is
                    // marked.
                    offset = 0;
                    len = doc.getLength();
                }
                notice = new DefaultParserNotice(this, message, line, offset, len);
            } else {
                notice = new DefaultParserNotice(this, error, 0, 0, 0);
            }
            notice.setLevel(ParserNotice.Level.ERROR);
            return notice;
        }
    }
}
