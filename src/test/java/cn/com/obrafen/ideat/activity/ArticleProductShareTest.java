/*
 * Robolectric tests that drive the app through links of the com.mm.ideat scheme and check the
 * article pager, the product page, the share panel and the profile screen opened over other
 * screens. pageScripts looks up the pager page at a position and returns the scripts its recording
 * web view was asked to run, so assertions can compare event scripts in the order they were sent.
 * Each test calls launch() first and then works only through the shared driver: links, clicks,
 * swipes and back presses. Share tests register fake installed apps before following the share
 * link, and read the intents the app sent out from driver.outside.
 */
package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.ScriptRecordingWebView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

public class ArticleProductShareTest extends AppTest {
    /**
     * Share link whose JSON payload is Uri-encoded into the last path segment: a page url plus
     * title, content and image for the wechat target and title and image for the weibo target. The
     * last share test swaps the image host by replacing the encoded prefix, which works because
     * Uri.encode of that prefix appears unchanged inside this string.
     */
    private static final String SHARE = "com.mm.ideat://event/share/" + Uri.encode(
            "{\"url\": \"http://api.example:8000/article/7\","
            + " \"wechat\": {\"title\": \"春装\", \"content\": \"新品\", \"image\": \"http://api.example:8000/images/cover.png\"},"
            + " \"weibo\": {\"title\": \"春装上新\", \"image\": \"http://api.example:8000/images/cover.png\"}}");

    /**
     * Assumes the front activity holds the article pager; if the page at position has no created
     * view, getView() returns null and the findViewById call throws.
     */
    private List<String> pageScripts(int position) {
        ViewPager pager = (ViewPager) driver.front().findViewById(R.id.ariticle_slide_show_view_pager);
        View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(position).getView();
        // Shadow.extract returns the shadow installed for the page's web view, a
        // ScriptRecordingWebView whose scripts list keeps every script evaluated in order.
        return ((ScriptRecordingWebView) Shadow.extract(page.findViewById(R.id.main_web_view))).scripts;
    }

