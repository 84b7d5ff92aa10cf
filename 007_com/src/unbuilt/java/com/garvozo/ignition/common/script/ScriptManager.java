/*
 * Runs Jython scripts inside one private Python system state per manager, and builds the module
 * tree that those scripts import. Java classes and objects are turned into Python modules, and any
 * missing parent packages are created on demand. A read/write lock guards sys.modules while
 * project modules are loaded or cleared. Code runs through runCode or runFunction, which record
 * the running thread in a static table shared by all managers, swap the thread's context class
 * loader, and let interrupt stop a running thread. Jython's global setup runs once per JVM, in the
 * first constructor call or the first asynchInit call.
 */
package com.garvozo.ignition.common.script;

import com.google.common.collect.ImmutableSet;
import com.garvozo.ignition.common.TypeUtilities;
import com.garvozo.ignition.common.script.adapters.DocumentPyAdapter;
import com.garvozo.ignition.common.script.adapters.GsonLazilyParsedNumberPyAdapter;
import com.garvozo.ignition.common.script.adapters.GsonPyAdapter;
import com.garvozo.ignition.common.script.builtin.DatasetUtilities;
import com.garvozo.ignition.common.script.builtin.DateUtilities;
import com.garvozo.ignition.common.script.builtin.FileUtilities;
import com.garvozo.ignition.common.script.builtin.MathUtilities;
import com.garvozo.ignition.common.script.builtin.PythonBuiltinLib;
import com.garvozo.ignition.common.script.hints.NoHint;
import com.garvozo.ignition.common.script.hints.PropertiesFileDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionDocProvider;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHint;
import com.garvozo.ignition.common.script.hints.ScriptFunctionHintBuilder;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.python.core.CompileMode;
import org.python.core.CompilerFlags;
import org.python.core.Py;
import org.python.core.PyCode;
import org.python.core.PyException;
import org.python.core.PyFile;
import org.python.core.PyFrame;
import org.python.core.PyJavaType;
import org.python.core.PyModule;
import org.python.core.PyObject;
import org.python.core.PyReflectedFunction;
import org.python.core.PyStringMap;
import org.python.core.PySystemState;
import org.python.core.TraceFunction;
import org.python.core.imp;
import org.python.util.PythonInterpreter;

/**
 * Used for running Python Scripts.
 */
public class ScriptManager {
  public static final ThreadLocal<Boolean> EDGE_SCRIPT_BYPASS = new ThreadLocal<>();
  /**
   * The per-manager Python system state. setState makes it current on the calling thread, and
   * shutdown sets it to null, after which calls that touch sys.modules cannot be used.
   */
  private PySystemState sys;
  private PyModule mainMod;
  private PyStringMap globals;
  private final UUID uuid;

  /**
   * Guards _initDone so that PySystemState.initialize and the adapter registration run only once
   * for all instances in the JVM.
   */
  private static final Object _initLock = new Object();
  private static boolean _initDone = false;

  // Used to coordinate access to the sys.modules map during resource updates for module loading
  private final ReadWriteLock moduleLock = new ReentrantReadWriteLock();

  /**
   * Static and shared: setContextName swaps it for every instance, so the last name set is the one
   * all managers log under.
   */
  protected static LoggerEx log = LoggerEx.newBuilder().build("Scripting.ScriptManager");

  /**
   * Writes to System.out and also to each stream added with addStdOutStream. It is handed to
   * createUtf8PySystemState, so it becomes sys.stdout for this manager's scripts.
   */
  BifurcatingOutputStream sysOut = new BifurcatingOutputStream(System.out);
  BifurcatingOutputStream sysErr = new BifurcatingOutputStream(System.err);

  /**
   * Function hints keyed by the first part of the module path. For example, both system.date and
   * system.math add to the "system" list.
   */
  private final Map<String, List<ScriptFunctionHint>> hints = new HashMap<>();

  // Maintains a list of the modules added at the project level so we can remove them efficiently
  private final Set<String> projectModules = new HashSet<>();

  public ScriptManager(String contextName) {
    this(contextName, "");
  }

