/*
 * Tests the user's own lists (orders in three tabs, bookings, watch history and favourites) after
 * filling the server through direct API calls. Helpers share the work. list and row wait until the
 * RecyclerView holds a given row count and has laid out a position, and texts turns a row into its
 * visible texts joined by "|", so that one string can be checked. pull and fingers produce touch
 * events on the refresh layout, refreshThenScroll starts a refresh and scrolls before its reply,
 * and failedPageIsAskedAgain makes one page request fail and checks that the next scroll asks for
 * it again. tapSheet confirms or cancels the delete sheets, and opens checks the activity a tap
 * started along with its extras.
 */
package com.galdeza.theater;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galdeza.theater.activity.MyAppointmentActivity;
import com.galdeza.theater.activity.MyCollectActivity;
import com.galdeza.theater.activity.MyHistoryActivity;
import com.galdeza.theater.activity.OrderListActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.view.refresh.RefreshLayout;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Orders, bookings, watch history and favourites, each filled by the test's own calls on the server. */
public class MyListsTest extends AppTest {
    /**
     * A is the live API prefix; PAY is the prefix of the pay routes, with their own base.
     */
    static final String A = "/20/api/mwlive/", PAY = "/mwh5/api/mwh5/pay/";

    /** Orders through the pay routes, each marked paid by the test as the billing side would. */
    private static void paid(String path, String... params) {
        // The pay call's reply holds data.orderNo; marking that order paid on the server is what
        // makes it appear in the order lists.
        server.markPaid(JsonParser.parseString(call(PAY + path, params)).getAsJsonObject()
                .getAsJsonObject("data").get("orderNo").getAsString());
    }

    /** The visible texts under a view, joined by "|". */
    static String texts(View v) {
        // Hidden views add nothing, so only what the user sees is joined.
        if (!v.isShown()) {
            return "";
        }
        if (v instanceof TextView) {
            // Each text ends with "|", so the empty view reads "暂无订单|去看看|".
            return ((TextView) v).getText() + "|";
        }
        StringBuilder s = new StringBuilder();
        // A view that is neither a TextView nor a ViewGroup gives an empty string, because the
        // loop condition fails at once.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return s.toString();
    }

