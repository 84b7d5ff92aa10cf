/*
 * A Swing panel that edits Python script text in a syntax-highlighting area with line numbers,
 * code folding, compile-error marking, autocompletion and find, replace and go-to dialogs. The
 * context constructor reads the script hint map, then builds the text area, scroll pane,
 * completion provider and popup menu in a fixed order. It then places them in a collapsible
 * section panel, with an error strip along the trailing edge. The JFrame constructor also binds
 * the dialogs to keys. Inner classes supply the compile check, the indentation-based folds, wheel
 * zooming and font refresh when the window moves to another display.
 */
package com.garvozo.ignition.designer.gui.tools;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.IgnitionLookAndFeel;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.gui.NamedTheme;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.util.Platform;
import com.garvozo.ignition.designer.model.DesignerContext;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.GraphicsConfiguration;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.fife.rsta.ui.CollapsibleSectionPanel;
import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.BasicCompletion;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.CompletionProvider;
import org.fife.ui.autocomplete.DefaultCompletionProvider;
import org.fife.ui.autocomplete.DescWindowCallback;
import org.fife.ui.rsyntaxtextarea.ErrorStrip;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rsyntaxtextarea.folding.Fold;
import org.fife.ui.rsyntaxtextarea.folding.FoldParser;
import org.fife.ui.rsyntaxtextarea.folding.FoldParserManager;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParserNotice;
import org.fife.ui.rsyntaxtextarea.parser.TaskTagParser;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyException;

/**
 * Panel wrapping an RSyntaxTextArea; most fields stay null when the no-argument constructor is
 * used, so callers must use a context constructor to get a working editor.
 */
public class CodeEditor extends JPanel {

    // Python keywords offered as autocompletions
    public static final String[] PYTHON_KEYWORDS = {
            "False", "None", "True", "and", "as", "assert", "break", "class", "continue", "def",
            "del", "elif", "else", "except", "finally", "for", "from", "global", "if", "import", "in", "is",
            "lambda", "nonlocal", "not", "or", "pass", "raise", "return", "try", "while", "with", "yield"
    };

    /**
     * Ctrl on Windows and Linux, Command on macOS, so the find, replace and go-to shortcuts follow
     * the platform convention.
     */
    private static final int MENU_SHORTCUT_KEY_MASK = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

    /**
     * Keyword completions, filled at most once; the null check in createDefaultCompletionProvider
     * keeps them from being added twice.
     */
    private List<Completion> pythonCompletions;

    protected RSyntaxTextArea textArea;
    protected RTextScrollPane rTextScrollPane;
    protected AutoCompletion autoCompleter;
    private CompletionProvider completionProvider;
    protected CollapsibleSectionPanel collapsingSectionPanel;
    private ErrorStrip errorStrip;
    private Map<String, List<ScriptFunctionHint>> scriptHintMap;
    private NamedTheme currentTheme;
    /**
     * Set once the description window's text pane has been recolored, so the window scan in the
     * autocompletion listener stops after the first success.
     */
    private boolean setEditorBackground = false;

    /**
     * Only sets the layout; getText then returns an empty string and setFont does nothing, because
     * both check for a null text area.
     */
    public CodeEditor() {
        super(new BorderLayout());
    }

    /**
     * The dialogs built here are owned by the given frame; without this constructor the search and
     * go-to shortcuts are never bound.
     */
    public CodeEditor(JFrame parent, DesignerContext context) {
        this(context);
        initNavigationDialogs(parent, textArea);
    }

    /**
     * The hint map must be assigned before initComponents, because building the completion
     * provider iterates over it.
     */
    public CodeEditor(DesignerContext context) {
        this();

        this.scriptHintMap = context.getScriptManager().getHintsMap();

        initComponents();
        this.add(collapsingSectionPanel, BorderLayout.CENTER);
        this.add(errorStrip, BorderLayout.LINE_END);
    }

