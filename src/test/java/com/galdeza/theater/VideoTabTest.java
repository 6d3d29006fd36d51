/*
 * Robolectric tests that drive the main screen's video tab against the inherited test server and
 * check both the views and the parameters the server last received. The tab's nav list is covered
 * first, with its failure, retry and web page. The drama page's grid is covered next, with paging,
 * sorting, refresh and its empty and failed views. Last come the header and cells, which open the
 * filter, detail and web screens. Each test builds its own MainActivity with main() and reaches a
 * nav's page with page() or videoPage(). Waits are polled with waitFor or drainRequests, because
 * replies are handled asynchronously.
 */
package com.galdeza.theater;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.SearchActivity;
import com.galdeza.theater.activity.SearchVideoActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.activity.WebViewActivity;
import com.galdeza.theater.base.MainAdapter;
import com.galdeza.theater.fragment.WebFragment;
import com.galdeza.theater.fragment.main_left.VideoItemFragment;
import com.galdeza.theater.util.PrefsStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video tab (VideoFragment, VideoItemFragment, WebFragment). */
public class VideoTabTest extends BrowseBase {

    /**
     * Endpoint paths on the shared prefix A. The tests pass them to failing() to make that request
     * fail, and to server.lastParams() to read what the app sent.
     */
    private static final String NAVS = A + "vodnav/getvodNavs.do", VODS = A + "newvod/selectVodsList.do";

    /** A failed nav list shows the retry view; the retry builds one tab per nav. */
    @Test
    public void navTabsRetryAfterFailureAndWebTab() {
        // The activity is built inside the failing block, so the tab's first nav request is the
        // one that fails. The toast wait keeps the block open until that failure has been
        // reported.
        MainActivity main = failing(NAVS, () -> {
            MainActivity m = main();
            waitForToast("网络异常");
            return m;
        });
        // With no nav list, the tab shows its no-network view instead of the tab indicator.
        View tab = page(main, 1);
        assertTrue(tab.findViewById(R.id.ll_no_net).isShown());
        assertFalse(tab.findViewById(R.id.indicator).isShown());

        // Tapping the no-network view retries. The pager's adapter is only set once a nav reply
        // has been handled, so a non-null adapter marks the end of the retry.
        tab.findViewById(R.id.ll_no_net).performClick();
        final ViewPager pager = (ViewPager) tab.findViewById(R.id.vp_video);
        waitFor(() -> pager.getAdapter() != null);
        assertFalse(tab.findViewById(R.id.ll_no_net).isShown());
        // The raw nav reply is also kept in PrefsStore under getvodNavs. The check looks for the
        // 话剧 entry in that JSON text.
        assertTrue(PrefsStore.getString("getvodNavs").contains("\"navName\":\"话剧\""));
        MainAdapter pages = (MainAdapter) pager.getAdapter();
        // One page per nav, in the order the server sends them. Pages 0 and 3 are video grids and
        // page 1 is a web page.
        assertEquals(Arrays.asList("戏曲", "活动", "话剧", "舞蹈"), Arrays.asList(pages.getPageTitle(0), pages.getPageTitle(1),
                pages.getPageTitle(2), pages.getPageTitle(3)));
        assertTrue(pages.getItem(0) instanceof VideoItemFragment);
        assertTrue(pages.getItem(3) instanceof VideoItemFragment);
        // The web nav shows its link in place.
        assertTrue(pages.getItem(1) instanceof WebFragment);
        // Page 1 is selected without the scroll animation before the test reads its WebView.
        pager.setCurrentItem(1, false);
        WebView web = (WebView) pages.getItem(1).getView().findViewById(R.id.webView);
        // The web nav's page loads its own link, which is the server base URL plus /page/activity.
        assertEquals(server.baseUrl() + "/page/activity", shadowOf(web).getLastLoadedUrl());
        tab.findViewById(R.id.iv_search).performClick();
        opened(main, SearchActivity.class);
    }