  /**
   * The external library path only has an effect if this is the first initialization in the JVM.
   * Once _initDone is set, later constructors ignore it.
   */
  public ScriptManager(String contextName, String pathToExternalLibs) {
    setContextName(contextName);

    uuid = UUID.randomUUID();

    synchronized (_initLock) {

      if (!_initDone) {
        asynchInit(pathToExternalLibs);
      }
    }

    globals = new PyStringMap();
    // The console encoding registry entry is removed before the state is built. The new state's
    // stdout and stderr then get UTF-8 set explicitly in createUtf8PySystemState.
    PySystemState.registry.remove("python.console.encoding");
    sys = createUtf8PySystemState(sysOut, sysErr);
    PySystemState.add_package("org.python.core");

    mainMod = new PyModule("main", globals);
    // The field is re-read from the module's __dict__, so globals points at the map the main
    // module actually holds.
    globals = (PyStringMap) mainMod.__dict__;

    PropertiesFileDocProvider docProvider = new PropertiesFileDocProvider();
    // Assign built-in script modules

    addScriptModule("system.file", FileUtilities.class, docProvider);
    addScriptModule("system.dataset", DatasetUtilities.class, docProvider);
    addScriptModule("system.util", GlobalMapScriptAccess.class, docProvider);
    addScriptModule("system.date", DateUtilities.class, docProvider);
    addScriptModule("system.math", MathUtilities.class, docProvider);

    // The built-in modules are registered before the new state is made current on the constructing
    // thread.
    setState();

    Py.importSiteIfSelected();
  }

  /**
   * Call this after the script manager is no longer needed. Clears internal resources.
   */
  public void shutdown() {
    // Remove builtin modules
    clearModule("system.file");
    clearModule("system.dataset");
    clearModule("system.util");
    clearModule("system.date");
    clearModule("system.math");
    // Unload any loaded project modules/pylibs
    clearProjectScriptModules();
    clearThirdPartyModules();
    clearAppModule();
    // Release the system state
    sys = null;
    Py.setSystemState(null);
  }

  public void addStdOutStream(OutputStream os) {
    sysOut.addSubStream(os);
  }

  public void removeStdOutStream(OutputStream os) {
    sysOut.removeSubStream(os);
  }

  public void addStdErrStream(OutputStream os) {
    sysErr.addSubStream(os);
  }

  public void removeStdErrStream(OutputStream os) {
    sysErr.removeSubStream(os);
  }

  public void setContextName(String name) {
    log = LoggerEx.newBuilder().build("Scripting.ScriptManager." + name);
  }

  protected void setState() {
    Py.setSystemState(sys);
  }

  /**
   * Double-checked under the static lock, so concurrent callers block until the first one finishes
   * and the rest then skip the work. The Properties object falls back to the JVM system properties
   * for any key it does not set itself. _initDone is set last, so if initialize throws, a later
   * call tries again.
   */
  public static void asynchInit(String pathToExternalLibs) {
    synchronized (_initLock) {
      if (!_initDone) {
        Properties sysProps = System.getProperties();

        Properties props = new Properties(sysProps);
        props.setProperty("python.prepath", sysProps.getProperty("java.home"));
        // The cache directory is only set when the temp-file helper returns a path. Otherwise
        // Jython keeps its own default.
        String tmpDir = TempFileProps.getInstance().getSubFilePath("script_cache2", true);

        if (tmpDir != null) {
          props.setProperty("python.cachedir", tmpDir);
        }

        if (StringUtils.isNotBlank(pathToExternalLibs)) {
          log.debug("python.path=" + pathToExternalLibs);
          props.setProperty("python.path", pathToExternalLibs);
        }

        PySystemState.initialize(props, null, new String[0]);

        Py.getAdapter().addPreClass(new GsonPyAdapter());
        Py.getAdapter().addPreClass(new DocumentPyAdapter());
        Py.getAdapter().add(new GsonLazilyParsedNumberPyAdapter());
        _initDone = true;
      }
    }
  }

  public static void asynchInit() {
    asynchInit("");
  }

