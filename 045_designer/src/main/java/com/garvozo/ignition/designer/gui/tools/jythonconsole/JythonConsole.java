/*
 * An interactive Jython console panel. Typed lines are buffered and compiled as one interactive
 * statement. Pasted or API-supplied blocks are compiled as whole programs. Both kinds run on a
 * SwingWorker so the Swing thread stays free. Script-library packages and modules from the
 * ScriptManager are replaced by ConsolePackage and ConsoleModule wrappers, which run module code
 * lazily and let the Introspector walk dotted names such as system.util for completion. The
 * interpreter works against a private PySystemState, which is temporarily installed as Jython's
 * global state while the interpreter is built and while modules load. consoleWorker is the shared
 * busy flag: while it is non-null, enter, paste and interpretMultiline start no new execution, and
 * done(), interrupt() and reset() clear it.
 */
package com.garvozo.ignition.designer.gui.tools.jythonconsole;

import com.google.common.collect.Lists;
import com.garvozo.ignition.client.util.gui.ErrorUtil;
import com.garvozo.ignition.common.script.ScriptManager;
import com.garvozo.ignition.common.script.ScriptModule;
import com.garvozo.ignition.common.script.ScriptPackage;
import com.garvozo.ignition.designer.gui.tools.ConsolePanel;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang3.StringUtils;
import org.fife.ui.autocomplete.AutoCompletion;
import org.fife.ui.autocomplete.Completion;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Options;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyObject;
import org.python.core.PyObjectDerived;
import org.python.core.PyString;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.util.InteractiveConsole;
import org.python.util.InteractiveInterpreter;

@SuppressWarnings("serial")
public class JythonConsole extends ConsolePanel {

    private static final String PROMPT = ">>> ";
    private static final String IN_PROGRESS = "... ";

    private final ScriptManager scriptManager;
    private InteractiveInterpreter interpreter;
    private final CompilerFlags flags = new CompilerFlags(256);
    private PySystemState sys;
    /**
     * Non-null only while submitted code is running. It is the single guard against starting
     * overlapping executions.
     */
    private ConsoleWorker consoleWorker;
    /**
     * Base namespace holding only the wrapped library packages and modules. The interpreter is
     * built from it, and user variables are merged in by updateScriptLibraries.
     */
    private PyStringMap defaultLocals;
    private final Introspector introspector;
    private JythonCompletionProvider hintProvider;

    /**
     * Order matters here. sys must exist before createDefaultLocals, because wrappers are
     * registered in sys.modules. defaultLocals must exist before initInterpreter. hintProvider
     * must exist before the Introspector that feeds it.
     */
    public JythonConsole(ScriptManager manager) {
        scriptManager = manager;
        sys = createSystemState();
        initHintSystem();
        createDefaultLocals(scriptManager);
        initInterpreter(defaultLocals);
        introspector = new Introspector(interpreter, hintProvider);
        textPane.setTransferHandler(new BlockImporter());
    }

    private PySystemState createSystemState() {
        return ScriptManager.createUtf8PySystemState(getStdOut(), getStdErr());
    }

    private void initHintSystem() {
        hintProvider = new JythonCompletionProvider(textPane);
        // The auto-completer gets this console so that every completion pass calls back into
        // getCompletions for fresh entries.
        AutoCompletion autoCompleter = new JythonAutoCompletion(hintProvider, this);
        autoCompleter.install(textPane);
        autoCompleter.setShowDescWindow(true);
        autoCompleter.setAutoActivationEnabled(true);
    }

