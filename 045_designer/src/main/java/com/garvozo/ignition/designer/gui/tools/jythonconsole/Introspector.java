/*
 * Produces autocompletion entries for a Jython console from the live interpreter. getCompletions
 * sends lines starting with "import " or "from " to a package listing made by a helper Python
 * function, and otherwise evaluates the already entered text, less one trailing "." or "(", and
 * builds hints from the result. Java classes and instances are read by reflection, Python objects
 * through dir(). Every hint is a ShorthandCompletion owned by the completion provider, whose
 * replacement text is the evaluated base, a dot and the member name.
 */
package com.garvozo.ignition.designer.gui.tools.jythonconsole;

import com.garvozo.ignition.common.util.LoggerEx;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.fife.ui.autocomplete.Completion;
import org.fife.ui.autocomplete.ShorthandCompletion;
import org.python.core.Py;
import org.python.core.PyException;
import org.python.core.PyFunction;
import org.python.core.PyJavaType;
import org.python.core.PyList;
import org.python.core.PyMethod;
import org.python.core.PyObject;
import org.python.core.PyObjectDerived;
import org.python.core.PyReflectedFunction;
import org.python.core.PySequenceList;
import org.python.util.PythonInterpreter;

public class Introspector {
    /**
     * Used with matches(), so the whole trimmed line must be "import" plus whitespace and at least
     * one more character.
     */
    private static final Pattern STANDARD_IMPORT = Pattern.compile("import\\s+(.+)\\.?");
    /**
     * Whole-line match of "from", a dotted name, an optional dot and an optional bare "import";
     * "from java.util import" matches, but "from java.util import List" does not, so a named
     * import gets no hints.
     */
    private static final Pattern FROM_IMPORT = Pattern.compile("from\\s+(\\w+(?:\\.\\w+)*)\\.?(?:\\s*import\\s*)?");
    public static final String INDENT = "&nbsp;&nbsp;&nbsp;&nbsp;";
    private final NamespaceSearcher namespaceSearcher;
    private final PythonInterpreter interpreter;
    /**
     * Supplies the already entered text that is evaluated, and is passed as the provider of every
     * completion built here.
     */
    private final JythonCompletionProvider hintProvider;

    private static final LoggerEx LOG = LoggerEx.newBuilder().build("designer.scripting.console.Introspector");

    public Introspector(PythonInterpreter interpreter, JythonCompletionProvider hintProvider) {
        this.interpreter = interpreter;
        this.hintProvider = hintProvider;
        namespaceSearcher = new NamespaceSearcher(interpreter);
    }