    /** The list under root once it holds count rows and is laid out. */
    static RecyclerView list(View root, int count) {
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.rv);
        waitFor(() -> {
            // Each check first runs 20 ms of the main looper so that posted adapter updates and
            // layout passes happen. A list counts as ready only with an adapter, the exact count
            // and no layout still pending.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            return rv.getAdapter() != null && rv.getAdapter().getItemCount() == count && !rv.isLayoutRequested();
        });
        return rv;
    }

    /** Row i once the list has laid it out again. */
    static View row(RecyclerView rv, int i) {
        waitFor(() -> {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            // Null until that position is bound and laid out, which can come after a change of
            // data.
            return rv.findViewHolderForAdapterPosition(i) != null;
        });
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A user's pull on the list far enough to refresh it. */
    static void pull(View root) {
        View v = root.findViewById(R.id.refreshLayout);
        long t = SystemClock.uptimeMillis();
        // From y 0 to 1200 in steps of 100: one DOWN at 0 and twelve MOVEs, then an UP at 1200.
        // The looper then runs for a second so that the refresh can start and its reply be
        // handled.
        for (int y = 0; y <= 1200; y += 100) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 1200, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** The list's refresh as a finished pull starts it, then a scroll before its reply: no old row is bound. */
    static void refreshThenScroll(View root) throws Exception {
        // The listener is a private field, read by reflection and called directly, so the refresh
        // starts at once with no pull animation. The scroll of 10000 px then happens while its
        // reply is still pending.
        Field listener = RefreshLayout.class.getDeclaredField("refreshListener");
        listener.setAccessible(true);
        ((RefreshLayout.OnRefreshListener) listener.get(root.findViewById(R.id.refreshLayout))).onRefresh();
        ((RecyclerView) root.findViewById(R.id.rv)).scrollBy(0, 10000);
    }

    /** A next page that fails leaves the rows shown; the next scroll asks for that page again and adds it. */
    static void failedPageIsAskedAgain(View root, String path, String pageParam, String page, int rows, int after) {
        // rows is the count before the failed page and after the count once the page is loaded. In
        // the orders tab this is 11 (ten orders and the footer) and then 12.
        RecyclerView rv = list(root, rows);
        BrowseBase.failing(path, () -> {
            // Scrolling to the end asks for the next page, which fails and shows 网络异常.
            rv.scrollBy(0, 10000);
            waitForToast("网络异常");
            return null;
        });
        ShadowToast.reset();
        assertTrue(shown(rv));
        list(root, rows);
        // Scrolling up a little and back down to the end is what triggers the next-page request
        // again.
        rv.scrollBy(0, -100);
        rv.scrollBy(0, 10000);
        list(root, after);
        assertEquals(page, server.lastParams(path).get(pageParam));
    }

    /** Taps the item of the latest dialog (a DialogBuilder sheet) showing the text. */
    static void tapSheet(String text) {
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
    }

    /**
     * Depth-first: the first TextView whose text equals text exactly is clicked, and its click
     * result ends the search.
     */
    private static boolean tap(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (tap(((ViewGroup) v).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static void opens(Activity from, Class<?> type, String... extras) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // extras are key and value pairs, so their count must be even; each key's string extra
        // must equal the value after it.
        for (int i = 0; i < extras.length; i += 2) {
            assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
        }
    }

    /**
     * Asks the server directly, bypassing the screen, and returns the raw JSON reply.
     */
    private static String watchIds(String user) {
        return call(A + "userwatch/get_watch_his.do", "user_id", user);
    }

    /** Show, gift and membership orders in three tabs; paging adds the next page; refresh; the empty tab. */
    @Test
    public void ordersInThreeTabs() throws Exception {
        String user = logIn("13700110101");
        // Eleven paid show orders: a first page of ten and a second page of one.
        for (int i = 0; i < 11; i++) {
            paid("payView.do", "userId", user, "live_id", "3");
        }
        paid("payGift.do", "userId", user, "giftID", "2", "receiveLiveID", "3");
        paid("payGift.do", "userId", user, "giftID", "3", "receiveLiveID", "4");
        OrderListActivity orders = Robolectric.buildActivity(OrderListActivity.class).setup().get();
        ViewPager pager = (ViewPager) orders.findViewById(R.id.vp);
        // The pager's fragments in order are shows, gifts and membership, and each tab's view is
        // kept to look up its list.
        View shows = orders.getSupportFragmentManager().getFragments().get(0).getView();
        View gifts = orders.getSupportFragmentManager().getFragments().get(1).getView();
        View vip = orders.getSupportFragmentManager().getFragments().get(2).getView();

        // a page of 10 orders and the footer
        RecyclerView rv = list(shows, 11);
        String first = texts(row(rv, 0));
        assertTrue(first, first.startsWith("越剧《梁山伯与祝英台》|支付时间：") && first.endsWith("|微信支付|¥ 30.00|支付成功|"));
        assertEquals("1", server.lastParams(A + "user/user_live_order.do").get("page_index"));
        assertEquals("10", server.lastParams(A + "user/user_live_order.do").get("page_size"));
        refreshThenScroll(shows);
        // After the second page there are 12 rows: eleven orders and the footer.
        failedPageIsAskedAgain(shows, A + "user/user_live_order.do", "page_index", "2", 11, 12);
        assertTrue(shown(rv));

        // The right tab switches the pager to page 1 and moves the underline to it.
        orders.findViewById(R.id.rl_main_right).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shown(orders.findViewById(R.id.line_main_right)));
        assertFalse(shown(orders.findViewById(R.id.line_main_left)));
        // the gift tab has the order layout, not the home's with its search icon
        assertNull(gifts.findViewById(R.id.iv_search));
        // Two gift orders give three rows; the third order, paid below, gives four after the pull.
        RecyclerView giftList = list(gifts, 3);
        String both = texts(giftList);
        assertTrue(both, both.contains("花篮|") && both.contains("掌声|") && both.contains("|微信支付|¥ 10.00|"));
        paid("payGift.do", "userId", user, "giftID", "2", "receiveLiveID", "4");
        pull(gifts);
        list(gifts, 4);
        // A pull reloads from page 1.
        assertEquals("1", server.lastParams(A + "user/user_gift_order.do").get("page_index"));

        pager.setCurrentItem(2);
        assertTrue(shown(orders.findViewById(R.id.line_main_vip)));
        // The membership tab has no orders, so only the empty view shows, and its close button
        // finishes the activity.
        waitFor(() -> shown(vip.findViewById(R.id.ll_no_data)));
        assertEquals("暂无订单|去看看|", texts(vip.findViewById(R.id.ll_no_data)));
        assertEquals(user, server.lastParams(A + "member/user_member_order.do").get("user_id"));
        vip.findViewById(R.id.tv_close).performClick();
        assertTrue(orders.isFinishing());
    }

    /** The user's bookings, newest first, refresh, a tap opens the show; none gives the empty view. */
    @Test
    public void bookings() throws Exception {
        // Built before any login, so there is no user and the empty view shows.
        MyAppointmentActivity none = Robolectric.buildActivity(MyAppointmentActivity.class).setup().get();
        waitFor(() -> shown(none.findViewById(R.id.ll_no_data)));
        assertEquals("暂无预约记录|", texts(none.findViewById(R.id.ll_no_data)));

        String user = logIn("13700110102");
        for (String live : new String[]{"1", "5"}) {
            call(A + "live/live_make.do", "user_id", user, "live_id", live);
        }
        MyAppointmentActivity booked = Robolectric.buildActivity(MyAppointmentActivity.class).setup().get();
        RecyclerView rv = list(booked.getWindow().getDecorView(), 2);
        assertEquals(user, server.lastParams(A + "live/get_live_make.do").get("user_id"));
        assertEquals("10", server.lastParams(A + "live/get_live_make.do").get("page_size"));
        // Newest first: live 5, booked last, is row 0. Once live 4 is booked it takes row 0 and
        // live 5 moves to row 1, which is the row tapped below.
        String last = texts(row(rv, 0));
        assertTrue(last, last.startsWith("豫剧《花木兰》|开始时间：") && last.endsWith("|890观看|"));
        call(A + "live/live_make.do", "user_id", user, "live_id", "4");
        pull(booked.getWindow().getDecorView());
        list(booked.getWindow().getDecorView(), 3);
        assertTrue(texts(row(rv, 0)).startsWith("黄梅戏《天仙配》|"));
        row(rv, 1).findViewById(R.id.ll_all).performClick();
        // A booking opens the show details with isrecord set to "1".
        opens(booked, VideoDetailsActivity.class, "id", "5", "isrecord", "1");

        // 12 bookings: a refresh, then a failed second page asked for again.
        for (String live : new String[]{"2", "3", "6", "7", "8", "9", "10", "11", "12"}) {
            call(A + "live/live_make.do", "user_id", user, "live_id", live);
        }
        // Twelve bookings: a first page of ten rows, and the failed second page brings the count
        // to 12.
        View all = Robolectric.buildActivity(MyAppointmentActivity.class).setup().get().getWindow().getDecorView();
        list(all, 10);
        refreshThenScroll(all);
        failedPageIsAskedAgain(all, A + "live/get_live_make.do", "page_index", "2", 10, 12);

        // A second finger that comes down during a pull takes the drag over.
        View layout = all.findViewById(R.id.refreshLayout);
        ((RecyclerView) all.findViewById(R.id.rv)).scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        long t = SystemClock.uptimeMillis();
        // First finger: DOWN at y 0, then MOVEs to 20, 40 and 60.
        for (int y = 0; y <= 60; y += 20) {
            layout.dispatchTouchEvent(fingers(t, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, y));
        }
        // POINTER_DOWN for pointer index 1, with the index shifted into the action, while both
        // fingers are at 60.
        layout.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 60));
        int before = layout.getScrollY();
        // Only the second finger moves, to 400. The layout's scroll falls, meaning it followed
        // that finger further down.
        layout.dispatchTouchEvent(fingers(t, MotionEvent.ACTION_MOVE, 60, 400));
        assertTrue(layout.getScrollY() < before);
    }

    /** A touch event of fingers 0, 1... at x 100 and these heights. */
    private static MotionEvent fingers(long time, int action, int... ys) {
        // One pointer per height. Ids run 0, 1, and so on; x is always 100.
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[ys.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[ys.length];
        for (int i = 0; i < ys.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = 100;
            at[i].y = ys[i];
        }
        // The arguments after the coordinates are meta state 0, button state 0, x and y precision
        // 1, device id 0, edge flags 0, source 0 and flags 0.
        return MotionEvent.obtain(time, time, action, ys.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** The watch history, a tap opens the video, its pages end; deleting with nothing chosen, cancelling, confirming. */
    @Test
    public void historyAndDelete() throws Exception {
        String user = logIn("13700110103");
        for (String vod : new String[]{"1", "2", "3"}) {
            // Three records of 125.5 seconds each, which the rows show as 02分05秒 with the half
            // second dropped.
            call(A + "userwatch/create_watch_his.do", "user_id", user, "vod_id", vod, "watchs", "125.5");
        }
        MyHistoryActivity history = Robolectric.buildActivity(MyHistoryActivity.class).setup().get();
        View root = history.getWindow().getDecorView();
        RecyclerView rv = list(root, 3);
        // Newest first: vod 3 is row 0, and tapping it below opens id 3.
        assertEquals("02:00:00|越剧《红楼梦》|已观看02分05秒|", texts(row(rv, 0)));
        assertEquals("01:30:00|京剧《锁麟囊》|已观看02分05秒|", texts(row(rv, 2)));
        assertEquals("10", server.lastParams(A + "userwatch/get_watch_his.do").get("page_size"));
        row(rv, 0).findViewById(R.id.ll_all).performClick();
        opens(history, VideoTypeDetailsActivity.class, "id", "3");

        // Edit mode: the button turns to 取消, and tapping a row now toggles its choice instead of
        // opening it.
        history.findViewById(R.id.tv_delete).performClick();
        assertEquals("取消", text(history, R.id.tv_delete));
        history.findViewById(R.id.tv_delete_choose).performClick();
        assertEquals("请至少选择一项删除", ShadowToast.getTextOfLatestToast());
        // The bottom choose icon selects all three; a second tap clears all, and then one row is
        // chosen by tapping it.
        history.findViewById(R.id.ll_bottom).findViewById(R.id.iv_choose).performClick();
        assertEquals("删除历史记录(3)", text(history, R.id.tv_delete_choose));
        history.findViewById(R.id.ll_bottom).findViewById(R.id.iv_choose).performClick();
        assertEquals("删除历史记录(0)", text(history, R.id.tv_delete_choose));
        row(rv, 1).findViewById(R.id.ll_all).performClick();
        assertEquals("删除历史记录(1)", text(history, R.id.tv_delete_choose));
        history.findViewById(R.id.tv_delete_choose).performClick();
        // Cancelling the sheet and leaving edit mode sends no delete.
        tapSheet("取消");
        history.findViewById(R.id.tv_delete).performClick();
        // cancelled: the rows stay and nothing reached the server
        list(root, 3);
        assertNull(server.lastParams(A + "userwatch/delete_watch_his.do"));

        // Id of the second record in the server's data.data array, which is the row chosen next.
        String middle = JsonParser.parseString(watchIds(user)).getAsJsonObject().getAsJsonObject("data")
                .getAsJsonArray("data").get(1).getAsJsonObject().get("id").getAsString();
        history.findViewById(R.id.tv_delete).performClick();
        row(rv, 1).findViewById(R.id.ll_all).performClick();
        history.findViewById(R.id.tv_delete_choose).performClick();
        tapSheet("确认删除?");
        list(root, 2);
        assertEquals("编辑", text(history, R.id.tv_delete));
        waitFor(() -> server.lastParams(A + "userwatch/delete_watch_his.do") != null);
        // The ids are joined with a trailing comma, so one id gives "id,".
        assertEquals(middle + ",", server.lastParams(A + "userwatch/delete_watch_his.do").get("ids"));
        waitForToast("删除成功");
        assertFalse(watchIds(user).contains("京剧《空城计》"));
        // The row that was below the deleted one now sits at position 1.
        assertEquals("京剧《锁麟囊》|", texts(row(rv, 1).findViewById(R.id.tv_title)));

        // 12 records: page 2 brings the last 2, and no page is asked for after it.
        for (int vod = 21; vod <= 30; vod++) {
            call(A + "userwatch/create_watch_his.do", "user_id", user, "vod_id", String.valueOf(vod), "watchs", "60");
        }
        View again = Robolectric.buildActivity(MyHistoryActivity.class).setup().get().getWindow().getDecorView();
        RecyclerView pages = list(again, 10);
        refreshThenScroll(again);
        failedPageIsAskedAgain(again, A + "userwatch/get_watch_his.do", "page_index", "2", 10, 12);
        // After page 2 a further scroll to the end asks for nothing more, so the last page index
        // stays 2.
        pages.scrollBy(0, 10000);
        drainRequests();
        assertEquals("2", server.lastParams(A + "userwatch/get_watch_his.do").get("page_index"));
    }

    /** Favourites, reloaded on resume, a tap opens the video; removing with nothing chosen, then confirmed. */
    @Test
    public void favouritesAndRemove() throws Exception {
        String user = logIn("13700110104");
        for (String vod : new String[]{"1", "2", "4"}) {
            // The favourites use their own routes with uid and vid, and the list pages by page and
            // rows.
            call("/favorites/create", "uid", user, "vid", vod);
        }
        ActivityController<MyCollectActivity> controller = Robolectric.buildActivity(MyCollectActivity.class).setup();
        MyCollectActivity collect = controller.get();
        View root = collect.getWindow().getDecorView();
        RecyclerView rv = list(root, 3);
        assertTrue(texts(row(rv, 0)).startsWith("01:00:00|越剧《西厢记》|"));
        // a short page does not end the list: the empty next page does
        waitFor(() -> "2".equals(server.lastParams("/favorites/list").get("page")));
        assertEquals("10", server.lastParams("/favorites/list").get("rows"));
        list(root, 3);
        // Newest first: vod 1, added first, is row 2.
        row(rv, 2).findViewById(R.id.ll_all).performClick();
        opens(collect, VideoTypeDetailsActivity.class, "id", "1");

        collect.findViewById(R.id.tv_delete).performClick();
        collect.findViewById(R.id.tv_delete_choose).performClick();
        assertEquals("请至少选择一项取消收藏", ShadowToast.getTextOfLatestToast());
        // Select all, then tapping row 0 unchooses it, so two favourites are removed and row 0,
        // 越剧《西厢记》, stays.
        collect.findViewById(R.id.ll_bottom).findViewById(R.id.iv_choose).performClick();
        row(rv, 0).findViewById(R.id.ll_all).performClick();
        assertEquals("取消收藏(2)", text(collect, R.id.tv_delete_choose));
        collect.findViewById(R.id.tv_delete_choose).performClick();
        tapSheet("确认取消收藏?");
        // The success toast is already there as the sheet closes, and the list then drops to one
        // row.
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        list(root, 1);
        waitFor(() -> !call("/favorites/list", "uid", user).contains("京剧"));
        assertTrue(call("/favorites/list", "uid", user).contains("越剧《西厢记》"));

        call("/favorites/create", "uid", user, "vid", "3");
        // Pausing and resuming reloads the list, which picks up the favourite the server now
        // holds.
        controller.pause().resume();
        list(root, 2);
        assertTrue(texts(row(rv, 0)).startsWith("02:00:00|越剧《红楼梦》|"));
        collect.findViewById(R.id.tv_delete).performClick();
        collect.findViewById(R.id.ll_bottom).findViewById(R.id.iv_choose).performClick();
        collect.findViewById(R.id.tv_delete_choose).performClick();
        tapSheet("确认取消收藏?");
        // Removing the last two leaves the empty view.
        assertEquals("暂无收藏记录|", texts(collect.findViewById(R.id.ll_no_data)));

        // 12 favourites: back on the screen and a refresh, each with a scroll before the reply; a failed page.
        for (int vod = 21; vod <= 32; vod++) {
            call("/favorites/create", "uid", user, "vid", String.valueOf(vod));
        }
        // Twelve favourites. The first resume shows a page of ten; the second resume is followed
        // by a scroll before its reply, and the list still shows ten rows.
        controller.pause().resume();
        list(root, 10);
        controller.pause().resume();
        rv.scrollBy(0, 10000);
        list(root, 10);
        refreshThenScroll(root);
        failedPageIsAskedAgain(root, "/favorites/list", "page", "2", 10, 12);
        // A removal the server fails is shown, and the list is loaded again with the row.
        drainRequests();
        rv.scrollToPosition(0);
        String kept = texts(row(rv, 0).findViewById(R.id.tv_title));
        collect.findViewById(R.id.tv_delete).performClick();
        row(rv, 0).findViewById(R.id.ll_all).performClick();
        collect.findViewById(R.id.tv_delete_choose).performClick();
        // The server fails the removal, so 取消收藏失败 shows and the list reloads. Row 0 again shows
        // the title it had before.
        BrowseBase.failing("/favorites/destroy", () -> {
            tapSheet("确认取消收藏?");
            waitForToast("取消收藏失败");
            return null;
        });
        waitFor(() -> {
            View title = row(rv, 0).findViewById(R.id.tv_title);
            return title != null && kept.equals(texts(title));
        });
    }
}