    /**
     * Add in a path and list of script hint objects into the Autocompletion provider.
     *
     * @param pathKey The path to script function docs that are provided in the list
     * @param hints   The list of script hint docs to add in
     */
    public void addAutoCompletionhints(String pathKey, List<ScriptFunctionHint> hints) {
        // Hints are merged only for a non-empty key and a non-empty list;
        // rebuildDefaultCompletions still runs when nothing was merged.
        if ((!TypeUtilities.isNullOrEmpty(pathKey)) && (hints != null) && (hints.size() > 0)) {
            if (scriptHintMap == null) {
                scriptHintMap = new HashMap<>(hints.size());
            }

            // The first list stored for a key is the caller's own list object, so later calls for
            // the same key append into that object. The existing provider is not touched here;
            // refreshing it is left to subclasses.
            if (scriptHintMap.containsKey(pathKey)) {
                scriptHintMap.get(pathKey).addAll(hints);
            } else {
                scriptHintMap.put(pathKey, hints);
            }
        }

        rebuildDefaultCompletions();
    }

    /**
     * Clears the parameterized completion parameters of the completion provider
     * when a path key is given.
     *
     * @param pathKey The path to the scripts
     * @param hints   The list of script documents
     */
    public void removeAutoCompletions(String pathKey, List<ScriptFunctionHint> hints) {
        // Clears every parameterized completion parameter of the provider, not just the given
        // hints; a null or empty key leaves the provider unchanged.
        if (!TypeUtilities.isNullOrEmpty(pathKey)) {
            completionProvider.clearParameterizedCompletionParams();
        }
    }

    /**
     * Callback for subclasses that need to rebuild the default completions.
     */
    protected void rebuildDefaultCompletions() {
        // Hook for subclasses
    }

    /**
     * Order matters: the text area must exist and have the Python style before the provider is
     * built, so keywords get added. The auto-completer must exist before the popup menu reads its
     * settings.
     */
    private void initComponents() {

        textArea = new DisplayTrackingSyntaxTextArea();
        initTextAreaDefaults(textArea);
        initRTextScrollPane(textArea);
        createDefaultCompletionProvider();
        initAutoCompletion(textArea, completionProvider);
        setupPopupMenu(textArea.getPopupMenu());


        // This panel, holding the scroll pane, is the component the constructor adds to the center
        // of the layout.
        collapsingSectionPanel = new CollapsibleSectionPanel(true);
        collapsingSectionPanel.add(rTextScrollPane);
    }