    /** Pages of 15, the end marker, newest/hottest, refresh, the empty and failed views. */
    @Test
    public void gridPagesSortsAndShowsEmptyAndFailedViews() throws Exception {
        MainActivity main = main();
        // Page 2 is the 话剧 nav, whose list is long enough to need a second page.
        final View drama = videoPage(main, 2);
        final RecyclerView grid = list(drama);
        // 17 rows = the header row 0, the 15 videos of page 1 in rows 1 to 15, and a footer at row
        // 16.
        assertEquals(17, grid.getAdapter().getItemCount());
        assertEquals("话剧《四世同堂》", text(item(grid, 1), R.id.tv_title));
        scrollToEnd(grid);
        Map<String, String> sent = server.lastParams(VODS);
        // The params are joined with single spaces. vodSedType is empty, hence the double space:
        // vodFirType 2, vodSedType "", page_index 2, page_size 15, sortType 1 (newest).
        assertEquals("2  2 15 1", sent.get("vodFirType") + " " + sent.get("vodSedType") + " " + sent.get("page_index") + " "
                + sent.get("page_size") + " " + sent.get("sortType"));
        // Page 2 brought one more video, at row 16, which pushes the footer to row 17 with its end
        // marker shown.
        assertEquals("话剧《雷雨》", text(item(grid, 16), R.id.tv_title));
        assertTrue(item(grid, 17).findViewById(R.id.ll_bottom).isShown());

        // Hottest first, then newest again, each from page 1.
        item(grid, 0).findViewById(R.id.tv_re).performClick();
        waitFor(() -> "2".equals(server.lastParams(VODS).get("sortType")) && grid.getAdapter().getItemCount() == 17);
        assertEquals("话剧《恋爱的犀牛》", text(item(grid, 1), R.id.tv_title));
        item(grid, 0).findViewById(R.id.tv_xin).performClick();
        waitFor(() -> "1".equals(server.lastParams(VODS).get("sortType")) && grid.getAdapter().getItemCount() == 17);
        assertEquals("话剧《四世同堂》", text(item(grid, 1), R.id.tv_title));
        // Changed again before the reply: only the last sort's rows are shown.
        item(grid, 0).findViewById(R.id.tv_re).performClick();
        item(grid, 0).findViewById(R.id.tv_xin).performClick();
        drainRequests();
        assertEquals(17, grid.getAdapter().getItemCount());
        scrollToEnd(grid);
        // Pull-to-refresh after two pages goes back to page_index 1, and the count drops from 18
        // to 17.
        pull(drama.findViewById(R.id.refreshLayout));
        waitFor(() -> "1".equals(server.lastParams(VODS).get("page_index")) && grid.getAdapter().getItemCount() == 17);
        // Reuses MyListsTest's check for a page that fails and is asked for again. Here it is page
        // 2, and 17 and 18 are this grid's row counts before and after that page, as traced above.
        MyListsTest.failedPageIsAskedAgain(drama, VODS, "page_index", "2", 17, 18);

        // A nav with no videos shows 暂无数据; a failed page shows 网络异常 and the no-network view.
        View dance = videoPage(main, 3);
        assertTrue(dance.findViewById(R.id.ll_no_data).isShown());
        assertEquals("暂无数据", text(dance, R.id.tv_intro));
        // The sort tap on the drama grid reloads page 1 while VODS fails. The toast is awaited
        // inside the block so the failure lands before the request is restored.
        failing(VODS, () -> {
            item(grid, 0).findViewById(R.id.tv_re).performClick();
            waitForToast("网络异常");
            return null;
        });
        assertTrue(drama.findViewById(R.id.ll_no_net).isShown());
    }

