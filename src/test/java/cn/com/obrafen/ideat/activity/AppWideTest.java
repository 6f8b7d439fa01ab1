/*
 * Tests app-wide behaviour through the driver inherited from AppTest. They cover the router map
 * fetched from the backend, push notifications and the links they open, and scheme links from
 * outside. They also cover splash ads kept in shared preferences and files, the version check's
 * update dialog, background timers, double back to exit and a broadcast from another installed
 * package. Most tests call launch, which also declines the update dialog. The version and router
 * tests build the driver themselves so they can seed backend answers or stored preferences before
 * the app starts.
 */
package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import cn.com.obrafen.ideat.AppDriver;
import cn.com.obrafen.ideat.Application;
import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.utils.URLRouter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class AppWideTest extends AppTest {

    /**
     * The splash ad data lives in these preferences under shard_prefs_splash_ad_files_api; the ad
     * tests read it and rewrite it there.
     */
    private SharedPreferences adPrefs() {
        return driver.app.getSharedPreferences("ideat_shard_prefs", Context.MODE_PRIVATE);
    }

    private View adContainer() {
        return driver.front().findViewById(R.id.activity_root_splash_ad_container);
    }

    @Test
    public void routerMapWithRulesIsStoredAndAppliedAndOneWithoutIsRemoved() throws Exception {
        launch();
        // After launch the backend's router map is kept in preferences, and a topic link resolves
        // through it to a web page titled 专题.
        assertTrue(URLRouter.getInstance().getPreferences().contains(URLRouter.PROPERTY_ROUTER_MAP));
        driver.link("com.mm.ideat://topic/%2Fspecial");
        assertEquals("专题", front(WebViewActivity.class).getTitle());

        // An answer whose rules list is empty makes the refresh delete the stored map;
        // initRemoteRules then still yields 8 rules and the favourites url becomes /favorites.
        driver.backend.answer("/api/routermap", "{\"default-url\": \"/other\", \"rules\": []}");
        URLRouter.getInstance().refreshRemoteRouters();
        driver.step();
        assertFalse(URLRouter.getInstance().getPreferences().contains(URLRouter.PROPERTY_ROUTER_MAP));
        assertEquals(8, URLRouter.getInstance().initRemoteRules().size());
        assertEquals("/favorites", URLRouter.getInstance().getFavUrl());
    }

    /**
     * Returns the content intent of the first posted notification after checking its title is
     * I.DEAT; get(0) is this push only while no earlier notification exists.
     */
    private PendingIntent push(String data) throws Exception {
        driver.push(data);
        NotificationManager notifications = (NotificationManager) driver.app.getSystemService(Context.NOTIFICATION_SERVICE);
        android.app.Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("I.DEAT", shadowOf(shown).getContentTitle().toString());
        return shown.contentIntent;
    }

    @Test
    public void pushAsksForThePageLinkAndItsNotificationOpensIt() throws Exception {
        launch();
        PendingIntent open = push("{\"action\": \"cn.com.obrafen.ideat.UPDATE_STATUS\", \"alert\": \"新品上架\","
                + " \"page\": \"item\", \"page_value\": \"/item/9\"}");
        assertEquals("新品上架", shadowOf(shadowOf((NotificationManager) driver.app.getSystemService(
                Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0)).getContentText().toString());
        assertEquals("com.mm.ideat://item/%2Fitem%2F9", shadowOf(open).getSavedIntent().getStringExtra("url"));
        driver.tapNotification();
        front(ProductActivity.class);
        // The relative page value is loaded against the backend host.
        assertEquals("http://api.example:8000/item/9", driver.loadedUrl());
    }

    @Test
    public void pushOpenedWithoutTheRootScreenStartsItWithTheLink() throws Exception {
        launch();
        push("{\"action\": \"cn.com.obrafen.ideat.UPDATE_STATUS\", \"alert\": \"新品上架\","
                + " \"page\": \"item\", \"page_value\": \"/item/9\"}");
        // Two backs leave no activity in front, so tapping the notification has to start the root
        // activity itself.
        driver.back();
        driver.back();
        assertNull(driver.front());
        driver.tapNotification();
        // The last started intent is the root activity, which carries the link in its url extra; 3
        // seconds later it has opened the product page.
        Intent root = driver.started.get(driver.started.size() - 1);
        assertEquals(RootActivity.class.getName(), root.getComponent().getClassName());
        assertEquals("com.mm.ideat://item/%2Fitem%2F9", root.getStringExtra("url"));
        driver.advance(3000);
        front(ProductActivity.class);
    }

    @Test
    public void otherPushesGoToParsesOwnReceiver() throws Exception {
        launch();
        push("{\"alert\": \"hello\"}");
        // A push without the UPDATE_STATUS action is not turned into a link, so no request to
        // /api/push/open_url appears.
        for (String request : driver.backend.requests()) {
            assertFalse(request.contains("/api/push/open_url"));
        }
    }

    @Test
    public void schemeLinksFromOutsideAreRoutedOrStartTheRootScreen() throws Exception {
        // No launch first: the outside link itself starts the app, and the second intent started
        // is the root activity, which then opens the decoded page titled 关于.
        driver = AppDriver.idle();
        driver.open("com.mm.ideat://page/%2Fabout/%E5%85%B3%E4%BA%8E");
        assertEquals(RootActivity.class.getName(), driver.started.get(1).getComponent().getClassName());
        assertEquals("关于", front(WebViewActivity.class).getTitle());

        driver.open("com.mm.ideat://item/%2Fitem%2F3");
        front(ProductActivity.class);
        // Once the root screen exists, a later link goes through SchemeActivity, the intent
        // started just before the product page.
        assertEquals(SchemeActivity.class.getName(), driver.started.get(driver.started.size() - 2).getComponent().getClassName());
    }

    @Test
    public void splashAdIsSavedAtStartAndShownAtTheNextForItsTime() throws Exception {
        launch();
        // The first start only stores the ad: its files sit under splash_ad_ad1 and the zip is
        // recorded in preferences, while the container stays hidden.
        assertTrue(new File(driver.app.getFilesDir(), "splash_ad_ad1/index.html").exists());
        assertTrue(adPrefs().getString("shard_prefs_splash_ad_files_api", "").contains("ad1.zip"));
        assertEquals(View.GONE, adContainer().getVisibility());

        nextStart();
        // On the next start the stored ad is shown from its local index.html, and it is hidden
        // again 2 seconds later.
        assertEquals(View.VISIBLE, adContainer().getVisibility());
        assertEquals("file://" + new File(driver.app.getFilesDir(), "splash_ad_ad1/index.html").getAbsolutePath(),
                org.robolectric.Shadows.shadowOf((android.webkit.WebView) driver.front().findViewById(R.id.splash_ad_web_view))
                        .getLastLoadedUrl());
        driver.advance(2000);
        assertEquals(View.GONE, adContainer().getVisibility());
    }

    @Test
    public void splashAdOfTheTimeRangeHoldingNowComesFirstAndNoValidAdShowsNothing() throws Exception {
        launch();
        JSONObject data = new JSONObject(adPrefs().getString("shard_prefs_splash_ad_files_api", ""));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        JSONObject spring = data.getJSONObject("ad_list").getJSONObject("spring");
        // Sets spring's time to a single range from one hour before now to one hour after, so it
        // contains the current time and spring should be chosen over ad1.
        spring.put("time", new JSONArray().put(new JSONArray().put(format.format(new Date(System.currentTimeMillis() - 3600000)))
                .put(format.format(new Date(System.currentTimeMillis() + 3600000)))));
        adPrefs().edit().putString("shard_prefs_splash_ad_files_api", data.toString()).commit();
        nextStart();
        assertTrue(org.robolectric.Shadows.shadowOf((android.webkit.WebView) driver.front().findViewById(R.id.splash_ad_web_view))
                .getLastLoadedUrl().endsWith("splash_ad_spring/index.html"));
        // The spring ad is still visible at 3 seconds and gone 2 seconds later.
        driver.advance(3000);
        assertEquals(View.VISIBLE, adContainer().getVisibility());
        driver.advance(2000);
        assertEquals(View.GONE, adContainer().getVisibility());

        // With ad1 removed and spring's only range in the past, no ad qualifies, so the container
        // stays hidden.
        data.getJSONObject("ad_list").remove("ad1");
        spring.put("time", new JSONArray().put(new JSONArray().put("2020-01-01 00:00:00").put("2020-01-02 00:00:00")));
        adPrefs().edit().putString("shard_prefs_splash_ad_files_api", data.toString()).commit();
        nextStart();
        assertEquals(View.GONE, adContainer().getVisibility());
    }

    @Test
    public void newerVersionShowsTheUpdateDialogWhoseOkOpensItsUrl() throws Exception {
        driver = AppDriver.idle().launch();
        // Without a seeded answer the dialog offers 2.0.0; button1, the positive button, sends the
        // download url outside the app.
        assertEquals("发现新版本 2.0.0", alertMessage());
        driver.click("button1");
        assertEquals("http://api.example:8000/download/ideat.apk", driver.outside.get(0).getDataString());
    }

    @Test
    public void sameVersionShowsNoUpdateDialog() throws Exception {
        driver = AppDriver.idle();
        // A server version of 1.0.0 shows no dialog, and the root activity stays in front.
        driver.backend.answer("/api/version/android", "{\"code\": 100000, \"version\": \"1.0.0\"}");
        driver.launch();
        front(RootActivity.class);
        assertNull(shownDialog());
    }

    @Test
    public void olderServerVersionShowsNoUpdateDialogAndANewerPatchDoes() throws Exception {
        driver = AppDriver.idle();
        // The versions are compared by order, not only for difference: 0.9.0 shows nothing, while
        // 1.0.1 shows the dialog on the next start.
        driver.backend.answer("/api/version/android", "{\"code\": 100000, \"version\": \"0.9.0\"}");
        driver.launch();
        assertNull(shownDialog());
        driver.backend.answer("/api/version/android", "{\"code\": 100000, \"version\": \"1.0.1\"}");
        nextStart();
        assertEquals("发现新版本 1.0.1", alertMessage());
    }

    @Test
    public void storedRouterMapWithoutTabsLoadsTheBundledHomePage() throws Exception {
        driver = AppDriver.idle();
        driver.settle();
        // The stored map's only rule, top/:url, defines no tabs, so the root screen loads the
        // map's default-url /index from the backend host.
        URLRouter.getInstance().getPreferences().edit().putString(URLRouter.PROPERTY_ROUTER_MAP,
                "{\"default-url\": \"/index\", \"rules\": [{\"path\": \"top/:url\", \"javascript\": \"\"}]}").commit();
        driver.launch();
        front(RootActivity.class);
        assertEquals("http://api.example:8000/index", driver.loadedUrl());
    }

    @Test
    public void aQuickReturnBetweenTwoPausesLeavesNoTimerToEndTheAppInUse() throws Exception {
        launch();
        Application app = (Application) driver.app;
        // The timer started by this pause must be cancelled by the resume; otherwise the 61
        // minutes of idling after away would end the app and kill the process.
        app.activityPaused();
        driver.settle();
        app.activityResumed();
        driver.away(Duration.ofMinutes(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61));
        driver.settle();
        front(RootActivity.class);
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void backgroundTimersReloadTheAdAfterTenMinutesAndEndTheAppAfterAnHour() throws Exception {
        launch();
        nextStart();
        // Lets the ad shown on this start run out, so the checks below see only what the
        // background timers do.
        driver.advance(3000);
        // Nine minutes away leaves the ad hidden and eleven reloads it, so the reload threshold
        // lies between them.
        driver.away(Duration.ofMinutes(9));
        assertEquals(View.GONE, adContainer().getVisibility());

        driver.away(Duration.ofMinutes(11));
        assertEquals(View.VISIBLE, adContainer().getVisibility());

        // An hour away closes every activity, marks the root as not loaded and kills the process.
        driver.away(Duration.ofMinutes(61));
        assertNull(driver.front());
        assertFalse(URLRouter.getInstance().isRootLoaded());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void secondBackWithinFourSecondsExits() throws Exception {
        launch();
        // The first back only shows the toast; after 4 seconds the window has passed, so the next
        // back shows it again instead of exiting, and a third back inside the new window exits.
        driver.back();
        assertEquals("再按一次退出应用", toast());
        driver.advance(4000);
        driver.back();
        front(RootActivity.class);
        driver.back();
        assertNull(driver.front());
        assertFalse(URLRouter.getInstance().isRootLoaded());
    }

    @Test
    public void weChatRefreshRegistersTheAppId() throws Exception {
        launch();
        // The package is installed with a version code before its refresh broadcast is sent.
        driver.install("com.tencent.mm", 0x21020001);
        driver.broadcast("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
        boolean registered = false;
        for (Intent broadcast : shadowOf(driver.app).getBroadcastIntents()) {
            // The test passes if any sent broadcast has action REGISTER_APP and app_id
            // YOUR_WECHAT_APP_ID; the |= keeps the flag true once it is set.
            registered |= "com.tencent.mm.sdk.REGISTER_APP".equals(broadcast.getAction())
                    && "YOUR_WECHAT_APP_ID".equals(broadcast.getStringExtra("app_id"));
        }
        assertTrue(registered);
    }
}
