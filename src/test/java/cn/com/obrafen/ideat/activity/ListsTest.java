/*
 * Robolectric tests for the indexed list screens for brands and cities, the back handling of the
 * shop map, and the recommended-apps grid. rows() reads the title of every adapter item, section
 * headers included. tapRow() builds a row view and clicks it, then steps the driver so queued work
 * runs. Failure cases override backend answers with driver.backend.answer, and the city tests
 * enable the network provider and feed a location through driver.fix.
 */
package cn.com.obrafen.ideat.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.obrafen.ideat.AppTest;
import cn.com.obrafen.ideat.R;
import cn.com.obrafen.ideat.datasource.IndexedListItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ListsTest extends AppTest {

    /**
     * Every adapter item is cast to IndexedListItem, so a list holding any other item type makes
     * this throw.
     */
    private List<String> rows() {
        ListView list = (ListView) driver.front().findViewById(R.id.indexed_list_view);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((IndexedListItem) list.getAdapter().getItem(i)).mTitle);
        }
        return titles;
    }

    /**
     * Clicks a freshly built row view (null convertView) rather than the ListView, so the
     * navigation asserted afterwards depends on the row view handling its own click.
     */
    private void tapRow(int position) {
        ListView list = (ListView) driver.front().findViewById(R.id.indexed_list_view);
        list.getAdapter().getView(position, null, list).performClick();
        driver.step();
    }

    @Test
    public void brandListGroupsBrandsJumpsByLetterAndOpensABrand() throws Exception {
        launch();
        driver.link("com.mm.ideat://brands/%2Fapi%2Fbrands/%E5%93%81%E7%89%8C");
        BrandListActivity brands = front(BrandListActivity.class);
        // The brand screen is started with a non-empty background byte array, which here is the
        // captured screen behind it.
        assertTrue(brands.getIntent().getByteArrayExtra("background_byte_array").length > 0);
        assertEquals("品牌", ((TextView) brands.findViewById(R.id.indexed_list_view_title)).getText().toString());
        assertEquals(java.util.Arrays.asList("Armani", "Alaia", "Chanel", "3.1 Phillip Lim"), rows());

        ViewGroup indexer = (ViewGroup) brands.findViewById(R.id.indexed_list_view_indexer);
        View letterC = indexer.getChildAt(2);
        // Touches the vertical centre of the third indexer letter, (top + bottom) / 2, e.g. top 40
        // and bottom 60 give y = 50; the list must then select position 2, the first entry under C
        // (Chanel).
        float y = (letterC.getTop() + letterC.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        indexer.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        assertEquals(2, ((ListView) brands.findViewById(R.id.indexed_list_view)).getSelectedItemPosition());

        tapRow(0);
        assertEquals("Armani", front(WebViewActivity.class).getTitle());
        assertEquals("http://api.example:8000/brand/11", driver.loadedUrl());
    }

    @Test
    public void brandListWhoseFetchFailsSaysSo() throws Exception {
        launch();
        // A body that is not valid data must end in the fetch-failure toast, not a crash.
        driver.backend.answer("/api/brands", "<html>");
        driver.link("com.mm.ideat://brands/%2Fapi%2Fbrands/%E5%93%81%E7%89%8C");
        front(BrandListActivity.class);
        assertEquals("获取数据失败，请稍后再试", toast());
    }

    @Test
    public void cityListWithAFixShowsTheNearestCityAndOpensTheShopMap() throws Exception {
        launch();
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        driver.link("com.mm.ideat://page/%2Fshops/shops");
        driver.link("com.mm.ideat://cities/%2Fapi%2Fcities%3Fv%3D1/%E5%9F%8E%E5%B8%82");
        front(CityListActivity.class);
        driver.fix(22.5, 114.1);
        // The fix is appended to the list url's existing query: ?v=1 becomes
        // ?v=1&lng=114.1&lat=22.5, longitude first.
        assertTrue(driver.backend.requests().contains("GET http://api.example:8000/api/cities?v=1&lng=114.1&lat=22.5"));
        // The order is: the located-city header and the city found, the hot-city header and its
        // cities, then letter sections, each with its header row.
        assertEquals(java.util.Arrays.asList("定位到的城市", "深圳", "热门城市", "上海", "北京",
                "B", "北京", "C", "成都", "S", "上海", "深圳"), rows());

        // Row 0 is a header, so tapping it keeps the city list; row 1 is the located city and
        // opens the shop map for it.
        tapRow(0);
        front(CityListActivity.class);
        tapRow(1);
        front(ShopMapActivity.class);
        assertEquals("http://api.example:8000/shops?city=深圳", driver.loadedUrl());
    }

    @Test
    public void cityListWithoutAFixListsAllAndWithLocationOffAsksToEnableIt() throws Exception {
        launch();
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        driver.link("com.mm.ideat://page/%2Fshops/shops");
        driver.link("com.mm.ideat://cities/%2Fapi%2Fcities%3Fv%3D1/%E5%9F%8E%E5%B8%82");
        // With no fix delivered within 9000 ms, the located-city slot shows the not-located text.
        driver.advance(9000);
        assertEquals("未能定位到城市", rows().get(1));
        driver.back();

        // With location turned off, the city list asks for it to be enabled through an alert.
        turnLocationOff();
        driver.link("com.mm.ideat://cities/%2Fapi%2Fcities%3Fv%3D1/%E5%9F%8E%E5%B8%82");
        front(CityListActivity.class);
        assertEquals("定位服务已关闭，请开启后再试", alertMessage());
    }

    @Test
    public void shopMapBackHidesTheMapBeforeClosing() throws Exception {
        launch();
        driver.link("com.mm.ideat://page/%2Fshops/shops");
        driver.start(new android.content.Intent(driver.app, ShopMapActivity.class).putExtra("url", "/shops?city=x"));
        // While the map is shown, back only hides it and sends map-hidden; once the page has
        // hidden it through the hide link, back closes the screen.
        driver.link("com.mm.ideat://event/map/show");
        driver.back();
        front(ShopMapActivity.class);
        assertEquals(event("map-hidden"), lastEvent());
        driver.link("com.mm.ideat://event/map/show");
        driver.link("com.mm.ideat://event/map/hide");
        driver.back();
        front(WebViewActivity.class);

        driver.start(new android.content.Intent(driver.app, ShopMapActivity.class).putExtra("url", "/shops?city=x"));
        driver.link("com.mm.ideat://event/close");
        front(WebViewActivity.class);
    }

    @Test
    public void recommendedAppsAreLaidOutByTheirIconsAndOpenTheirLinks() throws Exception {
        launch();
        driver.link("com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84");
        driver.link("com.mm.ideat://recommend");
        GridLayout grid = (GridLayout) driver.front().findViewById(R.id.recommended_app_list_container);
        assertNotNull(grid);
        // Three columns with two icons; the second tile spans the grid width of the first and is
        // half as tall, e.g. width 200 gives height 100.
        assertEquals(3, grid.getColumnCount());
        assertEquals(2, grid.getChildCount());
        ViewGroup.LayoutParams square = grid.getChildAt(0).getLayoutParams();
        ViewGroup.LayoutParams wide = grid.getChildAt(1).getLayoutParams();
        assertEquals(square.width, square.height);
        assertEquals(square.width, wide.width);
        assertEquals(wide.width / 2, wide.height);
        assertEquals(View.GONE, driver.front().findViewById(R.id.recommended_app_list_loading_indicator).getVisibility());

        // Tapping the wide tile opens its link outside the app as the first outgoing intent.
        grid.getChildAt(1).performClick();
        driver.step();
        assertEquals("http://recommend.example/apps/home", driver.outside.get(0).getDataString());
    }

    @Test
    public void recommendedAppsWhoseFetchFailsSaySo() throws Exception {
        launch();
        // A response whose code is "500" counts as a failed fetch and shows the same failure
        // toast.
        driver.backend.answer("/v1/index/app", "{\"code\": \"500\"}");
        driver.link("com.mm.ideat://ui/%2Fprofile%2Findex/%E6%88%91%E7%9A%84");
        driver.link("com.mm.ideat://recommend");
        assertEquals("获取数据失败，请稍后再试", toast());
    }
}
