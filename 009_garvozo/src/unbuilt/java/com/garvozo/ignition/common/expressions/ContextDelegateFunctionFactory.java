/*
 * Answers every function lookup by forwarding it to the function factory of the given context.
 */
package com.garvozo.ignition.common.expressions;

import com.garvozo.ignition.common.expressions.functions.Function;
import com.garvozo.ignition.common.model.BaseContext;

import java.util.Set;

public class ContextDelegateFunctionFactory implements FunctionFactory {
  BaseContext context;
  public ContextDelegateFunctionFactory(BaseContext context) {
    this.context = context;
  }

  /**
   * The factory is fetched from the context on each call rather than cached, so the next lookup
   * sees any change to the context's factory.
   */
  protected FunctionFactory f() {
    return context.getExpressionFunctionFactory();
  }

  public Function getFunction(String name) {
    return f().getFunction(name);
  }

  public Set<String> getFunctionNames() {
    return f().getFunctionNames();
  }

  public Set<String> getCategories() {
    return f().getCategories();
  }

  public Set<String> getFunctionsInCategory(String name) {
    return f().getFunctionsInCategory(name);
  }
}