    private void initAutoCompletion(RSyntaxTextArea textArea, CompletionProvider provider) {
        autoCompleter = new AutoCompletion(provider);
        autoCompleter.install(textArea);
        autoCompleter.setShowDescWindow(true);
        // Completion pops up on its own after a 600 ms pause, and only where the provider's
        // activation rules allow it.
        autoCompleter.setAutoActivationDelay(600);
        autoCompleter.setAutoActivationEnabled(true);

        // Recolor the description window's text pane once it exists
        autoCompleter.addAutoCompletionListener(e -> {

            if (!setEditorBackground) {

                Window[] windows = JWindow.getWindows();

                for (Window window : windows) {

                    // The text pane is a private field named descArea, read by reflection with
                    // access forced. If the read fails, the flag stays false and the next event
                    // tries again.
                    if (window instanceof DescWindowCallback) {
                        try {
                            final JEditorPane editorPane = (JEditorPane) FieldUtils.readField(
                                    window,
                                    "descArea",
                                    true);

                            editorPane.setBackground(IgnitionLookAndFeel.Colors.Base300);

                            setEditorBackground = true;
                        } catch (IllegalAccessException ignored) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Wires Ctrl/Cmd+F, Ctrl/Cmd+R and Ctrl/Cmd+G to shared find, replace and go-to dialogs that
     * act on the given text area.
     */
    private void initNavigationDialogs(JFrame parent, RSyntaxTextArea textArea) {

        InputMap iMap = textArea.getInputMap();
        ActionMap aMap = textArea.getActionMap();

        // Comment-key rebinding is applied here, so it affects only editors built with a parent
        // frame.
        fixCommentAction(textArea);

        SearchListener listener;
        listener = new SearchListener() {

            @Override
            public void searchEvent(SearchEvent e) {

                SearchContext context = e.getSearchContext();
                SearchResult result;

                // MARK_ALL highlights every match, FIND and REPLACE act on one match and report
                // when none exists. Every other event type falls through to replace-all.
                switch (e.getType()) {
                    case MARK_ALL:

                        SearchEngine.markAll(textArea, context);
                        break;
                    case FIND:

                        result = SearchEngine.find(textArea, context);
                        if (!result.wasFound()) {
                            JOptionPane.showMessageDialog(
                                    textArea,
                                    BundleUtil.i18n("CodeEditor.Search.NoOccurrences"));
                        }
                        break;
                    case REPLACE:
                        result = SearchEngine.replace(textArea, context);
                        if (!result.wasFound()) {
                            JOptionPane.showMessageDialog(
                                    textArea,
                                    BundleUtil.i18n("CodeEditor.Search.NoOccurrences"));
                        }
                        break;
                    default:
                        SearchEngine.replaceAll(textArea, context);
                        break;
                }
            }

            @Override
            public String getSelectedText() {
                return textArea.getSelectedText();
            }
        };

        final FindDialog finder = new FindDialog(parent, listener);
        final ReplaceDialog replacer = new ReplaceDialog(parent, listener);
        final GoToDialog goToDialog = new GoToDialog(parent);

        // Sharing one search context keeps the text and options typed into either dialog in sync
        // with the other.
        replacer.setSearchContext(finder.getSearchContext());

        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, MENU_SHORTCUT_KEY_MASK), "showFind");
        aMap.put("showFind", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The other dialog is hidden first, so at most one search dialog is visible.
                replacer.setVisible(false);
                finder.setLocationRelativeTo(textArea);
                finder.setVisible(true);
            }
        });
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_R, MENU_SHORTCUT_KEY_MASK), "showReplace");
        aMap.put("showReplace", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finder.setVisible(false);
                replacer.setLocationRelativeTo(textArea);
                replacer.setVisible(true);
            }
        });
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_G, MENU_SHORTCUT_KEY_MASK), "showGoTo");
        aMap.put("showGoTo", new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                finder.setVisible(false);
                replacer.setVisible(false);
                // Caps the allowed input at the current line count, so a typed number cannot point
                // past the last line.
                goToDialog.setMaxLineNumberAllowed(textArea.getLineCount());
                goToDialog.setLocationRelativeTo(textArea);
                goToDialog.setVisible(true);
                // The line number is read right after setVisible returns, and only a positive
                // value moves the caret.
                int line = goToDialog.getLineNumber();
                if (line > 0) {
                    try {
                        textArea.setCaretPosition(textArea.getLineStartOffset(line - 1));
                    } catch (BadLocationException ignored) {
                        // Line number out of range
                    }
                }
            }
        });
    }

    /**
     * On platforms other than Windows, binds CTRL-Slash to the toggle comment action
     * and makes a typed slash insert a plain slash.
     *
     * @param textArea the text area to modify the comment action on
     */
    public static void fixCommentAction(RSyntaxTextArea textArea) {
        // Windows keeps the library's default bindings unchanged.
        if (Platform.getCurrent().getOperatingSystem() == Platform.OperatingSystem.Windows) {
            return;
        }
        InputMap iMap = textArea.getInputMap();
        // The typed-slash binding is removed before the Ctrl+Slash toggle-comment binding is
        // added, then replaced with ordinary character insertion.
        iMap.remove(KeyStroke.getKeyStroke('/'));
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_SLASH, KeyEvent.CTRL_DOWN_MASK), "RSTA.ToggleCommentAction");
        // A typed slash is inserted as ordinary text
        iMap.put(KeyStroke.getKeyStroke('/'), new DefaultEditorKit.DefaultKeyTypedAction());
    }

    private void initRTextScrollPane(RSyntaxTextArea textArea) {
        // The true argument turns on the line-number gutter.
        rTextScrollPane = new RTextScrollPane(textArea, true);
        rTextScrollPane.setFoldIndicatorEnabled(true);
        rTextScrollPane.setIconRowHeaderEnabled(false);
        rTextScrollPane.setAutoscrolls(true);
        // Bookmark clicks in the gutter are disabled, along with the icon row header above.
        rTextScrollPane.getGutter().setBookmarkingEnabled(false);
    }

    private void initTextAreaDefaults(RSyntaxTextArea textArea) {
        textArea.setMarkOccurrences(true);
        textArea.setCodeFoldingEnabled(true);
        textArea.setTabSize(4);
        textArea.requestFocusInWindow();
        textArea.setClearWhitespaceLinesEnabled(false); // don't auto-trim trailing whitespace

        // The error strip is created here, not in initComponents, yet the constructor adds it to
        // the panel; this method must run before that add.
        errorStrip = new ErrorStrip(textArea);
        // Parsers run on the document in order: the compile check marks syntax errors and the
        // task-tag parser marks task comments.
        textArea.addParser(new PythonParser());
        textArea.addParser(new TaskTagParser());
        // Registers the folder in the shared fold-parser manager under the Python style key, so
        // every Python text area uses PythonFolder; each new editor registers it again.
        FoldParserManager.get().addFoldParserMapping("text/python", new PythonFolder());
        textArea.getFoldManager().setCodeFoldingEnabled(true);
        textArea.addMouseWheelListener(new FontSizeMouseListener());

        // Set last; createDefaultCompletionProvider checks for this exact style before adding
        // keyword completions.
        textArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PYTHON);
    }

    /**
     * Appends an autocompletion submenu and a theme submenu to the text area's own popup; a null
     * menu leaves everything unchanged.
     */
    private void setupPopupMenu(JPopupMenu menu) {
        if (menu != null) {
            menu.addSeparator();
            JMenu hintMenu = new JMenu(BundleUtil.i18n("CodeEditor.PopupItem.Autocompletion"));
            JCheckBoxMenuItem auto = new JCheckBoxMenuItem(
                    BundleUtil.i18n("CodeEditor.PopupItem.AutoActivate"),
                    autoCompleter.isAutoActivationEnabled());
            // Each checkbox starts from the auto-completer's current setting and writes its
            // checked state straight back.
            auto.addItemListener(e -> autoCompleter.setAutoActivationEnabled(e.getStateChange() == ItemEvent.SELECTED));
            hintMenu.add(auto);

            JCheckBoxMenuItem show = new JCheckBoxMenuItem(
                    BundleUtil.i18n("CodeEditor.PopupItem.ShowDescription"),
                    autoCompleter.getShowDescWindow());
            show.addItemListener(e -> autoCompleter.setShowDescWindow(e.getStateChange() == ItemEvent.SELECTED));
            hintMenu.add(show);

            menu.add(hintMenu);

            JMenu themeMenu = new JMenu(BundleUtil.i18n("CodeEditor.PopupItem.Themes"));


            // One entry per theme from NamedTheme.userValues; choosing one applies it at once
            // through setCurrentTheme.
            for (final NamedTheme nt : NamedTheme.userValues()) {
                themeMenu.add(new AbstractAction(nt.getName()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        setCurrentTheme(nt);
                    }
                });
            }

            menu.addSeparator();
            menu.add(themeMenu);
        }

    }

    /**
     * Returns Default when no theme was ever set through setCurrentTheme, even though Default may
     * never have been applied to the text area.
     */
    public NamedTheme getCurrentTheme() {
        if (currentTheme != null) {
            return currentTheme;
        }

        return NamedTheme.Default;
    }

    /**
     * The theme is applied before it is recorded, so if apply throws, currentTheme keeps the
     * previous value.
     */
    public void setCurrentTheme(NamedTheme namedTheme) {
        namedTheme.getTheme().apply(this.textArea);
        this.currentTheme = namedTheme;
    }

    private void createDefaultCompletionProvider() {

        // Counting '.' as a word character makes a dotted prefix such as "system.ta" the whole
        // text matched against completions.
        DefaultCompletionProvider provider = new DefaultCompletionProvider() {
            @Override
            protected boolean isValidChar(char ch) {
                return ch == '.' || super.isValidChar(ch); // treat '.' as part of the text being completed
            }
        };
        // Letters do not auto-activate the popup; only typing '.' does.
        provider.setAutoActivationRules(false, ".");

        // Keywords are added only on the first build, and only when the text area exists and
        // already uses the Python style.
        if ((pythonCompletions == null) && (textArea != null)
                && (textArea.getSyntaxEditingStyle().equals(SyntaxConstants.SYNTAX_STYLE_PYTHON))) {
            generatePythonKeywordCompletions(provider);
        }

        // Each hint-map key becomes a completion by itself. Each of its hints then becomes a
        // completion with the hint's autocomplete text and an HTML summary for the description
        // window.
        for (Map.Entry<String, List<ScriptFunctionHint>> entry : scriptHintMap.entrySet()) {

            provider.addCompletion(new BasicCompletion(provider, entry.getKey()));

            for (ScriptFunctionHint hint : scriptHintMap.get(entry.getKey())) {
                provider.addCompletion(
                        new BasicCompletion(provider,
                                hint.getAutocompleteText(),
                                null,
                                buildScriptDocHtml(hint)));
            }
        }

        this.completionProvider = provider;
    }

    /**
     * Keeps the created keyword completions in pythonCompletions, which stops the next build from
     * adding them again.
     */
    private void generatePythonKeywordCompletions(DefaultCompletionProvider provider) {
        this.pythonCompletions = new ArrayList<>(PYTHON_KEYWORDS.length);
        for (String keyword : PYTHON_KEYWORDS) {
            pythonCompletions.add(new BasicCompletion(provider, keyword));
        }
        provider.addCompletions(pythonCompletions);
    }

    /**
     * This is a simple function to format and generate HTML data for
     * each scripting function. This will be used for the description
     * window hint.
     *
     * @param hint The main object containing the scripting function information
     * @return The formatted HTML string data (markup)
     */
    private String buildScriptDocHtml(ScriptFunctionHint hint) {
        // Builds the page as a bold signature, the description, a parameter list and a return
        // section.
        String indent = "&nbsp;&nbsp;&nbsp;&nbsp;";
        Map<String, String> paramDesc = hint.getParameterDescriptions();
        StringBuilder builder = new StringBuilder();

        builder.append("<html><p style=\"color:blue;\"><strong>");
        builder.append(hint.getMethodSignature());
        builder.append("</strong></p></br><p>");
        builder.append(hint.getMethodDescription());
        builder.append("</p>");
        builder.append("<p><b>Parameters:</b></p>");

        // An empty parameter map prints a red "No Parameters" line instead of the list; each entry
        // otherwise shows as "name - description", indented.
        if (paramDesc.isEmpty()) {
            builder.append("<p style=\"color:red;\">");
            builder.append("<strong>No Parameters<strong></p>");
        } else {
            for (Map.Entry<String, String> entry : paramDesc.entrySet()) {

                builder.append("<p style=\"margin-left: 2pc;\">");
                builder.append("&nbsp;&nbsp;");
                builder.append("<b>");
                builder.append(entry.getKey());
                builder.append("</b>");
                builder.append(" - ");
                builder.append(entry.getValue());
                builder.append("</p>");
            }
        }

        builder.append("<p><strong>Returns:</strong></br>");

        // A null or empty return description prints a red "No Return" instead of the indented
        // text.
        if (TypeUtilities.isNullOrEmpty(hint.getReturnValueDescription())) {
            builder.append("<p style=\"color:red; margin-left: 2pc;\">");
            builder.append("No Return");
        } else {
            builder.append("<p>");
            builder.append(indent);
            builder.append(hint.getReturnValueDescription());
        }

        builder.append("</p>");
        return builder.toString();
    }

    /**
     * Toggle description window
     *
     * @param show True - Show the description window, False - hide description window
     */
    public void showCompletionDescription(boolean show) {
        // Does nothing on an editor built without components.
        if (autoCompleter != null) {
            autoCompleter.setShowDescWindow(show);
        }
    }

    /**
     * Check to see if the description window for the autocompletion is active
     *
     * @return True if the description window is active, False otherwise
     */
    public boolean isShowCompletionDescription() {
        // Reports false when no auto-completer exists.
        return (autoCompleter != null) ? autoCompleter.getShowDescWindow() : false;
    }

    public AutoCompletion getAutoCompleter() {
        return autoCompleter;
    }

    public CollapsibleSectionPanel getCollapsingSectionPanel() {
        return collapsingSectionPanel;
    }

    public CompletionProvider getCompletionProvider() {
        return completionProvider;
    }

    public RTextScrollPane getrTextScrollPane() {
        return rTextScrollPane;
    }

    public ErrorStrip getErrorStrip() {
        return errorStrip;
    }

    public RSyntaxTextArea getTextArea() {
        return textArea;
    }

    /**
     * Empty string rather than null when the text area was never built.
     */
    public String getText() {
        return (textArea == null) ? "" : textArea.getText();
    }

    @Override
    public void setFont(Font font) {
        if (textArea != null) {
            textArea.setFont(font);
        }
    }

    /**
     * Compiles the text currently in the text area and reports a compile error
     * as an error notice.
     */
    private class PythonParser extends AbstractParser {

        Pattern errorPattern = Pattern.compile(
                ".*?\\(\"(.*?)\", \\(.*?, (\\d+), (\\d+), .*?\\)\\).*",
                Pattern.DOTALL);

        public ParseResult parse(RSyntaxDocument doc, String style) {
            DefaultParseResult result = new DefaultParseResult(this);
            try {
                String code = doc.getText(0, doc.getLength());
                // The whole document is compiled in exec mode only for the errors; the compiled
                // code is discarded.
                Py.compile_flags(code, "<string>", CompileMode.exec,
                        CompilerFlags.getCompilerFlags().combine(256));
            } catch (PyException pyE) {
                // Only Python compile errors produce a notice; any other exception leaves the
                // result empty.
                result.addNotice(buildNoticeFromMessage(pyE.toString(), doc));
            } catch (Exception e) {
                // Other failures produce no notice
            }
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
                    // Marks from the error column to the line's last character. A line starting at
                    // offset 20 and ending at 31, with column 4, gives offset 24 and length 31 -
                    // 24 - 1 = 6.
                    offset = textArea.getLineStartOffset(line - 1) + col;
                    len = Math.max(0, textArea.getLineEndOffset(line - 1) - offset - 1);
                } catch (BadLocationException ignored) {
                    // If the line is out of range, the whole document is marked.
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

    /**
     * Changes the font size on CTRL/META + mouse wheel; otherwise passes the event to the parent.
     */
    private class FontSizeMouseListener implements MouseWheelListener {
        @Override
        public void mouseWheelMoved(MouseWheelEvent e) {

            // Ctrl or Meta held means zoom; otherwise the event goes to the parent, so the scroll
            // pane still scrolls.
            if (e.isControlDown() || e.isMetaDown()) {

                int amount = e.getWheelRotation();
                Font currentFont = textArea.getFont();

                // Size becomes size minus rotation: at 12, rolling up (-1) gives 13 and rolling
                // down (1) gives 11. Shrinking happens only above size 1.
                if (currentFont.getSize() > 1 || amount < 0) {
                    textArea.setFont(currentFont.deriveFont((float) (currentFont.getSize() - amount)));
                }
            } else {
                e.getComponent().getParent().dispatchEvent(e);
            }
        }
    }

    /**
     * Indentation based fold parser for Python definitions and comments.
     */
    private static class PythonFolder implements FoldParser {

        /**
         * Group 1 takes whole runs of four spaces or tabs, group 2 the rest. Two leading spaces
         * count as level 0, because the remainder is trimmed later.
         */
        private final Pattern indentPattern = Pattern.compile("((?: {4}|\t)*)(.*)");

        public List<Fold> getFolds(RSyntaxTextArea textArea) {

            List<Fold> folds = Lists.newArrayList();

            // levels holds indentation depths seen, starting at 0; parentFolds holds the
            // definition folds still open, innermost on top.
            Stack<Integer> levels = new Stack<>();
            levels.push(0);
            Stack<Fold> parentFolds = new Stack<>();

            for (int line = 0; line < textArea.getLineCount(); line++) {
                String text = getText(textArea, line);
                Matcher m = indentPattern.matcher(text);
                if (m.find()) {
                    String indent = m.group(1);
                    String body = m.group(2).trim();
                    int level = countIndents(indent);

                    // Each drop below the top level closes the innermost open fold at the end of
                    // the previous line. A fold goes into the result list only when the closing
                    // line is at level 0; deeper folds are children created through createChild.
                    while (levels.peek() > level && !parentFolds.isEmpty()) {
                        Fold parentFold = parentFolds.pop();
                        setEndOffset(parentFold, textArea, line - 1);
                        if (level == 0) {
                            folds.add(parentFold);
                        }
                        levels.pop();
                    }

                    // A definition opens a type 0 fold at the start of its line, as a child of the
                    // innermost open fold if there is one.
                    if (isDefinition(body)) {
                        Fold newFold = createFold(parentFolds, 0, textArea, line);
                        parentFolds.push(newFold);

                    } else if (isComment(body)) {

                        int numLines = textArea.getLineCount();
                        int foldStart = line;

                        //Find next non-comment in order to determine comment end
                        if (body.startsWith("#")) {
                            // Advances line over each following line whose trimmed text starts
                            // with #, so the outer loop resumes after the block.
                            while ((line + 1) < (numLines)) {
                                if (getText(textArea, line + 1).trim().startsWith("#")) {
                                    line++;
                                } else {
                                    break;
                                }
                            }

                            // A lone # line gets no fold; a run of two or more lines does.
                            if ((line - foldStart) > 0) {
                                Fold commentFold = createFold(parentFolds, 1, textArea, foldStart);
                                // setEndOffset ends the fold at the line before the one given, so
                                // line + 1 is passed and a comment block on lines 4 to 6 ends at
                                // the end of line 6.
                                setEndOffset(commentFold, textArea, line + 1);
                                folds.add(commentFold);
                            }

                        } else {
                            // The closing marker is the three quote characters that open the
                            // block. A second occurrence on the same line means the string is
                            // already closed, so no fold is made.
                            String closingMarker = body.substring(0, 3);
                            // Check to see if comment ends on same line
                            boolean closedOnSameLine = StringUtils.countMatches(body, closingMarker) > 1;

                            if (!closedOnSameLine) {
                                line++;
                                while (line < numLines
                                        && !getText(textArea, line).contains(closingMarker)) {
                                    line++;
                                }

                                Fold commentFold = createFold(parentFolds, 1, textArea, foldStart);
                                setEndOffset(commentFold, textArea, line);
                                folds.add(commentFold);
                            }
                        }
                    }

                    // Deeper levels are pushed after the line is handled, so the next line's drop
                    // check compares against them.
                    if (level > levels.peek()) {
                        levels.push(level);
                    }
                }
            }

            // Any fold still open at the end is added and ended at the last line's end offset;
            // exceptions from this are ignored.
            while (!parentFolds.isEmpty()) {
                try {
                    Fold f = parentFolds.pop();
                    folds.add(f);
                    f.setEndOffset(textArea.getLineEndOffset(textArea.getLineCount() - 1));
                } catch (Exception ignore) {
                }
            }

            // The folds are sorted into Fold's natural order before they are returned.
            Collections.sort(folds);

            return folds;
        }

        private boolean isDefinition(String body) {
            return body.startsWith("def ") || body.startsWith("class ");
        }

        private boolean isComment(String body) {
            return body.startsWith("#") || body.startsWith("'''") || body.startsWith("\"\"\"");
        }

        private Fold createFold(Stack<Fold> parentFolds, int type, RSyntaxTextArea textArea, int line) {
            try {
                if (!parentFolds.isEmpty()) {
                    return parentFolds.peek().createChild(type, textArea.getLineStartOffset(line));
                } else {
                    return new Fold(type, textArea, textArea.getLineStartOffset(line));
                }
            } catch (Exception ignore) {
                return null;
            }
        }

        private Integer countIndents(String text) {
            // Counts the larger of four-space groups and tabs: eight spaces give 2, and a tab
            // followed by four spaces gives max(1, 1) = 1.
            return Math.max(StringUtils.countMatches(text, "    "), StringUtils.countMatches(text, "\t"));
        }

        /**
         * Returns the line with its line terminator, or an empty string when the line index is out
         * of range.
         */
        private String getText(RSyntaxTextArea textArea, int line) {
            String text = "";
            try {
                int lineStart = textArea.getLineStartOffset(line);
                text = textArea.getText(lineStart, textArea.getLineEndOffset(line) - lineStart);
            } catch (BadLocationException ignored) {
                // Line Offset was out of range
            }
            return text;
        }

        /**
         * Ends the fold at the end of line - 1, not at line; failures leave the fold's end
         * unchanged.
         */
        private void setEndOffset(Fold fold, RSyntaxTextArea textArea, int line) {
            try {
                fold.setEndOffset(textArea.getLineEndOffset(line - 1));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Text area that re-applies its font when it is moved to a different display.
     */
    private static class DisplayTrackingSyntaxTextArea extends RSyntaxTextArea {
        /**
         * Identifier of the screen device the area was last shown on; null until addNotify finds a
         * graphics configuration.
         */
        String displayId;

        DisplayTrackingSyntaxTextArea() {
            addHierarchyBoundsListener(new HierarchyBoundsAdapter() {
                @Override
                public void ancestorMoved(HierarchyEvent e) {
                    // When an ancestor moves to a different display, the current font is set
                    // again, so the text is re-laid out for that display.
                    String currentDisplay = e.getComponent().getGraphicsConfiguration().getDevice().getIDstring();
                    if (!currentDisplay.equals(displayId)) {
                        displayId = currentDisplay;
                        setFont(getFont());
                    }
                }
            });
        }

        @Override
        public void addNotify() {
            super.addNotify();
            // Records the first display only, and only once a graphics configuration exists; later
            // changes are caught by the listener above.
            if (displayId == null) {
                GraphicsConfiguration config = getGraphicsConfiguration();
                if (config != null) {
                    displayId = config.getDevice().getIDstring();
                }
            }
        }
    }

}
