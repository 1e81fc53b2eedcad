package dmp.smarthome.client.mobile;

/**
 * Whether the widget is enabled; false until MyWidgetProvider.onEnabled.
 */
public class Widget {

    static final Widget INSTANCE = new Widget();
    boolean enabled = false;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public static Widget getInstance() {
        return INSTANCE;
    }

    /**
     * Alias method for getInstance
     */
    public static Widget get() {
        return getInstance();
    }
}
