/*
 * Robolectric tests that drive the app's screens through the driver inherited from AppTest and
 * check which activity ends up in front after each step. They cover the favorites center online
 * and offline, a video event that plays its URL and closes when it ends, the events the search
 * field sends to its page, and the logo dialog that switches between the developer and editor
 * versions through DEV_FLAG_KEY in the default shared preferences. Each test starts with launch(),
 * and later steps depend on state left by earlier ones, such as a network switched off or a
 * process killed.
 */
package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.VideoView;

import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.Notification;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowProcess;

public class ScreensTest extends AppTest {

    @Test
    public void favCenterOpensFavoritesOnlineAndItsCloseButtonClosesIt() throws Exception {
        launch();
        driver.click("root_activity_fav_center");
        front(FavoritesActivity.class);
        assertEquals("http://api.example:8000/favorites", driver.loadedUrl());
        driver.click("ic_navbar_close");
        front(RootActivity.class);

        // Marking the default network inactive through the ConnectivityManager shadow sends the
        // second click down the offline path: the root screen stays in front and only the offline
        // toast appears.
        shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        driver.click("root_activity_fav_center");
        front(RootActivity.class);
        assertEquals("离线时无法使用此功能", toast());
    }

    @Test
    public void videoEventPlaysTheUrlAndClosesWhenItEnds() throws Exception {
        launch();
        driver.link("com.mm.ideat://event/video/http%3A%2F%2Fapi.example%3A8000%2Fv%2F1.mp4/0");
        VideoPlayerActivity player = front(VideoPlayerActivity.class);
        VideoView video = (VideoView) player.findViewById(R.id.video_view);
        assertEquals("http://api.example:8000/v/1.mp4", shadowOf(video).getVideoURIString());
        assertNull(shownDialog());
        assertTrue(video.isPlaying());
        // Once the video has ended, the player screen must be gone and root back in front.
        driver.videoEnd();
        front(RootActivity.class);
    }

    @Test
    public void searchSendsWhatIsTypedSearchedAndFocused() throws Exception {
        launch();
        driver.start(new Intent(driver.app, SearchActivity.class).putExtra("url", "/search"));
        SearchActivity search = front(SearchActivity.class);
        assertEquals("http://api.example:8000/search", driver.loadedUrl());
        EditText field = (EditText) search.findViewById(R.id.search_edittext);
        // Each edit is followed by a check of the last event sent to the page: setting text sends
        // search-typing with that text, and the IME search action sends search-keyword with it.
        field.setText("包");
        assertEquals(event("search-typing", "包"), lastEvent());
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(event("search-keyword", "包"), lastEvent());
        // Focus is cleared first so that requestFocus is a real focus change; on a view that
        // already has focus it would change nothing, and search-recommend would not be expected.
        field.clearFocus();
        field.requestFocus();
        assertEquals(event("search-recommend"), lastEvent());
        // The clear button both empties the field and reports the now empty text as a
        // search-typing event.
        driver.click("clear_txt_button");
        assertEquals("", field.getText().toString());
        assertEquals(event("search-typing", ""), lastEvent());
        // A Notification with the update_search_text key goes the other way, writing the given
        // text into the field.
        Notification.sendNotification("update_search_text", Collections.singletonMap("text", "鞋"));
        assertEquals("鞋", field.getText().toString());
        driver.back();
        front(RootActivity.class);
    }

    @Test
    public void logoSwitchesBetweenDevAndEditorVersions() throws Exception {
        launch();
        RootActivity root = front(RootActivity.class);
        driver.click("root_activity_logo");
        // The dialog names the current version, and its positive button (-1 is
        // DialogInterface.BUTTON_POSITIVE) offers the other one.
        assertTrue(alertMessage().contains("当前版本： 开发版"));
        assertEquals("切换到 编辑版", ((android.app.AlertDialog) shownDialog()).getButton(-1).getText().toString());
        driver.click("button2");
        // getBoolean defaults to true, so this only shows the flag was not set to false by
        // declining with button2, the negative button.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(driver.app).getBoolean("DEV_FLAG_KEY", true));
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));

        driver.click("root_activity_logo");
        driver.click("button1");
        // With the same default of true, reading false proves the key was written by accepting.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(driver.app).getBoolean("DEV_FLAG_KEY", true));
        assertTrue(shadowOf(root.mInvisibleWebView).wasClearCacheCalled());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
        // Accepting kills the process and leaves no activity in front, so the test relaunches to
        // see that the dialog now reports the editor version read from the stored flag.
        assertNull(driver.front());
        driver.launch();
        driver.click("root_activity_logo");
        assertTrue(alertMessage().contains("当前版本： 编辑版"));
    }
}
