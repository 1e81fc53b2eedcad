/*
 * Client for the door lock. connect opens a socket to the direct or proxy host on port 7485 and
 * starts a ClientSocketProcessor reader thread. Each request method writes one command, blocks up
 * to 5 seconds in waitForCommand, and then checks the reply's name and arguments. loadKeys must
 * run before login or accessRequest so that security and the key fields are set. A status reply is
 * cached in lastDoorLockState, and broadcast events later update that cache through the internal
 * listeners, which forward it to the public listener.
 */
package dmp.smarthome.client.network;

import dmp.smarthome.DoorListener;
import dmp.smarthome.DoorLockListener;
import dmp.smarthome.DoorLockState;
import dmp.smarthome.DoorState;
import dmp.smarthome.LockListener;
import dmp.smarthome.LockState;
import dmp.smarthome.network.Command;
import dmp.smarthome.security.Security;

import java.io.IOException;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;

public class SmartHomeClient {

  /**
   * Both hosts can be overridden with system properties, and the values are read once when the
   * class loads.
   */
  static final String PROXY_HOST = System.getProperty("smarthome.proxy.host", "relay.example");
  static final String DIRECT_HOST = System.getProperty("smarthome.direct.host", "192.168.1.2");
  static final int PORT = 7485;

  // network stuff
  protected Socket socket;
  protected ClientSocketProcessor clientSocketProcessor;

  Security security;

  PrivateKey privateKey;
  byte[] publicKeyData;
  String publicKeyHash;

  // listeners
  DoorLockListener publicDoorLockListener;

  // last state requested
  DoorLockState lastDoorLockState;

  public synchronized void loadKeys(Security security) throws IOException, NoSuchAlgorithmException {

    this.security = security;

    // When no keys are stored, the key fields stay null until accessRequest creates them.
    if (security.keysExist()) {

      privateKey = security.loadPrivateKey();
      publicKeyData = security.loadPublicKeyData();
      publicKeyHash = security.calculatePublicKeyHash(publicKeyData);

    }
  }

  public synchronized void connectDirect() throws IOException {
    connect(DIRECT_HOST);
  }

  public synchronized void connectInverted() throws IOException {
    connect(PROXY_HOST);
  }

  protected synchronized void connect(String host) throws IOException {
    socket = new Socket(host, PORT);
    clientSocketProcessor = new ClientSocketProcessor(socket);
    clientSocketProcessor.setLockListener(internalLockListener);
    clientSocketProcessor.setDoorListener(internalDoorListener);
    clientSocketProcessor.start();
  }

  public synchronized boolean isConnected() {
    return socket != null && socket.isConnected();
  }

  public synchronized void disconnect() {
    if (isConnected()) {
      try {
        socket.close();
      } catch (IOException ex) {
        ex.printStackTrace();
      }
      socket = null;
      clientSocketProcessor.stopRunning(); // do not care to wait, we will not send notification here
      clientSocketProcessor = null;
    }
  }

  public synchronized boolean accessRequest() throws IOException, NoSuchAlgorithmException {

    boolean accepted = false;

    // prepare key pair if not exists
    if (!security.keysExist()) {
      security.prepareKeys();
      loadKeys(security);
    }

    clientSocketProcessor.printCommandEncodedBase64("accessrequest", publicKeyData);
    Command received = clientSocketProcessor.waitForCommand();
    // The request is granted only by the reply "accessrequest:accepted". A timeout (null) or any
    // other reply gives false.
    if (received != null
            && "accessrequest".equals(received.getCommandString())
            && "accepted".equals(received.getArguments())) {
      accepted = true;
    }

    return accepted;

  }

  public synchronized boolean login() throws IOException {

    boolean loggedIn = false;

    clientSocketProcessor.printCommand("login", publicKeyHash);
    Command received = clientSocketProcessor.waitForCommand();

    // An explicit "login:nosuchkey" or a timeout ends with false. Any other reply is then checked
    // for a signing challenge.
    if (received != null && !("login".equals(received.getCommandString()) && "nosuchkey".equals(received.getArguments()))) {

      if ("signrequest".equals(received.getCommandString())) {

        // Calculate signature and send it back
        clientSocketProcessor.printCommandEncodedBase64("sign", Security.respond(privateKey, received.getArgumentsDecoded()));

        received = clientSocketProcessor.waitForCommand();

        if (received != null && "sign".equals(received.getCommandString()) && "ok".equals(received.getArguments())) {
          loggedIn = true;
        }

      }

    }

    return loggedIn;

  }

