/*
 * Base for arguments that carry a key encryption key set as JSON, fixing the default file name to
 * kek.json for both the reading and writing subclasses.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.kek;

import com.garvozo.ignition.gateway.secrets.cli.arg.AbstractArgument;
import com.garvozo.ignition.gateway.secrets.cli.arg.ArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.json.JsonElementArgument;

public abstract class KeyEncryptionKeySetArgument<T, C extends ArgumentContext> extends AbstractArgument<T, C>
    implements JsonElementArgument<T, C> {

  protected KeyEncryptionKeySetArgument(C context) {
    super(context);
  }

  @Override
  public String getFileName() {
    return "kek.json";
  }
}
