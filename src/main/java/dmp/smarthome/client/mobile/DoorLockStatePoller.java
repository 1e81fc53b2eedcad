/*
 * Background thread that, every two minutes while the client is connected, asks the client for the
 * door and lock state and then refreshes the widget. The static instance holds the current poller.
 * startOrStopIfNeeded starts a fresh one whenever the widget is enabled and the screen is on,
 * flagging any previous one to stop, and otherwise just flags it.
 */
package dmp.smarthome.client.mobile;

import android.util.Log;

import java.io.IOException;

public class DoorLockStatePoller extends Thread {

    static DoorLockStatePoller instance;
    boolean keepRunning = true;

    public DoorLockStatePoller() {
        super(DoorLockStatePoller.class.getSimpleName());
    }

    @Override
    public void run() {
        while (true) {
            try {
                synchronized (this) {
                    // Interrupts are swallowed and stopRunning does not notify, so stopping does
                    // not cut this wait short.
                    wait(120000);//2 min
                }
            } catch (InterruptedException e) {}

            try {
                if (MobileSmartHomeClient.get().isConnected()) {
                    MobileSmartHomeClient.get().getDoorLockState();
                    updateGui();
                }
            } catch (IOException ex) {
                Log.e(DoorLockStatePoller.class.getSimpleName(), "", ex);
            }
            synchronized (this) {
                // The stop flag is read only after the wait and the poll, so a stopped poller ends
                // at the close of its current cycle.
                if (!keepRunning) {
                    return;
                }
            }
        }
    }

    protected void updateGui() {
        if (MyWidgetProvider.get() != null) {
            MyWidgetProvider.get().updateGui();
        }
    }

    public synchronized void stopRunning() {
        keepRunning = false;
    }

    public static void startInstance() {
        stopInstance();
        instance = new DoorLockStatePoller();
        instance.start();
    }

    public static void stopInstance() {
        if (instance != null) {
            instance.stopRunning();
            instance = null;
        }
    }

    /**
     * The poller runs only while the widget is enabled and the screen is on.
     */
    public static void startOrStopIfNeeded() {
        if (Widget.get().isEnabled() && ScreenOnOffBroadcastReceiver.get().isScreenOn()) {
            startInstance();
        } else {
            stopInstance();
        }
    }
}
