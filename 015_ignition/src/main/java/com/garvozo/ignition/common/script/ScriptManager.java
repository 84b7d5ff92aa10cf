package com.garvozo.ignition.common.script;

import com.codahale.metrics.Timer;
import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.adapters.DatasetPyAdapter;
import com.garvozo.ignition.common.script.adapters.DocumentPyAdapter;
import com.garvozo.ignition.common.script.adapters.GsonLazilyParsedNumberPyAdapter;
import com.garvozo.ignition.common.script.adapters.GsonPyAdapter;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.DateUtilities;
import com.garvozo.ignition.common.script.builtin.FileUtilities;
import com.garvozo.ignition.common.script.builtin.MathUtilities;
import com.garvozo.ignition.common.script.builtin.PrintUtilities;
import com.garvozo.ignition.common.script.builtin.SerialUtilities;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.typing.CompletionDescriptor;
import com.garvozo.ignition.common.util.BifurcatingOutputStream;
import com.garvozo.ignition.common.util.LoggerEx;
import com.garvozo.ignition.common.util.TempFileProps;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jspecify.annotations.NonNull;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyFile;
import org.python.core.PyFrame;
import org.python.core.PyIgnoreMethodTag;
import org.python.core.PyJavaType;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyReflectedFunction;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.TraceFunction;
import org.python.util.PythonInterpreter;

/**
 * The Jython {@link ScriptManager}'s role in the application is to manage this {@link PySystemState}. From this,
 * Jython can utilize variables and state, libraries, etc. loaded up be the application.<br>
 * <br>
 * The {@link ScriptManager} is the class that will handle calls to run arbitrary Jython code, or Jython saved in a
 * library; and has methods to add Java objects or classes with their static methods, to the Jython search namespace.
 */
@SuppressWarnings("unused")
public class ScriptManager {

    /**
     * Allow scripts to be fully run without hitting any existing edge scripting. This is an override if you need to
     * test for side effects that edge scripts might cause before you've fixed them. You can just
     * EDGE_SCRIPT_BYPASS.set(true).
     */
    public static final ThreadLocal<Boolean> EDGE_SCRIPT_BYPASS = new ThreadLocal<>();

    private PySystemState sys;
    private final PyModule mainMod;
    private PyStringMap globals;

    private final UUID uuid;

    private static final Object _initLock = new Object();
    private static boolean _initDone = false;

    private final ReadWriteLock moduleLock = new ReentrantReadWriteLock();

    protected static LoggerEx log = LoggerEx.newBuilder().build("Scripting.ScriptManager");

    private static final Map<Long, ExecutionInfo> executingScripts = new ConcurrentHashMap<>();

    BifurcatingOutputStream sysOut = new BifurcatingOutputStream(System.out);
    BifurcatingOutputStream sysErr = new BifurcatingOutputStream(System.err);

    private final MutablePackageTreeNode root = new MutablePackageTreeNode("<root>");

    private final Set<String> projectModules = new HashSet<>();

    private final Timer compileTimer = new Timer();
    private final Timer executionTimer = new Timer();

    public ScriptManager(String contextName) {
        this(contextName, "");
    }

    /**
     * @param pathToExternalLibs This should be a path that denotes where outside whl or jar libraries with native binaries may live.
     */
    public ScriptManager(String contextName, String pathToExternalLibs) {
        setContextName(contextName);
        this.uuid = UUID.randomUUID();
        // Jython's global setup runs once per class loader, whichever instance comes first. Later
        // managers ignore their pathToExternalLibs for it.
        synchronized (_initLock) {
            if (!_initDone) {
                asynchInit(pathToExternalLibs);
            }
        }

        // start out with a completely fresh context for globals and sys
        globals = new PyStringMap();
        // Removing this registry entry before building the system state stops a console encoding
        // setting from overriding the UTF-8 set in createUtf8PySystemState.
        PySystemState.registry.remove("python.console.encoding");
        sys = createUtf8PySystemState(sysOut, sysErr);
        PySystemState.add_package("org.python.core");

        mainMod = new PyModule("main", globals);
        // From here on, globals is the main module's own dictionary, so names added through
        // addGlobalVariable are visible as module attributes.
        globals = (PyStringMap) mainMod.__dict__;

        // script functions added here

        final PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
        addScriptModule("system.file", FileUtilities.class, docProvider);
        addScriptModule("system.dataset", DatasetUtilities.class, docProvider);
        addScriptModule("system.util", GlobalMapScriptAccess.class, docProvider);
        addScriptModule("system.date", DateUtilities.class, docProvider);
        addScriptModule("system.math", MathUtilities.class, docProvider);
        addScriptModule("system.print", PrintUtilities.class, docProvider);
        addScriptModule("system.serial", SerialUtilities.class, docProvider);

        // end script function setup

        setState();

        // imports the site module if it is selected, before any user scripts are run
        Py.importSiteIfSelected();
    }

