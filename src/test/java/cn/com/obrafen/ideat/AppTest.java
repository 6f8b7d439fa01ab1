/*
 * Base for Robolectric tests that drive the app through an AppDriver kept in one shared field.
 * launch or nextStart sets the driver up, and the helpers read the front activity, dialogs,
 * toasts, location providers and page events from it. closeApp releases it after each test. Only
 * toast and event are static, so every other helper needs launch, or a driver assigned by the
 * subclass, first.
 */
package cn.com.obrafen.ideat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowToast;

/** Tests drive the app as its start does, through AppDriver. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTest {
    /**
     * Null until launch runs or a subclass assigns it; closeApp checks for null, so a test that
     * never starts the app still tears down.
     */
    protected AppDriver driver;

    /** Launches the app from its launcher and dismisses the update dialog the backend causes. */
    protected AppDriver launch() throws Exception {
        driver = AppDriver.idle().launch();
        // Any dialog in front right after start is treated as the update dialog; button2 is the
        // AlertDialog's negative button, so the update is declined, not followed.
        if (shownDialog() != null) {
            driver.click("button2");
        }
        return driver;
    }

    /** The user leaves the app with back and starts it again from its launcher. */
    protected void nextStart() throws Exception {
        if (shownDialog() != null) {
            driver.click("button2");
        }
        // Two backs are needed: the first only raises the press-again toast and the second leaves
        // the app, after which launch starts it from the launcher.
        driver.back();
        driver.back();
        driver.launch();
    }

    @After
    public void closeApp() throws Exception {
        if (driver != null) {
            driver.close();
        }
    }

    protected <T extends Activity> T front(Class<T> type) {
        // Requires the exact class, not a subclass, before casting the front activity.
        assertEquals(type, driver.front().getClass());
        return type.cast(driver.front());
    }

    protected static String toast() {
        return AppDriver.toastText(ShadowToast.getLatestToast());
    }

    protected Dialog shownDialog() {
        return driver.shownDialog();
    }

    protected String alertMessage() {
        return String.valueOf(shadowOf((AlertDialog) shownDialog()).getMessage());
    }

    protected LocationManager locations() {
        return (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The user turns location off on the device. */
    protected void turnLocationOff() {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    protected String lastEvent() {
        java.util.List<String> events = driver.pageEvents();
        // Gives the most recent page event, or null when none has been recorded.
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    protected static String event(String name, String... params) {
        // The call runs only if the page defines window.onIdeatEvent, and each argument is
        // JSON-quoted, so event("a", "b") gives window.onIdeatEvent && window.onIdeatEvent("a",
        // "b");.
        StringBuilder script = new StringBuilder("window.onIdeatEvent && window.onIdeatEvent(").append(JSONObject.quote(name));
        for (String param : params) {
            script.append(", ").append(JSONObject.quote(param));
        }
        return script.append(");").toString();
    }
}