    /**
     * The trimmed line only chooses between the import path and the expression path; what is
     * evaluated comes from the provider's already entered text.
     */
    public List<Completion> getCompletions(String line) {
        try {
            line = line.trim();
            if(isImportStatement(line))
                return getPackageHints(line);
            // For example "a.b." becomes "a.b", so the object whose members are wanted is
            // evaluated instead of a syntax error.
            String base = trimTerminators(hintProvider.getAlreadyEnteredText());
            PyObject obj = interpreter.eval(base);
            return createHints(obj, base);
        } catch (PyException py) {
            String error = py.toString();
            // Errors are told apart by the exception's text; only unknown names or attributes get
            // a second try.
            if (error.contains("NameError") || error.contains("AttributeError")) {
                // Falls back to the text before the last dot: for "a.bc" where bc is not yet a
                // full attribute, "a" is evaluated and all its members listed. With no dot the
                // whole text comes back unchanged, so the retry fails again and is only logged.
                String partial = StringUtils.substringBeforeLast(hintProvider.getAlreadyEnteredText(), ".");
                if (StringUtils.isNotBlank(partial)) {
                    try {
                        String base = trimTerminators(partial);
                        PyObject obj = interpreter.eval(base);
                        return createHints(obj, base);
                    } catch (PyException pe){
                        LOG.debug(String.format("Exception occurred trying to collect completions for '%s'", line), pe);
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure is logged at debug level and falls through to the empty list, so
            // the caller never sees an exception.
            LOG.debug(e.getMessage());
        }
        return Collections.emptyList();
    }

    /**
     * Removes at most one trailing "." or "(": "f(" gives "f", "a.." gives "a."; other text is
     * returned as is.
     */
    private String trimTerminators(String line) {
        if (!line.endsWith(".") && !line.endsWith("(")) {
            return line;
        }
        return StringUtils.substring(line, 0, line.length() - 1);
    }

    /**
     * The Java check comes first; anything else is listed through its Python dir(), and a null
     * listing gives no hints.
     */
    private List<Completion> createHints(PyObject obj, String replacementBase) {
        if (isJavaObject(obj)) {
            return handleJavaObject(obj, replacementBase);
        }
        List<String> listing = (List<String>) obj.__dir__();
        if (listing != null) {
            return handlePythonObject(obj, listing, replacementBase);
        }
        return Collections.emptyList();
    }

    private boolean isJavaObject(PyObject obj) {
        // True for an instance whose Python type proxies a Java class, or for a wrapped Java class
        // itself.
        return (obj instanceof PyObjectDerived && obj.getType().getProxyType() != null) || obj instanceof PyJavaType;
    }

    /**
     * Instances get method and field hints; classes get constructor hints as well.
     */
    private List<Completion> handleJavaObject(PyObject obj, String replacementBase) {
        if (obj instanceof PyObjectDerived) {
            Class<?> proxyClass = obj.getType().getProxyType();
            return getJavaInstanceHints(proxyClass, replacementBase);
        } else if (obj instanceof PyJavaType) {
            Class<?> proxyClass = ((PyJavaType) obj).getProxyType();
            return getJavaClassHints(proxyClass, replacementBase);
        }
        return Collections.emptyList();
    }

    /**
     * Walks the dir() names in order: hidden names are skipped, plain values become attribute
     * hints, Java-backed methods give one hint per overload, and other callables give one hint
     * each.
     */
    private List<Completion> handlePythonObject(PyObject obj, List<String> listing, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        for (String attr : listing) {
            if (!isHiddenAttribute(attr)) {
                PyObject attrValue = obj.__findattr__(attr);
                // Names that dir() reports but that can't be fetched come back as null and are
                // skipped.
                if (attrValue != null) {
                    if (!attrValue.isCallable()) {
                        String replacementText = replacementBase + "." + attr;
                        hints.add(new ShorthandCompletion(hintProvider, attr, replacementText, null, getAttributeDocumentation(attrValue)));
                    } else if (attrValue instanceof PyReflectedFunction) {
                        hints.addAll(getJavaMethodHints((PyReflectedFunction) attrValue, replacementBase));
                    } else {
                        hints.addAll(getPyMethodHints(attrValue, replacementBase));
                    }
                }
            }
        }
        return hints;
    }

    private String getAttributeDocumentation(PyObject attrValue) {
        // Shows the value's Python type, HTML-escaped because the summary is rendered as HTML and
        // type names such as <type 'int'> contain angle brackets.
        return "<html><b>Attribute</b><br><br>" + StringEscapeUtils.escapeHtml4(String.valueOf(attrValue.getType()));
    }

    private boolean isHiddenAttribute(String attr) {
        // Hides underscore-prefixed names and the bound-method internals im_func, im_self and
        // im_class.
        return attr.startsWith("_") || "im_func".equals(attr) || "im_self".equals(attr) || "im_class".equals(attr);
    }

    private boolean isImportStatement(String line) {
        // The trailing space is required, so a bare "import" or "from" takes the expression path
        // instead.
        return line.startsWith("import ") || line.startsWith("from ");
    }

    /**
     * Both branches do the same work: the package named by the entered text, not by the regex
     * group, is listed and each non-underscore name becomes a hint. A line matching neither
     * pattern gives no hints.
     */
    private List<Completion> getPackageHints(String line) {
        List<Completion> hints = new ArrayList<>();

        Matcher matcher = Introspector.STANDARD_IMPORT.matcher(line);
        if (matcher.matches()) {
            String lastPackage = trimTerminators(hintProvider.getAlreadyEnteredText());
            List<String> listing = getPackageListing(lastPackage);
            for (String p : listing) {
                if (!StringUtils.startsWith(p, "_")) {
                    // For entered "java.util." the package is "java.util" and an entry "List"
                    // replaces with "java.util.List"; the "*" the search appends gives
                    // "java.util.*".
                    hints.add(new ShorthandCompletion(hintProvider, p, String.format("%s.%s", lastPackage, p)));
                }
            }
        } else {
            matcher = Introspector.FROM_IMPORT.matcher(line);
            if (matcher.matches()) {
                String pack = trimTerminators(hintProvider.getAlreadyEnteredText());
                List<String> listing = getPackageListing(pack);
                for (String p : listing) {
                    if (!StringUtils.startsWith(p, "_")) {
                        hints.add(new ShorthandCompletion(hintProvider, p, String.format("%s.%s", pack, p)));
                    }
                }
            }
        }
        return hints;
    }

    /**
     * Turns the Python list into Java strings; a null result gives an empty list.
     */
    private List<String> getPackageListing(String targetPackage) {
        List<String> listing = new ArrayList<>();
        PyList pyListing = namespaceSearcher.search(targetPackage);
        if (pyListing != null) {
            for (Object o : pyListing) {
                listing.add(String.valueOf(o));
            }
        }
        return listing;
    }

    /**
     * Builds one hint per non-null overload in the reflected function's argslist, all sharing the
     * method's name and replacement text and differing in the argument summary, e.g. (String, int)
     * gives "String, int".
     */
    private List<Completion> getJavaMethodHints(PyReflectedFunction func, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        for (int i = 0; i < func.argslist.length; i++) {
            if (func.argslist[i] != null) {
                StringBuilder argSpec = new StringBuilder();
                for (int p = 0; p < func.argslist[i].args.length; p++) {
                    Class<?> arg = func.argslist[i].args[p];
                    argSpec.append(arg.getSimpleName());
                    if (p != func.argslist[i].args.length - 1)
                        argSpec.append(", ");
                }
                // For a varargs overload "..." follows the last type name.
                if (func.argslist[i].isVarArgs)
                    argSpec.append("...");
                String replacementText = String.format("%s.%s", replacementBase, func.__name__);
                // The docstring's newlines become <br> so it keeps its line breaks in the HTML
                // summary.
                hints.add(new ShorthandCompletion(hintProvider, func.__name__, replacementText, argSpec.toString(), StringUtils.replace(String.valueOf(func.__doc__), "\n", "<br>")));
            }
        }
        return hints;
    }

    private List<Completion> getPyMethodHints(PyObject pyCallable, String replacementBase) {
        List<Completion> completions = new ArrayList<>();

        // A Python None docstring turns into the string "None" here, which is why the check below
        // treats "None" like blank.
        String name = String.valueOf(pyCallable.__findattr__("__name__"));
        String docs = String.valueOf(pyCallable.__findattr__("__doc__"));

        if (StringUtils.isBlank(docs) || "None".equals(docs)) {
            docs = createPythonMethodDocs(name, pyCallable);
        }

        String replacementText = String.format("%s.%s", replacementBase, name);
        completions.add(new ShorthandCompletion(hintProvider, name, replacementText, null, StringUtils.replace(docs, "\n", "<br>")));

        return completions;
    }

    /**
     * Builds an HTML summary from the names in im_func.func_code.co_varnames; a callable without
     * these only gets the "Method" heading.
     */
    private String createPythonMethodDocs(String name, PyObject callable) {
        StringBuilder docs = new StringBuilder();
        docs.append("<html><b>Method</b>");
        PyObject func = callable.__findattr__("im_func");
        if (func != null) {
            PyObject code = func.__findattr__("func_code");
            if (code != null) {
                PyObject varnames = code.__findattr__("co_varnames");
                if (varnames instanceof PySequenceList) {
                    docs.append("<p style=\"color:blue;\"><strong>");
                    docs.append(name).append("(");
                    Object[] args = ((PySequenceList) varnames).toArray();
                    if (callable instanceof PyMethod) {
                        // A bound PyMethod drops its first name, the receiver: names (self, x, y)
                        // become "name(x, y)".
                        args = ArrayUtils.subarray(args, 1, args.length);
                    }
                    docs.append(StringUtils.join(args, ", "));
                    docs.append(")");
                }
            }
        }
        return docs.toString();
    }

    /**
     * Class hints add constructors ahead of methods and fields; instance hints leave constructors
     * out.
     */
    private List<Completion> getJavaClassHints(Class<?> clazz, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        hints.addAll(constructorHints(clazz));
        hints.addAll(methodHints(clazz, replacementBase));
        hints.addAll(fieldHints(clazz, replacementBase));
        return hints;
    }

    private List<Completion> getJavaInstanceHints(Class<?> clazz, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        hints.addAll(methodHints(clazz, replacementBase));
        hints.addAll(fieldHints(clazz, replacementBase));
        return hints;
    }

    /**
     * Every public constructor yields a hint with the class's simple name as input and its fully
     * qualified name as replacement, so choosing it inserts e.g. "java.util.ArrayList" rather than
     * the evaluated base.
     */
    private List<Completion> constructorHints(Class<?> clazz) {
        List<Completion> hints = new ArrayList<>();
        for (Constructor<?> con : clazz.getConstructors()) {
            if (Modifier.isPublic(con.getModifiers())) {
                List<String> paramList = new ArrayList<>();
                for (Class<?> param : con.getParameterTypes()) {
                    paramList.add(param.getSimpleName());
                }
                // Constructor.getName() is the qualified name, so the summary reads like
                // "java.util.ArrayList(int)".
                hints.add(new ShorthandCompletion(hintProvider, clazz.getSimpleName(), clazz.getName(), null, createConstructorDocs(con.getName(), paramList)));
            }
        }
        return hints;
    }

    private List<Completion> methodHints(Class<?> clazz, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        // getMethods() includes inherited public methods, Object's among them, and every overload
        // becomes its own hint with its own summary.
        for (Method m : clazz.getMethods()) {
            if (Modifier.isPublic(m.getModifiers())) {
                List<String> paramList = new ArrayList<>();
                for (Class<?> param : m.getParameterTypes()) {
                    paramList.add(param.getSimpleName());
                }
                String replacementText = replacementBase + "." + m.getName();
                hints.add(new ShorthandCompletion(hintProvider, m.getName(), replacementText, null, createMethodDocs(m.getName(), paramList, m.getReturnType().getSimpleName())));
            }
        }
        return hints;
    }

    private List<Completion> fieldHints(Class<?> clazz, String replacementBase) {
        List<Completion> hints = new ArrayList<>();
        // getDeclaredFields() lists only this class's own fields, so inherited public fields get
        // no hint, unlike inherited methods.
        for (Field f : clazz.getDeclaredFields()) {
            if (Modifier.isPublic(f.getModifiers())) {
                // The input text and replacement follow the same order as the method hints.
                hints.add(new ShorthandCompletion(hintProvider, f.getName(), replacementBase + "." + f.getName()));
            }
        }
        return hints;
    }

    /**
     * Renders a signature line followed by one line per parameter type, or a red "No Parameters"
     * when there are none.
     */
    private String createConstructorDocs(String constructorName, List<String> paramList) {
        StringBuilder docs = new StringBuilder();

        docs.append("<html><head><style>body { color: #000;}</style></head>");
        docs.append("<b>Constructor</b><br>");
        docs.append("<p style=\"color:blue;\"><strong>");

        docs.append(constructorName).append("(").append(StringUtils.join(paramList, ", ")).append(")");
        docs.append("</strong></p></br>");

        docs.append("<p><b>Parameters:</b></p>");
        if (paramList.isEmpty()) {
            docs.append("<p style=\"color:red; margin-left: 2pc;\">");
            docs.append("<strong>&nbsp;&nbsp;No Parameters<strong></p>");
        } else {
            for (String param : paramList) {
                docs.append("<p style=\"margin-left: 2pc;\">&nbsp;&nbsp;<b>");
                docs.append(param);
                docs.append("</b>");
                docs.append("</p>");
            }
        }
        return docs.toString();
    }

    private String createMethodDocs(String methodName, List<String> paramList, String returnType) {
        StringBuilder docs = new StringBuilder();

        docs.append("<html><head><style>body { color: #000;}</style></head>");
        docs.append("<b>Method</b><br>");
        docs.append("<p style=\"color:blue;\"><strong>");

        docs.append(methodName).append("(").append(StringUtils.join(paramList, ", ")).append(")");
        docs.append(" -> ").append(returnType);
        docs.append("</strong></p></br>");

        docs.append("<p><b>Parameters:</b></p>");
        if (paramList.isEmpty()) {
            docs.append("<p style=\"color:red; margin-left: 2pc;\">");
            docs.append("<strong>&nbsp;&nbsp;No Parameters<strong></p>");
        } else {
            for (String param : paramList) {
                docs.append("<p style=\"margin-left: 2pc;\">&nbsp;&nbsp;<b>");
                docs.append(param);
                docs.append("</b>");
                docs.append("</p>");
            }
        }

        docs.append("<p><strong>Returns:</strong></br>");
        // Only the exact type name "void" counts as no return; the boxed Void class is shown as a
        // return type.
        if ("void".equals(returnType)) { // Void Returns
            docs.append("<p style=\"color:red; margin-left: 2pc;\">");
            docs.append("No Return");
        } else {
            docs.append("<p>");
            docs.append(INDENT);
            docs.append(returnType);
        }
        docs.append("</p>");

        return docs.toString();
    }

    /**
     * Holds a Python helper that lists a package's members, used for import-line hints.
     */
    private static class NamespaceSearcher {

        PyFunction func;

        public NamespaceSearcher(PythonInterpreter interpreter) {
            // The helper imports the first dotted component, walks the rest with getattr, returns
            // dir() of the result without '__name__' and with "*" appended, and returns an empty
            // list on any error; "java.util" imports java, then takes util.
            final String def =
                "def __search__(targetPackage):\n" +
                    "\ttargetAttr = []\n" +
                    "\ttry:\n" +
                    "\t\tpackageComponents = targetPackage.split('.')\n" +
                    "\t\tmodule = __import__(packageComponents[0])\n" +
                    "\t\tfor component in packageComponents[1:]:\n" +
                    "\t\t\tmodule = getattr(module, component)\n" +
                    "\t\ttargetAttr = dir(module)\n" +
                    "\t\ttargetAttr.remove('__name__')\n" +
                    "\t\ttargetAttr.append(\"*\")\n" +
                    "\texcept:\n" +
                    "\t\tpass\n" +
                    "\treturn targetAttr\n";
            try {
                interpreter.exec(def);
                // Keeps a Java reference to the function so it stays callable after its global
                // name is deleted.
                func = (PyFunction) interpreter.eval("__search__");
            } catch (Exception e) {
                // no namespace searches.
            } finally {
                // Removing the name in finally keeps the helper out of the console's namespace
                // once it has been defined.
                interpreter.exec("del(__search__)");
            }
        }

        public PyList search(String targetPackage) {
            // If setup failed, func stays null and every search yields an empty list, so import
            // lines get no hints.
            if (func != null) {
                return (PyList) func.__call__(Py.newStringOrUnicode(targetPackage));
            }
            return new PyList();
        }
    }
}