    /** Labels, banner and recommendations lead to the filter, detail and web screens. */
    @Test
    public void headerAndCellsOpenTheirScreens() {
        MainActivity main = main();
        // Page 0 is the 戏曲 nav, the one with a banner, recommendations and labels.
        View opera = videoPage(main, 0);
        final RecyclerView grid = list(opera);
        // The header binds in parts. The wait ends when the banner has its two dots and both the
        // recommendations and labels are shown.
        waitFor(() -> ((ViewGroup) opera.findViewById(R.id.ll_point)).getChildCount() == 2
                && opera.findViewById(R.id.ll_commend_all).isShown() && opera.findViewById(R.id.ll_label).isShown());
        View header = item(grid, 0);
        // The tv_name texts of the header in view order: the two labels first, then the two
        // recommendations.
        assertEquals(Arrays.asList("京剧", "越剧", "京剧《空城计》", "越剧《红楼梦》"), texts(header, R.id.tv_name));
        // However often the header was bound (a sort and back), the banner moves one page 2 s on.
        header.findViewById(R.id.tv_re).performClick();
        drainRequests();
        item(grid, 0).findViewById(R.id.tv_xin).performClick();
        drainRequests();
        ViewPager carousel = (ViewPager) header.findViewById(R.id.vp_ad);
        int first = carousel.getCurrentItem();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(first + 1, carousel.getCurrentItem());
        // The banner's type-1 item opens its video, the type-2 item its page; so do recommendations.
        ViewPager banner = (ViewPager) header.findViewById(R.id.vp_ad);
        // Positions 50 and 51 are neighbours, so they show the two banner items in turn. The first
        // opens video 1 in VideoTypeDetailsActivity and the second opens the festival page in
        // WebViewActivity.
        banner.setCurrentItem(50, false);
        shownBanner(banner).performClick();
        assertEquals("1", opened(main, VideoTypeDetailsActivity.class).getStringExtra("id"));
        banner.setCurrentItem(51, false);
        // Lets the page change settle before shownBanner looks up the visible item.
        ShadowLooper.idleMainLooper();
        shownBanner(banner).performClick();
        assertEquals(server.baseUrl() + "/page/festival", opened(main, WebViewActivity.class).getStringExtra("url"));
        ((ViewGroup) header.findViewById(R.id.ll_commend)).getChildAt(1).performClick();
        assertEquals("3", opened(main, VideoTypeDetailsActivity.class).getStringExtra("id"));

        // A label opens the filter screen on it, 全部 on no label; the nav details go along.
        ((ViewGroup) header.findViewById(R.id.ll_label)).getChildAt(1).performClick();
        Intent filter = opened(main, SearchVideoActivity.class);
        assertEquals("越剧 1 戏曲", filter.getStringExtra("label") + " " + filter.getStringExtra("type") + " " + filter.getStringExtra("typeName"));
        assertTrue(PrefsStore.getString("vodNavInfoDetail").contains("{\"id\":\"12\",\"name\":\"越剧\"}"));
        // Both the 全部 text and its icon open the filter with an empty label.
        header.findViewById(R.id.tv_qb).performClick();
        assertEquals("", opened(main, SearchVideoActivity.class).getStringExtra("label"));
        header.findViewById(R.id.iv_qb).performClick();
        assertEquals("", opened(main, SearchVideoActivity.class).getStringExtra("label"));

        // Each video opened is kept once in the local history.
        item(grid, 1).performClick();
        Intent video = opened(main, VideoTypeDetailsActivity.class);
        assertEquals("4 " + server.baseUrl() + "/img/vod4.png", video.getStringExtra("id") + " " + video.getStringExtra("cover"));
        // Three opens of two videos (4, then the cell-2 video, then 4 again). Splitting on
        // video_name gives 3 parts, so there are 2 entries: video 4 is stored only once.
        item(grid, 2).performClick();
        item(grid, 1).performClick();
        assertEquals(3, PrefsStore.getString("HISTORY_LIST_INFO").split("video_name").length);

        // More than four labels: four shown, long names shortened, and a "more" icon to 全部.
        View drama = videoPage(main, 2);
        waitFor(() -> drama.findViewById(R.id.ll_label).isShown());
        ViewGroup labels = (ViewGroup) item(list(drama), 0).findViewById(R.id.ll_label);
        assertEquals(Arrays.asList("经典话剧", "先…剧", "儿童剧", "音乐剧"), texts(labels, R.id.tv_name));
        // Child 4 of the label row is the "more" icon. It opens the filter with an empty label, so
        // the joined string starts with a space: " 2 话剧".
        labels.getChildAt(4).findViewById(R.id.iv).performClick();
        filter = opened(main, SearchVideoActivity.class);
        assertEquals(" 2 话剧", filter.getStringExtra("label") + " " + filter.getStringExtra("type") + " " + filter.getStringExtra("typeName"));
    }
}
