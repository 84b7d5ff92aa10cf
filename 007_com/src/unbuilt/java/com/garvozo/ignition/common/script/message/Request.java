/*
 * Extends RequestWatcher with get(), which can throw, plus cancel(), the stored error, and Jython
 * success and error callbacks.
 */
package com.garvozo.ignition.common.script.message;

import org.python.core.PyFunction;

public interface Request extends RequestWatcher {
  public Object get() throws Exception;
  public void cancel();
  public Exception getError();
  public void onSuccess(PyFunction callback);
  public void onError(PyFunction callback);
}