    /**
     * Properly shutdowns and cleans up this ScriptManager. Once this is called, the ScriptManager (and any currently
     * executing scripts) is no longer valid.
     */
    public void shutdown() {
        // Shutdown empties the fixed system modules, then project, third-party and app modules. It
        // runs before sys.cleanup because each step reads sys.modules, which is null afterwards.
        clearModule("system.file");
        clearModule("system.dataset");
        clearModule("system.util");
        clearModule("system.date");
        clearModule("system.math");
        clearModule("system.print");
        clearModule("system.serial");

        clearProjectScriptModules();
        clearThirdPartyModules();
        clearAppModule();

        // Clean up the system state manually
        sys.cleanup();
        // Any later call that touches sys, such as runCode or clearModule, fails after shutdown.
        sys = null;

        // Clear out the ThreadState for this thread
        Py.setSystemState(null);
    }

    /**
     * Add a stream that should receive Jython's stdout. This does not stack like Python's native sys streams, but
     * rather all streams added to the manager receive all stdout.
     *
     * @param os an {@link OutputStream} to add data to.
     */
    public void addStdOutStream(OutputStream os) {
        sysOut.addSubStream(os);
    }

    public void removeStdOutStream(OutputStream os) {
        sysOut.removeSubStream(os);
    }

    /**
     * Add a stream that should receive Jython's stderr. This does not stack like Python's native sys streams, but
     * rather all streams added to the manager receive all stderr.
     *
     * @param os an {@link OutputStream} to add data to.
     */
    public void addStdErrStream(OutputStream os) {
        sysErr.addSubStream(os);
    }

    public void removeStdErrStream(OutputStream os) {
        sysErr.removeSubStream(os);
    }

    public void setContextName(String name) {
        // The logger is a static field, so the most recent manager's context name is used by every
        // instance, including this class's static helpers.
        log = LoggerEx.newBuilder().build("Scripting.ScriptManager." + name);
    }

    /**
     * Before any executions, the system state should be set or bad things will happen.
     */
    protected void setState() {
        Py.setSystemState(sys);
    }

    /**
     * This method sets up Jython using system properties instead of files, which is less than ideal but is how Jython
     * works. This needs to be done before the first run of {@link Py} in the classloader.
     *
     * @param pathToExternalLibs This should be a path that denotes where outside whl or jar libraries with native binaries may live.
     */
    public static void asynchInit(String pathToExternalLibs) {
        synchronized (_initLock) {
            if (!_initDone) {
                Properties sysProps = System.getProperties();
                // Wrapping the system properties as defaults lets Jython see them all while the
                // overrides below stay off the JVM's own properties.
                Properties props = new Properties(sysProps);

                // Puts the Java home directory at the front of the Python path.
                props.setProperty("python.prepath", sysProps.getProperty("java.home"));
                String tmpDir = TempFileProps.getInstance().getSubFilePath("script_cache2", true);
                // With no temp directory available, Jython's default cache directory is kept.
                if (tmpDir != null) {
                    props.setProperty("python.cachedir", tmpDir);
                }

                if (StringUtils.isNotBlank(pathToExternalLibs)) {
                    log.debug("python.path=" + pathToExternalLibs);
                    props.setProperty("python.path", pathToExternalLibs);
                }

                // Must come before any other use of Py in this class loader, which is why it sits
                // under the same lock as _initDone.
                PySystemState.initialize(props, null, new String[0]);

                // init our casting adapters
                // We have a few custom adapters.  I need to get these classes registered with Jython.
                Py.getAdapter().addPreClass(new GsonPyAdapter());
                Py.getAdapter().addPreClass(new DocumentPyAdapter());
                Py.getAdapter().addPreClass(new DatasetPyAdapter());
                Py.getAdapter().add(new GsonLazilyParsedNumberPyAdapter());

                _initDone = true;
            }
        }
    }

    /**
     * This replicates PySystemState constructor except uses a different default encoding (UTF-8)
     */
    public static PySystemState createUtf8PySystemState(OutputStream stdOut, OutputStream stdErr) {
        // The PySystemState constructor reads the thread's current state, so the new state is made
        // current while configured. The caller's state is always restored, even on failure.
        PySystemState previousState = Py.getSystemState();
        try {
            PySystemState sys = new PySystemState();
            Py.setSystemState(sys);
            sys.setdefaultencoding(StandardCharsets.UTF_8.name());
            PyFile newOut = new PyFile(stdOut);
            newOut.encoding = StandardCharsets.UTF_8.name();
            PyFile newErr = new PyFile(stdErr);
            newErr.encoding = StandardCharsets.UTF_8.name();
            sys.stdout = newOut;
            sys.stderr  = newErr;
            return sys;
        } finally {
            Py.setSystemState(previousState);
        }
    }

    @Deprecated(since = "8.3.0")
    public void addScriptModule(String path, String moduleCode, ScriptScopeStyle scopeStyle) {
        PyModuleInfo m = getModuleInfo(path);
        m.parent.__setitem__(m.name, new ScriptModule(this, m.name, path, moduleCode, scopeStyle));
    }

