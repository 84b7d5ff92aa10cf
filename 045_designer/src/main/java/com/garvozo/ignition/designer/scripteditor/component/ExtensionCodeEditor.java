/*
 * Shows a Python code editor in which a generated function header, from the first line through the
 * closing triple quote of its docstring, cannot be edited while the body after it can. setScript
 * counts the header lines into lockedLines and shifts the line-number margin. Once the text is
 * placed on the event thread, it records docEndOffset just past the closing quotes. The key
 * handler and the document filter both read those two fields live to refuse edits inside the
 * header. Autocomplete hints come from the gateway or the local script manager and are installed
 * when they arrive, and FunctionHeaderBuilder writes header text in the shape setScript expects.
 */
package com.garvozo.ignition.designer.scripteditor.component;

import com.garvozo.ignition.client.gateway_interface.GatewayConnectionManager;
import com.garvozo.ignition.client.gateway_interface.GatewayException;
import com.garvozo.ignition.client.util.ClipboardUtil;
import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.jsonschema.ItemsValidator;
import com.garvozo.ignition.common.jsonschema.JsonSchema;
import com.garvozo.ignition.common.jsonschema.JsonType;
import com.garvozo.ignition.common.jsonschema.TypeValidator;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.util.LogUtil;
import com.garvozo.ignition.designer.model.DesignerContext;
import com.jidesoft.editor.CodeEditor;
import com.jidesoft.editor.action.DefaultInputHandler;
import com.jidesoft.editor.action.InputHandler;
import com.jidesoft.editor.margin.LineNumberMargin;
import com.jidesoft.margin.Margin;
import com.jidesoft.margin.RowNumberMargin;
import com.jidesoft.marker.MarkerStripe;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.swing.AbstractAction;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;

@Deprecated(since = "8.1.18")
public class ExtensionCodeEditor extends JPanel {

    private final DesignerContext context;
    private final boolean useGatewayHints;

    private CodeEditor editor;
    private OffsetLineMargin lineMargin;
    /**
     * How many lines from the top form the locked header; 0 means no line is locked, so every key
     * passes the line test.
     */
    private int lockedLines = 0;
    /**
     * Offset just past the header's closing triple quote; while it is 0 the document filter lets
     * every edit through, and it is set only after the queued setText has run.
     */
    private int docEndOffset = 0;
    /**
     * When true, setScript moves the margin's numbering so the body is counted from the first row
     * after the header.
     */
    private boolean autoAdjustLineNumbers = true;

    public ExtensionCodeEditor(DesignerContext context) {
        this(context, false);
    }

    public ExtensionCodeEditor(DesignerContext context, boolean useGatewayHints) {
        super(new BorderLayout());

        this.context = context;
        this.useGatewayHints = useGatewayHints;

        // context and useGatewayHints must be assigned before this call, since createCodeEditor
        // starts loadHints, which reads both.
        editor = createCodeEditor();

        // Stock row-number margins are removed so that only the offset margin added next numbers
        // the lines.
        for (Component c : editor.getMarginArea().getComponents()) {
            if (c instanceof RowNumberMargin) {
                editor.getMarginArea().removeMarginComponent((Margin) c);
            }
        }

        lineMargin = new OffsetLineMargin(editor);
        editor.getMarginArea().addMarginComponent(0, lineMargin);

        add(editor, BorderLayout.CENTER);

        MarkerStripe stripe = editor.getMarkerArea().getMarkerStripe();
        // The marker stripe is narrowed to 6 pixels and placed to the right of the editor.
        stripe.setPreferredSize(new Dimension(6, 100));
        add(stripe, BorderLayout.EAST);

        // With lockedLines and docEndOffset still 0, the restrictions installed here block nothing
        // until a script with a header is set.
        updateRestrictions();
    }

    protected CodeEditor createCodeEditor() {
        CodeEditor newEditor = CodeEditorFactory.newPythonEditor();

        // Hints are installed on the event dispatch thread; if the future fails or yields null,
        // the editor is returned and used without hints.
        loadHints().whenComplete((hints, problem) ->
            EventQueue.invokeLater(() -> {
                if (hints != null) {
                    ScriptIntelliHints.install(newEditor, hints);
                }
            }));

        return newEditor;
    }

