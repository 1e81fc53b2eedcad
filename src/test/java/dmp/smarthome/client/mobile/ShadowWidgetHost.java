package dmp.smarthome.client.mobile;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.view.View;
import android.widget.RemoteViews;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part under Robolectric, for the tests and the start only. Robolectric's
 * ShadowAppWidgetManager leaves out updateAppWidget(ComponentName, RemoteViews), which
 * MyWidgetProvider draws with: this hands it on to the provider's widgets and keeps which images
 * each shows after every update.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    static final int[] IMAGES = {R.id.imageViewClosed, R.id.imageViewOpen, R.id.imageViewOpenRed,
        R.id.imageViewLock, R.id.imageViewLockRed, R.id.imageViewMask};

    final List<String> shown = new CopyOnWriteArrayList<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        int[] widgetIds = getAppWidgetIds(provider);
        updateAppWidget(widgetIds, views);
        for (int widgetId : widgetIds) {
            shown.add(shownImages(getViewFor(widgetId)));
        }
    }

    /**
     * The names of the visible state images and mask, such as "imageViewClosed imageViewLock".
     */
    static String shownImages(View widget) {
        StringBuilder names = new StringBuilder();
        for (int image : IMAGES) {
            if (widget.findViewById(image).getVisibility() == View.VISIBLE) {
                names.append(names.length() == 0 ? "" : " ").append(widget.getResources().getResourceEntryName(image));
            }
        }
        return names.toString();
    }

    String lastShown() {
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }
}