    /**
     * Adds project resource script modules. Each module is added under its parent package, and all modules are
     * initialized once every module has been added.
     *
     * @param pathAndCode pairs of each module's name and code "script" object
     */
    void addProjectScriptModules(List<Pair<String, String>> pathAndCode) {
        try {
            moduleLock.writeLock().lock();
            List<ProjectScriptModule> modules = new ArrayList<>();
            pathAndCode.forEach(pair -> {
                try {
                    String path = pair.getLeft();
                    String moduleCode = pair.getRight();
                    PyModuleInfo m = getModuleInfo(path);
                    // Records the top-level package, such as "a" for "a.b.c", so
                    // clearProjectScriptModules and createLocalsMap can find project trees by that
                    // name.
                    projectModules.add(m.basePackage);
                    ProjectScriptModule module = new ProjectScriptModule(this, m.name, path, moduleCode);
                    m.parent.__setitem__(m.name, module);
                    modules.add(module);
                } catch (Exception e) {
                    log.error(String.format("Could not initialize project script module '%s'", pair.getLeft()), e);
                }
            });
            // Modules are initialized only after every one is in place, so one module can refer to
            // another regardless of list order. A module that failed to build is logged and left
            // out.
            modules.forEach(ProjectScriptModule::initialize);
        } finally {
            moduleLock.writeLock().unlock();
        }
    }


    /**
     * Create a script module from a Java class.
     *
     * @param path - where the module should be added in relation to __main__, should be
     *             formatted like: &lt;TOP_LEVEL_PACKAGE&gt;.&lt;MID_TOWN_LOCAL_PACKAGE&gt;.&lt;MODULE_NAME&gt;
     * @param javaFunctionClass - the class that we want to bring in the script env
     */
    public void addScriptModule(String path, Class<?> javaFunctionClass) {
        addScriptModule(path, javaFunctionClass, ScriptFunctionDocProvider.NO_DOC_PROVIDER);
    }

    /**
     * Create a script module from a Java class. Will expose all public static methods of the class as script methods.
     *
     * @param path - where the module should be added in relation to __main__, should be
     *             formatted like: &lt;TOP_LEVEL_PACKAGE&gt;.&lt;MID_TOWN_LOCAL_PACKAGE&gt;.&lt;MODULE_NAME&gt;
     * @param javaFunctionClass - the class that we want to bring in the script env
     * @param docProvider additional descriptions of each static function to parse into script method references
     */
    public void addScriptModule(String path, Class<?> javaFunctionClass, ScriptFunctionDocProvider docProvider) {
        try {
            // Forces static initialization, so static final field values read by addStaticFields
            // below are set.
            Class.forName(javaFunctionClass.getName());
        } catch (ClassNotFoundException e) {
            // Loading the class here is not required, so a failure is ignored.
        }
        Method[] methods = javaFunctionClass.getDeclaredMethods();
        Map<String, PyReflectedFunction> methodsToAdd = new HashMap<>();

        // Only dotted paths get completion hints; remember the top-level package.
        String root = null;
        String[] pathElements = path.split("\\.");
        // A path with no dot, such as "foo", adds its functions but no completion hints.
        if (pathElements.length > 1) {
            root = pathElements[0];
        }

        if (docProvider == null) {
            docProvider = ScriptFunctionDocProvider.NO_DOC_PROVIDER;
        }

        addStaticFields(path, javaFunctionClass, docProvider);

        for (Method m : methods) {
            if (java.lang.reflect.Modifier.isStatic(m.getModifiers()) && shouldBeExposed(m)) {
                PyReflectedFunction fun = methodsToAdd.get(m.getName());
                // Overloads sharing one name are merged into a single callable, and Jython picks
                // among them by argument types at call time.
                if (fun == null) {
                    // Binding to the class makes the function callable without an instance, as a
                    // static method.
                    fun = (PyReflectedFunction) new PyReflectedFunction(new Method[] {m}).__get__(null, Py.java2py(javaFunctionClass));
                    methodsToAdd.put(m.getName(), fun);
                } else {
                    fun.addMethod(m);
                }

                if (root != null) {
                    CompletionDescriptor.Method descriptor = docProvider.getMethodDescriptor(path, m);
                    if (descriptor != null) {
                        this.root.findOrCreateChild(path).methods.add(descriptor);
                    }
                }
            }
        }
        for (Map.Entry<String, PyReflectedFunction> entry : methodsToAdd.entrySet()) {
            addModuleObject(path + "." + entry.getKey(), entry.getValue());
        }
    }

    public void addScriptModule(String path, Object obj) {
        addScriptModule(path, obj, ScriptFunctionDocProvider.NO_DOC_PROVIDER);
    }

    private static boolean shouldBeExposed(Method m) {
        // Names with "$" come from compiler-generated or inner-class helpers, which scripts should
        // not see.
        if (m.isSynthetic() || m.getName().contains("$")) {
            return false;
        }

        if (!java.lang.reflect.Modifier.isPublic(m.getModifiers())) {
            return false;
        }

        for (Class<?> e : m.getExceptionTypes()) {
            // Declaring PyIgnoreMethodTag in a throws clause is how a public method is kept out of
            // scripts.
            if (e == PyIgnoreMethodTag.class) {
                return false;
            }
        }

        return true;
    }

    private static boolean shouldBeExposed(Field f) {
        // Kotlin object and companion holder fields are public static final, so they are excluded
        // by name.
        boolean isKotlinSynthetic = f.getName().equals("INSTANCE") || f.getName().equals("Companion");
        int modifiers = f.getModifiers();
        // Only final fields are exposed. Their current value is copied into the module once, so
        // later changes to the field are not reflected.
        return Modifier.isPublic(modifiers) && Modifier.isFinal(modifiers) && !f.isSynthetic() && !isKotlinSynthetic;
    }

