/*
 * Stand-in for the home door-lock server, which drives the real lock and door sensor and is not
 * part of this project. It speaks the client's line protocol on 127.0.0.1, keeps one lock and one
 * door state, grants every access request at once, and takes the door sensor and the lock's own
 * switch from its console: "door open", "door closed", "lock" and "unlock".
 */
package dmp.smarthome.stubs;

import dmp.smarthome.DoorLockState;
import dmp.smarthome.DoorState;
import dmp.smarthome.LockState;
import dmp.smarthome.network.Command;
import dmp.smarthome.network.SmartHomeSocketProcessor;
import dmp.smarthome.security.Security;
import dmp.smarthome.security.SignRequest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DoorLockServer extends Thread {

    public static final int PORT = 7485; // SmartHomeClient.PORT

    final ServerSocket serverSocket;
    final Map<String, byte[]> grantedKeys = new ConcurrentHashMap<>(); // by public key hash
    final List<Connection> connections = new CopyOnWriteArrayList<>();
    volatile DoorLockState state = new DoorLockState(LockState.LOCKED, DoorState.CLOSED);

    public DoorLockServer() throws IOException {
        super(DoorLockServer.class.getSimpleName());
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
    }

    @Override
    public void run() {
        try {
            while (true) {
                Connection connection = new Connection(serverSocket.accept());
                connections.add(connection);
                connection.start();
            }
        } catch (IOException ex) {
            // closed
        }
    }

    public void close() throws IOException, InterruptedException {
        serverSocket.close();
        join(); // the port is free only once accept has returned
        for (Connection connection : connections) {
            connection.close();
        }
    }

    /**
     * A line typed at the console: the door sensor or the lock's own switch.
     */
    public synchronized void console(String line) {
        switch (line) {
            case "door open":
            case "door closed":
                state = state.changed(DoorState.findForClosedValue(line.equals("door closed")));
                broadcast(Command.build("eventdoor", "" + state.getDoorState().getCode()));
                break;
            case "lock":
            case "unlock":
                changeLock(LockState.findForLockedValue(line.equals("lock")));
                break;
            default:
                System.out.println("type door open, door closed, lock or unlock");
        }
    }

    synchronized void changeLock(LockState lockState) {
        state = state.changed(lockState);
        broadcast(Command.build("eventlock", "" + lockState.getCode()));
    }

    void broadcast(Command event) {
        for (Connection connection : connections) {
            connection.printCommand(event);
        }
    }

    class Connection extends SmartHomeSocketProcessor {

        SignRequest signRequest;

        Connection(Socket socket) throws IOException {
            super(socket);
        }

        @Override
        public void processLine(String line) throws IOException {
            System.out.println(getName() + " received: " + line);
            Command command = Command.buildForLine(line);
            if (command == null) {
                return;
            }
            switch (command.getCommandString()) {
                case "accessrequest":
                    byte[] publicKeyData = command.getArgumentsDecoded();
                    try {
                        grantedKeys.put(Security.get().calculatePublicKeyHash(publicKeyData), publicKeyData);
                    } catch (NoSuchAlgorithmException ex) {
                        throw new IOException(ex);
                    }
                    printCommand(command.answer("accepted"));
                    break;
                case "login":
                    byte[] granted = grantedKeys.get(command.getArguments());
                    if (granted == null) {
                        printCommand(command.answer("nosuchkey"));
                    } else {
                        signRequest = new SignRequest(granted);
                        printCommandEncodedBase64("signrequest", signRequest.getRequest());
                    }
                    break;
                case "sign":
                    boolean signed = signRequest != null && signRequest.validate(command.getArguments()) && signRequest.isAlive();
                    signRequest = null;
                    printCommand(command.answer(signed ? "ok" : "refused"));
                    break;
                case "status":
                    DoorLockState current = state;
                    printCommand("statusis", current.getLockState().getCode() + Command.ARGUMENTS_SEPARATOR + current.getDoorState().getCode());
                    break;
                case "lock":
                    LockState lockState = LockState.findByCode(Byte.parseByte(command.getArguments()));
                    printCommand(command.answer("ok"));
                    changeLock(lockState);
                    break;
                default:
                    printCommand(command.answer("unknown"));
            }
        }

        @Override
        public void printCommand(Command command) {
            System.out.println(getName() + " sent: " + command);
            super.printCommand(command);
        }

        @Override
        protected void afterEnd() {
            connections.remove(this);
        }

        void close() throws IOException {
            stopRunning();
            socket.close();
        }
    }

    public static void main(String[] args) throws IOException {
        DoorLockServer server = new DoorLockServer();
        server.start();
        System.out.println("listening on 127.0.0.1:" + PORT + "; type door open, door closed, lock or unlock");
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            server.console(line.trim());
        }
    }
}
