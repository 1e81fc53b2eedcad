/*
 * Line-protocol message made of a command name and an optional argument string. On the wire it is
 * written as "name:arguments", and multiple arguments inside that string are joined with "&".
 * Names listed in BROADCAST_COMMANDS mark unsolicited events rather than replies.
 */
package dmp.smarthome.network;

import dmp.smarthome.security.util.Base64;

import java.util.Arrays;
import java.util.List;

public class Command {

  public static final String COMMAND_ARGUMENTS_SEPARATOR = ":";
  public static final String ARGUMENTS_SEPARATOR = "&";

  static final List<String> BROADCAST_COMMANDS = Arrays.asList("eventlock", "eventdoor");

  String commandString;
  String arguments;

  private Command(String commandString, String arguments) {
    this.commandString = commandString;
    this.arguments = arguments;
  }

  public static Command build(String commandString, String arguments) {
    return new Command(commandString, arguments);
  }

  public static Command build(String commandString, byte[] argumentsToEncode) {
    return new Command(commandString, Base64.encode(argumentsToEncode));
  }

  public static Command build(String commandString) {
    return new Command(commandString, null);
  }

  /**
   * Splits at the first colon only, so "lock:1" gives "lock" and "1", and "a:b:c" gives "a" and
   * "b:c". Null or blank input returns null.
   */
  public static Command buildForLine(String line) {

    Command command;

    if (line != null && !line.trim().isEmpty()) {

      String commandString;
      // A line without a colon gets empty arguments rather than null, so "status" parses back and
      // prints as "status:".
      String arguments = "";

      if (line.contains(COMMAND_ARGUMENTS_SEPARATOR)) {
        commandString = line.substring(0, line.indexOf(COMMAND_ARGUMENTS_SEPARATOR));
        arguments = line.substring(line.indexOf(COMMAND_ARGUMENTS_SEPARATOR) + 1);
      } else {
        commandString = line;
      }

      command = new Command(commandString, arguments);

    } else {
      command = null;
    }

    return command;

  }

  public String getCommandString() {
    return commandString;
  }

  public String getArguments() {
    return arguments;
  }

  public byte[] getArgumentsDecoded() {
    return Base64.decode(arguments);
  }

  public String[] getMultipleArguments() {
    return arguments.split(ARGUMENTS_SEPARATOR);
  }

  /**
   * The reply keeps the request's name, which the client's name checks rely on.
   */
  public Command answer(String answer) {
    return new Command(commandString, answer);
  }

  public boolean isBroadcast() {
    return BROADCAST_COMMANDS.contains(commandString);
  }

  @Override
  public String toString() {
    // Null arguments print the bare name with no separator.
    return commandString + (arguments != null ? COMMAND_ARGUMENTS_SEPARATOR + arguments : "");
  }
}