  /**
   * This method is not synchronized itself, so login and accessRequest each take the lock
   * separately. The result reports only the login, and the access request's outcome is discarded.
   */
  public boolean loginOrAccessRequest() throws IOException, NoSuchAlgorithmException {

    boolean loginOk = login();

    if (!loginOk) {
      accessRequest(); // if login not ok, try access
    }

    return loginOk;

  }

  public synchronized DoorLockState getDoorLockState() throws IOException {

    DoorLockState state = null;

    if (isConnected()) {

      clientSocketProcessor.printCommand("status");
      Command received = clientSocketProcessor.waitForCommand();

      // Only a "statusis" reply refreshes the cache. A timeout or any other reply returns null and
      // leaves the previous cached state in place.
      if (received != null && "statusis".equals(received.getCommandString())) {

        lastDoorLockState = buildDoorLockStateForReceivedCommand(received);
        state = lastDoorLockState;

      }

    }

    return state;

  }

  public DoorLockState getLastDoorLockState() {
    return lastDoorLockState;
  }

  public synchronized boolean lock(boolean locked) throws IOException {

    // Sends "lock:1" to lock or "lock:0" to unlock, and succeeds only on the reply "lock:ok".
    clientSocketProcessor.printCommand("lock", formatBoolean(locked));
    Command received = clientSocketProcessor.waitForCommand();

    return received != null && "lock".equals(received.getCommandString()) && "ok".equals(received.getArguments());

  }

  public void setDoorLockListener(DoorLockListener doorLockListener) {
    this.publicDoorLockListener = doorLockListener;
  }

  /**
   * Accepts "1" and "0" after trimming, and otherwise falls back to Boolean.parseBoolean. For
   * example, " 1 " gives true, "TRUE" gives true, and "yes" gives false.
   */
  protected static boolean parseBoolean(String input) {
    return "1".equals(input.trim())
            ? true
            : (
                    "0".equals(input.trim())
                    ? false
                    : Boolean.parseBoolean(input));
  }

  protected String formatBoolean(boolean value) {
    return value ? "1" : "0";
  }

  /**
   * Runs on the reader thread. Events are merged only after a status has been cached, so events
   * that arrive before the first getDoorLockState are dropped.
   */
  LockListener internalLockListener = new LockListener() {

    @Override
    public void changed(LockState newLockState) {

      if (lastDoorLockState != null) {
        // propagate change to public listener
        lastDoorLockState = lastDoorLockState.changed(newLockState);

        if (publicDoorLockListener != null) {
          publicDoorLockListener.changed(lastDoorLockState);
        }
      }

    }
  };

  DoorListener internalDoorListener = new DoorListener() {

    @Override
    public void changed(DoorState newDoorState) {

      if (lastDoorLockState != null) {
        // propagate change to public listener
        lastDoorLockState = lastDoorLockState.changed(newDoorState);
        if (publicDoorLockListener != null) {
          publicDoorLockListener.changed(lastDoorLockState);
        }
      }

    }
  };

  /**
   * For "statusis:1&0" the arguments "1&0" split into "1" and "0", which yields new
   * DoorLockState(true, false). Any count other than two throws.
   */
  public static DoorLockState buildDoorLockStateForReceivedCommand(Command receivedCommand) {
    String[] allArguments = receivedCommand.getMultipleArguments();
    if (allArguments.length != 2) {
      throw new RuntimeException("wrong status format: " + receivedCommand.getArguments());
    }
    return new DoorLockState(parseBoolean(allArguments[0]), parseBoolean(allArguments[1]));
  }

  public static LockState buildLockStateForReceivedCommand(Command receivedCommand) {
    return LockState.findForLockedValue(parseBoolean(receivedCommand.getArguments()));
  }

  public static DoorState buildDoorStateForReceivedCommand(Command receivedCommand) {
    return DoorState.findForClosedValue(parseBoolean(receivedCommand.getArguments()));
  }

}
