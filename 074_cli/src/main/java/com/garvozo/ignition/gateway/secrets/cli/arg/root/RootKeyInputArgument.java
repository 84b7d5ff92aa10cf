/*
 * Reads a root key as JSON through a JsonElementReader, using the input context to get its source
 * and showing "Root Key: " when it asks interactively.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.root;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.json.JsonElementInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;

public class RootKeyInputArgument extends RootKeyArgument<JsonElementReader, InputArgumentContext>
    implements JsonElementInputArgument {

  public RootKeyInputArgument(InputArgumentContext context) {
    super(context);
  }

  @Override
  public String getPrompt() {
    return "Root Key: ";
  }
}
