// Stand-in for the engine's mark of Java members (or classes) that JavaScript may use.
package com.teamdev.jxbrowser.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The public member, or every public member of the class, is accessible from JavaScript.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD, ElementType.FIELD, ElementType.CONSTRUCTOR})
public @interface JsAccessible {
}
