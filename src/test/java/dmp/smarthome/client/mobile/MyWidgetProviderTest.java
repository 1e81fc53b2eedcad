/*
 * These Robolectric tests drive MyWidgetProvider through the same broadcasts Android and the home
 * screen send. They check what ShadowWidgetHost records: the names of the visible images after
 * every draw. One DoorLockServer is shared by the whole class. Before each test it is reset to
 * closed and locked and a widget is added, and after each test the widget is disabled. Tests first
 * wait for the server's state to appear. Then they change the server, screen or network and assert
 * on the images, the mask, the client's connection and the poller's static instance.
 */
package dmp.smarthome.client.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import dmp.smarthome.stubs.DoorLockServer;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The widget's jobs, driven as Android and the home screen drive them, against the stand-in
 * server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class MyWidgetProviderTest {

    /**
     * These strings match ShadowWidgetHost.shownImages, which lists visible image names in IMAGES
     * order, separated by spaces. MASKED carries its own leading space so it can be appended:
     * CLOSED_LOCKED + MASKED is "imageViewClosed imageViewLock imageViewMask".
     */
    static final String CLOSED_LOCKED = "imageViewClosed imageViewLock";
    static final String OPEN_LOCKED = "imageViewOpenRed imageViewLockRed";
    static final String MASKED = " imageViewMask";

    /**
     * One server serves the whole class because it binds a fixed port; addWidget resets its state
     * instead of starting a new one.
     */
    static DoorLockServer server;

    Context context = RuntimeEnvironment.getApplication();
    AppWidgetManager manager = AppWidgetManager.getInstance(context);
    ShadowWidgetHost host = Shadow.extract(manager);
    int widgetId;
    /**
     * This is captured when the test object is built, before addWidget enables the widget, so the
     * disable test can check that this very stream is restored.
     */
    PrintStream originalOut = System.out;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DoorLockServer();
        server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /**
     * Enables the widget as the home screen does when it is added: enable, then update.
     */
    @Before
    public void addWidget() {
        // Earlier tests may leave the shared server open or unlocked, so each test starts from
        // closed and locked.
        server.console("door closed");
        server.console("lock");
        widgetId = host.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
    }

    @After
    public void removeWidget() {
        // Disabling after every test stops the poller and disconnects. screenOn is put back to
        // true so no test inherits a screen-off state left by another.
        broadcastToProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        ScreenOnOffBroadcastReceiver.get().screenOn = true;
    }

    @Test
    public void enabledShowsNoStateThenTheServersState() {
        // The first recorded draw comes before any state has arrived, so no state or mask image is
        // visible.
        assertEquals("", host.shown.get(0));
        awaitShown(CLOSED_LOCKED);
        assertTrue(MobileSmartHomeClient.get().isConnected());
    }

    @Test
    public void liveEventRedraws() {
        awaitShown(CLOSED_LOCKED);
        server.console("door open");
        awaitShown(OPEN_LOCKED);
    }

    @Test
    public void updateDrawsLastStateWhileConnectedElseMask() {
        awaitShown(CLOSED_LOCKED);
        // Without the listener, the live event cannot redraw the widget, so the later open state
        // can only come from the update broadcast.
        MobileSmartHomeClient.get().setDoorLockListener(null);
        server.console("door open");
        // This waits on the client's stored state rather than on the widget, because nothing
        // redraws while the listener is null.
        await(() -> !MobileSmartHomeClient.get().getLastDoorLockState().isClosed());
        broadcastToProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(OPEN_LOCKED, host.lastShown());

        MobileSmartHomeClient.get().disconnect();
        int updates = host.shown.size();
        broadcastToProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        // Even while disconnected, an update must draw exactly once, keeping the last known state
        // under the mask.
        assertEquals(updates + 1, host.shown.size());
        assertEquals(OPEN_LOCKED + MASKED, host.lastShown());
    }

    @Test
    public void updateInANewProcessMasks() throws Exception {
        awaitShown(CLOSED_LOCKED);
        MobileSmartHomeClient.get().disconnect();
        // A new process starts with no client and no context, and gets no onEnabled.
        Field client = MobileSmartHomeClient.class.getDeclaredField("INSTANCE");
        client.setAccessible(true);
        client.set(null, null);
        MobileSmartHomeClient.context = null;
        broadcastToProvider(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        assertEquals(CLOSED_LOCKED + MASKED, host.lastShown());
    }

    @Test
    public void screenOffMasksAndStopsPollerScreenOnReconnects() {
        awaitShown(CLOSED_LOCKED);
        // broadcast runs the main looper, so the receivers have acted before the assertions that
        // follow.
        broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertFalse(MobileSmartHomeClient.get().isConnected());
        assertEquals(CLOSED_LOCKED + MASKED, host.lastShown());
        // Screen off must clear the poller's static instance, and screen on must create it again
        // before the state is awaited.
        assertNull(DoorLockStatePoller.instance);

        broadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertNotNull(DoorLockStatePoller.instance);
        awaitShown(CLOSED_LOCKED);
        assertTrue(MobileSmartHomeClient.get().isConnected());
    }

    @Test
    public void networkLostMasksNetworkBackReconnects() {
        awaitShown(CLOSED_LOCKED);
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes ConnectivityChangeBroadcastReceiver.isConnected return
        // false, which leads to a disconnect.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertFalse(MobileSmartHomeClient.get().isConnected());
        assertEquals(CLOSED_LOCKED + MASKED, host.lastShown());

        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitShown(CLOSED_LOCKED);
    }

    @Test
    public void pollerReadsStatusAndRedraws() {
        awaitShown(CLOSED_LOCKED);
        // With the listener gone, the open door can reach the widget only through the poller's
        // status read.
        MobileSmartHomeClient.get().setDoorLockListener(null);
        server.console("door open");
        int statusReads = countLogs(MobileSmartHomeClient.class.getName(), "getDoorLockState");
        // The interrupt must make the poller read right away. The log count checks that exactly
        // one getDoorLockState call followed, for example 3 before and 4 after.
        DoorLockStatePoller.instance.interrupt();
        awaitShown(OPEN_LOCKED);
        assertEquals(statusReads + 1, countLogs(MobileSmartHomeClient.class.getName(), "getDoorLockState"));
    }

    @Test
    public void disabledStopsPollerDisconnectsAndGivesSystemOutBack() {
        awaitShown(CLOSED_LOCKED);
        // While the widget is enabled, System.out is a different stream that also logs each
        // printed line under the tag System.out, so the println is counted once.
        assertNotSame(originalOut, System.out);
        System.out.println("printed while enabled");
        assertEquals(1, countLogs("System.out", "printed while enabled"));

        broadcastToProvider(AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertSame(originalOut, System.out);
        assertNull(DoorLockStatePoller.instance);
        assertFalse(MobileSmartHomeClient.get().isConnected());
    }

    /**
     * Android hands each broadcast to a new provider.
     */
    void broadcastToProvider(String action) {
        // AppWidgetProvider.onReceive dispatches on the action and, for an update, takes the
        // widget ids from EXTRA_APPWIDGET_IDS.
        new MyWidgetProvider().onReceive(context, new Intent(action)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId}));
    }

    void broadcast(Intent intent) {
        context.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to the receivers now, on the test thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void awaitShown(String images) {
        // This polls because draws after server events happen on other threads, not in the test
        // thread.
        await(() -> images.equals(host.lastShown()));
    }

    static void await(BooleanSupplier condition) {
        // The condition is checked every 20 ms for up to ten seconds, after which the test fails
        // with "timed out".
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interruption fails the test instead of ending the wait early as if the
                // condition held.
                throw new AssertionError(e);
            }
        }
    }

    static int countLogs(String tag, String message) {
        return (int) ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.equals(message)).count();
    }
}