    public void addScriptModule(String path, Object obj, ScriptFunctionDocProvider docProvider) {
        // Uses getMethods, so public inherited methods are included. Those from Object are
        // filtered out below so toString, hashCode and similar are not exposed.
        Method[] methods = obj.getClass().getMethods();
        Map<String, ReflectedInstanceFunction> methodsToAdd = new HashMap<>();

        String root = null;
        String[] pathElements = path.split("\\.");
        if (pathElements.length > 1) {
            root = pathElements[0];
        }

        if (docProvider == null) {
            docProvider = ScriptFunctionDocProvider.NO_DOC_PROVIDER;
        }

        addInstanceFields(path, obj, docProvider);

        for (Method m : methods) {
            if (shouldBeExposed(m) && !Object.class.equals(m.getDeclaringClass())) {
                // Overloads with the same name merge into one function bound to obj.
                methodsToAdd.compute(m.getName(), (k, fun) -> {
                    if (fun == null) {
                        fun = new ReflectedInstanceFunction(obj, m);
                    } else {
                        fun.addMethod(m);
                    }

                    return fun;
                });

                if (root != null) {
                    CompletionDescriptor.Method descriptor = docProvider.getMethodDescriptor(path, m);
                    if (descriptor != null) {
                        this.root.findOrCreateChild(path).methods.add(descriptor);
                    }
                }
            }
        }
        for (Map.Entry<String, ReflectedInstanceFunction> entry : methodsToAdd.entrySet()) {
            addModuleObject(path + "." + entry.getKey(), entry.getValue());
        }
    }