    @Test
    public void articlePagerTellsPagesWhenTheyAppearAndSendsButtonTaps() throws Exception {
        launch();
        // The link carries three encoded paths (/a,/b,/c) and start index 0, so the first page
        // only reports a next page, with no previous page.
        driver.link("com.mm.ideat://article/%2Fa%2C%2Fb%2C%2Fc/0");
        ArticleActivity article = front(ArticleActivity.class);
        assertEquals(Arrays.asList(event("page-did-appear"), event("has-next-page"), "ideatEnterPage();"), pageScripts(0));

        driver.swipe(true);
        // Page 0 already holds its three appear scripts, so indices 3 and 4 are exactly the
        // disappear event and the leave call added by the swipe.
        assertEquals(Arrays.asList(event("page-did-disappear"), "ideatLeavePage();"), pageScripts(0).subList(3, 5));
        // The middle page has neighbours on both sides, so it gets both has-prev-page and
        // has-next-page before the enter call.
        assertEquals(Arrays.asList(event("page-did-appear"), event("has-prev-page"), event("has-next-page"),
                "ideatEnterPage();"), pageScripts(1));

        // The buttons link names share and fav plus a trailing 1: share shows, cart and location
        // hide, and the collect icon switches to the collected drawable; the later link with 0
        // shows the uncollected one.
        driver.link("com.mm.ideat://event/action/buttons/share%2Cfav/1");
        assertEquals(View.VISIBLE, article.findViewById(R.id.article_details_share_button).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.cart_button).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.location_button).getVisibility());
        ImageView collect = (ImageView) article.findViewById(R.id.article_details_collect_button);
        assertEquals(R.drawable.ic_collected, shadowOf(collect.getDrawable()).getCreatedFromResId());
        driver.click("article_details_share_button");
        // The tap is delivered to the page on screen (index 1) and is checked as the last script
        // recorded there.
        assertEquals(event("app-share"), pageScripts(1).get(pageScripts(1).size() - 1));
        driver.link("com.mm.ideat://event/action/buttons/cart%2Cloc%2Cfav/0");
        assertEquals(View.GONE, article.findViewById(R.id.article_details_share_button).getVisibility());
        assertEquals(R.drawable.ic_uncollected, shadowOf(collect.getDrawable()).getCreatedFromResId());

        // Each pair is a button id and the event its tap must leave as the last script on page 1.
        for (String[] tap : new String[][] {{"cart_button", "app-cart"},
                {"location_button", "app-loc"}, {"article_details_collect_button", "app-collect"}}) {
            driver.click(tap[0]);
            List<String> scripts = pageScripts(1);
            assertEquals(event(tap[1]), scripts.get(scripts.size() - 1));
        }
        driver.back();
        front(RootActivity.class);
    }

    @Test
    public void articleLinkOpensThePagerAtItsIndex() throws Exception {
        launch();
        // Index 2 is the last of the three paths, so the pager opens there and the page only
        // reports a previous page.
        driver.link("com.mm.ideat://article/%2Fa%2C%2Fb%2C%2Fc/2");
        ViewPager pager = (ViewPager) front(ArticleActivity.class).findViewById(R.id.ariticle_slide_show_view_pager);
        assertEquals(2, pager.getCurrentItem());
        assertEquals(Arrays.asList(event("page-did-appear"), event("has-prev-page"), "ideatEnterPage();"), pageScripts(2));
    }

    @Test
    public void productPageShowsItsButtonsOnceLoadedAndSendsTheirTaps() throws Exception {
        launch();
        // Builds the product screen directly, not through a link, so the button container can be
        // checked before loading: it stays INVISIBLE until the web view client's onPageFinished
        // runs. The controller is then torn down so it does not stay alive while the test goes on.
        org.robolectric.android.controller.ActivityController<ProductActivity> early = org.robolectric.Robolectric
                .buildActivity(ProductActivity.class, new Intent().putExtra("url", "/item/1")).setup();
        View buttons = early.get().findViewById(R.id.widget_button_container);
        assertEquals(View.INVISIBLE, buttons.getVisibility());
        android.webkit.WebView page = (android.webkit.WebView) early.get().findViewById(R.id.main_web_view);
        shadowOf(page).getWebViewClient().onPageFinished(page, "http://api.example:8000/item/1");
        assertEquals(View.VISIBLE, buttons.getVisibility());
        early.pause().stop().destroy();

        driver.link("com.mm.ideat://item/%2Fitem%2F1");
        ProductActivity product = front(ProductActivity.class);
        assertEquals(View.GONE, product.findViewById(R.id.titled_web_view_title_text).getVisibility());
        assertEquals(View.VISIBLE, product.findViewById(R.id.widget_button_container).getVisibility());
        // Buttons share and cart with flag 0 leave collect hidden; the taps that follow must each
        // send their event to the page.
        driver.link("com.mm.ideat://event/action/buttons/share%2Ccart/0");
        assertEquals(View.GONE, product.findViewById(R.id.collect_button).getVisibility());
        driver.click("cart_button");
        assertEquals(event("app-cart"), lastEvent());
        driver.click("share_button");
        assertEquals(event("app-share"), lastEvent());
        driver.link("com.mm.ideat://event/close");
        assertFalse(driver.front() instanceof ProductActivity);
    }

    @Test
    public void sharePanelSharesToInstalledAppsOnly() throws Exception {
        launch();
        // Registers the package with the shown version value and the two share activities that the
        // outgoing intents are expected to target; weibo is not installed, so its item must be
        // disabled.
        driver.install("com.tencent.mm", 0x21020001, "com.tencent.mm.ui.tools.ShareImgUI",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI");
        driver.link("com.mm.ideat://item/%2Fitem%2F7");
        driver.link(SHARE);
        // Following the link a second time still leaves a single SharePageDialog as the shown
        // dialog.
        driver.link(SHARE);
        assertTrue(shownDialog() instanceof cn.com.obrafen.ideat.view.SharePageDialog);
        assertFalse(driver.find("share_page_item_weibo").isEnabled());
        assertTrue(driver.find("share_page_item_moments").isEnabled());

        // Tapping an item dismisses the dialog and sends an intent carrying title, description,
        // page url and a thumbnail; the thumbnail must be non-empty and under 32 × 1024 = 32768
        // bytes.
        driver.click("share_page_item_wechat");
        assertNull(shownDialog());
        Intent wechat = driver.outside.get(driver.outside.size() - 1);
        assertEquals("com.tencent.mm.ui.tools.ShareImgUI", wechat.getComponent().getClassName());
        assertEquals("春装", wechat.getStringExtra("title"));
        assertEquals("新品", wechat.getStringExtra("description"));
        assertEquals("http://api.example:8000/article/7", wechat.getStringExtra("webpage_url"));
        assertTrue(wechat.getByteArrayExtra("thumb_data").length > 0);
        assertTrue(wechat.getByteArrayExtra("thumb_data").length < 32 * 1024);

        driver.link(SHARE);
        driver.click("share_page_item_moments");
        assertEquals("com.tencent.mm.ui.tools.ShareToTimeLineUI",
                driver.outside.get(driver.outside.size() - 1).getComponent().getClassName());

        // With the image host replaced, the wechat share has to fetch its thumbnail from that
        // host, which shows up in the backend stub's request log.
        driver.link(SHARE.replace(Uri.encode("http://api.example:8000/images"), Uri.encode("http://recommend.example/images")));
        driver.click("share_page_item_wechat");
        assertTrue(driver.backend.requests().contains("GET http://recommend.example/images/cover.png"));
    }

    @Test
    public void weiboGetsTheTitleUrlAndImageAndAJsonWithoutTargetsOpensNothing() throws Exception {
        launch();
        driver.install("com.sina.weibo", 1);
        driver.link("com.mm.ideat://page/%2Farticle%2F7/a");
        // A payload with only a url names no target, so no dialog is shown.
        driver.link("com.mm.ideat://event/share/" + Uri.encode("{\"url\": \"http://api.example:8000/article/7\"}"));
        assertNull(shownDialog());
        driver.link(SHARE);
        assertFalse(driver.find("share_page_item_wechat").isEnabled());
        driver.click("share_page_item_weibo");
        Intent weibo = driver.outside.get(driver.outside.size() - 1);
        assertEquals("com.sina.weibo", weibo.getPackage());
        // Weibo gets the title and page url joined by one space as plain text, with the image sent
        // as JPEG.
        assertEquals("春装上新 http://api.example:8000/article/7", weibo.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("image/jpeg", weibo.getType());
    }

    @Test
    public void profileLinkOpensTheProfileOverABlurredCopyOfTheScreen() throws Exception {
        launch();
        // Opens an article first, so the profile is started over it with hasBackground set and a
        // bitmap of the screen behind as its root background; the second half checks the same link
        // also works from a product page.
        driver.link("com.mm.ideat://article/%2Fa/0");
        driver.link("com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84");
        ProfileActivity profile = front(ProfileActivity.class);
        assertTrue(profile.getIntent().getBooleanExtra("hasBackground", false));
        assertTrue(profile.findViewById(R.id.profile_activity_root_container).getBackground() instanceof BitmapDrawable);
        assertEquals("http://api.example:8000/profile/index", driver.loadedUrl());
        driver.back();
        driver.link("com.mm.ideat://item/%2Fitem%2F7");
        driver.link("com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84");
        front(ProfileActivity.class);
    }
}
