package com.galdeza.theater;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.MyAppointmentActivity;
import com.galdeza.theater.activity.SearchActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home tab (MainRightFragment) and its search entry. */
public class HomeTest extends BrowseBase {

    private static final String HOT = A + "live/get_hot_live_list.do", NEW = A + "live/get_live_list.do";

    private static RecyclerView home(MainActivity main, int rows) {
        final RecyclerView list = list(page(main, 0));
        // The adapter holds the shows plus one header at position 0 and one footer at the end, so
        // ten shows mean 12 items.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows + 2);
        return list;
    }

    private static View header(RecyclerView list) {
        // findViewByPosition returns null when position 0 is not laid out, so callers use this
        // only while the top of the list is on screen.
        return list.getLayoutManager().findViewByPosition(0);
    }

    /** Logged in: list, banners, the appointment marquee with its countdown. */
    @Test
    public void loggedInHomeShowsListBannersAndAppointments() {
        // Robolectric would run the countdown's 16-hour animator through at once; animations off.
        ValueAnimator.setDurationScale(0);
        // The bookings are made before MainActivity is built, so the first home load already sees
        // all three.
        String user = logIn("13700071001");
        for (String live : new String[]{"1", "2", "5"}) {
            call(A + "live/live_make.do", "user_id", user, "live_id", live, "mobile", "13700071001");
        }
        MainActivity main = main();
        RecyclerView list = home(main, 10);
        waitFor(() -> header(list).findViewById(R.id.ll_appoint).isShown());
        // The first page of the hot list asks for 10 rows at index 1, so page numbers start at 1.
        assertEquals("10", server.lastParams(HOT).get("page_size"));
        assertEquals("1", server.lastParams(HOT).get("page_index"));
        Map<String, String> banners = server.lastParams("/20/service/iBacManage.action");
        assertEquals(Arrays.asList("1", "1", "8", "9024"), Arrays.asList(banners.get("appID"),
                banners.get("pageNo"), banners.get("pageSize"), banners.get("bizCode")));
        Map<String, String> appoints = server.lastParams(A + "live/get_live_make.do");
        // The three values are joined into one string so that a failure shows all of them at once.
        assertEquals(user + " 1 5", appoints.get("user_id") + " " + appoints.get("page_index") + " " + appoints.get("page_size"));

        // Three booked, the ended one (status 5) left out of the marquee but counted.
        View header = header(list);
        // The count still includes the ended show: 3 booked, though the marquee shows only 2.
        assertEquals("3场", text(main, R.id.tv_appoint_count));
        ViewGroup marquee = (ViewGroup) header.findViewById(R.id.marquee_viewFlipper);
        assertEquals(2, marquee.getChildCount());
        assertEquals("京剧《霸王别姬》 云剧场", text(marquee.getChildAt(0), R.id.tv_title) + " " + text(marquee.getChildAt(0), R.id.tv_state));
        assertEquals("昆曲《牡丹亭》全本", text(marquee.getChildAt(1), R.id.tv_title));
        // The upcoming show (a day away) counts down in hours, minutes and seconds.
        View upcoming = marquee.getChildAt(1);
        // The hour reads 23 because less than a day is left by the time it is drawn. Minutes and
        // seconds depend on elapsed wall time, so only their range is checked.
        assertEquals("23", text(upcoming, R.id.shi));
        assertTrue((text(upcoming, R.id.fen) + text(upcoming, R.id.miao)).matches("[0-5][0-9][0-5][0-9]"));

        // A banner of type 0 opens its show, one of type 1 its page; rows open their show.
        ViewPager banner = (ViewPager) header.findViewById(R.id.vp_ad);
        assertEquals(2, ((ViewGroup) header.findViewById(R.id.ll_point)).getChildCount());
        // The test relies on item 100 showing the type-0 banner and item 101 the type-1 banner.
        // Two dots means two banners: 100 is even and 101 is odd.
        banner.setCurrentItem(100, false);
        shownBanner(banner).performClick();
        assertEquals("2", opened(main, VideoDetailsActivity.class).getStringExtra("id"));
        banner.setCurrentItem(101, false);
        // The main looper is idled so the pager lays out the new page before the shown banner is
        // looked up.
        ShadowLooper.idleMainLooper();
        shownBanner(banner).performClick();
        assertEquals(server.baseUrl() + "/page/season", opened(main, WebViewActivity.class).getStringExtra("url"));
        upcoming.performClick();
        Intent show = opened(main, VideoDetailsActivity.class);
        assertEquals("1 0", show.getStringExtra("id") + " " + show.getStringExtra("isrecord"));
        header.findViewById(R.id.rl_appoint_header).performClick();
        opened(main, MyAppointmentActivity.class);
        // A booking made on a show's page brings it into the marquee.
        Intent book = new Intent(main, VideoDetailsActivity.class).putExtra("id", "7").putExtra("isrecord", "0");
        VideoDetailsActivity details = Robolectric.buildActivity(VideoDetailsActivity.class, book).setup().get();
        waitFor(() -> "预约提醒".equals(text(details, R.id.tv_appoint)));
        details.findViewById(R.id.tv_appoint).performClick();
        // The count goes from 3 to 4 with no pull, and the newly booked show 7 comes first in the
        // marquee.
        waitFor(() -> "4场".equals(text(header(list), R.id.tv_appoint_count)));
        assertEquals("黄梅戏《女驸马》", text(((ViewGroup) header(list).findViewById(R.id.marquee_viewFlipper)).getChildAt(0), R.id.tv_title));
        // Bookings the server no longer has leave the marquee on the next pull.
        replying(A + "live/get_live_make.do", "{\"code\":\"200\",\"data\":{\"data_list\":[],\"page\":{\"total\":0}}}", () -> {
            pull(page(main, 0).findViewById(R.id.refreshLayout));
            waitFor(() -> !header(list).findViewById(R.id.ll_appoint).isShown());
            return null;
        });
        page(main, 0).findViewById(R.id.iv_search).performClick();
        opened(main, SearchActivity.class);
    }

