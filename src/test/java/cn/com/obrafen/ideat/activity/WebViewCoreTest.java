package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.ScriptRecordingWebView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class WebViewCoreTest extends AppTest {

    @Test
    public void launcherOpensRootOnTheBundledHomePage() throws Exception {
        launch();
        front(RootActivity.class);
        assertEquals("http://api.example:8000/index", driver.loadedUrl());
    }

    @Test
    public void pageLinksOpenTheScreensOfTheirRules() throws Exception {
        launch();
        // The page rule takes an encoded path, then an encoded title: %2Fabout decodes to /about,
        // and the encoded Chinese title is what the activity must show.
        driver.link("com.mm.ideat://page/%2Fabout/%E5%85%B3%E4%BA%8E");
        assertEquals("关于", front(WebViewActivity.class).getTitle());
        assertEquals("http://api.example:8000/about", driver.loadedUrl());
        // The favorites link carries no title segment, yet the screen must still show a fixed
        // title.
        driver.link("com.mm.ideat://favorites/%2Ffavorites");
        assertEquals("我的收藏", front(FavoritesActivity.class).getTitle());
        // The article rule carries a comma-joined list of paths, "/a,/b", followed by a further
        // segment.
        driver.link("com.mm.ideat://article/%2Fa%2C%2Fb/1");
        front(ArticleActivity.class);
        driver.link("com.mm.ideat://item/%2Fitem%2F1");
        front(ProductActivity.class);
        driver.link("com.mm.ideat://top/%2Findex");
        front(RootActivity.class);
        // The outer rule opens no app screen: the decoded URL leaves in an outside intent recorded
        // by the driver, and root stays in front.
        driver.link("com.mm.ideat://outer/http%3A%2F%2Fshop.example%2Fsale");
        assertEquals("http://shop.example/sale", driver.outside.get(0).getDataString());
        front(RootActivity.class);
        driver.link("com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84");
        front(ProfileActivity.class);
    }

    @Test
    public void aRuleParameterThatHidesTheNavbarBlanksTheTitle() throws Exception {
        launch();
        // The same page rule with /full/show instead of /about leaves the title empty, while the
        // whole path is still loaded.
        driver.link("com.mm.ideat://page/%2Ffull%2Fshow/%E5%85%B3%E4%BA%8E");
        assertEquals("", front(WebViewActivity.class).getTitle());
        assertEquals("http://api.example:8000/full/show", driver.loadedUrl());
    }

    @Test
    public void messageEventsShowAMessageOfTheirType() throws Exception {
        launch();
        // A message event carries a type and then the encoded text; an error message shows a toast
        // whose background is the opaque gray 0xFF555555.
        driver.link("com.mm.ideat://event/message/error/%E5%87%BA%E9%94%99");
        assertEquals("出错", toast());
        assertEquals(0xFF555555, ((android.graphics.drawable.ColorDrawable)
                ShadowToast.getLatestToast().getView().getBackground()).getColor());
        driver.link("com.mm.ideat://event/message/success/%E5%B7%B2%E4%BF%9D%E5%AD%98");
        assertEquals("已保存", toast());
        // An unknown type such as shout shows nothing new, so the latest toast still reads the
        // success text.
        driver.link("com.mm.ideat://event/message/shout/%E6%97%A0");
        assertEquals("已保存", toast());
    }

    @Test
    public void closeEventClosesTheWebScreenInFront() throws Exception {
        launch();
        driver.link("com.mm.ideat://page/%2Fabout/about");
        front(WebViewActivity.class);
        driver.link("com.mm.ideat://event/close");
        front(RootActivity.class);
    }

    @Test
    public void leavingAndComingBackToAWebScreenTellsItsPage() throws Exception {
        launch();
        driver.link("com.mm.ideat://page/%2Fabout/about");
        // The list is fetched before navigating and checked afterwards, so it must collect events
        // as they arrive: opening /more hides /about, and going back gives app-resume and then
        // page-did-appear.
        java.util.List<String> events = driver.pageEvents();
        driver.link("com.mm.ideat://page/%2Fmore/more");
        driver.back();
        assertEquals(Arrays.asList(event("page-did-disappear"), event("app-resume"), event("page-did-appear")), events);
    }

    @Test
    public void cacheEventLoadsEachNewUrlOnceOnWifiOnly() throws Exception {
        launch();
        ConnectivityManager connectivity = (ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is registered first, because the cache event loads nothing
        // without Wi-Fi, as the last step shows.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        RootActivity root = front(RootActivity.class);
        ScriptRecordingWebView invisible = Shadow.extract(root.mInvisibleWebView);
        // "/a,/b,/a" names /a twice but it loads once, giving exactly a then b; the invisible web
        // view does this without being attached to any parent.
        driver.link("com.mm.ideat://event/cache/%2Fa%2C%2Fb%2C%2Fa/home");
        assertEquals(Arrays.asList("http://api.example:8000/a", "http://api.example:8000/b"), invisible.loads);
        assertNull(root.mInvisibleWebView.getParent());
        // Loaded URLs are remembered across events: of "/b,/c" only /c is new, so the total
        // becomes three.
        driver.link("com.mm.ideat://event/cache/%2Fb%2C%2Fc/home");
        assertEquals("http://api.example:8000/c", invisible.loads.get(2));
        assertEquals(3, invisible.loads.size());

        // With Wi-Fi marked disconnected, a new path /d is not loaded and the count stays at
        // three.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        driver.link("com.mm.ideat://event/cache/%2Fd/home");
        assertEquals(3, invisible.loads.size());
    }

    @Test
    public void geoLocationSendsTheFixOrAFailureOrAsksToEnableLocation() throws Exception {
        launch();
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        driver.link("com.mm.ideat://event/geo-location");
        // The fix is given as latitude 31.23 and longitude 121.47, but the event lists longitude
        // first.
        driver.fix(31.23, 121.47);
        assertEquals(event("current-location", "121.47", "31.23"), lastEvent());

        driver.link("com.mm.ideat://event/geo-location");
        // With no fix arriving, after 9000 ms of advanced time the event reports -180.000 for both
        // coordinates.
        driver.advance(9000);
        assertEquals(event("current-location", "-180.000", "-180.000"), lastEvent());

        turnLocationOff();
        // With location turned off, the app shows an alert asking to enable location services.
        driver.link("com.mm.ideat://event/geo-location");
        assertEquals("定位服务已关闭，请开启后再试", alertMessage());
    }

    @Test
    public void adCountEventRequestsItsUrl() throws Exception {
        launch();
        driver.link("com.mm.ideat://event/adcnt/http%3A%2F%2Fapi.example%3A8000%2Fapi%2Fadcnt%3Fad%3D7");
        // The loop polls the stub's request log up to 100 times, 20 ms apart (about two seconds),
        // leaving as soon as the request appears.
        for (int i = 0; i < 100 && !driver.backend.requests().contains("GET http://api.example:8000/api/adcnt?ad=7"); i++) {
            Thread.sleep(20);
        }
        // The logged requests are the failure message, so a miss shows what was requested.
        assertTrue(driver.backend.requests().toString(), driver.backend.requests().contains("GET http://api.example:8000/api/adcnt?ad=7"));
    }
}
