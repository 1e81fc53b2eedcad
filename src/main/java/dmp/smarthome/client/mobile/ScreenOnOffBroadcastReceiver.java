/*
 * Tracks whether the screen is on. On each screen broadcast it connects or disconnects the client
 * and then re-evaluates whether the poller should run.
 */
package dmp.smarthome.client.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives screen on/off broadcasts from Android system
 * 
 */
public class ScreenOnOffBroadcastReceiver extends BroadcastReceiver {

    /**
     * Holds the screen flag that other classes read; the provider registers separate receiver
     * objects, so onReceive writes to this one rather than to itself.
     */
    static final ScreenOnOffBroadcastReceiver INSTANCE = new ScreenOnOffBroadcastReceiver();
    /**
     * Starts true, so the screen is assumed on before the first broadcast.
     */
    boolean screenOn = true;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getName(), "onReceive");
        // Set before MobileSmartHomeClient.get(), whose first call needs a context.
        MobileSmartHomeClient.setContext(context);
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            getInstance().screenOn = true;
            MobileSmartHomeClient.get().connectAndPrepareIfNeeded();
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            getInstance().screenOn = false;
            MobileSmartHomeClient.get().disconnectIfNeeded();
        }
        DoorLockStatePoller.startOrStopIfNeeded();
    }

    public boolean isScreenOn() {
        return screenOn;
    }

    public static ScreenOnOffBroadcastReceiver getInstance() {
        return INSTANCE;
    }

    /**
     * Alias method for getInstance
     */
    public static ScreenOnOffBroadcastReceiver get() {
        return getInstance();
    }
}
