/*
 * Runs on the connection's reader thread and turns each received line into a Command. Broadcast
 * events go straight to the lock or door listener, and every other command is stored as the
 * pending reply, waking the caller blocked in waitForCommand. The monitor on this object guards
 * lastCommand. Sending a command clears the stored reply, so callers must send and then call
 * waitForCommand, one request at a time.
 */
package dmp.smarthome.client.network;

import dmp.smarthome.DoorListener;
import dmp.smarthome.LockListener;
import dmp.smarthome.network.Command;
import dmp.smarthome.network.SmartHomeSocketProcessor;

import java.io.IOException;
import java.net.Socket;

import org.apache.log4j.Logger;

public class ClientSocketProcessor extends SmartHomeSocketProcessor {

  static final Logger LOGGER = Logger.getLogger(ClientSocketProcessor.class);

  Command lastCommand;
  LockListener lockListener;
  DoorListener doorListener;

  public ClientSocketProcessor(Socket socket) throws IOException {
    super(socket);
  }

  @Override
  public void processLine(String line) throws IOException {

    if (!line.trim().isEmpty()) {

      Command command = Command.buildForLine(line);

      if (command != null) {

        // Broadcasts never touch lastCommand, so an event that arrives between a request and its
        // reply cannot be mistaken for that reply.
        if (command.isBroadcast()) {

          // pure async event
          if ("eventlock".equals(command.getCommandString())) {

            if (lockListener != null) {
              lockListener.changed(SmartHomeClient.buildLockStateForReceivedCommand(command));
            }

          } else if ("eventdoor".equals(command.getCommandString())) {

            if (doorListener != null) {
              doorListener.changed(SmartHomeClient.buildDoorStateForReceivedCommand(command));
            }

          }

        } else {

          // there must be some handler

          synchronized (this) {
            // This overwrites any earlier reply that nobody has read yet, so only the newest reply
            // is handed out.
            lastCommand = command;
            notifyAll(); // notify waiting thread (there can be just one elsewhere is problem, just check when sending commands)
          }
        }
      }
    }
  }

  /**
   * A reply that came after its wait had timed out is dropped, so it cannot answer this command.
   */
  @Override
  public void printCommand(Command command) {
    synchronized (this) {
      lastCommand = null;
    }
    super.printCommand(command);
  }

  public void setLockListener(LockListener lockListener) {
    this.lockListener = lockListener;
  }

  public void setDoorListener(DoorListener doorListener) {
    this.doorListener = doorListener;
  }

  /**
   * Returns a reply that is already stored, or waits up to 5 seconds for processLine to store one.
   * It returns null on timeout or interrupt. In both cases the reply is removed, so each reply is
   * returned once.
   */
  public synchronized Command waitForCommand() {

    Command result = null;

    if (lastCommand != null) {
      result = lastCommand;
      lastCommand = null;
    } else {
      try {
        wait(5_000);
      } catch (InterruptedException e) {
      }

      if (lastCommand != null) {
        result = lastCommand;
        lastCommand = null;
      }
    }

    return result;

  }

}
