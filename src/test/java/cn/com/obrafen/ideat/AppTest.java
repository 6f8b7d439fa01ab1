package cn.com.obrafen.ideat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Tests drive the app as its start does, through AppDriver. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppDriver driver;

    /** Launches the app from its launcher and dismisses the update dialog the backend causes. */
    protected AppDriver launch() throws Exception {
        driver = AppDriver.launch();
        if (shownDialog() != null) {
            driver.click("button2");
        }
        return driver;
    }

    /** Installs another app on the device, with the given activities. */
    protected void installApp(String packageName, int versionCode, String... activities) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(driver.app.getPackageManager()).installPackage(info);
        for (String activity : activities) {
            shadowOf(driver.app.getPackageManager()).addActivityIfNotPresent(
                    new android.content.ComponentName(packageName, activity));
        }
    }

    @After
    public void closeApp() throws Exception {
        if (driver != null) {
            driver.close();
        }
        // the next test's Application initializes Parse again
        java.lang.reflect.Method reset = Class.forName("com.parse.ParsePlugins").getDeclaredMethod("reset");
        reset.setAccessible(true);
        reset.invoke(null);
    }

    protected <T extends Activity> T front(Class<T> type) {
        assertEquals(type, driver.front().getClass());
        return type.cast(driver.front());
    }

    protected static String toast() {
        return AppDriver.toastText(ShadowToast.getLatestToast());
    }

    protected static Dialog shownDialog() {
        return AppDriver.shownDialog();
    }

    protected static String alertMessage() {
        return String.valueOf(shadowOf((AlertDialog) shownDialog()).getMessage());
    }

    protected LocationManager locations() {
        return (LocationManager) driver.app.getSystemService(Context.LOCATION_SERVICE);
    }

    /** The device gets a location fix from its network provider. */
    protected void simulateFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        shadowOf(locations()).simulateLocation(fix);
    }

    /** The user turns location off on the device. */
    protected void turnLocationOff() {
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locations()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    }

    protected String lastEvent() {
        java.util.List<String> events = driver.pageEvents();
        return events.isEmpty() ? null : events.get(events.size() - 1);
    }

    protected static String event(String name, String... params) {
        StringBuilder script = new StringBuilder("window.onIdeatEvent && window.onIdeatEvent(").append(JSONObject.quote(name));
        for (String param : params) {
            script.append(", ").append(JSONObject.quote(param));
        }
        return script.append(");").toString();
    }
}
