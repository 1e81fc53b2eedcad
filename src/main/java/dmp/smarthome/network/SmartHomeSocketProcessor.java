/*
 * Writes commands to the socket as single lines using Command.toString. All overloads route
 * through printCommand(Command), so a subclass that overrides it sees every send.
 */
package dmp.smarthome.network;

import java.io.IOException;
import java.net.Socket;

public abstract class SmartHomeSocketProcessor extends SocketProcessor {

  public SmartHomeSocketProcessor(Socket socket) throws IOException {
    super(socket);
  }

  public void printCommand(Command command) {
    printWriter.println(command);
  }

  public void printCommand(String commandString, String arguments) {
    printCommand(Command.build(commandString, arguments));
  }

  public void printCommand(String commandString) {
    printCommand(Command.build(commandString));
  }

  public void printCommandEncodedBase64(String command, byte[] argumentsToEncode) {
    // The encoded "name:base64" text becomes the name of a command with null arguments, so it is
    // printed unchanged.
    printCommand(Command.build(command, argumentsToEncode).toString());
  }

}