    private CompletableFuture<Map<String, List<ScriptFunctionHint>>> loadHints() {
        if (this.useGatewayHints) {
            // Runs on the common fork-join pool; a GatewayException is logged and becomes an empty
            // map, so only other failures leave the future failed.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return GatewayConnectionManager.getInstance().getGatewayInterface().<Map<String, List<ScriptFunctionHint>>>invoke("IntelliHints.getHintsMap", new Serializable[0]);
                } catch (GatewayException e) {
                    LogUtil.getLogger("ExtensionCodeEditor").warn("Unable to fetch gateway script hints", e);
                    return Collections.emptyMap();
                }
            });
        } else {
            // Local hints need no round trip, so an already completed future is returned.
            return CompletableFuture.completedFuture(this.context.getScriptManager().getHintsMap());
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // The inner CodeEditor is a separate component, so it is switched as well to follow the
        // panel.
        editor.setEnabled(enabled);
    }

    public void setAutoAdjustLineNumbers(boolean auto) {
        // Only read by setScript, so a change takes effect on the next script set.
        this.autoAdjustLineNumbers = auto;
    }

    private void updateRestrictions() {
        // Both helpers read lockedLines and docEndOffset from this editor whenever they run, so
        // they carry no copies of those values.
        editor.setInputHandler(new RestrictedInputHandler());
        editor.getDocument().setDocumentFilter(new RestrictedDocumentFilter());
    }


    public void setScript(String script) {
        setScript(script, true);
    }


    public void setScript(String script, boolean updateRestrictions) {

        // Resetting docEndOffset to 0 before the queued setText turns the document filter off,
        // which lets the old header be removed and the new text inserted.
        lockedLines = 0;
        docEndOffset = 0;

        // Example: with the lines 'def f():', a tab plus triple quote, a tab plus 'desc', a tab
        // plus triple quote and a tab plus 'pass', the opening quote is at 10 and the closing one
        // at 21. Three newlines come before 21, so lockedLines is 4. A triple quote at index 0
        // does not start a header.
        int docstringStart = script.indexOf("\"\"\"");
        if (docstringStart > 0) {
            int docstringEnd = script.indexOf("\"\"\"", docstringStart + 3);
            if (docstringEnd > 0) {
                int lines = StringUtils.countMatches(script.substring(0, docstringEnd), "\n");
                lockedLines = lines + 1;
            }
        }

        if (autoAdjustLineNumbers) {
            // lineStart is lockedLines minus 1, which is 3 in the example. The margin then paints
            // the first row with 0 passed to the stock painter, skips the next three rows and
            // shifts later row numbers down by 3.
            lineMargin.setLineStart(Math.max(lockedLines - 1, 0));
        }

        EventQueue.invokeLater(() -> {
            editor.setText(script);

            if (lockedLines > 0) {
                int lineStart = editor.getLineStartOffset(lockedLines - 1);
                String lastLine = editor.getLineText(lockedLines - 1);
                int index = org.apache.commons.lang3.StringUtils.indexOf(lastLine, "\"\"\"");
                docEndOffset = lineStart + index + 3;
            }
        });

        // Callers can pass false to keep the currently installed handler and filter.
        if (updateRestrictions) {
            updateRestrictions();
        }
    }

    public String getScript() {
        return editor.getText();
    }

    /**
     * Drops everything through the closing triple quote plus one following newline. In the
     * setScript example the quotes end at 24 and char 24 is a newline, so the result is the text
     * from 25, the tab and pass. Text without a complete header after index 0 comes back whole.
     */
    public String getUserScript() {
        String script = editor.getText();
        int docstringStart = script.indexOf("\"\"\"");
        if (docstringStart > 0) {
            int docstringEnd = script.indexOf("\"\"\"", docstringStart + 3);
            if (docstringEnd > 0) {
                int extra = 3;
                if (script.length() > docstringEnd + 3 && script.charAt(docstringEnd + 3) == '\n') {
                    extra++;
                }
                return script.substring(docstringEnd + extra);
            }
        }

        return script;
    }

    public CodeEditor getEditor() {
        return editor;
    }

    public static FunctionHeaderBuilder headerBuilder() {
        return new FunctionHeaderBuilder();
    }

    /**
     * Builds a Python def line followed by a tab-indented docstring with the description and an
     * argument section, then the default body. Values set by the chained setters are read only in
     * build.
     */
    public static class FunctionHeaderBuilder {
        String functionName;
        String description;
        String implementation = "";
        int width = 80;
        boolean includeSelf = false;

        /**
         * Insertion order keeps arguments in the order they were added, both in the def line and
         * in the docstring. Adding a name twice replaces its value but keeps its first position.
         */
        Map<String, Object> args = new LinkedHashMap<>();

        public FunctionHeaderBuilder name(String name) {
            this.functionName = name;
            return this;
        }

        public FunctionHeaderBuilder desc(String desc) {
            this.description = desc;
            return this;
        }

        /**
         * A String value is written as wrapped text and a JsonSchema value is expanded by
         * buildSchemaInfoRecursively; build writes no line for a value of any other type.
         */
        public FunctionHeaderBuilder arg(String argName, String argDescription) {
            args.put(argName, argDescription);
            return this;
        }

        public FunctionHeaderBuilder argFromSchema(String argName, JsonSchema schema) {
            args.put(argName, schema);
            return this;
        }

        public FunctionHeaderBuilder defaultImpl(String defaultImpl) {
            this.implementation = defaultImpl;
            return this;
        }

        public FunctionHeaderBuilder addSelf() {
            this.includeSelf = true;
            return this;
        }

        public String build() {
            return build(80);
        }

        /**
         * Example: name("f").arg("x", "the x").build() gives def f(x):, an opening quote line, a
         * tab-only line for the missing description, a blank line, the localized arguments label,
         * two tabs plus x: the x, the closing quote line, and an empty body.
         */
        public String build(int width) {
            this.width = width;

            StringBuilder sb = new StringBuilder();

            sb.append("def ").append(functionName).append("(");
            StringJoiner argJoiner = new StringJoiner(", ");
            if (includeSelf) {
                argJoiner.add("self");
            }
            for (String arg : args.keySet()) {
                argJoiner.add(arg);
            }
            sb.append(argJoiner.toString());

            sb.append("):\n");

            String wrappedDescription = "";

            // Each source line is wrapped separately at width minus 4, with wrapped parts indented
            // by a tab, and the source lines are then separated by a blank line.
            if (StringUtils.isNotBlank(description)) {
                wrappedDescription = Arrays.stream(description.split("\n"))
                    .map(line -> WordUtils.wrap(line, width - 4, "\n\t", false))
                    .collect(Collectors.joining("\n\n"));
            }

            sb.append("\t\"\"\"\n");
            sb.append("\t").append(wrappedDescription).append("\n");
            sb.append("\n");
            // The arguments label appears only when there is at least one entry beneath it.
            if (includeSelf || !args.isEmpty()) {
                sb.append("\t").append(BundleUtil.i18n("CodeEditor.Arguments")).append(":\n");
            }
            if (includeSelf) {
                sb.append("\t\tself: ").append(BundleUtil.i18n("CodeEditor.SelfDesc")).append("\n");
            }
            for (Map.Entry<String, Object> arg : args.entrySet()) {
                // Wrapped continuation lines get the argument name length plus 2 spaces, lining
                // them up after the 'name: ' prefix; the wrap width is width minus 8.
                String spaces = StringUtils.repeat(' ', arg.getKey().length() + 2);

                Object value = arg.getValue();
                if (value instanceof String) {
                    wrappedDescription = WordUtils.wrap(arg.getKey() + ": " + value, width - 8, "\n\t\t" + spaces, false);
                    sb.append("\t\t").append(wrappedDescription).append("\n");
                } else if (value instanceof JsonSchema) {
                   sb.append(buildSchemaInfoRecursively("\t\t", arg.getKey(), (JsonSchema) value));
                }
            }
            sb.append("\t\"\"\"\n");
            // The body gets one leading tab unless it already starts with one; an empty body adds
            // nothing.
            if (implementation != null && !implementation.isEmpty() && implementation.charAt(0) != '\t') {
                sb.append("\t");
            }
            sb.append(implementation);

            return sb.toString();
        }

        /**
         * Properties take precedence over items; a schema with neither is written as a single line
         * with the localized empty-object text.
         */
        private String buildSchemaInfoRecursively(String indent, String objectName, JsonSchema schema) {
            StringBuilder sb = new StringBuilder();

            if (!schema.getSchemasForProperties().isEmpty()) {
                sb.append(buildPropertyDescription(indent, objectName, schema));
            } else if (!schema.getSchemasForItems().isEmpty()) {
                ItemsValidator validator = schema.getItemsValidator();
                // A bounded items validator marks the array as a tuple, so each item is labelled
                // by its position.
                boolean bounded = validator != null && validator.isBoundedSchema();

                sb.append(buildItemsDescription(indent, objectName, bounded, schema));
            } else {
                sb
                    .append(indent)
                    .append(wrapDescription(width, indent, objectName, BundleUtil.i18n("CodeEditor.EmptyObjDesc")))
                    .append("\n");
            }

            return sb.toString();
        }

        /**
         * Writes a header line for the named object, using its description or the localized object
         * text, and skips it when the name is blank, as for list items passed an empty name.
         * Properties follow in key order, one tab deeper.
         */
        private String buildPropertyDescription(String indent, @Nullable String object, JsonSchema schema) {
            StringBuilder ret = new StringBuilder();
            Map<String, JsonSchema> schemaPropertyMap = schema.getSchemasForProperties();
            String subIndent = indent + "\t";

            if (!schemaPropertyMap.isEmpty()) {
                if (StringUtils.isNotBlank(object)) {
                    String objectDescription = StringUtils.defaultIfBlank(schema.getDescription(), BundleUtil.i18n("CodeEditor.ObjDesc"));
                    String objectDesc = wrapDescription(width, indent, object, objectDescription);
                    ret.append(indent).append(objectDesc).append("\n");
                }

                schemaPropertyMap.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    String key = entry.getKey();
                    JsonSchema element = entry.getValue();
                    // Properties with children recurse one level deeper. Leaves become 'key
                    // (types): description', wrapped at width minus three times the sub-indent
                    // length, so with width 80 and a three-tab sub-indent the wrap is at 71.
                    if (element.hasChildren()) {
                        ret.append(buildSchemaInfoRecursively(subIndent, key, element));
                    } else {
                        String typeInfo = getTypesSafe(element);
                        String desc = getDescriptionSafe(element);
                        // The pad aligns wrapped parts under the text that follows the key and
                        // type.
                        String pad = StringUtils.repeat(' ', key.length() + typeInfo.length() + 2);
                        String line = WordUtils.wrap(key + typeInfo + desc, width - subIndent.length() * 3, "\n" + subIndent + pad, false);

                        ret.append(subIndent).append(line).append("\n");
                    }

                });
            }
            return ret.toString();
        }

        /**
         * Writes a header line for the array and then one entry per item schema.
         */
        private String buildItemsDescription(String indent, String objectName, boolean tuple, JsonSchema schema) {
            StringBuilder ret = new StringBuilder();
            List<JsonSchema> itemSchemas = schema.getSchemasForItems();
            String subIndent = indent + "\t";

            if (!itemSchemas.isEmpty()) {
                // The header text ends up as the schema's own description when not blank,
                // otherwise the localized tuple text for tuples or the localized items text for
                // plain lists.
                String objectDescription = BundleUtil.i18n("CodeEditor.ItemsDesc");

                if (tuple) {
                    objectDescription = StringUtils.defaultIfBlank(
                        schema.getDescription(),
                        BundleUtil.i18n("CodeEditor.TupleItemsDesc")
                    );
                }

                // Use the schema's own description if present.
                objectDescription = StringUtils.defaultIfBlank(schema.getDescription(), objectDescription);

                ret.append(indent).append(wrapDescription(width, indent, objectName, objectDescription)).append("\n");

                for (int i = 0; i < itemSchemas.size(); i++) {
                    JsonSchema jsonSchema = itemSchemas.get(i);
                    if (jsonSchema.hasChildren()) {
                        if (tuple) {
                            // Tuple items with children are labelled by index and indented one
                            // level. List items with children stay at this indent under an empty
                            // name, so a property schema there adds no label line of its own.
                            ret.append(buildSchemaInfoRecursively(subIndent, "[" + i + "]", jsonSchema));
                        } else {
                            ret.append(buildSchemaInfoRecursively(indent, "", jsonSchema));
                        }

                    } else {
                        String typeInfo = getTypesSafe(jsonSchema);
                        String desc = getDescriptionSafe(jsonSchema);
                        String pad;
                        String line;

                        if (tuple) {
                            // Tuple leaves read '[i] (types): desc', and the pad is the digits of
                            // i plus the type text plus 4, covering the brackets and ': '. Both
                            // forms wrap at width minus four times the sub-indent length.
                            pad = StringUtils.repeat(' ', String.valueOf(i).length() + typeInfo.length() + 4);
                            line = WordUtils.wrap("[" + i + "]" + typeInfo + desc, width - subIndent.length() * 4, "\n" + subIndent + pad, false);
                        } else {
                            pad = StringUtils.repeat(' ', typeInfo.length() + 2);
                            line = WordUtils.wrap(typeInfo + desc, width - subIndent.length() * 4, "\n" + subIndent + pad, false);
                        }

                        ret.append(subIndent).append(line).append("\n");
                    }
                }
            }
            return ret.toString();
        }

        @Nonnull
        private static String wrapDescription(int width, String indent, String key, String description) {
            String object;
            if (StringUtils.isNotBlank(key)) {
                object = key + ": " + description;
            } else {
                object = "";
            }

            return WordUtils.wrap(object, width - indent.length() * 4, "\n" + indent + StringUtils.repeat(' ', key.length() + 2), false);
        }

        @Nonnull
        private static String getDescriptionSafe(JsonSchema jsonSchema) {
            String desc;

            if (jsonSchema.getDescription() != null) {
                // The leading colon lets the result follow the key and type text directly.
                desc = String.format(": %s", jsonSchema.getDescription());
            } else {
                desc = "";
            }
            return desc;
        }

        @Nonnull
        private static String getTypesSafe(JsonSchema schema) {
            // Example: accepted types number and null give ' (int | float | None)'. With no type
            // validator the result is empty, so the leaf line has no type part.
            return Optional.ofNullable(schema.getTypeValidator())
                .map(TypeValidator::getAcceptedTypes)
                .map(jsonTypes -> jsonTypes.stream()
                    .map(JsonType::toString)
                    .map(FunctionHeaderBuilder::toPythonType)
                    .collect(Collectors.joining(" | ", " (", ")"))
                ).orElse("");
        }

        @Nonnull
        private static String toPythonType(String jsType) {
            // Unknown type names pass through unchanged.
            switch (jsType) {
                case "object":
                    return "dict";
                case "array":
                    return "list";
                case "string":
                    return "str";
                case "number":
                    return "int | float";
                case "integer":
                    return "int";
                case "boolean":
                    return "bool";
                case "null":
                    return "None";
                default:
                    return jsType;
            }
        }
    }

    /**
     * Line-number margin that can hide the locked header rows. With lineStart set, row 0 is
     * painted with number 0, rows 1 through lineStart are left blank, and later rows are painted
     * with their number minus lineStart.
     */
    private static class OffsetLineMargin extends LineNumberMargin {

        private int lineStart = 0;

        OffsetLineMargin(CodeEditor codeEditor) {
            super(codeEditor);
        }

        @Override
        public void paintLineMargin(Graphics graphics, Rectangle rectangle, int lineNumber) {
            if (lineNumber == 0 && lineStart != 0) {
                super.paintLineMargin(graphics, rectangle, 0);
            }
            if (lineNumber > lineStart) {
                super.paintLineMargin(graphics, rectangle, lineNumber - lineStart);
            }
        }

        private void setLineStart(int start) {
            this.lineStart = start;
        }
    }

    /**
     * Swallows key events that would change the locked header; all three key callbacks go through
     * the same test, and copy and select-all are replaced so they work on the body.
     */
    private class RestrictedInputHandler extends DefaultInputHandler {

        @Override
        public void keyPressed(KeyEvent event) {
            if (!restricted(event)) {
                super.keyPressed(event);
            }
        }

        @Override
        public void keyReleased(KeyEvent event) {
            if (!restricted(event)) {
                super.keyReleased(event);
            }
        }

        @Override
        public void keyTyped(KeyEvent event) {
            if (!restricted(event)) {
                super.keyTyped(event);
            }
        }

        @Override
        public Object findAction(KeyStroke keyStroke) {
            Object action = super.findAction(keyStroke);

            if (InputHandler.CLIP_COPY.equals(action)) {
                return new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        String toCopy;

                        String selectedText = editor.getSelectedText();
                        // Only a non-null empty selection counts as nothing selected; a null
                        // selection falls to the else branch and copies an empty string.
                        if (selectedText != null && editor.getSelectedText().isEmpty()) {
                            // if nothing is selected, copy the entire user script
                            toCopy = getUserScript();
                        } else {
                            toCopy = StringUtils.defaultString(editor.getSelectedText());
                        }

                        ClipboardUtil.doCopyTransferableToClipboard(new StringSelection(toCopy));
                    }
                };
            } else if (InputHandler.SELECT_ALL.equals(action)) {
                return new AbstractAction() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // The selection starts at the first body line, lockedLines, so the header
                        // is never selected; with no header it covers the whole document.
                        editor.setSelectionStart(editor.getLineStartOffset(lockedLines));
                        editor.setSelectionEnd(editor.getDocumentLength());
                    }
                };
            }

            return action;
        }

        /**
         * Returns true when the key must be dropped.
         */
        private boolean restricted(KeyEvent event) {
            int code = event.getKeyCode();

            int start = editor.getSelectionStartLine();
            int end = editor.getSelectionEndLine();

            // select-all and copy shortcuts are always allowed
            if ((code == KeyEvent.VK_A || code == KeyEvent.VK_C) && Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx() == event.getModifiersEx()) {
                return false;
            }

            // Selections that lie entirely in the body are free.
            if (start >= lockedLines && end >= lockedLines) {
                return false;
            }
            // With a bare caret in the header, arrows, Home and End still move it; every other key
            // there is blocked.
            if ((start == end) && org.apache.commons.lang3.StringUtils.isEmpty(editor.getSelectedText())) {
                if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN || code == KeyEvent.VK_RIGHT
                        || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_HOME || code == KeyEvent.VK_END) {
                    return false;
                }

                // Enter on the last header line is allowed only at or past docEndOffset, so a new
                // line can be opened right after the closing quotes; in the example the caret must
                // be at 24 or later.
                if (start == (lockedLines - 1) && code == KeyEvent.VK_ENTER && editor.getSelectionStart() == editor.getSelectionEnd()) {
                    int selStart = editor.getSelectionStart();
                    return selStart < docEndOffset;
                }
            }

            return true;
        }
    }


    /**
     * Guards the document itself, so pastes and other edits made through the document at or before
     * docEndOffset are dropped as well as typed ones.
     */
    private class RestrictedDocumentFilter extends DocumentFilter {

        @Override
        public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException {
            // Inserting exactly at docEndOffset is allowed, which lets text follow the closing
            // quotes, while removal and replacement there are refused; an empty document accepts
            // any insert.
            if (org.apache.commons.lang3.StringUtils.isNotEmpty(editor.getText()) && restricted(offset)) {
                if (offset < docEndOffset) {
                    return;
                }
            }
            super.insertString(fb, offset, string, attr);
        }

        @Override
        public void remove(FilterBypass fb, int offset, int length) throws BadLocationException {
            if (restricted(offset)) {
                return;
            }
            super.remove(fb, offset, length);
        }

        @Override
        public void replace(FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException {
            if (restricted(offset)) {
                return;
            }
            super.replace(fb, offset, length, text, attrs);
        }


        /**
         * A docEndOffset of 0 means no header, so nothing is restricted.
         */
        private boolean restricted(int offset) {
            return docEndOffset > 0 && offset <= docEndOffset;
        }
    }
}