    /**
     * Saves the global site-import option and the current Jython system state, then builds the
     * interpreter under the console's own state with site import turned off. Both are restored in
     * the finally block.
     */
    private void initInterpreter(PyStringMap locals) {
        JythonConsoleInterpreter newInterpreter = null;
        boolean importSite = Options.importSite;
        PySystemState currentState = Py.getSystemState();

        try {
            Options.importSite = false;
            Py.setSystemState(sys);
            newInterpreter = new JythonConsoleInterpreter(locals.copy(), sys);
        } finally {
            Options.importSite = importSite;
            try {
                // Runs after importSite is restored but while sys is still installed, so any site
                // import lands in the console's state. A failure is shown in the console if the
                // interpreter exists, otherwise in an error dialog, and construction continues.
                Py.importSiteIfSelected();
            } catch (PyException e) {
                if (newInterpreter != null) {
                    // show the exception in the context of the console interpreter
                    newInterpreter.showexception(e);
                    printPrompt();
                } else {
                    // this is pretty bad, but don't let the Script Console fail entirely
                    ErrorUtil.showError("Error initializing the Script Console: ", e);
                }
            }

            // Puts back whatever state was global before, so other Jython users in the process are
            // not left on the console's state.
            Py.setSystemState(currentState);
        }

        interpreter = newInterpreter;
    }

    // We need to wrap all lib items in our custom console packages/modules with their properties/attributes
    // so that when you do tab completion we can reflectively introspect long names such as
    // system.util.getProperties
    private void createDefaultLocals(ScriptManager scriptManager) {
        // defaultLocals is replaced on every call. Entries from the ScriptManager that are neither
        // ScriptPackage nor ScriptModule are not carried into it.
        defaultLocals = new PyStringMap();
        PyStringMap locals = scriptManager.createLocalsMap();
        locals.getMap().keySet().forEach(k -> addConsoleWrappers(locals, String.valueOf(k)));
    }

    private void addConsoleWrappers(PyStringMap locals, String packageName) {
        PyObject obj = locals.__finditem__(packageName);
        if (obj instanceof ScriptPackage) {
            ConsolePackage pack = new ConsolePackage((ScriptPackage) obj);
            defaultLocals.__setitem__(packageName, pack);
            // Registering the wrapper in sys.modules makes an import statement resolve to the same
            // wrapper object as the bare name.
            sys.modules.__setitem__(packageName, pack);
        } else if (obj instanceof ScriptModule) {
            ConsoleModule module = new ConsoleModule((ScriptModule) obj);
            defaultLocals.__setitem__(module.getName(), module); // module uses "given" name
            sys.modules.__setitem__(module.getName(), module); // module uses "given" name
        }
    }

    /**
     * Builds a fresh system state and rebuilds the interpreter from its current locals, so
     * variables the user defined survive.
     */
    public void updateThirdPartyModules() {
        sys = createSystemState();
        initInterpreter((PyStringMap) interpreter.getLocals());
    }

    public void updateScriptLibraries(ScriptManager manager) {
        // Must run before createDefaultLocals replaces defaultLocals, because the old keys
        // identify which sys.modules entries to drop.
        removeModules();
        createDefaultLocals(manager);
        PyObject currentLocals = interpreter.getLocals();
        // Carries user state across a library refresh. For example, a user variable x = 5 is
        // copied into the new defaultLocals. An old wrapper under "system" is skipped, because a
        // fresh one is already there.
        for (PyObject o : currentLocals.asIterable()) {
            try {
                PyObject item = currentLocals.__getitem__(o);
                if (!defaultLocals.__contains__(o) &&
                    !(item instanceof ConsoleModule) &&
                    !(item instanceof ConsolePackage)) {
                    defaultLocals.__setitem__(o, item);
                }
            } catch (Exception ignore) {
                // ignore and keep going
            }
        }
        initInterpreter(defaultLocals);
        // The new interpreter is pointed at this panel's output and error streams.
        if (interpreter != null) {
            interpreter.setOut(getStdOut());
            interpreter.setErr(getStdErr());
        }
    }

    /**
     * For each top-level library name, deletes that module and its dotted submodules from
     * sys.modules.
     */
    private void removeModules() {
        for (Object module : defaultLocals.keys()) {
            // Keys are collected by findSubModules before any deletion, so sys.modules is not
            // modified while it is being iterated.
            for (String key : findSubModules(String.valueOf(module))) {
                sys.modules.__delitem__(key);
            }
        }
    }

