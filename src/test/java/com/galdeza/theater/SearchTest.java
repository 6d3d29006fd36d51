package com.galdeza.theater;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.SearchActivity;
import com.galdeza.theater.activity.SearchVideoActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.util.PrefsStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Search (SearchActivity) and the filtered video search (SearchVideoActivity). */
public class SearchTest extends BrowseBase {

    /**
     * Endpoint paths whose last request parameters the tests read back through server.lastParams.
     */
    private static final String SEARCH = A + "live/selectZZSYSearch.do", VODS = A + "newvod/selectVodsList.do";

    private static void enter(SearchActivity search, String term) {
        EditText input = (EditText) search.findViewById(R.id.et_search);
        input.setText(term);
        // Only the key-down of Enter is sent; the search starts from this key on the field.
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // Waits so the asserts after each search see the reply rather than the loading view.
        settle(search);
    }

    /** Waits for the reply the screen shows its loading view for. */
    private static void settle(final Activity screen) {
        waitFor(() -> {
            // The call count is read before idling, so callbacks that a finished call already
            // posted run in the idle below before the loading view is checked.
            boolean answered = requests().runningCallsCount() == 0;
            ShadowLooper.idleMainLooper();
            return answered && !screen.findViewById(R.id.fl_loading).isShown();
        });
    }

    /** Results with their section headers and badges, no result, blank input, open, cancel. */
    @Test
    public void keywordSearchShowsResultsAndOpensThem() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        enter(search, "京剧");
        Map<String, String> sent = server.lastParams(SEARCH);
        // The three parameters are joined so a mismatch shows all of them at once: first page, ten
        // rows.
        assertEquals("京剧 1 10", sent.get("liveName") + " " + sent.get("page_index") + " " + sent.get("page_size"));
        // History is kept as a JSON array of terms under this key, spelled as it stands.
        assertEquals("[\"京剧\"]", PrefsStore.getString("search_hostory"));
        RecyclerView results = list(search.getWindow().getDecorView());
        assertTrue(results.isShown());
        // Three rows, but only the first row of each section shows its header, so row 2 has none.
        assertEquals(3, results.getAdapter().getItemCount());
        View live = item(results, 0), opera = item(results, 1);
        assertEquals("直播 京剧《霸王别姬》 直播中", text(live, R.id.tv_header) + " " + text(live, R.id.tv_title) + " " + text(live, R.id.tv_state));
        assertEquals("剧目 京剧《锁麟囊》", text(opera, R.id.tv_header) + " " + text(opera, R.id.tv_title));
        assertFalse(opera.findViewById(R.id.ll_state).isShown());
        assertFalse(item(results, 2).findViewById(R.id.ll_header).isShown());
        live.findViewById(R.id.ll_all).performClick();
        // A live row opens VideoDetailsActivity and an opera row opens VideoTypeDetailsActivity,
        // each with its own id.
        assertEquals("2", opened(search, VideoDetailsActivity.class).getStringExtra("id"));
        opera.findViewById(R.id.ll_all).performClick();
        assertEquals("1", opened(search, VideoTypeDetailsActivity.class).getStringExtra("id"));