    /** Logged out: no marquee; pages, end marker, refresh, the other source. */
    @Test
    public void loggedOutHomePagesRefreshesAndSwitchesSource() {
        MainActivity main = main();
        RecyclerView list = home(main, 10);
        View header = header(list);
        assertFalse(header.findViewById(R.id.ll_appoint).isShown());
        header.findViewById(R.id.rl_appoint_header).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // However often the header was bound, the banner moves one page 2 s on.
        ViewPager banner = (ViewPager) header.findViewById(R.id.vp_ad);
        int first = banner.getCurrentItem();
        // Exactly 2 s of clock: a second timer started by a rebind would move the banner two
        // pages.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(first + 1, banner.getCurrentItem());

        // The end of the list brings page 2 (the 11th and 12th shows), then the end marker.
        scrollToEnd(list);
        assertEquals("2", server.lastParams(HOT).get("page_index"));
        // Page 2 adds two shows, so 12 rows plus header and footer make 14 items. The last index,
        // 13, is the end marker.
        assertEquals(14, list.getAdapter().getItemCount());
        assertTrue(item(list, 13).findViewById(R.id.ll_bottom).isShown());
        pull(page(main, 0).findViewById(R.id.refreshLayout));
        // After a refresh the list is back to page 1: 10 rows plus 2 make 12.
        waitFor(() -> "1".equals(server.lastParams(HOT).get("page_index")) && list.getAdapter().getItemCount() == 12);

        // 最新 lists the shows by start time, newest first (a scroll before the reply binds no old row); 推荐 goes back.
        header(list).findViewById(R.id.rl_main_right).performClick();
        list.scrollBy(0, 10000);
        waitFor(() -> server.lastParams(NEW) != null && list.getAdapter().getItemCount() == 12);
        assertTrue(header(list).findViewById(R.id.rl_main_left1).isShown());
        // Newest first: position 1 holds the latest show, id 12, as the click below confirms.
        assertEquals(Arrays.asList("川剧《白蛇传》"), texts(list.getLayoutManager().findViewByPosition(1), R.id.tv_title));
        // A row opens its show with its id and replay flag.
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent show = opened(main, VideoDetailsActivity.class);
        assertEquals("12 0", show.getStringExtra("id") + " " + show.getStringExtra("isrecord"));
        // Cleared so the wait below needs a new page-1 request, not the one left over from the
        // earlier refresh.
        server.lastParams(HOT).clear();
        header(list).findViewById(R.id.rl_main_left1).performClick();
        waitFor(() -> "1".equals(server.lastParams(HOT).get("page_index")) && list.getAdapter().getItemCount() == 12);

        // A failed second page is asked for again by the next scroll; a failed refresh shows 网络异常.
        MyListsTest.failedPageIsAskedAgain(page(main, 0), HOT, "page_index", "2", 12, 14);
        failing(HOT, () -> {
            pull(page(main, 0).findViewById(R.id.refreshLayout));
            waitForToast("网络异常");
            return null;
        });
    }

    /** The layout chooser redraws the rows as big pictures and back, and changes its icon. */
    @Test
    public void layoutChooserSwitchesRowStyle() {
        MainActivity main = main();
        RecyclerView list = home(main, 10);
        ImageView chooser = (ImageView) header(list).findViewById(R.id.tv_choose);
        chooser.performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ViewGroup options = (ViewGroup) popup.getContentView();
        assertEquals("普通列表 大图列表", text(options.getChildAt(0)) + " " + text(options.getChildAt(1)));
        options.getChildAt(1).performClick();
        // The main looper is idled so the popup's dismissal and the row rebind both run.
        ShadowLooper.idleMainLooper();
        assertFalse(popup.isShowing());
        View row = list.getLayoutManager().findViewByPosition(1);
        assertTrue(row.findViewById(R.id.ll_small).isShown());
        assertFalse(row.findViewById(R.id.ll_big).isShown());
        assertEquals(R.drawable.choose_tab, shadowOf(chooser.getDrawable()).getCreatedFromResId());

        // The option views kept from the first popup are clicked again, so the chooser must show
        // the same content view a second time.
        chooser.performClick();
        options.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        // Fetched again, so the check reads whatever view now sits at position 1.
        row = list.getLayoutManager().findViewByPosition(1);
        assertTrue(row.findViewById(R.id.ll_big).isShown());
        assertEquals(R.drawable.biglist_home, shadowOf(chooser.getDrawable()).getCreatedFromResId());
    }
}