    private List<String> findSubModules(String moduleName) {
        List<String> keysToRemove = Lists.newArrayList();
        for (PyObject o : sys.modules.asIterable()) {
            String key = o.toString();
            // Matching on moduleName + "." keeps unrelated names out. With moduleName "shared",
            // both "shared" and "shared.util" match, but "sharedx" does not.
            if (key.startsWith(moduleName + ".") || key.equals(moduleName)) {
                keysToRemove.add(key);
            }
        }
        return keysToRemove;
    }

    @Override
    protected String getPrompt() {
        return PROMPT;
    }

    @Override
    protected String getBanner() {
        return InteractiveConsole.getDefaultBanner();
    }

    public void closeInterpreter() {
        interpreter.close();
    }

    /**
     * Discards all user variables. It rebuilds the state, library wrappers and interpreter from
     * the ScriptManager given at construction, and only then interrupts any worker still running.
     */
    @Override
    public void reset() {
        super.reset();
        closeInterpreter();
        sys = createSystemState();
        createDefaultLocals(scriptManager);
        initInterpreter(defaultLocals);

        if (consoleWorker != null) {
            consoleWorker.interrupt();
            consoleWorker = null;
        }
        fireExecutionFinished();
    }

    /**
     * Every line goes into history and commandBuffer, even while code is running. The whole buffer
     * is compiled together, so a block such as "if x:" keeps accumulating until it compiles as
     * complete.
     */
    @Override
    protected void enter() {
        String command = getTextAfterPrompt();
        history.append(command);
        commandBuffer.add(command);

        // While a worker runs, the line stays in commandBuffer and is joined with the next line
        // submitted after the worker finishes.
        if (consoleWorker != null) {
            return; // we're executing, don't allow adding ...
        }
        String multiline = StringUtils.join(commandBuffer, "\n");
        newline();
        try {
            boolean incomplete = interpret(multiline);
            // Example: "if x:" compiles to Py.None, so a "... " prompt is shown and the buffer is
            // kept. Once the block is complete it runs and the buffer is emptied.
            if (incomplete) {
                printInProgress();
            } else {
                commandBuffer.clear();
            }
        } catch (PyException e) {
            // A compile error reports the message, shows a new prompt and discards the buffered
            // lines.
            handleException(e);
        }
    }

    private void handleException(Exception e) {
        newline();
        stdErr.write(e.getMessage());
        newline();
        printPrompt();
        commandBuffer.clear();
    }

    @Override
    protected String getInProgressIndicator() {
        return IN_PROGRESS;
    }

    /**
     * Attempt to compile and run the provided code.
     *
     * @return boolean true if more input is needed, else false
     */
    protected boolean interpret(String message) throws PyException {
        // Execution only starts for complete input. The caller uses the return value to decide
        // between a continuation prompt and clearing the buffer.
        PyObject code = toCode(message);
        boolean incomplete = isIncomplete(code);
        if (!incomplete) {
            startExecution(code);
        }
        return incomplete;
    }

    private boolean isIncomplete(PyObject code) {
        return code == Py.None;
    }

    private PyObject toCode(String message) throws PyException {
        // Single mode compiles one interactive statement, like the standard prompt, so the values
        // of bare expressions are echoed. "<input>" is the filename shown in tracebacks.
        return Py.compile_command_flags(message, "<input>", CompileMode.single, flags, true);
    }

    private PyObject toCodeMultiline(String message) throws PyException {
        // Exec mode accepts several statements at once, which is what pasted and API-supplied
        // blocks need.
        return Py.compile_command_flags(message, "<input>", CompileMode.exec, flags, true);
    }

    /**
     * The worker is marked as current before it starts, so re-entrant calls see the console as
     * busy.
     */
    private void startExecution(PyObject code) {
        consoleWorker = new ConsoleWorker(code);
        consoleWorker.execute();
        fireExecutionStarted();
    }

