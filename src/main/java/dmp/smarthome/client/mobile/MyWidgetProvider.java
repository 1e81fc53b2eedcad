/*
 * Home-screen widget provider that draws the door and lock state as a set of overlaid icons.
 * Enabling the widget records the flag, registers for screen on and off broadcasts, starts the
 * poller and begins connecting; disabling reverses these steps. The client pushes new states
 * through the listener into updateCurrentDoorLockState, and updateGui chooses between that live
 * view and a masked view depending on whether the client is connected. The static instance points
 * to the most recently constructed provider, and only a provider whose context was set by
 * onEnabled or onUpdate can draw.
 */
package dmp.smarthome.client.mobile;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import dmp.smarthome.DoorLockListener;
import dmp.smarthome.DoorLockState;
import dmp.smarthome.client.network.SmartHomeClient;

import java.io.PrintStream;

public class MyWidgetProvider extends AppWidgetProvider {

    static MyWidgetProvider instance;
    final SmartHomeClient SMART_HOME_CLIENT = new SmartHomeClient();
    /**
     * Registered with the client in onEnabled; it skips updates while this provider has no
     * context.
     */
    DoorLockListener doorLockListener = new DoorLockListener() {

        @Override
        public void changed(DoorLockState newDoorLockState) {
            if (context != null) {
                updateCurrentDoorLockState(newDoorLockState);
            }
        }
    };
    ScreenOnOffBroadcastReceiver screenOnOffBroadcastReceiver;
    Context context;
    // Static, because Android makes a new provider for each broadcast, so onDisabled may not run
    // on the provider whose onEnabled replaced System.out.
    static PrintStream originalOut;
    // Static for the same reason, so onDisabled unregisters the receiver that onEnabled registered.
    static ScreenOnOffBroadcastReceiver registeredScreenOnOffBroadcastReceiver;

    public MyWidgetProvider() {
        super();
        // Each new provider becomes the one get returns, so callbacks reach whichever provider was
        // created last.
        instance = this;
        screenOnOffBroadcastReceiver = new ScreenOnOffBroadcastReceiver();
    }

    @Override
    public void onEnabled(Context context) {
        Log.i(getClass().getName(), "onEnabled");
        super.onEnabled(context);
        this.context = context;
        // Set before the poller and connection checks below, which both require the widget to be
        // enabled.
        Widget.get().setEnabled(true);
        originalOut = System.out;
        System.setOut(new Interceptor(originalOut));
        System.out.println("System.out interceptor initialized");
        // With a null state, every icon and the mask are hidden until a real state arrives.
        updateCurrentDoorLockState(null);
        // Must come before MobileSmartHomeClient.get(), whose first call reads the files directory
        // from this context.
        MobileSmartHomeClient.setContext(context);
        // The same receiver is registered twice, once per action; onReceive dispatches on the
        // action.
        context.getApplicationContext().registerReceiver(screenOnOffBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        context.getApplicationContext().registerReceiver(screenOnOffBroadcastReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
        registeredScreenOnOffBroadcastReceiver = screenOnOffBroadcastReceiver;
        DoorLockStatePoller.startOrStopIfNeeded();
        MobileSmartHomeClient.get().setDoorLockListener(doorLockListener);
        MobileSmartHomeClient.get().connectAndPrepareIfNeeded();
    }

    @Override
    public void onDisabled(Context context) {
        Log.i(getClass().getName(), "onDisabled");
        // Cleared first so the poller stops and disconnectIfNeeded takes its widget-disabled
        // branch.
        Widget.get().setEnabled(false);
        DoorLockStatePoller.startOrStopIfNeeded();
        MobileSmartHomeClient.setContext(context);
        MobileSmartHomeClient.get().disconnectIfNeeded();
        // Restores System.out only if an earlier onEnabled replaced it, then clears the reference
        // so a second call does nothing.
        if (originalOut != null) {
            System.setOut(originalOut);
            originalOut = null;
        }
        if (registeredScreenOnOffBroadcastReceiver != null) {
            context.getApplicationContext().unregisterReceiver(registeredScreenOnOffBroadcastReceiver);
            registeredScreenOnOffBroadcastReceiver = null;
        }
        this.context = null;
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.i(getClass().getName(), "onUpdate");
        this.context = context;
        // A new process gets no onEnabled, so the client's context is set here too.
        MobileSmartHomeClient.setContext(context);
        updateGui();
    }

    protected void updateCurrentDoorLockState(DoorLockState doorLockState) {
        Log.d(getClass().getName(), "updateCurrentDoorLockState");
        if (context == null) {
            Log.d(getClass().getName(), "updateCurrentDoorLockState context==null");
            return;
        }
        // Icon rules: closed shows the closed icon, plus the lock icon if locked; open and
        // unlocked shows the open icon; open and locked shows both red icons.
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        updateViews.setViewVisibility(R.id.imageViewClosed, //
            doorLockState != null && doorLockState.isClosed() ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(R.id.imageViewOpen, //
            (doorLockState != null && !doorLockState.isClosed() && !doorLockState.isLocked()) ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(R.id.imageViewOpenRed, //
            (doorLockState != null && !doorLockState.isClosed() && doorLockState.isLocked()) ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(R.id.imageViewLock, //
            (doorLockState != null && doorLockState.isClosed() && doorLockState.isLocked()) ? View.VISIBLE : View.GONE);
        updateViews.setViewVisibility(R.id.imageViewLockRed, //
            (doorLockState != null && !doorLockState.isClosed() && doorLockState.isLocked()) ? View.VISIBLE : View.GONE);
        // The mask is hidden whenever a state is drawn through here, including null.
        updateViews.setViewVisibility(R.id.imageViewMask, View.GONE);
        ComponentName thiswidget = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thiswidget, updateViews);
    }

    protected void updateRememberedDoorLockState() {
        Log.d(getClass().getName(), "updateRememberedDoorLockState");
        if (context == null) {
            Log.d(getClass().getName(), "updateRememberedDoorLockState context==null");
            return;
        }
        RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        // Only the mask's visibility is set in this update; the icon visibilities are left to the
        // layout.
        updateViews.setViewVisibility(R.id.imageViewMask, View.VISIBLE);
        ComponentName thiswidget = new ComponentName(context, MyWidgetProvider.class);
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(thiswidget, updateViews);
    }

    protected void updateGui() {
        // Needs the client's context already set, which onUpdate does just before calling this.
        if (MobileSmartHomeClient.get().isLastDoorLockStateValid()) {
            updateCurrentDoorLockState(MobileSmartHomeClient.get().getLastDoorLockState());
        } else {
            updateRememberedDoorLockState();
        }
    }

    public static MyWidgetProvider getInstance() {
        return instance;
    }

    /**
     * Alias for getInstance
     */
    public static MyWidgetProvider get() {
        return getInstance();
    }
}
