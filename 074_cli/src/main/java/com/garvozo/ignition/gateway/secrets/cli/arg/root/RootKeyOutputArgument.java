/*
 * Writes a root key as JSON through a JsonElementWriter, keeping the force flag so the output side
 * can tell an explicit true or false from an unset flag.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.root;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.OutputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.arg.json.JsonElementOutputArgument;
import com.garvozo.ignition.gateway.secrets.cli.io.json.JsonElementWriter;
import com.garvozo.ignition.gateway.secrets.cli.opt.ForceOption;

import java.util.Optional;

public class RootKeyOutputArgument
    extends RootKeyArgument<JsonElementWriter, OutputArgumentContext>
    implements JsonElementOutputArgument {

  private final Boolean force;

  public RootKeyOutputArgument(OutputArgumentContext context, ForceOption force) {
    super(context);
    // A null option and an option with no value both leave the field null, so force() yields an
    // empty Optional.
    this.force = force == null ? null : force.getValue().orElse(null);
  }

  @Override
  public Optional<Boolean> force() {
    return Optional.ofNullable(force);
  }
}
