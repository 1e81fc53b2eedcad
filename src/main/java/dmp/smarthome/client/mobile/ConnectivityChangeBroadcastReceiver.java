/*
 * On each connectivity broadcast this hands the context to MobileSmartHomeClient first. It then
 * connects the client when an active network is connected, and otherwise disconnects it.
 */
package dmp.smarthome.client.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Receives network connectivity changes; declared in the manifest.
 */
public class ConnectivityChangeBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(getClass().getName(), "onReceive");
        MobileSmartHomeClient.setContext(context);
        if (isConnected(context)) {
            MobileSmartHomeClient.get().connectAndPrepareIfNeeded();
        } else {
            MobileSmartHomeClient.get().disconnectIfNeeded();
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no default network. That case gives false,
        // and so does a network that exists but is not yet connected.
        return activeNetwork != null && activeNetwork.isConnected();
    }
}
