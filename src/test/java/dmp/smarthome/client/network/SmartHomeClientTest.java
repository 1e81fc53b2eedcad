/*
 * These tests run SmartHomeClient against DoorLockServer on the loopback address. Each test starts
 * a new server and writes fresh keys through Security into a temporary folder, then loads them
 * into the client. The tests cover access request and challenge-response login, status and lock
 * commands, and live events through the listener. They also cover refused answers, pairing a late
 * reply with the right command, and rejection of malformed input. stopServer disconnects the
 * client before it closes the server.
 */
package dmp.smarthome.client.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import dmp.smarthome.DoorLockState;
import dmp.smarthome.DoorState;
import dmp.smarthome.LockState;
import dmp.smarthome.network.Command;
import dmp.smarthome.security.Security;
import dmp.smarthome.security.SignRequest;
import dmp.smarthome.security.UserAccessLevel;
import dmp.smarthome.security.util.Base64;
import dmp.smarthome.stubs.DoorLockServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The real client, with keys made by Security, against the stand-in server on 127.0.0.1.
 */
public class SmartHomeClientTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new server per test starts with no granted keys, which is why the first login in
     * clientJobs is refused.
     */
    DoorLockServer server;
    SmartHomeClient client = new SmartHomeClient();

    @Before
    public void startServer() throws Exception {
        server = new DoorLockServer();
        server.start();
        Security security = new Security();
        security.setPath(folder.getRoot());
        // prepareKeys has to run before loadKeys, which takes the keys from this Security; the
        // temporary folder keeps each test's keys apart.
        security.prepareKeys();
        client.loadKeys(security);
    }

    @After
    public void stopServer() throws Exception {
        client.disconnect();
        server.close();
    }

    @Test
    public void clientJobs() throws Exception {
        client.connectDirect();
        // Login is refused until the server has granted the key. accessRequest grants it, and the
        // grant is still valid after reconnecting.
        assertFalse(client.login());
        assertTrue(client.accessRequest());
        client.disconnect();

        client.connectDirect();
        assertTrue(client.login());
        // The server starts locked and closed, read here as DoorLockState(true, true). lock(false)
        // unlocks, so only the first value becomes false.
        assertEquals(new DoorLockState(true, true), client.getDoorLockState());
        assertTrue(client.lock(false));
        assertEquals(new DoorLockState(false, true), client.getDoorLockState());

        BlockingQueue<DoorLockState> changes = new LinkedBlockingQueue<>();
        client.setDoorLockListener(changes::add);
        server.console("door open");
        // The event arrives on another thread, so it is taken from a queue with a five-second
        // wait; the door value then turns false too.
        assertEquals(new DoorLockState(false, false), changes.poll(5, TimeUnit.SECONDS));
        client.disconnect();

        client.connectInverted();
        assertTrue(client.login());
    }

    @Test
    public void answerMadeWithAnotherKeyIsRefused() throws Exception {
        client.connectDirect();
        assertTrue(client.accessRequest());
        // After the grant, an unrelated private key signs the challenge, so the server's check
        // against the granted public key fails.
        client.privateKey = new Security().generateKeyPair().getPrivate();
        assertFalse(client.login());
    }

    @Test
    public void answerToAnEarlierChallengeIsRefused() {
        // Each SignRequest makes its own challenge, so an answer signed for the first must not
        // validate against the second.
        String answer = Base64.encode(Security.respond(client.privateKey, new SignRequest(client.publicKeyData).getRequest()));
        assertFalse(new SignRequest(client.publicKeyData).validate(answer));
    }

    /**
     * The timeout turns a hang in the wait loop or in lock into a failure.
     */
    @Test(timeout = 10_000)
    public void replyThatCameAfterItsWaitDoesNotAnswerTheNextCommand() throws Exception {
        // Port 0 picks a free port. The test plays the server itself, so it controls exactly when
        // each reply arrives.
        try (ServerSocket serverSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket socket = new Socket(serverSocket.getInetAddress(), serverSocket.getLocalPort());
                Socket serverSide = serverSocket.accept()) {
            ClientSocketProcessor processor = new ClientSocketProcessor(socket);
            client.clientSocketProcessor = processor;
            processor.start();
            BufferedReader fromClient = new BufferedReader(new InputStreamReader(serverSide.getInputStream()));
            PrintWriter toClient = new PrintWriter(serverSide.getOutputStream(), true);
            // The reply to a status request whose wait has already timed out.
            toClient.println("statusis:1&1");
            // This blocks until the processor has taken the stale line as its last command, so
            // that line is already there when lock is sent.
            synchronized (processor) {
                while (processor.lastCommand == null) {
                    processor.wait();
                }
            }
            // lock:ok is sent only after the client's lock line has been read, so lock(true)
            // passes only if it waits for this fresh reply and not the earlier statusis.
            new Thread(() -> {
                try {
                    fromClient.readLine();
                    toClient.println("lock:ok");
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }).start();
            assertTrue(client.lock(true));
        }
    }

    @Test
    public void malformedStatesAreRejected() {
        // A statusis with a single argument, instead of the lock and door pair, must throw.
        assertThrows(RuntimeException.class,
                () -> SmartHomeClient.buildDoorLockStateForReceivedCommand(Command.buildForLine("statusis:1")));
        // Codes outside the known values are refused: 2 for lock and door states, 4 for access
        // levels.
        assertThrows(IllegalArgumentException.class, () -> LockState.findByCode((byte) 2));
        assertThrows(IllegalArgumentException.class, () -> DoorState.findByCode((byte) 2));
        assertThrows(IllegalArgumentException.class, () -> UserAccessLevel.findByCode((byte) 4));
        // parseBoolean accepts 1 and 0, and also the word true.
        assertTrue(SmartHomeClient.parseBoolean("1"));
        assertFalse(SmartHomeClient.parseBoolean("0"));
        assertTrue(SmartHomeClient.parseBoolean("true"));
    }
}