    /**
     * Makes public static fields of a class available to users of the script manager
     * instance.
     *
     * @param path The path the field will be assigned to.
     * @param clazz The class which has static fields we wish to load.
     * @param docProvider The ScriptFunctionDocProvider to publish documentation with the constants.
     */
    public void addStaticFields(String path, Class<?> clazz, ScriptFunctionDocProvider docProvider) {

        Field[] fields = clazz.getFields();

        for (Field f : fields) {
            // getFields also returns inherited public fields. Only static ones are taken here
            // because no instance is available.
            if (shouldBeExposed(f) && Modifier.isStatic(f.getModifiers())) {
                try {
                    Object value = f.get(null);

                    PyObject pyObj = Py.java2py(value);
                    addModuleObject(path + "." + f.getName(), pyObj);

                    CompletionDescriptor.Attribute fieldDescriptor = docProvider.getFieldDescriptor(path, f);
                    if (fieldDescriptor != null) {
                        root.findOrCreateChild(path).attributes.add(fieldDescriptor);
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    log.error("Error adding static fields to script from Java class: ", e);
                }

            }
        }
    }

    /**
     * Makes fields of a class instance available to users of the script manager.
     *
     * @param path The path the field will be assigned to.
     * @param instance The object whose public final fields are exposed.
     * @param docProvider The ScriptFunctionDocProvider to publish documentation with the constants.
     */
    public void addInstanceFields(String path, Object instance, ScriptFunctionDocProvider docProvider) {
        Field[] fields = instance.getClass().getFields();

        for (Field f : fields) {
            if (shouldBeExposed(f)) {
                try {
                    Object value = f.get(instance);

                    PyObject pyObj = Py.java2py(value);
                    addModuleObject(path + "." + f.getName(), pyObj);

                    CompletionDescriptor.Attribute fieldDescriptor = docProvider.getFieldDescriptor(path, f);
                    if (fieldDescriptor != null) {
                        root.findOrCreateChild(path).attributes.add(fieldDescriptor);
                    }
                } catch (IllegalArgumentException | IllegalAccessException e) {
                    log.error("Error adding fields to script from Java class: ", e);
                }
            }
        }
    }

    /**
     * Adds a {@link PyObject} to the {@link PyStringMap}. This map is what is searched for imports in Jython; so adding
     * objects here is what allows them to be visible in the Jython scripts.
     *
     * @param path the base path to name the object.
     * @param module the {@link PyObject} to add to the {@link PyStringMap}.
     */
    private void addModuleObject(String path, PyObject module) {
        PyModuleInfo m = getModuleInfo(path);
        // A name clash is only logged. The new object always replaces the old one.
        PyObject collision = m.parent.__finditem__(m.name);
        if (collision != null) {
            log.debug("Collision adding script module at " + path);
        }
        m.parent.__setitem__(m.name, module);
    }

    /**
     * A reflected function whose calls are bound to a specific Java instance.
     */
    private static class ReflectedInstanceFunction extends PyReflectedFunction {
        
        PyObject self;

        public ReflectedInstanceFunction(Object self, Method m) {
            super(new Method[]{m});
            // The instance is wrapped once, so every call passes the same Python view of the
            // object as self.
            this.self = PyJavaType.wrapJavaObject(self);
        }

        @Override
        public PyObject __call__(PyObject[] args, String[] keywords) {
            // Prepends the bound instance so scripts call the method without supplying self.
            return __call__(self, args, keywords);
        }
    }


    private record PyModuleInfo(String name, String basePackage, PyObject parent) {}

    /**
     * This function returns the data needed to properly add something to the sys.modules on module creation. You must
     * add the instantiated module yourself to the returned parent, or call
     * {@link #addModuleObject(String, PyObject)}. It is NOT recommended that you use this method, nor should you be
     * able to get access to it from outside the {@link ScriptManager}.
     *
     * @param path is the String you want to use to import your module.
     * @return an object that has the parent of the module created by the path, and the name that should be in the parent.
     */
    private PyModuleInfo getModuleInfo(String path) {
        // Chop up the name we have.
        String[] pathParts = path.split("\\.");
        assert pathParts.length >= 1;

        // Create package for the module
        PyObject parent = getParentPackage(pathParts);

        // Interned because PyStringMap keys are compared by identity.
        String name = pathParts[pathParts.length - 1].intern();
        // basePackage is the first path segment. For "a.b.c" the name is "c", the parent is
        // package "a.b" and basePackage is "a".
        return new PyModuleInfo(name, pathParts[0], parent);
    }

    private PyObject getParentPackage(String[] path) {
        return getPackage(path, path.length - 1);
    }

    /**
     * Synchronized so two threads creating the same missing package cannot each insert a different
     * one.
     */
    private synchronized PyObject getPackage(String[] path, int len) {
        // Walks from sys.modules one segment at a time, creating missing packages. For
        // ["system","date"] with len 2 it returns or creates sys.modules["system"]["date"].
        if (len == 0) {
            return sys.modules;
        }

        PyObject parent = getPackage(path, len - 1);
        String name = path[len - 1].intern();


        PyObject pkg = parent.__finditem__(name);
        if (pkg == null) {
            // Every package anywhere under a "system" path is immutable, not only the top one.
            if ("system".equals(path[0])) {
                pkg = new ImmutableScriptPackage(name);
                // The top-level "system" package is also reachable as "fpmi" unless that name
                // already exists.
                if (len == 1 && parent.__finditem__("fpmi") == null) {
                    // Also add in the old "fpmi" name if this is the "system" package and there's not already a fpmi there
                    parent.__setitem__("fpmi", pkg);
                }
            } else {
                pkg = new ScriptPackage(name);
            }
            parent.__setitem__(name, pkg);
        }

        return pkg;
    }


    public void clearAppModule() {
        clearModule("app");
    }

    /**
     * Clear out all modules / packages underneath the provided module name.
     *
     * @param moduleName the root of the module tree to clear out.
     */
    public void clearModule(String moduleName) {
        log.debugf("Clearing module %s", moduleName);

        try {
            moduleLock.writeLock().lock();
            // Creates an empty package if none exists. The cast assumes the top-level entry is a
            // ScriptPackage. ImmutableScriptPackage is assumed to be one.
            ScriptPackage module = (ScriptPackage) getPackage(new String[] {moduleName}, 1);
            module.clear();
            // The top package stays in sys.modules but emptied. Only dotted submodule entries such
            // as "app.x" are removed.
            removeModules(m -> m.startsWith(moduleName + "."));
        } finally {
            moduleLock.writeLock().unlock();
        }
    }

    private void removeModules(Predicate<String> nameFilter) {
        // Keys are collected into a set first so sys.modules is not changed while being iterated.
        Set<String> moduleKeys = StreamSupport.stream(sys.modules.asIterable().spliterator(), false)
            .map(PyObject::toString)
            .filter(nameFilter)
            .collect(Collectors.toSet());

        moduleKeys.forEach(m -> {
            log.debugf("Removing %s from sys.modules.", m);
            sys.modules.__delitem__(m);
            // Dropped names also leave projectModules, so a later clearThirdPartyModules or
            // createLocalsMap does not rely on stale entries.
            projectModules.remove(m);
        });
    }

    private static final Set<String> INTERNAL_MODULES = ImmutableSet.of("__builtin__");
    private static final Set<String> IGNITION_MODULES  = ImmutableSet.of("sys", "system", "app", "fpmi");

    /**
     * Clears out all project script modules that were added to sys.modules.
     */
    public void clearProjectScriptModules() {
        log.debugf("Clearing all project resource script modules");
        try {
            moduleLock.writeLock().lock();

            // Only top-level project package names are tracked. Fails if one is already gone from
            // sys.modules.
            projectModules.forEach(m -> sys.modules.__delitem__(m));
            projectModules.clear();
            //Check if modules had a project script imported into them
            //This needs a second pass to make sure we wiped the entire tree
            ((PyStringMap)sys.modules).keys().asIterable().forEach(m -> {
                if (m instanceof PyObject) {
                    // The second pass removes any entry whose value is a project module, such as
                    // one also registered under another name by an import.
                    if (sys.modules.__finditem__(m) instanceof ProjectScriptModule) {
                        log.tracef("Removing import %s", m);
                        sys.modules.__delitem__(m);
                    }
                }
            });
        } finally {
            moduleLock.writeLock().unlock();
        }
    }

    /**
     * Clears out all third party script modules which were added to the sys.modules dict through
     * an imported pylib zip/whl.
     */
    public void clearThirdPartyModules() {
        log.debugf("Clearing all third party pylib modules");
        try {
            moduleLock.writeLock().lock();
            // Everything not built in, not a fixed platform name and not a project package counts
            // as third-party. This includes standard library modules that were imported.
            removeModules(m -> !IGNITION_MODULES.contains(m) && !INTERNAL_MODULES.contains(m) && !projectModules.contains(m));
        } finally {
            moduleLock.writeLock().unlock();
        }
    }

    /**
     * @return a new locals dictionary that holds the Ignition and project modules, with `fpmi` set to the `system`
     * module.
     */
    public PyStringMap createLocalsMap() {
        try {
            moduleLock.readLock().lock();
            PyStringMap locals = new PyStringMap();
            // Reading sys.modules under the read lock keeps the clear methods, which take the
            // write lock, from changing it mid-copy.
            for (PyObject module : sys.modules.asIterable()) {
                String key = String.valueOf(module);
                if (IGNITION_MODULES.contains(key) || projectModules.contains(key)) {
                    locals.__setitem__(key, sys.modules.__finditem__(module));
                }
            }
            final PyObject system = sys.modules.__finditem__("system");
            assert system != null;
            // Always points "fpmi" at the current system module, even if sys.modules holds a
            // different "fpmi".
            locals.__setitem__("fpmi", system);
            return locals;
        } finally {
            moduleLock.readLock().unlock();
        }
    }

    public PyStringMap getGlobals() {
        return globals;
    }

    public void addGlobalVariable(String name, PyObject value) {
        // Interned to match the identity-based keys of PyStringMap.
        globals.__setitem__(name.intern(), value);
    }

    public void runCode(String code, PyObject locals, String filename) throws JythonExecException {
        runCode(code, locals, globals, filename);
    }

    public void runCode(PyCode code, PyObject locals) throws JythonExecException {
        runCode(code, locals, globals);
    }

    public void runCode(String code, PyObject locals, PyObject globals, String filename) throws JythonExecException {
        PyCode pyCode;
        try (Timer.Context ignored = compileTimer.time()) {
            // Compiles with the shared compiler flags plus the extra bit 256, so code compiled
            // here and in compileFunction is built with the same flag set.
            pyCode = Py.compile_flags(code, filename, CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));
        }
        runCode(pyCode, locals, globals);
    }

