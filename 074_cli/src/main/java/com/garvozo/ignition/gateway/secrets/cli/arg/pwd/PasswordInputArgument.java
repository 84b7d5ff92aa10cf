/*
 * Turns a password option string into a PasswordReader that yields the password later, without
 * reading it here. The prefix of the value selects the source: inline text, an environment
 * variable, a file, console or standard input, or an interactive prompt. The InputArgumentContext
 * supplies the console, file and standard input streams. Callers read the password from the
 * returned reader.
 */
package com.garvozo.ignition.gateway.secrets.cli.arg.pwd;

import com.garvozo.ignition.gateway.secrets.cli.arg.io.InputArgumentContext;
import com.garvozo.ignition.gateway.secrets.cli.io.ConsoleInput;
import com.garvozo.ignition.gateway.secrets.cli.io.Input;
import com.garvozo.ignition.gateway.secrets.cli.opt.Option;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.CharBufferPasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.ConsoleInputPasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.DefaultPasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.EnvironmentVariablePasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.InputPasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.InteractivePasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.MissingPasswordReader;
import com.garvozo.ignition.gateway.secrets.cli.pwd.io.PasswordReader;

import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.Optional;

import picocli.CommandLine;

public class PasswordInputArgument {

  private final InputArgumentContext context;

  private final String envKey;

  private final String prompt;

  private final String verifyPrompt;

  public PasswordInputArgument(InputArgumentContext context, String envKey, String prompt) {
    this(context, envKey, prompt, null);
  }

  public PasswordInputArgument(InputArgumentContext context, String envKey, String prompt,
      String verifyPrompt) {

    this.context = Objects.requireNonNull(context, "context cannot be null");
    this.envKey = Objects.requireNonNull(envKey, "envKey cannot be null");
    this.prompt = Objects.requireNonNull(prompt, "prompt cannot be null");
    this.verifyPrompt = verifyPrompt;
  }

  /**
   * Prompts on the console when one exists, passing the optional verify prompt along; without a
   * console it falls back to a MissingPasswordReader.
   */
  private PasswordReader createInteractivePasswordReader() {
    Optional<ConsoleInput> optConsoleInput = context.getConsoleInput();

    if (optConsoleInput.isPresent()) {
      ConsoleInput consoleInput = optConsoleInput.get();
      return new InteractivePasswordReader(consoleInput, prompt, verifyPrompt);
    } else {
      return new MissingPasswordReader();
    }
  }

  /**
   * The prefix checks are case-sensitive and run in order, so "PASS:x" matches no branch and
   * throws. For example, "pass:abc" yields a reader over "abc", "env:HOME" reads variable HOME,
   * and "file:key.txt" reads the relative path key.txt.
   */
  public PasswordReader parse(Option<String> option) throws IOException {

    String value = option == null ? null : option.getValue().orElse(null);

    // When no value was given, the interactive reader is wrapped together with envKey in a
    // DefaultPasswordReader.
    if (value == null) {
      PasswordReader passwordReader = createInteractivePasswordReader();
      return new DefaultPasswordReader(passwordReader, envKey);
    }
    // An empty value asks interactively only, without consulting envKey.
    if (value.isEmpty()) {
      return createInteractivePasswordReader();
    }
    if (value.startsWith("pass:")) {
      // The buffer views the characters after the 5-character prefix; "pass:" alone gives an empty
      // password.
      CharBuffer bufferedPassword = CharBuffer.wrap(value, 5, value.length());
      return new CharBufferPasswordReader(bufferedPassword);
    }
    if (value.startsWith("env:")) {
      String key = value.substring(4);
      return new EnvironmentVariablePasswordReader(key);
    }
    if (value.startsWith("file:")) {
      String filePathName = value.substring(5);
      Path pathToFile = Paths.get(filePathName);
      Input fileInput = context.getFileInput(pathToFile);
      return new InputPasswordReader(fileInput);
    }
    // Both spellings are accepted; a present console is preferred, otherwise raw standard input is
    // read.
    if (value.equals("stdin") || value.equals("stdio")) {
      Optional<ConsoleInput> optConsoleInput = context.getConsoleInput();

      if (optConsoleInput.isPresent()) {
        ConsoleInput consoleInput = optConsoleInput.get();
        return new ConsoleInputPasswordReader(consoleInput, prompt, verifyPrompt);
      } else {
        Input standardInput = context.getStandardInput();
        return new InputPasswordReader(standardInput);
      }
    }
    // Any other value is reported to picocli as a usage error for this command.
    throw new CommandLine.ParameterException(context.getCommandSpec().commandLine(),
        "Unsupported password or passphrase argument format");
  }
}
