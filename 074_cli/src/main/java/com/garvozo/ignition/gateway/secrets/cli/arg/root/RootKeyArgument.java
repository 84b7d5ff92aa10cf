/*
 * Base for arguments that carry a root key as JSON, fixing the default file name to root.json for
 * both the reading and writing subclasses.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.root;

import com.garvozo.ignition.gateway.secrets.cli.arg.AbstractArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.ArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.json.JsonElementArgument;

public abstract class RootKeyArgument<T, C extends ArgumentContext> extends AbstractArgument<T, C>
    implements JsonElementArgument<T, C> {

  protected RootKeyArgument(C context) {
    super(context);
  }

  @Override
  public String getFileName() {
    return "root.json";
  }
}