    @Override
    protected void initKeyBindings(JTextComponent textPane) {
        super.initKeyBindings(textPane);
        InputMap iMap = textPane.getInputMap();
        ActionMap aMap = textPane.getActionMap();
        // Ctrl+C in the text pane triggers interrupt().
        iMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK),
                 "interrupt");
        aMap.put("interrupt", interruptAction);
    }

    private Action interruptAction = new AbstractAction() {
        @Override
        public void actionPerformed(ActionEvent e) {
            interrupt();
        }
    };

    /**
     * If code is running, the worker's thread is interrupted and the worker's own done() prints
     * the next prompt. With nothing running, the prompt is printed here instead.
     */
    @Override
    public void interrupt() {
        stdErr.write("Keyboard Interrupt");
        newline();

        if (consoleWorker != null) {
            consoleWorker.interrupt();
            consoleWorker = null;
        } else {
            printPrompt();
        }

        commandBuffer.clear();
        fireExecutionFinished();
    }

    /**
     * Passes only the part of the current line before the caret to the Introspector.
     */
    List<Completion> getCompletions() {
        return introspector.getCompletions(toCursor(getTextAfterPrompt()));
    }

    private String toCursor(String line) {
        // Counts characters between the caret and the document end, then trims that many from the
        // line. For example, with the line "abc.def" and the caret 2 before the end, the result is
        // "abc.d".
        int posFromEnd = textPane.getDocument().getLength() - textPane.getCaretPosition();
        return StringUtils.substring(line, 0, line.length() - posFromEnd);
    }

    /**
     * Executes the supplied text. Useful for the API to execute a scripts text in the context of the console. Pay
     * attention to tab (\t) handling, as this is code-sensitive.
     *
     * @param source the script text to execute
     */
    public void interpretMultiline(String source) {
        // Ignored while code runs. Any partly typed block is abandoned before the new source runs.
        if (consoleWorker != null) {
            return;
        }
        cancelInProgress(); // cancel any same-line in-progress
        try {
            newline(); // start with a new prompt
            startExecution(toCodeMultiline(source));
        } catch (Exception e) {
            handleException(e);
        }
    }

    private void cancelInProgress() {
        if (!commandBuffer.isEmpty()) { // cancel any in progress
            newline();
            printPrompt();
        }

        commandBuffer.clear();
    }

    private static class JythonConsoleInterpreter extends InteractiveInterpreter {

        JythonConsoleInterpreter(PyObject locals, PySystemState systemState) {
            super(locals, systemState);
            // Uses the same flag value as the console's own compile calls.
            cflags = CompilerFlags.getCompilerFlags().combine(256);
        }

        @Override
        public void showexception(PyException exc) {
            // Java exception output is switched on only while showing an exception whose value is
            // a PyObjectDerived, then set back.
            if (exc.value instanceof PyObjectDerived) {
                // temporarily enable Java exception output while showing derived exception values
                boolean origValue = Options.showJavaExceptions;
                Options.showJavaExceptions = true;
                super.showexception(exc);
                Options.showJavaExceptions = origValue;
            } else {
                super.showexception(exc);
            }
        }
    }

    /**
     * Rewrites entries in place. Raw ScriptPackage and ScriptModule values become console
     * wrappers, and existing ConsolePackage entries are left alone.
     */
    private void convertDictMembers(PyStringMap dict) {
        for (Object key : dict.keys()) {
            if (key instanceof String) { // entries come back as a list of object
                // Keys may come back as Java strings and are turned into Python strings before
                // being used for lookup.
                key = Py.newStringOrUnicode((String) key); // convert Java string into String or Unicode according to
                // Options
            }
            PyObject obj = dict.get((PyObject) key);
            if (obj instanceof ScriptPackage && !(obj instanceof ConsolePackage)) {
                dict.__setitem__((PyObject) key, new ConsolePackage((ScriptPackage) obj));
            } else if (obj instanceof ScriptModule) {
                dict.__setitem__((PyObject) key, new ConsoleModule((ScriptModule) obj));
            }
        }
    }

    /**
     * Extends ScriptPackage to delay loading properties/attributes.
     */
    public class ConsolePackage extends ScriptPackage {

        /**
         * Set once the package dictionary has had its members wrapped. The conversion runs at most
         * once, on first access through __dict__ or getDict.
         */
        boolean converted = false;

        ConsolePackage(ScriptPackage pyPackage) {
            super(pyPackage.getName(), pyPackage.getDict().copy());
        }

        @Override
        public PyObject __findattr_ex__(String name) {
            // Interning lets the identity comparison with the "__dict__" literal below work.
            name = name.intern();

            if (name == "__dict__") {
                if (!converted) {
                    convertDictMembers(__dict__);
                    converted = true;
                }
                return __dict__;
            }

            // The package's own dictionary is checked first, and the superclass lookup is used
            // only when the name is absent there.
            PyObject ret = __dict__.__finditem__(name);
            if (ret == null) {
                ret = super.__findattr_ex__(name);
            }
            // A wrapped subpackage is stored back into the dictionary, so system.util yields the
            // same ConsolePackage on every later lookup.
            if (ret instanceof ScriptPackage) {
                if (!(ret instanceof ConsolePackage)) {
                    ret = new ConsolePackage((ScriptPackage) ret);
                    __dict__.__setitem__(name, ret);
                }
            } else if (ret instanceof ScriptModule) {
                // A module is wrapped, cached and loaded immediately, so its attributes exist when
                // it is introspected.
                ret = new ConsoleModule((ScriptModule) ret);
                __dict__.__setitem__(name, ret);
                ((ConsoleModule) ret).loadModule();
            } else if (ret instanceof ConsoleModule) {
                ((ConsoleModule) ret).loadModule();
            }
            return ret;
        }

        @Override
        public PyStringMap getDict() {
            if (!converted) {
                convertDictMembers(__dict__);
                converted = true;
            }
            return super.getDict();
        }
    }

    /**
     * Module wrapper that delays loading of module attributes.
     */
    public class ConsoleModule extends PyObject {

        /**
         * Copied from the script module. Module code runs with this map as both globals and
         * locals.
         */
        public PyStringMap __dict__;
        protected PyString __code__;
        public String __name__;
        private String path;
        /**
         * Set only after the module code runs without error, so a failed load is attempted again
         * on the next access.
         */
        private boolean loaded = false;

        ConsoleModule(ScriptModule module) {
            this.__name__ = module.getName();
            this.__code__ = module.getCode();
            this.__dict__ = module.getDict().copy();
            this.path = module.getPath();

            if (__name__ != null) {
                __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
            }
        }

        /**
         * Runs the module source under the console's system state, with a filename of "<module:"
         * plus the path for tracebacks. Any PyException becomes an ImportError naming the module,
         * and the earlier global state is restored after the attempt.
         */
        void loadModule() {
            PySystemState defaultState = Py.getSystemState();
            Py.setSystemState(sys);
            if (!loaded) {
                convertDictMembers(__dict__);
                try {
                    String filename = "<module:" + path + ">";
                    PyCode pyCode = Py.compile_flags(
                            __code__.toString(),
                            filename,
                            CompileMode.exec,
                            CompilerFlags.getCompilerFlags().combine(256));

                    Py.runCode(pyCode, __dict__, __dict__);
                    loaded = true;
                } catch (PyException e) {
                    String message = e.getMessage();
                    if (message == null) {
                        // Some exceptions carry no message, so the exception value's text is used
                        // instead.
                        message = e.value.toString();
                    }
                    throw Py.ImportError("Error loading module " + this.getName() + ": " + message);
                } finally {
                    Py.setSystemState(defaultState);
                }
            }
        }

        /**
         * Any attribute access loads the module first, so names the module code defines are
         * visible. Unknown names fall back to normal PyObject lookup.
         */
        @Override
        public PyObject __findattr_ex__(String name) {
            if (!loaded) {
                loadModule();
            }

            name = name.intern();
            PyObject ret = __dict__.__finditem__(name);

            if (ret != null) {
                return ret;
            }

            return super.__findattr_ex__(name);
        }

        public void __setattr__(String attr, PyObject value) {
            // Assigning a string to __code__ replaces the source used by a later load. Every other
            // attribute goes into the dictionary.
            if (attr.equals("__code__") && value instanceof PyString) {
                __code__ = (PyString) value;
            } else {
                __dict__.__setitem__(attr, value);
            }
        }

        public void __delattr__(String attr) {
            __dict__.__delitem__(attr);
        }

        public String toString() {
            return "<module " + __dict__.__finditem__("__name__") + " at " + Py.id(this) + ">";
        }

        public PyString getCode() {
            return __code__;
        }

        public String getName() {
            return __name__;
        }

        /**
         * Keeps the "__name__" entry in the dictionary in step with the Java-side name.
         */
        public void setName(String name) {
            this.__name__ = name.intern();
            if (__dict__ != null) {
                __dict__.__setitem__("__name__", Py.newStringOrUnicode(__name__));
            }
        }
    }


    /**
     * Runs one compiled code object off the Swing thread. The Boolean result is always true and is
     * not read here.
     */
    class ConsoleWorker extends SwingWorker<Boolean, String> {

        Long id;
        PyObject code;

        ConsoleWorker(PyObject codeToExecute) {
            code = codeToExecute;
        }

        @Override
        protected Boolean doInBackground() throws Exception {
            // The worker's thread id is recorded so interrupt() can target this thread through
            // ScriptManager.interrupt.
            id = Thread.currentThread().getId();
            interpreter.runcode(code);
            return true;
        }

        void interrupt() {
            ScriptManager.interrupt(id);
        }

        /**
         * SwingWorker calls this on the Swing thread once runcode returns or is interrupted, which
         * frees the console for the next command.
         */
        @Override
        protected void done() {
            consoleWorker = null;
            printPrompt();
            fireExecutionFinished();
        }
    }

    /**
     * Handles paste and drop into the console pane, and supplies the selected text for copy or
     * move.
     */
    private class BlockImporter extends TransferHandler {

        @Override
        public boolean importData(TransferHandler.TransferSupport info) {
            // Text is refused while code is running, and so is any non-text data.
            if (!info.isDataFlavorSupported(DataFlavor.stringFlavor) || consoleWorker != null) {
                return false;
            }
            try {
                String data = (String) info.getTransferable().getTransferData(DataFlavor.stringFlavor);
                // A multi-line block is compiled before anything is echoed, so a syntax error
                // reaches handleException with nothing printed. Example: "a=1\nprint a" echoes
                // "a=1" and then "... print a" before it runs.
                if (data.contains("\n")) {
                    // multiline handling prints multiple lines atomically
                    cancelInProgress();
                    PyObject code = toCodeMultiline(data);
                    List<String> lines = Arrays.asList(StringUtils.split(data, "\n"));
                    stdOut.write(lines.get(0));
                    newline();
                    lines.subList(1, lines.size())
                         .forEach(l -> stdOut.write(IN_PROGRESS + l + '\n'));
                    printInProgress();
                    newline();
                    startExecution(code);
                } else {
                    // Single-line text is only inserted at the caret. It runs when the user
                    // presses Enter.
                    textPane.replaceSelection(data);
                }
                return true;
            } catch (Exception e) {
                handleException(e);
                return false;
            }
        }

        @Override
        protected void exportDone(JComponent source, Transferable data, int action) {
            // On a move, the exported selection is removed from the document. A stale selection
            // range is ignored.
            if ((action == TransferHandler.MOVE)) {
                try {
                    int offset = textPane.getSelectionStart();
                    int len = textPane.getSelectionEnd() - offset;
                    textPane.getDocument().remove(offset, len);
                } catch (BadLocationException e) {
                    // no biggie
                }
            }
        }

        @Override
        protected Transferable createTransferable(JComponent c) {
            return new StringSelection(textPane.getSelectedText());
        }

        @Override
        public int getSourceActions(JComponent c) {
            // A read-only pane can only be copied from, never moved from.
            return textPane.isEditable() ? TransferHandler.COPY_OR_MOVE : TransferHandler.COPY;
        }
    }
}
