/*
 * Robolectric tests for the profile screen, whose sub-pages are fragments opened by ui links and
 * closed by close links, together with settings, logout, commit buttons, avatar upload, weibo
 * binding and the intro screen. openProfile launches the app, sets uid and token cookies when a
 * login is wanted, and opens the profile link. current() finds the visible fragment, preferring
 * known sub-page tags, and main() returns the fragment tagged default_profile_page. scripts()
 * reads the scripts recorded by a fragment's web view, so tests check events in send order.
 * Outgoing requests are read from driver.outside and answered with driver.reply.
 */
package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.ScriptRecordingWebView;
import cn.com.obrafen.ideat.datasource.Notification;
import cn.com.obrafen.ideat.fragment.ProfileClubCommitableWebViewFragment;
import cn.com.obrafen.ideat.fragment.ProfileCommitableWebViewFragment;
import cn.com.obrafen.ideat.fragment.ProfileDetailFragment;
import cn.com.obrafen.ideat.fragment.ProfileSettingFragment;
import cn.com.obrafen.ideat.fragment.ProfileWebViewFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContentResolver;

public class ProfileTest extends AppTest {
    /**
     * Link to the profile index page, with the screen title as its last segment.
     */
    private static final String PROFILE = "com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84";

    private ProfileActivity openProfile(boolean loggedIn) throws Exception {
        launch();
        if (loggedIn) {
            driver.cookie("uid=7");
            // System.nanoTime makes each logged-in run use a token value not set before.
            driver.cookie("token=t" + System.nanoTime());
        }
        driver.link(PROFILE);
        return front(ProfileActivity.class);
    }