    public void runCode(PyCode code, PyObject locals, PyObject globals) throws JythonExecException {
        // While paused, code is skipped without any error or signal to the caller.
        if (!this.paused) {
            // Nested runs on the same thread must not register again or restore the class loader.
            // Only the outermost call, the one that found no entry, undoes both in the finally
            // block.
            final boolean executing = executingScripts.containsKey(Thread.currentThread().getId());
            ClassLoader originalThreadClassloader = Thread.currentThread().getContextClassLoader();
            try (ScriptContext.ContextCloseable context = ScriptContext.push(this::configureScriptContext)) {
                if(!executing) {
                    registerExecution();
                    // Runs with the class loader that loaded Jython's import machinery, so Python
                    // imports resolve Java classes there. The assert below depends on this having
                    // been set by an outer or current call.
                    Thread.currentThread().setContextClassLoader(org.python.core.imp.class.getClassLoader());
                }
                setState();
                try (Timer.Context ignored2 = executionTimer.time()) {
                    assert Thread.currentThread().getContextClassLoader() == org.python.core.imp.class.getClassLoader();
                    // A null locals gets a fresh empty map per call, so names a script defines do
                    // not leak into the next run. A null globals falls back to this manager's
                    // shared globals.
                    Py.runCode(code, locals == null ? new PyStringMap() : locals, globals == null ? this.globals : globals);
                } catch (PyException ex) {
                    // A script that raises SystemExit is treated as a normal finish and not
                    // rethrown. Any other Python error becomes a JythonExecException.
                    if (ex.type != Py.SystemExit) {
                        throw new JythonExecException(ex);
                    }
                }
            }
            finally {
                if(!executing) {
                    unregisterExecution();
                    Thread.currentThread().setContextClassLoader(originalThreadClassloader);
                }
            }
        }
    }

    /**
     * Override this method to configure the script context before each execution.
     */
    protected void configureScriptContext(ScriptContext.ContextBuilder contextBuilder) {}

    public PyObject runFunction(PyObject function, PyObject... arguments) throws JythonExecException {
        return runFunction(function, arguments, new String[0]);
    }

    public PyObject runFunction(PyObject function, PyObject[] arguments, String[] keywords) throws JythonExecException {
        // While paused, no function runs and the caller gets Python None, not an exception.
        if (!this.paused) {
            final boolean executing = executingScripts.containsKey(Thread.currentThread().getId());
            ClassLoader originalThreadClassloader = Thread.currentThread().getContextClassLoader();
            // Registration and the class loader swap happen before the try, but the finally still
            // undoes them. Only the outermost call on a thread does either.
            if(!executing) {
                registerExecution();
                Thread.currentThread().setContextClassLoader(org.python.core.imp.class.getClassLoader());
            }
            setState();

            try (Timer.Context ignored = executionTimer.time();
                 ScriptContext.ContextCloseable context = ScriptContext.push(this::configureScriptContext)) {
                return function.__call__(arguments, keywords);
            } catch (PyException ex) {
                throw new JythonExecException(ex);
            }
            finally {
                if(!executing) {
                    unregisterExecution();
                    Thread.currentThread().setContextClassLoader(originalThreadClassloader);
                }
            }
        } else {
            return Py.None;
        }
    }

