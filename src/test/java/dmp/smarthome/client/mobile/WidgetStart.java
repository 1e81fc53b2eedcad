package dmp.smarthome.client.mobile;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the widget in Robolectric, its host here, against the stand-in server started on its own
 * (see README). Does the home screen's part: adds the widget (enable, then update), prints which
 * images it shows each time that changes, for widget.seconds seconds (60 by default), then
 * removes it (disable).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidgetHost.class)
public class WidgetStart {

    @Test
    public void run() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ShadowWidgetHost host = Shadow.extract(AppWidgetManager.getInstance(context));
        host.createWidget(MyWidgetProvider.class, R.layout.widget_layout);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("widget.seconds", 60);
        String printed = null;
        while (System.currentTimeMillis() < end) {
            String shown = host.lastShown();
            if (!shown.equals(printed)) {
                System.out.println("widget shows: " + (shown.isEmpty() ? "no door or lock state" : shown));
                printed = shown;
            }
            Thread.sleep(100);
        }
        new MyWidgetProvider().onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
    }
}
