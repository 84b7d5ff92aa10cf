/*
 * Gives every command a picocli-injected CommandSpec for its options, resource bundle and errors.
 */
package com.garvozo.ignition.gateway.secrets.cli.cmd;

import java.util.concurrent.Callable;

import picocli.CommandLine;

abstract class AbstractCommand implements Callable<Integer> {

  @CommandLine.Spec
  CommandLine.Model.CommandSpec spec;
}