    private Fragment current() {
        // Known sub-page tags are checked first, so a visible sub-page wins over any other visible
        // fragment; the loop over all fragments is the fallback, and null means nothing is
        // visible.
        for (String tag : new String[] {"profile_setting_page", "feedback_fragment", "detail_page",
                "modify_password_page", "club_modify_page", "recommended_app_list_page"}) {
            Fragment fragment = driver.front().getFragmentManager().findFragmentByTag(tag);
            if (fragment != null && fragment.isVisible()) {
                return fragment;
            }
        }
        for (Fragment fragment : driver.front().getFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static List<String> scripts(Fragment fragment) {
        return ((ScriptRecordingWebView) Shadow.extract(fragment.getView().findViewById(R.id.main_web_view))).scripts;
    }

    private Fragment main() {
        return driver.front().getFragmentManager().findFragmentByTag("default_profile_page");
    }

    @Test
    public void mainPageLoadsAndHearsResumesExceptOnceAfterASubPageHidIt() throws Exception {
        openProfile(false);
        assertEquals("http://api.example:8000/profile/index", driver.loadedUrl());
        // The main page's first recorded script is the resume event.
        assertEquals(event("app-resume"), scripts(main()).get(0));
        driver.link("com.mm.ideat://ui/%2Fprofile%2Fabout/%E5%85%B3%E4%BA%8E");
        int before = scripts(main()).size();
        // A whole page opened over a sub-page and closed again must send no resume to the hidden
        // main page: the count stays at before.
        driver.link("com.mm.ideat://page/%2Fhelp/help");
        driver.back();
        assertEquals(before, scripts(main()).size());
        driver.link("com.mm.ideat://event/close");
        // Closing the sub-page shows the main page again and sends it one resume at the index
        // counted before.
        assertEquals(event("app-resume"), scripts(main()).get(before));
        assertTrue(main().isVisible());
    }

    @Test
    public void settingsClearTheCacheAndOpenFeedback() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://event/setting");
        assertTrue(current() instanceof ProfileSettingFragment);
        // Without login cookies the settings page has no logout item.
        assertNull(driver.find("setting_logout"));
        driver.click("setting_item_clear_cache");
        // Clearing the cache acts on the main page's web view and confirms with a toast.
        assertTrue(shadowOf((android.webkit.WebView) main().getView().findViewById(R.id.main_web_view)).wasClearCacheCalled());
        assertEquals("缓存已清除", toast());
        driver.click("setting_item_feedback");
        assertTrue(current() instanceof ProfileCommitableWebViewFragment);
        assertEquals("http://api.example:8000/profile/feedback", driver.loadedUrl());
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.profile_web_view_trigger_button_icon).getVisibility());
    }

    @Test
    public void logoutShowsWhenLoggedInAndClosesTheProfileOnSuccess() throws Exception {
        final List<String> events = new ArrayList<String>();
        openProfile(true);
        // The listener collects the event name of each notification posted after this point, so
        // the logout broadcast can be checked.
        Notification.registerNotificationListener(new Notification.OnNotificationListener() {
            @Override
            public void onEvent(Map<String, String> event) {
                events.add(event.get("event"));
            }
        });
        driver.link("com.mm.ideat://event/setting");
        driver.click("setting_logout");
        assertEquals("已退出登录", toast());
        assertTrue(events.contains("update_logout"));
        assertFalse(driver.front() instanceof ProfileActivity);

        // With the session already ended, tapping logout only shows the not-logged-in message and
        // the profile stays open.
        driver.link(PROFILE);
        driver.link("com.mm.ideat://event/setting/7");
        driver.click("setting_logout");
        assertEquals("尚未登录", toast());
        front(ProfileActivity.class);
    }

    @Test
    public void subPagesGetTheirCommitButtons() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://ui/%2Fprofile%2Fdetail/%E8%B5%84%E6%96%99");
        assertTrue(current() instanceof ProfileDetailFragment);
        assertEquals(View.VISIBLE, current().getView().findViewById(R.id.profile_web_view_trigger_button_icon).getVisibility());
        driver.link("com.mm.ideat://event/close");
        driver.link("com.mm.ideat://ui/%2Fprofile%2Fpassword/%E5%AF%86%E7%A0%81");
        // The password page uses exactly the base commit fragment class, not a subclass.
        assertEquals(ProfileCommitableWebViewFragment.class, current().getClass());
        driver.link("com.mm.ideat://event/close");

        driver.link("com.mm.ideat://ui/%2Fprofile%2Finfo/%E4%BF%B1%E4%B9%90%E9%83%A8");
        Fragment club = current();
        assertTrue(club instanceof ProfileClubCommitableWebViewFragment);
        Button commit = (Button) club.getView().findViewById(R.id.profile_web_view_trigger_golden_button_icon);
        // The club page's golden button stays INVISIBLE until an action link arrives; a blank
        // label (%20) still shows it, with the default save text.
        assertEquals(View.INVISIBLE, commit.getVisibility());
        driver.link("com.mm.ideat://event/action/save/%20");
        assertEquals(View.VISIBLE, commit.getVisibility());
        assertEquals("保存", commit.getText().toString());
        // A second action link replaces the label, and tapping the button sends that action's
        // name, save-info, to the club page as its last script.
        driver.link("com.mm.ideat://event/action/save-info/%E6%8F%90%E4%BA%A4");
        assertEquals("提交", commit.getText().toString());
        driver.click("profile_web_view_trigger_golden_button_icon");
        List<String> sent = scripts(club);
        assertEquals(event("save-info"), sent.get(sent.size() - 1));
        driver.link("com.mm.ideat://event/close");

        driver.link("com.mm.ideat://ui/%2Fprofile%2Fcollect/%E6%94%B6%E8%97%8F");
        assertTrue(current() instanceof ProfileWebViewFragment);
        assertEquals("收藏", ((android.widget.TextView) current().getView().findViewById(R.id.titled_web_view_title_text)).getText().toString());
        // The collect page is a plain web view fragment with its own title and an opaque white
        // background (0xFFFFFFFF).
        assertEquals(0xFFFFFFFF, ((android.graphics.drawable.ColorDrawable) current().getView().getBackground()).getColor());
        // The first back pops the sub-page to the main page; the second closes the profile.
        driver.back();
        assertTrue(main().isVisible());
        driver.back();
        assertFalse(driver.front() instanceof ProfileActivity);
    }

    @Test
    public void closeWithAUrlRoutesItAndPopsTheSubPageOrClosesTheProfile() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://ui/%2Fprofile%2Fabout/%E5%85%B3%E4%BA%8E");
        // The close link carries a Uri-encoded inner link that is routed after the sub-page pops:
        // a message link shows its toast and the main page returns.
        driver.link("com.mm.ideat://event/close/" + Uri.encode("com.mm.ideat://event/message/info/ok"));
        assertEquals("ok", toast());
        assertTrue(main().isVisible());
        // When the inner link opens a page, that page comes to the front and the profile is gone
        // once it is closed.
        driver.link("com.mm.ideat://event/close/" + Uri.encode("com.mm.ideat://page/%2Fhelp/help"));
        front(WebViewActivity.class);
        driver.back();
        assertFalse(driver.front() instanceof ProfileActivity);
    }

    @Test
    public void avatarPickIsUploadedAndTheUrlsSentToThePage() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://event/avatar/photo/x");
        Intent pick = driver.outside.get(driver.outside.size() - 1);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("image/*", pick.getType());

        File image = File.createTempFile("avatar", ".png");
        Files.copy(new File("stubs/backend/data/icons/lady.png").toPath(), image.toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Snapshots the upload folder so removeAll leaves only the file stored by this upload;
        // get(0) assumes exactly one new file.
        List<File> before = java.util.Arrays.asList(driver.backend.uploads().listFiles());
        driver.reply("data=" + Uri.fromFile(image));
        List<File> stored = new ArrayList<File>(java.util.Arrays.asList(driver.backend.uploads().listFiles()));
        stored.removeAll(before);
        String url = "http://avatar.example/avatars/" + stored.get(0).getName();
        assertEquals(image.length(), Files.readAllBytes(stored.get(0).toPath()).length);
        List<String> sent = scripts(main());
        // The page gets update-avatar with the stored url passed twice, in a two-element array
        // literal.
        assertEquals(event("update-avatar", "['" + url + "', '" + url + "']"), sent.get(sent.size() - 1));

        driver.link("com.mm.ideat://event/avatar/photo/x");
        // An empty data reply must end in the pick-failure toast.
        driver.reply("data=");
        assertEquals("选取图片失败", toast());
        // Registers a provider whose query returns a cursor with only an _id column and no rows,
        // so a content uri under it yields nothing to read and the pick fails.
        ShadowContentResolver.registerProviderInternal("photos", new ContentProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                return new MatrixCursor(new String[] {"_id"});
            }

            @Override
            public boolean onCreate() {
                return true;
            }

            @Override
            public String getType(Uri uri) {
                return null;
            }

            @Override
            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            @Override
            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            @Override
            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        driver.link("com.mm.ideat://event/avatar/photo/x");
        driver.reply("data=content://photos/image/3");
        assertEquals("选取图片失败", toast());
        front(ProfileActivity.class);
        // An upload answer with status failed shows the upload-failure toast.
        driver.backend.answer("/interface/", "{\"status\": \"failed\"}");
        driver.link("com.mm.ideat://event/avatar/photo/x");
        driver.reply("data=" + Uri.fromFile(image));
        assertEquals("头像上传失败", toast());
    }

    @Test
    public void weiboLoginBindsTheAccountWithTheNames() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://ui/%2Fprofile%2Fdetail/%E8%B5%84%E6%96%99");
        driver.link("com.mm.ideat://event/weibo/login/lily/LilyLi");
        // Without weibo installed, the login link only shows a toast asking to install the latest
        // weibo app.
        assertEquals("微博登录失败，请安装最新版微博应用", toast());

        driver.install("com.sina.weibo", 1);
        IntentFilter authorize = new IntentFilter("com.sina.weibo.action.AUTHORIZE");
        authorize.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity in the weibo package accepting the AUTHORIZE action in the default category
        // lets the login request go out to that package.
        driver.addActivity("com.sina.weibo", "com.sina.weibo.SsoActivity", authorize);

        driver.link("com.mm.ideat://event/weibo/login/lily/LilyLi");
        Intent request = driver.outside.get(driver.outside.size() - 1);
        assertEquals("com.sina.weibo", request.getPackage());
        // The reply's uid becomes the binding key, and the two name segments are stored joined by
        // a slash; after success the detail page pops to the main page.
        driver.reply("uid=5501&access_token=tk&expires_in=3600");
        assertEquals("lily/LilyLi", driver.backend.sinaBindings().get("5501"));
        assertEquals("微博账号已绑定", toast());
        assertTrue(main().isVisible());

        driver.link("com.mm.ideat://ui/%2Fprofile%2Fdetail/%E8%B5%84%E6%96%99");
        // A Uri-encoded name with a space, an ampersand and non-ASCII text must reach the binding
        // unchanged.
        driver.link("com.mm.ideat://event/weibo/login/lily/" + Uri.encode("Lily & 莉莉"));
        driver.reply("uid=5502&access_token=tk&expires_in=3600");
        assertEquals("lily/Lily & 莉莉", driver.backend.sinaBindings().get("5502"));
    }

    @Test
    public void introOpensTheSplashWithoutTheRootScreen() throws Exception {
        openProfile(false);
        driver.link("com.mm.ideat://event/intro");
        Intent intro = driver.started.get(driver.started.size() - 1);
        assertEquals(SplashActivity.class.getName(), intro.getComponent().getClassName());
        // getBooleanExtra defaults to true here, so the test fails unless the intro intent sets
        // load_root to false explicitly.
        assertFalse(intro.getBooleanExtra("load_root", true));
        front(ProfileActivity.class);
    }
}
