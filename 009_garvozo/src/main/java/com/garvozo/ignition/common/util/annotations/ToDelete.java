package com.garvozo.ignition.common.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is applied to classes once it is decided that they shouldn't exist anymore. If it is irrelevant how long
 * a class has been annotated as to be deleted, before actually removing the class, then the remove the
 * annotation. If it is relevant, then the annotation could include some information as to where and how the class
 * is currently being used.
 * 
 */
@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface ToDelete {

}
