/*
 * Reads a key encryption key set as JSON through a JsonElementReader, using the input context to
 * get its source and showing "Key Encryption Key Set: " when it asks interactively.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.kek;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.json.JsonElementInputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementReader;

public class KeyEncryptionKeySetInputArgument
    extends KeyEncryptionKeySetArgument<JsonElementReader, InputArgumentContext>
    implements JsonElementInputArgument {

  public KeyEncryptionKeySetInputArgument(InputArgumentContext context) {
    super(context);
  }

  @Override
  public String getPrompt() {
    return "Key Encryption Key Set: ";
  }
}