  /**
   * The new state is made current while it is configured, and the caller's previous state is put
   * back in the finally block, even if configuration throws. Calling this therefore never leaves
   * the thread on a different current state.
   */
  public static PySystemState createUtf8PySystemState(OutputStream stdOut, OutputStream stdErr) {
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
      sys.stderr = newErr;
      return sys;
    } finally {
      Py.setSystemState(previousState);
    }
  }

  /**
   * Adds an arbitrary module with the given code at path to the sys.modules.
   *
   * @param path       Path to the module in the sys.modules. I.e. system.dataset.
   * @param moduleCode Code to add - as classes, functions, calls, and imports
   */
  public void addScriptModule(String path, String moduleCode) {
    addScriptModule(path, moduleCode, ScriptScopeStyle.Python21);
  }

  /**
   * getModuleInfo creates any missing parent packages. The new ScriptModule replaces whatever was
   * already stored under the leaf name, with no collision log, unlike addModuleObject.
   */
  public void addScriptModule(String path, String moduleCode, ScriptScopeStyle scopeStyle) {
    PyModuleInfo m = getModuleInfo(path);
    m.parent.__setitem__(m.name, new ScriptModule(this, m.name, path, moduleCode, scopeStyle));
  }

  /**
   * Works in two phases under the write lock. First every module is placed in the package tree,
   * then each one is initialized, so all of them are reachable in sys.modules before any module's
   * code runs. A pair that fails in the first phase is logged and left out of initialization, and
   * the rest go on.
   */
  void addProjectScriptModules(List<Pair<String, String>> pathAndCode) {
    try {
      moduleLock.writeLock().lock();
      // Create list of project modules for later initialization
      List<ProjectScriptModule> modules = new ArrayList<>();
      pathAndCode.forEach(pair -> {
        try {
          String path = pair.getLeft();
          String moduleCode = pair.getRight();
          PyModuleInfo m = getModuleInfo(path);
          // Only the first part of the path is recorded. For "proj.util.helpers" that is "proj",
          // so clearProjectScriptModules removes the whole proj tree at once.
          projectModules.add(m.basePackage);
          ProjectScriptModule module = new ProjectScriptModule(this, m.name, path, moduleCode);
          m.parent.__setitem__(m.name, module);
          modules.add(module);
        } catch (Exception e) {
          log.error(String.format("Could not initialize project script module '%s'", pair.getLeft()), e);
        }
      });
      // Process code from all project modules
      modules.forEach(ProjectScriptModule::initialize);
    } finally {
      moduleLock.writeLock().unlock();
    }
  }

  /**
   * Adds a set of static methods to a module on the path sys.modules.moduleName
   *
   * @param path              The path, system.dataset for example
   * @param javaFunctionClass Class containing functions to be included
   */
  public void addScriptModule(String path, Class<?> javaFunctionClass) {
    addScriptModule(path, javaFunctionClass, ScriptFunctionDocProvider.NO_DOC_PROVIDER);
  }

  /**
   * Adds a set of static methods to a module on the path sys.modules.moduleName
   *
   * @param path              The path, system.dataset for example
   * @param javaFunctionClass Class containing functions to be included
   * @param docProvider       Doc provider to use when generating function hints
   */
  public void addScriptModule(String path, Class<?> javaFunctionClass, ScriptFunctionDocProvider docProvider) {
    try {
      // getDeclaredMethods lists only methods declared on this class, so inherited static methods
      // are not exposed.
      Class.forName(javaFunctionClass.getName());
    } catch (ClassNotFoundException cnfe) {
      // Only forces javaFunctionClass to be loaded before getDeclaredMethods() is called
    }

    Method[] methods = javaFunctionClass.getDeclaredMethods();
    Map<String, PyReflectedFunction> methodsToAdd = new HashMap<>();

    String root = null;
    String[] pathElements = path.split("\\.");
    // A single-part path such as "util" has no root, so its methods are exposed but never produce
    // hints.
    if (pathElements.length > 1) {
      root = pathElements[0];
    }
    if (docProvider == null) {
      docProvider = ScriptFunctionDocProvider.NO_DOC_PROVIDER;
    }

    addStaticFields(path, javaFunctionClass);
    for (Method m : methods) {
      int mod = m.getModifiers();

      // If any of non-public, non-static, or contain $ -- don't add the method
      if ((!Modifier.isStatic(mod))
          || (!Modifier.isPublic(mod))
          || (m.getName().contains("$"))) {
        continue;
      }

      PyReflectedFunction fun = methodsToAdd.get(m.getName());
      if (fun == null) {
        // Binding through __get__ with a null instance and the Python form of the class yields a
        // function that is called without a receiver, which fits static methods.
        fun = (PyReflectedFunction) new PyReflectedFunction(m).__get__(null, Py.java2py(javaFunctionClass));
        methodsToAdd.put(m.getName(), fun);
      } else {
        fun.addMethod(m);
      }

      boolean isLegacyPath = false;
      // A class annotated with PythonBuiltinLib counts as legacy at every path other than its
      // mountPath. For example, a class mounted at "system.date" and also added at "system.dates"
      // yields hints only for "system.date", which avoids duplicates.
      PythonBuiltinLib annotation = javaFunctionClass.getAnnotation(PythonBuiltinLib.class);
      if (annotation != null) {
        String prefix = annotation.mountPath();
        isLegacyPath = !prefix.equals(path);
      }

      if (root != null &&
          !m.isAnnotationPresent(NoHint.class) &&
          !"system.system".equalsIgnoreCase(path) &&
          !isLegacyPath) {
        List<ScriptFunctionHint> hintsForRoot = hints.computeIfAbsent(root, k -> new ArrayList<>());
        hintsForRoot.add(ScriptFunctionHintBuilder.build(path, m, docProvider));

      }
    }

    for (Map.Entry<String, PyReflectedFunction> entry : methodsToAdd.entrySet()) {
      addModuleObject(path + "." + entry.getKey(), entry.getValue());
    }
  }

  /**
   * Adds the public methods of obj to a module on the path sys.modules.moduleName
   *
   * @param path The path, system.dataset for example
   * @param obj  Instance containing functions to be included
   */

  public void addScriptModule(String path, Object obj) {
    addScriptModule(path, obj, ScriptFunctionDocProvider.NO_DOC_PROVIDER);
  }

  /**
   * Unlike the class form, getMethods includes inherited public methods, both static and instance,
   * but methods declared on Object itself are skipped. Each name becomes one
   * ReflectedInstanceFunction bound to obj, and overloads are added to it.
   */
  public void addScriptModule(String path, Object obj, ScriptFunctionDocProvider docProvider) {
    Method[] methods = obj.getClass().getMethods();
    Map<String, ScriptManager.ReflectedInstanceFunction> methodsToAdd = new HashMap<>();

    String root = null;
    String[] pathElements = path.split("\\.");
    if (pathElements.length > 1) {
      root = pathElements[0];
    }
    if (docProvider == null) {
      docProvider = ScriptFunctionDocProvider.NO_DOC_PROVIDER;
    }
    addStaticFields(path, obj.getClass());
    for (Method m : methods) {
      int mod = m.getModifiers();
      if (Modifier.isPublic(mod) &&
          !Object.class.equals(m.getDeclaringClass()) &&
          !m.getName().contains("$")) {
        ScriptManager.ReflectedInstanceFunction fun = methodsToAdd.get(m.getName());
        if (fun == null) {
          fun = new ScriptManager.ReflectedInstanceFunction(obj, m);
          methodsToAdd.put(m.getName(), fun);
        } else {
          fun.addMethod(m);
        }

        boolean isLegacyPath = false;
        PythonBuiltinLib annotation = obj.getClass().getAnnotation(PythonBuiltinLib.class);
        if (annotation != null) {
          String prefix = annotation.mountPath();
          isLegacyPath = !prefix.equals(path);
        }

        if (root != null &&
            !m.isAnnotationPresent(NoHint.class) &&
            !"system.system".equalsIgnoreCase(path) &&
            !isLegacyPath) {
          List<ScriptFunctionHint> hintsForRoot = hints.computeIfAbsent(root, k -> new ArrayList<>());
          hintsForRoot.add(ScriptFunctionHintBuilder.build(path, m, docProvider));
        }
      }
    }

    for (Map.Entry<String, ScriptManager.ReflectedInstanceFunction> entry : methodsToAdd.entrySet()) {
      addModuleObject(path + "." + entry.getKey(), entry.getValue());
    }
  }

  /**
   * Adds the public static final fields of a class to the sys.modules
   *
   * @param path  The python package path
   * @param clazz The class to be inspected, with the static fields.
   */
  public void addStaticFields(String path, Class<?> clazz) {
    // getFields returns public fields, including inherited ones. Only static final ones are read,
    // through get(null). A field that cannot be read is logged and skipped, and the remaining
    // fields are still added.
    Field[] fields = clazz.getFields();
    for (Field f : fields) {
      int mod = f.getModifiers();

      if (Modifier.isStatic(mod) && Modifier.isPublic(mod) && Modifier.isFinal(mod)) {
        try {
          Object value = f.get(null);
          PyObject pyObj = Py.java2py(value);
          addModuleObject(path + "." + f.getName(), pyObj);
        } catch (IllegalArgumentException | IllegalAccessException e) {
          log.error("Error adding static fields to script from Java class: ", e);
        }
      }
    }
  }

  /**
   * Always overwrites the existing entry. A collision only produces a debug log line, so the
   * object added last under a name wins.
   */
  private void addModuleObject(String path, PyObject module) {
    PyModuleInfo m = getModuleInfo(path);

    PyObject collision = m.parent.__finditem__(m.name);

    if (collision != null) {
      log.debug("Collision adding script module at " + path);
    }

    m.parent.__setitem__(m.name, module);
  }

  /**
   * Holds the Python-wrapped target object and passes it as the first argument of each call.
   * Python callers therefore invoke instance methods without supplying the receiver.
   */
  private static class ReflectedInstanceFunction extends PyReflectedFunction {
    PyObject self;

    public ReflectedInstanceFunction(Object self, Method m) {
      super(m);
      this.self = PyJavaType.wrapJavaObject(self);
    }

    public PyObject __call__(PyObject[] args, String[] keywords) {
      return __call__(self, args, keywords);
    }
  }

  // Resolves the parent package and leaf name for a dotted module path
  private PyModuleInfo getModuleInfo(String path) {
    String[] pathParts = path.split("\\.");
    assert pathParts.length >= 1;
    PyObject parent = getParentPackage(pathParts);
    // Interning matches the interned keys used by getPackage and addGlobalVariable. PyStringMap
    // stores entries by string key.
    String name = pathParts[pathParts.length - 1].intern();
    return new PyModuleInfo(name, pathParts[0], parent);
  }

  private static class PyModuleInfo {
    String name;
    String basePackage;
    PyObject parent;

    PyModuleInfo(String name, String basePackageKey, PyObject parentPackage) {
      this.name = name;
      this.basePackage = basePackageKey;
      this.parent = parentPackage;
    }
  }

  private PyObject getParentPackage(String[] path) {
    return getPackage(path, path.length - 1);
  }

  /**
   * Walks the first len parts of path recursively from sys.modules and creates any package that is
   * missing, so intermediate packages are built in order from the root down. It is synchronized on
   * the manager so that two threads cannot both create the same missing package.
   */
  private synchronized PyObject getPackage(String[] path, int len) {
    if (len == 0) {
      return sys.modules;
    }

    PyObject parent = getPackage(path, len - 1);
    String name = path[len - 1].intern();
    PyObject pkg = parent.__finditem__(name);
    if (pkg == null) {
      // Every package under a path starting with "system" is an ImmutableScriptPackage; packages
      // under any other root are ScriptPackage.
      if ("system".equals(path[0])) {
        pkg = new ImmutableScriptPackage(name);

        // Add additional alias for fpmi for backwards compatibility
        if (len == 1 && parent.__finditem__("fpmi") == null) {
          parent.__setitem__("fpmi", pkg);
        }
      } else {
        pkg = new ScriptPackage(name);
      }
      parent.__setitem__(name, pkg);
    }

    return pkg;
  }

  /**
   * Clears the app module.
   */
  public void clearAppModule() {
    clearModule("app");
  }

  /**
   * Clears the given module and removes its submodules from sys.modules.
   */
  public void clearModule(String moduleName) {
    log.debugf("Clearing module %s", moduleName);
    try {
      moduleLock.writeLock().lock();
      // A length of 1 resolves the top-level package and creates it if it is missing, so clearing
      // a module that was never added leaves an empty package behind. Only keys beginning with
      // moduleName plus a dot are then removed from sys.modules. The top-level entry stays,
      // cleared.
      ScriptPackage module = (ScriptPackage) getPackage(new String[]{moduleName}, 1);

      module.clear();
      removeModules(m -> m.startsWith(moduleName + "."));
    } finally {
      moduleLock.writeLock().unlock();
    }
  }

  /**
   * Private utility method for clearing a set of packages/submodules based on a given filter
   *
   * @param nameFilter predicate on module names used for filtering
   */
  private void removeModules(Predicate<String> nameFilter) {
    // Matching keys are collected into a set before any deletion, so sys.modules is not changed
    // while it is being iterated. Each removed key is also dropped from projectModules.
    Set<String> moduleKeys = StreamSupport.stream(sys.modules.asIterable().spliterator(), false)
        .map(PyObject::toString)
        .filter(nameFilter)
        .collect(Collectors.toSet());

    moduleKeys.forEach(m -> {
      log.debugf("Removing %s from sys.modules.", m);
      sys.modules.__delitem__(m);
      projectModules.remove(m);
    });
  }

  private static final Set<String> INTERNAL_MODULES = ImmutableSet.of("__builtin__");
  private static final Set<String> IGNITION_MODULES = ImmutableSet.of("sys", "system", "app", "fpmi");

  /**
   * Clears all loaded modules that include Python defined in the project (inclulding project libraries)
   */
  public void clearProjectScriptModules() {
    log.debugf("Clearing all project resource script modules");
    try {
      moduleLock.writeLock().lock();
      // Remove the base package for all project modules
      projectModules.forEach(m -> sys.modules.__delitem__(m));
      projectModules.clear();
      // Remove any remaining entries that resolve to project script modules
      ((PyStringMap) sys.modules).keys().asIterable().forEach(v -> {
        if (v instanceof PyObject && sys.modules.__finditem__((PyObject) v) instanceof ProjectScriptModule) {
          log.tracef("Removing import %s", v);
          sys.modules.__delitem__((PyObject) v);
        }
      });
    } finally {
      moduleLock.writeLock().unlock();
    }
  }

  /**
   * Clears any module (package) that was loaded via the classpath - minus core Python, Ignition modules, or p-modules
   */
  public void clearThirdPartyModules() {
    log.debugf("Clearing all third party pylib modules");
    try {
      moduleLock.writeLock().lock();
      // Keeps only entries whose key exactly equals one of the listed names or a recorded project
      // base package. For example, "sys" and "app" stay, but a dotted key such as
      // "system.dataset", or any other imported library, is removed.
      removeModules(m -> !IGNITION_MODULES.contains(m) &&
          !INTERNAL_MODULES.contains(m) &&
          !projectModules.contains(m));
    } finally {
      moduleLock.writeLock().unlock();
    }
  }

  /**
   * Creates a new variable space with only the Ignition and project modules loaded and returns that map.
   *
   * @return The new variable space.
   */
  public PyStringMap createLocalsMap() {
    // Read lock, so several threads can build locals maps at once while module updates wait. The
    // result holds only sys, system, app, fpmi and project base packages, with fpmi always set to
    // the system package, even if fpmi was absent from sys.modules.
    try {
      moduleLock.readLock().lock();
      PyStringMap locals = new PyStringMap();
      for (PyObject module : sys.modules.asIterable()) {
        String key = String.valueOf(module);
        if (!IGNITION_MODULES.contains(key) && !projectModules.contains(key)) {
          continue;
        }

        locals.__setitem__(key, sys.modules.__finditem__(module));
      }
      // Backwards compatibility for "fpmi" in scripts
      PyObject system = sys.modules.__finditem__("system");
      assert system != null; // system should always be defined!
      locals.__setitem__("fpmi", system);

      return locals;
    } finally {
      moduleLock.readLock().unlock();
    }
  }

  public PyStringMap getGlobals() {
    return globals;
  }

  /**
   * Interned so that the key matches the interned names used elsewhere in the map. An existing
   * variable with the same name is replaced.
   */
  public void addGlobalVariable(String name, PyObject value) {
    globals.__setitem__(name.intern(), value);
  }

  public void runCode(String code, PyObject locals, String filename) throws JythonExecException {
    runCode(code, locals, globals, filename);
  }

  public void runCode(PyCode code, PyObject locals) throws JythonExecException {
    runCode(code, locals, globals);
  }

  /**
   * Compiles in exec mode with the current compiler flags combined with the same fixed extra flag
   * that compileFunction uses. The filename is the one that appears in tracebacks.
   */
  public void runCode(String code, PyObject locals, PyObject globals, String filename) throws JythonExecException {
    PyCode pyCode = Py.compile_flags(code, filename, CompileMode.exec,
        CompilerFlags.getCompilerFlags().combine(256));
    runCode(pyCode, locals, globals);
  }

  /**
   * When paused, returns at once without running anything or signalling the caller. A PyException
   * of type SystemExit is swallowed, so sys.exit ends the script quietly; any other is wrapped in
   * JythonExecException.
   */
  public void runCode(PyCode code, PyObject locals, PyObject globals) throws JythonExecException {
    if (paused) {
      return;
    }

    boolean contextSet = ScriptContext.isSet();
    // A thread that already has an entry is running an outer script, so this call is nested. Only
    // the outermost call registers the thread and swaps the class loader, and only it undoes both,
    // so a nested call never restores the loader in the middle of the outer run.
    boolean executing = executingScripts.containsKey(Thread.currentThread().getId());
    ClassLoader originalThreadClassloader = Thread.currentThread().getContextClassLoader();

    try {
      configureScriptContext();
      // if we are not nested add this script to the set of executing scripts and set the imp classloader
      if(!executing) {
        registerExecution();
        // The thread's context class loader is set to the loader of Jython's imp class for the
        // duration of the script, and the one saved above is put back in the finally block.
        Thread.currentThread().setContextClassLoader(imp.class.getClassLoader());
      }
      setState();
      try {
        // A null locals gets a fresh empty map for this run only. A null globals falls back to
        // this manager's globals.
        Py.runCode(code, (locals == null) ? new PyStringMap() : locals,
            (globals == null) ? this.globals : globals);
      } catch (PyException ex) {
        if (ex.type != Py.SystemExit) {
          throw new JythonExecException(ex);
        }
      }
    } finally {
      // The script context is cleared only if it was not set before this call, so a context set by
      // the caller survives the run.
      if (!contextSet) {
        ScriptContext.clear();
      }
      // if we are not nested remove this script from the set of executing scripts and reset the thread classloader
      if (!executing) {
        unregisterExecution();
        Thread.currentThread().setContextClassLoader(originalThreadClassloader);
      }
    }
  }

  protected void configureScriptContext() {
    // hook for subclasses
  }

  public PyObject runFunction(PyObject function,
                              PyObject... arguments) throws JythonExecException {
    return runFunction(function, arguments, new String[]{});
  }

  /**
   * Same nesting, class loader and context rules as runCode. When paused it returns Py.None
   * instead of calling. Unlike runCode, a SystemExit raised by the function is wrapped and thrown
   * like any other PyException.
   */
  public PyObject runFunction(PyObject function,
                              PyObject[] arguments,
                              String[] keywords) throws JythonExecException {
    if (paused) {
      return Py.None;
    }

    boolean alreadySet = ScriptContext.isSet();
    boolean executing = executingScripts.containsKey(Thread.currentThread().getId());
    ClassLoader originalThreadClassloader = Thread.currentThread().getContextClassLoader();
    configureScriptContext();

    // if we are not nested add this script to the set of executing scripts and set the imp classloader
    if(!executing) {
      registerExecution();
      Thread.currentThread().setContextClassLoader(imp.class.getClassLoader());
    }
    setState();
    try {
      return function.__call__(arguments, keywords);
    } catch (PyException ex) {
      throw new JythonExecException(ex);
    } finally {
      if (!alreadySet) {
        ScriptContext.clear();
      }
      // if we are not nested remove this script from the set of executing scripts and reset the thread classloader
      if (!executing) {
        unregisterExecution();
        Thread.currentThread().setContextClassLoader(originalThreadClassloader);
      }
    }
  }

  /**
   * Takes the name between the first "def " and the first following "(". For "def foo(x):"
   * defIndex is 0, parenIndex is 7 and the name is "foo", giving the id "function:foo". Text with
   * no "def ", or with no "(" after it, leaves the name null and throws
   * UndefinedFunctionException.
   */
  public ScriptFunction compileFunction(String code) throws PyException, JythonExecException, UndefinedFunctionException {
    int defIndex = StringUtils.isBlank(code) ? -1 : code.indexOf("def ");
    int parenIndex = defIndex < 0 ? -1 : code.indexOf('(', defIndex);
    String funcName = parenIndex < 4 ? null : code.substring(defIndex + 4, parenIndex).trim();

    if (StringUtils.isBlank(funcName)) {
      // No function definition detected, abort.
      throw new UndefinedFunctionException();
    }

    return compileFunction("function:" + funcName, funcName, code);
  }

  /**
   * Runs the code with one fresh locals map, from createLocalsMap, used as both locals and
   * globals. The defined function therefore sees only the system, app and project modules as
   * globals, not this manager's globals. The id becomes a filename such as "<function:foo>".
   */
  public ScriptFunction compileFunction(String id, String functionName, String code)
      throws PyException, JythonExecException, UndefinedFunctionException {
    String filename = String.format("<%s>", id);

    PyCode compiledJyCode = Py.compile_flags(code, filename,
        CompileMode.exec, CompilerFlags.getCompilerFlags().combine(256));

    PyStringMap localsMap = createLocalsMap();

    runCode(compiledJyCode, localsMap, localsMap);

    PyObject func = localsMap.get(Py.newStringOrUnicode(functionName));
    // Throws if the code did not bind the name or bound it to something that is not callable, such
    // as a plain value.
    if (func == null || !func.isCallable()) {
      // not a function!
      throw new UndefinedFunctionException(functionName);
    }

    return new ScriptFunctionImpl(func);
  }


  /**
   * Calls go through runFunction, so the pause flag, nesting tracking and class loader handling
   * apply to each invocation.
   */
  protected class ScriptFunctionImpl implements ScriptFunction {
    PyObject func;

    public ScriptFunctionImpl(PyObject func) {
      this.func = func;
    }

    @Override
    public PyObject invoke(PyObject... arguments) throws JythonExecException {
      return runFunction(func, arguments);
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
   * When true, runCode returns without running and runFunction returns Py.None. Calls already in
   * progress are not stopped; interrupt does that.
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
   * @return a map of python modules to function help for that module (python package)
   */
  public Map<String, List<ScriptFunctionHint>> getHintsMap() {
    return hints;
  }

  /**
   * Finds the given thread among the Python frames currently being executed, removes its entry
   * from the executing table, and sets that frame's trace function to BreakTraceFunction. The next
   * trace event in that frame then throws ScriptCanceledError. A thread id with no matching frame
   * leaves everything unchanged.
   */
  public static void interrupt(@Nonnull Long threadId) {
    PySystemState._current_frames().forEach((pyId, frame) -> {
      if (TypeUtilities.equals(threadId, pyId)) {
        unregisterExecution(threadId);
        ((PyFrame) frame).tracefunc = new BreakTraceFunction();
      }
    });
  }

  public UUID getUUID() {
    return uuid;
  }

  @Deprecated
  public boolean validatePackageName(String newName) {
    // Returns true only when nothing is stored in sys.modules under exactly this name. Nested
    // packages are not checked.
    PyObject existing = sys.modules.__finditem__(newName);
    return existing == null;
  }

  public PyStringMap getModules() {
    return (PyStringMap) sys.modules;
  }

  /**
   * Runs a small two-function sample through a plain PythonInterpreter that does not involve any
   * ScriptManager state.
   */
  public static void main(String[] args) {
    String codeText = "def a():\n\tprint \"a\"\n\ndef b():\n\ta()\n\nb()";
    PythonInterpreter pi = new PythonInterpreter();
    pi.exec(codeText);
  }

  /**
   * Each hook throws immediately, so a frame using this tracer is stopped at its next call, line,
   * return or exception event.
   */
  static class BreakTraceFunction extends TraceFunction {
    private void doBreak() {
      throw new ScriptCanceledError();
    }

    public TraceFunction traceCall(PyFrame frame) {
      doBreak();
      return null;
    }

    public TraceFunction traceReturn(PyFrame frame, PyObject ret) {
      doBreak();
      return null;
    }

    public TraceFunction traceLine(PyFrame frame, int line) {
      doBreak();
      return null;
    }

    public TraceFunction traceException(PyFrame frame, PyException exc) {
      doBreak();
      return null;
    }
  }

  public static class ScriptCanceledError extends RuntimeException {
    ScriptCanceledError() {
      super("Script canceled: ");
    }
  }

  /**
   * startTime is wall-clock milliseconds taken when the outermost script on the thread began.
   * description comes from the script context at that moment.
   */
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

  /**
   * Static, so it covers threads running scripts under any manager. It is keyed by thread id, so
   * each thread has at most one entry, the outermost script.
   */
  private static Map<Long, ExecutionInfo> executingScripts = new ConcurrentHashMap<>();

  private void registerExecution() {
    long id = Thread.currentThread().getId();
    executingScripts.put(id, new ExecutionInfo(id, System.currentTimeMillis(), ScriptContext.description()));
  }

  private static void unregisterExecution(long id) {
    executingScripts.remove(id);
  }

  private static void unregisterExecution() {
    unregisterExecution(Thread.currentThread().getId());
  }

  /**
   * Returns a snapshot copy, so later registrations or removals do not change the returned set.
   */
  public static Set<ExecutionInfo> executingScripts() {
    return new HashSet<>(executingScripts.values());
  }
}