        // Blank input is ignored; a term with no match shows 无搜索结果.
        enter(search, "   ");
        // A whitespace-only term adds nothing to the history.
        assertEquals("[\"京剧\"]", PrefsStore.getString("search_hostory"));
        enter(search, "话剧《不存在》");
        assertTrue(search.findViewById(R.id.ll_no_data).isShown());
        assertEquals("无搜索结果", text(search, R.id.tv_intro));
        // A reply that is not ok is an error, not an empty result.
        replying(SEARCH, "{\"code\":\"500\"}", () -> {
            enter(search, "昆曲");
            waitForToast("网络异常");
            return null;
        });
        assertTrue(search.findViewById(R.id.ll_no_net).isShown());
        assertFalse(search.findViewById(R.id.ll_no_data).isShown());
        // Clears the earlier toast so the next waitForToast cannot match it.
        ShadowToast.reset();
        failing(SEARCH, () -> {
            enter(search, "京剧");
            waitForToast("网络异常");
            return null;
        });
        assertTrue(search.findViewById(R.id.ll_no_net).isShown());
        search.findViewById(R.id.tv_cancel).performClick();
        assertTrue(search.isFinishing());
    }

    /** Reset to the history, whose tags search again; pages, refresh; clearing the history. */
    @Test
    public void historyTagsPagingRefreshAndReset() {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        enter(search, "昆曲");
        enter(search, "话剧");
        enter(search, "昆曲");
        ViewGroup tags = (ViewGroup) search.findViewById(R.id.flt_history);
        // The repeated term is not stored twice and stays in front: most recent first.
        assertEquals(Arrays.asList("昆曲", "话剧"), texts(tags, View.NO_ID));
        // Clearing the input goes back to the history, where a tag searches again.
        EditText input = (EditText) search.findViewById(R.id.et_search);
        final RecyclerView results = list(search.getWindow().getDecorView());
        input.setText("");
        assertFalse(results.isShown());
        assertTrue(tags.isShown());
        // The second tag is 话剧, the older of the two terms.
        tags.getChildAt(1).performClick();
        assertEquals("话剧", text(input));
        // The tag's search is asynchronous, so this waits for both the request and the first page
        // of 10.
        waitFor(() -> "话剧".equals(server.lastParams(SEARCH).get("liveName")) && results.getAdapter().getItemCount() == 10);

        // 16 plays: a page of 10, then the other 6; a pull starts again from page 1.
        scrollToEnd(results);
        waitFor(() -> results.getAdapter().getItemCount() == 16);
        // Reaching the end asked for page 2, which added the remaining 6.
        assertEquals("2", server.lastParams(SEARCH).get("page_index"));
        pull(search.findViewById(R.id.refreshLayout));
        waitFor(() -> "1".equals(server.lastParams(SEARCH).get("page_index")) && results.getAdapter().getItemCount() == 10);

        // 12 shows, then 20 plays: over two pages, one header of each kind.
        enter(search, "《");
        scrollToEnd(results);
        waitFor(() -> results.getAdapter().getItemCount() == 20);
        List<String> headers = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            View row = item(results, i);
            if (row.findViewById(R.id.ll_header).isShown()) {
                headers.add(i + text(row, R.id.tv_header));
            }
        }
        // A section that continues onto the next page gets no second header: headers only at rows
        // 0 and 12.
        assertEquals(Arrays.asList("0直播", "12剧目"), headers);

        // The input must be empty for the history panel and its remove-all button to show.
        input.setText("");
        search.findViewById(R.id.ll_remove_all).performClick();
        assertEquals("历史记录删除成功", ShadowToast.getTextOfLatestToast());
        // Clearing leaves an empty string under the key and no tags.
        assertEquals("", PrefsStore.getString("search_hostory"));
        assertEquals(0, tags.getChildCount());
    }

    /** The filter screen, opened from the video tab's 话剧 page by this header button, as the app opens it. */
    private static SearchVideoActivity filter(MainActivity main, int button) {
        View header = item(list(videoPage(main, 2)), 0);
        (button == R.id.ll_label ? ((ViewGroup) header.findViewById(button)).getChildAt(1) : header.findViewById(button)).performClick();
        SearchVideoActivity filter = next(main, SearchVideoActivity.class);
        settle(filter);
        return filter;
    }

    private static TabLayout tabs(SearchVideoActivity filter, int id) {
        // The tab rows sit in the list's first item, so they scroll with the list.
        return (TabLayout) item(list(filter.getWindow().getDecorView()), 0).findViewById(id);
    }

    /** Sort, type and subtype tabs refilter the list; the title follows them. */
    @Test
    public void filterBySortTypeAndSubtype() {
        MainActivity main = main();
        View drama = videoPage(main, 2);
        waitFor(() -> drama.findViewById(R.id.ll_label).isShown());
        SearchVideoActivity filter = filter(main, R.id.ll_label);
        RecyclerView videos = list(filter.getWindow().getDecorView());
        Map<String, String> sent = server.lastParams(VODS);
        // Type 2, subtype 22, 30 a page, sort 1, taken from the 话剧 page's label.
        assertEquals("2 22 30 1", sent.get("vodFirType") + " " + sent.get("vodSedType") + " " + sent.get("page_size") + " " + sent.get("sortType"));
        assertEquals("最新·话剧·先锋实验话剧", text(filter, R.id.tv_info));
        // The list has two extra rows besides the plays: the tab header at 0 and the footer at the
        // end.
        assertEquals(3 + 2, videos.getAdapter().getItemCount());
        assertEquals(2, tabs(filter, R.id.tab1).getSelectedTabPosition());
        assertEquals(2, tabs(filter, R.id.tab2).getSelectedTabPosition());

        // Tab 1 of the sort row is 最热.
        tabs(filter, R.id.tab).getTabAt(1).select();
        settle(filter);
        assertEquals("最热·话剧·先锋实验话剧", text(filter, R.id.tv_info));
        assertEquals("话剧《恋爱的犀牛》", text(item(videos, 1), R.id.tv_title));
        // Another type brings its own subtypes; a subtype with no plays shows the no-data view.
        tabs(filter, R.id.tab1).getTabAt(1).select();
        // A new type fetches its subtypes by its id, so this waits for both the tab count and the
        // list.
        waitFor(() -> tabs(filter, R.id.tab2).getTabCount() == 3 && videos.getAdapter().getItemCount() == 4 + 2);
        assertEquals("1", server.lastParams(A + "vodnav/vodNavInfoDetail.do").get("id"));
        assertEquals("最热·戏曲·全部", text(filter, R.id.tv_info));
        tabs(filter, R.id.tab2).getTabAt(1).select();
        waitFor(() -> "11".equals(server.lastParams(VODS).get("vodSedType")) && videos.getAdapter().getItemCount() == 2 + 2);
        assertEquals("最热·戏曲·京剧", text(filter, R.id.tv_info));
        assertEquals("1", server.lastParams(VODS).get("vodFirType"));
        tabs(filter, R.id.tab1).getTabAt(2).select();
        waitFor(() -> tabs(filter, R.id.tab2).getTabCount() == 6 && videos.getAdapter().getItemCount() == 16 + 2);
        tabs(filter, R.id.tab2).getTabAt(3).select();
        // A subtype with no plays shows the no-data view.
        waitFor(() -> "23".equals(server.lastParams(VODS).get("vodSedType")) && filter.findViewById(R.id.ll_no_data).isShown());
        assertEquals("最热·话剧·儿童剧", text(filter, R.id.tv_info));

        // Opened with neither type nor label: all plays, with no subtypes.
        SearchVideoActivity all = Robolectric.buildActivity(SearchVideoActivity.class).setup().get();
        settle(all);
        assertEquals("最新·全部·全部", text(all, R.id.tv_info));
        assertFalse(tabs(all, R.id.tab2).isShown());
        // With no type, the type parameter is left out entirely, not sent empty.
        assertFalse(server.lastParams(VODS).containsKey("vodFirType"));
    }

    /** Opened with no nav details; all plays, the end of the list, open one, back to the top. */
    @Test
    public void allPlaysPageOpenAndJumpToTop() {
        // The nav details request fails while the video page loads, so the filter opens without
        // them.
        MainActivity main = failing(A + "vodnav/vodNavInfoDetail.do", () -> {
            MainActivity m = main();
            videoPage(m, 2);
            waitForToast("网络异常");
            return m;
        });
        SearchVideoActivity filter = filter(main, R.id.tv_qb);
        final RecyclerView videos = list(filter.getWindow().getDecorView());
        // The failed fetch is stored as the string "null".
        assertEquals("null", PrefsStore.getString("vodNavInfoDetail"));
        assertEquals("最新·话剧·全部", text(filter, R.id.tv_info));
        assertEquals(16 + 2, videos.getAdapter().getItemCount());
        assertFalse(tabs(filter, R.id.tab2).isShown());
        tabs(filter, R.id.tab1).getTabAt(0).select();
        waitFor(() -> videos.getAdapter().getItemCount() == 20 + 2);
        assertEquals("最新·全部·全部", text(filter, R.id.tv_info));
        assertFalse(server.lastParams(VODS).containsKey("vodFirType"));
        assertFalse(tabs(filter, R.id.tab2).isShown());
        // The end of the list asks for page 2; an empty page ends the list.
        waitFor(() -> item(videos, 21).findViewById(R.id.ll_bottom).isShown());
        assertEquals("2", server.lastParams(VODS).get("page_index"));

        // Opening a play also records it in HISTORY_LIST_INFO.
        item(videos, 20).performClick();
        assertEquals("1", opened(filter, VideoTypeDetailsActivity.class).getStringExtra("id"));
        assertTrue(PrefsStore.getString("HISTORY_LIST_INFO").contains("京剧《锁麟囊》"));
        // Once scrolled past the tabs, the title bar shows; tapping it goes back to the top.
        item(videos, 0);
        videos.scrollBy(0, 5000);
        assertTrue(filter.findViewById(R.id.ll_info).isShown());
        filter.findViewById(R.id.ll_info).performClick();
        // Two seconds let the scroll back to the top finish.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, ((LinearLayoutManager) videos.getLayoutManager()).findFirstVisibleItemPosition());
        // A new sort empties the list at once: a scroll before its answer binds no old row.
        tabs(filter, R.id.tab).getTabAt(1).select();
        videos.scrollBy(0, 5000);
        settle(filter);
        filter.findViewById(R.id.ll_search).performClick();
        opened(filter, SearchActivity.class);
    }
}