    public ScriptFunction compileFunction(String code) throws PyException, JythonExecException, UndefinedFunctionException {

        // Takes the name between the first "def " and the next "(". For "def foo(x):", ndx is 0,
        // ndx2 is 7 and the name is "foo". A missing "def " or "(" leaves the name null.
        int ndx = StringUtils.isBlank(code) ? -1 : code.indexOf("def ");
        int ndx2 = ndx < 0 ? -1 : code.indexOf('(', ndx);
        // A "(" before position 4 cannot follow a whole "def ", so ndx2 below 4 is treated as no
        // name found.
        String funcName = ndx2 < 4 ? null : code.substring(ndx + 4, ndx2).trim();
        if (StringUtils.isBlank(funcName)) {
            throw new UndefinedFunctionException();
        }

        return compileFunction("function:" + funcName, funcName, code);
    }

    public ScriptFunction compileFunction(String id, String functionName, String code) throws PyException, JythonExecException, UndefinedFunctionException {
        try (Timer.Context ignored = compileTimer.time()) {
            final String filename = String.format("<%s>", id);
            final PyCode compiledJyCode = Py.compile_flags(
                code,
                filename,
                CompileMode.exec,
                CompilerFlags.getCompilerFlags().combine(256)
            );
            PyStringMap localsMap = createLocalsMap();
            // Locals and globals are the same map, so top-level names the code defines land where
            // the lookup below can find them. That map also holds the system and project modules.
            runCode(compiledJyCode, localsMap, localsMap);

            PyObject func = localsMap.get(Py.newStringOrUnicode(functionName));
            // The named object must exist and be callable. A variable with the function's name but
            // holding data is rejected too.
            if (func == null || !func.isCallable()) {
                throw new UndefinedFunctionException(functionName);
            } else {
                return new ScriptFunctionImpl(func);
            }
        }
    }

    public Timer.Context beginCompileTimer() {
        return compileTimer.time();
    }

    public Timer getCompileTimer() {
        return compileTimer;
    }

    public Timer getExecutionTimer() {
        return executionTimer;
    }

    /**
     * Not volatile, so a pause set on one thread may not be seen at once by a script thread.
     */
    private boolean paused = false;

    public void setPaused(boolean paused) {
        if (paused) {
            log.info("Pausing scripts...");
        } else {
            log.info("Resuming scripts...");
        }
        this.paused = paused;
    }

    /**
     * @return A tree of string completion data for different scripting namespaces.
     */
    public PackageTreeNode getHintsTree() {
        return root.toImmutable();
    }

    /**
     * The function hints of the scripting namespaces in the older form: for each top-level
     * package ("system", ...), the hints of every function under it, with its dotted path as the
     * autocomplete text. Built from the same data as {@link #getHintsTree()}.
     */
    public Map<String, List<ScriptFunctionHint>> getHintsMap() {
        return toHintsMap(getHintsTree());
    }

    /**
     * The hints of a tree of scripting namespaces in the older form of {@link #getHintsMap()}.
     */
    public static Map<String, List<ScriptFunctionHint>> toHintsMap(PackageTreeNode tree) {
        Map<String, List<ScriptFunctionHint>> hints = new HashMap<>();
        for (PackageTreeNode topLevel : tree.children().values()) {
            List<ScriptFunctionHint> list = new ArrayList<>();
            collectHints(topLevel, topLevel.name(), list);
            hints.put(topLevel.name(), list);
        }
        return hints;
    }

    private static void collectHints(PackageTreeNode node, String path, List<ScriptFunctionHint> hints) {
        for (CompletionDescriptor.Method method : node.methods()) {
            Map<String, String> parameters = new LinkedHashMap<>();
            for (CompletionDescriptor.Parameter parameter : method.getParameters()) {
                parameters.put(parameter.getName(), StringUtils.defaultString(parameter.getDescription()));
            }
            hints.add(new MethodHint(
                path + "." + method.getName(),
                method.toString(),
                StringUtils.defaultString(method.getDescription()),
                parameters,
                method.getReturnType() == null ? "" : method.getReturnType().getName()));
        }
        for (PackageTreeNode child : node.children().values()) {
            collectHints(child, path + "." + child.name(), hints);
        }
    }

    /**
     * The hint of one function, for {@link #getHintsMap()}.
     */
    private record MethodHint(String autocompleteText,
                              String methodSignature,
                              String methodDescription,
                              Map<String, String> parameterDescriptions,
                              String returnValueDescription) implements ScriptFunctionHint {
        @Override
        public String getAutocompleteText() {
            return autocompleteText;
        }

        @Override
        public String getMethodSignature() {
            return methodSignature;
        }

        @Override
        public String getMethodDescription() {
            return methodDescription;
        }

        @Override
        public Map<String, String> getParameterDescriptions() {
            return parameterDescriptions;
        }

        @Override
        public String getReturnValueDescription() {
            return returnValueDescription;
        }

        /**
         * Lists of hints show their dotted names.
         */
        @Override
        public String toString() {
            return autocompleteText;
        }
    }

