/*
 * Process-wide network client for the widget: it connects, logs in and fetches the door and lock
 * state only while the widget is enabled, the screen is on and the network is available, and it
 * disconnects when any of these stops holding. Connecting runs on a new thread that holds the
 * client's monitor, which getDoorLockState and disconnect also take, so those calls wait for a
 * connect in progress. setContext must run before first use, since creating the singleton reads
 * the app's files directory.
 */
package dmp.smarthome.client.mobile;

import android.content.Context;
import android.util.Log;

import dmp.smarthome.DoorLockState;
import dmp.smarthome.client.network.SmartHomeClient;
import dmp.smarthome.security.Security;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class MobileSmartHomeClient extends SmartHomeClient {

    static Context context;
    private static MobileSmartHomeClient INSTANCE;

    public void connectAndPrepareIfNeeded() {
        if (!Widget.get().isEnabled()) {
            Log.d(getClass().getName(), "will not connect - widget disabled");
        } else if (!ScreenOnOffBroadcastReceiver.get().isScreenOn()) {
            Log.d(getClass().getName(), "will not connect - screen off");
        } else if (!ConnectivityChangeBroadcastReceiver.isConnected(context)) {
            Log.d(getClass().getName(), "will not connect - internet unavailable");
        } else if (!isConnected()) {
            // Reached only when all three conditions hold and no connection exists; the connection
            // work runs off the calling thread.
            connectAndPrepareInThread();
        }
    }

    protected void connectAndPrepareInThread() {
        new Thread() {

            @Override
            public void run() {
                synchronized (MobileSmartHomeClient.this) {
                    try {
                        // Checked again under the lock because several threads may have started
                        // before the first one connected; later ones then skip straight to
                        // fetching the state.
                        if (!isConnected()) {
                            Log.i(MobileSmartHomeClient.class.getName(), "will connect");
                            connectDirect();
                            Log.i(MobileSmartHomeClient.class.getName(), "connected to smarthome server");
                            boolean loginOk = loginOrAccessRequest();
                            Log.i(MobileSmartHomeClient.class.getName(), "smarthome client logged in: " + loginOk);
                            // A failed login falls back to requesting access; either way, the
                            // state is fetched below only if the connection is still open.
                            if (!loginOk) {
                                Log.i(MobileSmartHomeClient.class.getName(), "requesting access");
                                accessRequest();
                            }
                        }
                        if (isConnected()) {
                            getDoorLockState();
                            if (MyWidgetProvider.get() != null) {
                                MyWidgetProvider.get().updateCurrentDoorLockState(getLastDoorLockState());
                            }
                        }
                    } catch (IOException ex) {
                        Log.e(MobileSmartHomeClient.class.getName(), "", ex);
                    } catch (NoSuchAlgorithmException ex) {
                        Log.e(MobileSmartHomeClient.class.getName(), "", ex);
                    }
                }
            }
        }.start();
    }

    public void disconnectIfNeeded() {
        if (!Widget.get().isEnabled()) {
            Log.d(getClass().getName(), "will disconnect - widget disabled");
            // Each branch disconnects without checking isConnected, and disconnect also switches
            // the widget to its masked view.
            disconnect();
        } else if (!ScreenOnOffBroadcastReceiver.get().isScreenOn()) {
            Log.d(getClass().getName(), "will disconnect - screen off");
            disconnect();
        } else if (!ConnectivityChangeBroadcastReceiver.isConnected(context)) {
            Log.d(getClass().getName(), "will disconnect - internet unavailable");
            disconnect();
        }
    }

    @Override
    public synchronized DoorLockState getDoorLockState() throws IOException {
        Log.i(MobileSmartHomeClient.class.getName(), "getDoorLockState");
        return super.getDoorLockState();
    }

    @Override
    public synchronized void disconnect() {
        Log.i(MobileSmartHomeClient.class.getName(), "will disconnect");
        super.disconnect();
        if (MyWidgetProvider.get() != null) {
            MyWidgetProvider.get().updateRememberedDoorLockState();
        }
    }

    public boolean isLastDoorLockStateValid() {
        // The last fetched state counts as current only while a connection is open.
        return isConnected();
    }

    public static void setContext(Context context) {
        MobileSmartHomeClient.context = context;
    }

    public static MobileSmartHomeClient getInstance() {
        if (INSTANCE == null) {
            // Throws NullPointerException if setContext has not run yet.
            Security.get().setPath(context.getFilesDir());
            try {
                Security.get().prepareKeysIfNotExist();
                INSTANCE = new MobileSmartHomeClient();
                INSTANCE.loadKeys(Security.get());
            } catch (NoSuchAlgorithmException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return INSTANCE;
    }

    /**
     * Alias method for getInstance
     */
    public static MobileSmartHomeClient get() {
        return getInstance();
    }
}
