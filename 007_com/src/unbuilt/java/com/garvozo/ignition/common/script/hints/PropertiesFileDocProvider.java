/*
 * Builds documentation strings for scripting functions from a resource bundle, using reflection on
 * the Method to form lookup keys. Each key starts with the docBundlePrefix of the method's
 * ScriptFunction annotation, then the method name, then a suffix such as desc, returns or param
 * plus a parameter name. Parameters are documented from a KeywordArgs annotation on the method
 * when present, otherwise from ScriptArg annotations on each parameter. Both paths produce an
 * ordered map from a "Type name" label to its text.
 */
package com.garvozo.ignition.common.script.hints;

import com.garvozo.ignition.common.BundleUtil;
import com.garvozo.ignition.common.script.builtin.KeywordArgs;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PropertiesFileDocProvider implements ScriptFunctionDocProvider {

	private final Logger log = Logger.getLogger(getClass().getSimpleName());

	/**
	 * The Unicode rightwards arrow character as a string constant.
	 */
	public static final String RIGHTWARDS_ARROW = "\u2192";

	public PropertiesFileDocProvider() {
	}

	@Override
	public String getMethodDescription(String path, Method m) {
		return getDescriptionDocs(path, m);
	}

	@Override
	public Map<String, String> getParameterDescriptions(String path, Method m) {
		return getParameterDocs(path, m);
	}

	@Override
	public String getReturnValueDescription(String path, Method m) {
		return getReturnDocs(path, m);
	}

	/**
	 * For prefix abc and method run the key is abc.run.desc; the path argument is not part of the
	 * key.
	 */
	protected String getDescriptionDocs(String path, Method m) {
		return BundleUtil.get().getString(String.format("%s.%s.desc", getBundlePrefix(m), m.getName()));
	}

	protected Map<String, String> getParameterDocs(String path, Method m) {
		if (m.isAnnotationPresent(KeywordArgs.class)) {
			return parameterDocsFromKeywordArgs(path, m);
		} else {
			return parameterDocsFromScriptArgs(path, m);
		}
	}

	protected Map<String, String> parameterDocsFromKeywordArgs(String path, Method m) {
		Map<String, String> parameterDocs = new LinkedHashMap<String, String>();
		KeywordArgs keywordArgs = m.getAnnotation(KeywordArgs.class);
		String[] names = keywordArgs.names();
		Class<?>[] types = keywordArgs.types();

		// Names and types are paired by index, so a length mismatch yields an empty map after a
		// warning rather than partial docs.
		if (names.length != types.length) {
			log.warn(String.format("KeywordArgs names parameter length does not match types parameter length for '%s.%s'",
					path, m.getName()));
			return parameterDocs;
		}

		String bundlePrefix = getBundlePrefix(m);
		for (int i = 0; i < names.length; i++) {
			String parameterName = names[i];
			String parameterDesc = BundleUtil.get()
					.getString(String.format("%s.%s.param.%s", bundlePrefix, m.getName(), parameterName));

			// Falls back to a prefix-wide key shared by every function, e.g.
			// abc.common-param.timeout, and then to a fixed placeholder.
			if (parameterDesc == null) {
				parameterDesc = BundleUtil.get().getString(String.format("%s.common-param.%s", bundlePrefix, parameterName));
			}

			if (parameterDesc == null) {
				parameterDesc = "missing description";
			}

			// Keys look like "int timeout", and the LinkedHashMap keeps the declared name order.
			parameterDocs.put(String.format("%s %s", types[i].getSimpleName(), parameterName), parameterDesc);
		}

		return parameterDocs;
	}

	protected Map<String, String> parameterDocsFromScriptArgs(String path, Method m) {
		Annotation pa[][] = m.getParameterAnnotations();
		Class<?> parameterTypes[] = m.getParameterTypes();

		int parameterCount = parameterTypes.length;
		Map<String, String> parameterDocs = new LinkedHashMap<String, String>();
		String bundlePrefix = getBundlePrefix(m);

		for (int i = 0; i < parameterCount; i++) {
			Annotation annotations[] = pa[i];
			ScriptArg pAnnotation = findAnnotation(annotations, ScriptArg.class);
			if (pAnnotation != null) {
				String parameterName = pAnnotation.value();
				String parameterDesc = BundleUtil.get()
						.getStringLenient(String.format("%s.%s.param.%s", bundlePrefix, m.getName(), parameterName));

				parameterDocs.put(String.format("%s %s", parameterTypes[i].getSimpleName(), parameterName), parameterDesc);
			} else {
				// Parameters without ScriptArg are keyed only by their simple type name, so two
				// unannotated parameters of the same type share one entry and the later put
				// replaces the earlier.
				parameterDocs.put(parameterTypes[i].getSimpleName(), "No description provided.");
			}
		}

		return parameterDocs;
	}

	protected String getReturnDocs(String path, Method m) {
		// When the lookup yields null, the fixed text below is returned instead.
		String s = BundleUtil.get().getString(String.format("%s.%s.returns", getBundlePrefix(m), m.getName()));
		if (s == null) {
			s = "No return value.";
		}
		return s;
	}

	/**
	 * Matches the exact annotation type with == and returns the first match or null; the unchecked
	 * cast holds because the type was just compared.
	 */
	private static <T extends Annotation> T findAnnotation(Annotation[] annotations, Class<T> clazz) {
		for (Annotation a : annotations) {
			if (a.annotationType() == clazz) {
				return (T) a;
			}
		}

		return null;
	}

	protected String getBundlePrefix(Method m) {
		ScriptFunction funcAnnotation = findAnnotation(m.getAnnotations(), ScriptFunction.class);
		if (funcAnnotation != null) {
			return funcAnnotation.docBundlePrefix();
		}

		// Without a ScriptFunction annotation the prefix is empty, so keys begin with a dot, e.g.
		// .run.desc.
		return "";
	}

}