    /**
     * Only a thread that currently has a Python frame is affected. An unknown id does nothing.
     */
    public static void interrupt(@NonNull Long threadId) {
        PySystemState._current_frames().forEach((pyId, frame) -> {
            if (TypeUtilities.equals(threadId, pyId)) {
                unregisterExecution(threadId);
                //A trace function that throws cancels the script at its next traced event
                ((PyFrame) frame).tracefunc = new BreakTraceFunction();
            }
        });
    }

    public UUID getUUID() {
        return uuid;
    }

    @Deprecated
    public boolean validatePackageName(String newName) {
        PyObject existing = sys.modules.__finditem__(newName);
        return existing == null;
    }

    public PyStringMap getModules() {
        return (PyStringMap)sys.modules;
    }


    /**
     * Manual test entry point.
     *
     */
    public static void main(String[] args) {
        // runs a small script with nested function calls

        String codeText =
                "def a():\n" +
                        "\tprint \"a\"\n" +
                        "\n" +
                        "def b():\n" +
                        "\ta()\n" +
                        "\n" +
                        "b()";
        PythonInterpreter pi = new PythonInterpreter();
        pi.exec(codeText);
    }

    protected class ScriptFunctionImpl implements ScriptFunction {

        PyObject func;

        public ScriptFunctionImpl(PyObject func) {
            this.func = func;
        }

        @Override
        public PyObject invoke(PyObject... arguments) throws JythonExecException {
            return runFunction(func, arguments);
        }

        @Override
        public PyObject invoke(PyObject[] arguments, String[] keywords) throws JythonExecException {
            return runFunction(func, arguments, keywords);
        }
    }

    public static class UndefinedFunctionException extends Exception {
        public UndefinedFunctionException() {
            super("A function definition could not be found in the provided script.");
        }

        public UndefinedFunctionException(String functionName) {
            super(String.format("The function '%s' is not defined.", functionName));
        }
    }

    /**
     * Every traced event (call, return, line or exception) throws, so a frame given this function
     * stops at whatever it does next.
     */
    static class BreakTraceFunction extends TraceFunction {

        private void doBreak() {
            throw new ScriptCanceledError();
        }

        @Override
        public TraceFunction traceCall(PyFrame frame) {
            doBreak();
            return null;
        }

        @Override
        public TraceFunction traceReturn(PyFrame frame, PyObject ret) {
            doBreak();
            return null;
        }

        @Override
        public TraceFunction traceLine(PyFrame frame, int line) {
            doBreak();
            return null;
        }

        @Override
        public TraceFunction traceException(PyFrame frame, PyException exc) {
            doBreak();
            return null;
        }
    }

    /**
     * Thrown out of a script to cancel execution.
     */
    public static class ScriptCanceledError extends RuntimeException {
        ScriptCanceledError() {
            super("Script canceled: ");
        }
    }

    public static final class ExecutionInfo {
        public final long threadId;
        public long startTime;
        public final String description;

        private ExecutionInfo(long threadId, long startTime, String description) {
            this.threadId = threadId;
            this.startTime = startTime;
            this.description = description;
        }
    }

    private void registerExecution() {
        long id = Thread.currentThread().getId();
        // Keyed by thread id, so a nested run on the same thread would overwrite the start time.
        // runCode and runFunction avoid that by checking first.
        executingScripts.put(id, new ExecutionInfo(id, System.currentTimeMillis(), ScriptContext.getDescription().orElse(null)));
    }

    private static void unregisterExecution(long id) {
    	executingScripts.remove(id);
    }

    private static void unregisterExecution() {
        unregisterExecution(Thread.currentThread().getId());
    }

    public static Set<ExecutionInfo> executingScripts() {
        // Returns a copy, so callers can iterate while scripts start and finish.
        return new HashSet<>(executingScripts.values());
    }


    private record MutablePackageTreeNode(String name,
                                          Map<String, MutablePackageTreeNode> children,
                                          List<CompletionDescriptor.Attribute> attributes,
                                          List<CompletionDescriptor.Method> methods) {

        private MutablePackageTreeNode(String name) {
            this(name, new HashMap<>(), new ArrayList<>(), new ArrayList<>());
        }

        /**
         * Splits a dotted path into nested nodes. For "system.date", the children are "system",
         * then "date".
         */
        private MutablePackageTreeNode findOrCreateChild(String name) {
            String[] parts = name.split("\\.");

            MutablePackageTreeNode current = this;
            for (String part : parts) {
                current = current.children.computeIfAbsent(part, MutablePackageTreeNode::new);
            }
            return current;
        }

        /**
         * Copies the child nodes into new maps, but shares the attribute and method lists with
         * this tree.
         */
        private PackageTreeNode toImmutable() {
            return new PackageTreeNode(name, children.values().stream()
                .map(MutablePackageTreeNode::toImmutable)
                .collect(Collectors.toMap(PackageTreeNode::name, Function.identity())),
                attributes,
                methods
            );
        }

    }
}
