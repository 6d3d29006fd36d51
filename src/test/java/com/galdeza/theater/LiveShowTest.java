/*
 * Robolectric tests that drive VideoDetailsActivity through loading and retry, access by login,
 * booking and ticket, paying through the H5 page, live chat and likes, gifts with the rank list,
 * and sharing. Each test optionally logs in, opens the screen with open(), which stubs Wi-Fi and
 * the media sources, and then polls with until(). Because pauseFrames stops the Choreographer,
 * until() moves the clock 16 ms per poll, so countdowns and running times advance only while a
 * test waits. The field screen holds the single open activity: open() and close() destroy it, and
 * homeRow keeps the home activity in home for later checks. Paid states come from order() plus
 * server.markPaid, or from payPage followed by backFromWeChat, which resumes the screen so it
 * queries the pay result.
 */
package com.galdeza.theater;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.galdeza.theater.activity.LoginActivity;
import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.control.ControlPanel;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ShareDialog;
import com.galdeza.theater.util.UserSession;
import com.google.gson.JsonParser;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.salient.artplayer.MediaPlayerManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The live show screen, opened as a home row opens it (extras id and isrecord). */
public class LiveShowTest extends AppTest {

    /**
     * Path prefixes for the recorded requests; sent() and order() append endpoint names to them,
     * e.g. LIVE + "live_make.do".
     */
    private static final String LIVE = "/20/api/mwlive/live/", PAY = "/mwh5/api/mwh5/pay/";
    /**
     * At most one screen is alive at a time: open() destroys the previous one before building, and
     * a test that destroys it itself sets it to null so close() skips it.
     */
    private ActivityController<VideoDetailsActivity> screen;
    /**
     * Set by homeRow; memberBooksMemberFreeShow reads this activity's booking count after the
     * details screen has booked.
     */
    private MainActivity home;

    /** The countdowns are hours-long animators: frames run only as a test moves the clock (until). */
    @Before
    public void pauseFrames() {
        // While paused, frames are delivered only as the looper clock moves, so a countdown
        // animator lasting hours cannot run to its end at once.
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Runs after every test, passed or failed; the player manager is reached through instance()
     * rather than through the activity, so it is released here as well as the screen.
     */
    @After
    public void close() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        MediaPlayerManager.instance().releasePlayerAndView(CommonUtils.getContext());
        ShadowChoreographer.setPaused(false);
    }

    /** The intent a home row sends, after the home list loaded (the start of these jobs). */
    private Intent homeRow(String name) {
        // Stored before MainActivity is built, so the activity already finds the value when it
        // starts.
        PrefsStore.putString("splash_init_frist", "1");
        // Assigns both the field and a local, because the lambdas below need an effectively final
        // variable.
        MainActivity main = home = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> main.findViewById(R.id.rv) != null);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.rv);
        // Waits for more than two items; the loop below starts at position 1, so position 0 is
        // never read as a row.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 2);
        // No upper bound: the walk continues until a title matches, and past the last row
        // findViewHolderForAdapterPosition returns null, so the next line throws and the test
        // fails.
        for (int i = 1; ; i++) {
            list.scrollToPosition(i);
            // One 16 ms frame lets the scrolled-to row be laid out so it has a view holder.
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (name.equals(((TextView) row.findViewById(R.id.tv_title)).getText().toString())) {
                // The click goes to ll_all inside the row, and the returned intent is the one
                // MainActivity started, carrying id and isrecord as a real tap would.
                row.findViewById(R.id.ll_all).performClick();
                return shadowOf(main).getNextStartedActivity();
            }
        }
    }

    private VideoDetailsActivity open(Intent row) {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        // Written as true before each build, so every opened screen starts with the same stored
        // value.
        PrefsStore.putBoolean("SW_STATE", true);
        ConnectivityManager cm = (ConnectivityManager) CommonUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The screen sees a connected Wi-Fi network, the same on every open.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        String id = row.getStringExtra("id");
        // Registers the live stream, the replay and the trailer for this id, each 60000 ms long
        // with no preparation delay; for id "2" the live source is baseUrl + "/media/live2.m3u8",
        // which watchingAndChattingLive expects to be playing.
        for (String url : new String[]{".m3u8", "_replay.m3u8", "_trailer.mp4"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/live" + id + url),
                    new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        // setup() takes the activity through create, start, resume and making it visible.
        screen = Robolectric.buildActivity(VideoDetailsActivity.class, row).setup();
        VideoDetailsActivity a = screen.get();
        // Returns on either outcome: controlPanel set after a good load, or ll_no_net shown after
        // a failed one, which the retry test relies on.
        until(() -> a.controlPanel != null || shown(a.findViewById(R.id.ll_no_net)));
        // About three more frames so work posted by the load settles before the caller asserts.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        return a;
    }

    /**
     * Builds the intent directly with the same two extras a home row sends, without loading the
     * home list.
     */
    private VideoDetailsActivity open(String id, String isrecord) {
        return open(new Intent(CommonUtils.getContext(), VideoDetailsActivity.class).putExtra("id", id).putExtra("isrecord", isrecord));
    }

    /** waitFor, moving the clock a frame at a time so views lay out and animators tick. */
    private static void until(Callable<Boolean> condition) {
        // The clock advances 16 ms before every check, so waiting also ticks animators and lays
        // out views; the condition alone never moves time.
        waitFor(() -> {
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /**
     * Gives null rather than throwing when the path was never requested, so conditions like
     * uid.equals(sent(...)) stay false until the request arrives.
     */
    private static String sent(String path, String key) {
        return server.lastParams(path) == null ? null : server.lastParams(path).get(key);
    }

    /**
     * Matches on the quoted "user_id":"<uid>" pair, in send order: the chat test reads index 0 as
     * the join, 1 as the message and 2 as the like.
     */
    private static List<String> framesOf(String uid) {
        return server.chatFrames().stream().filter(f -> f.contains("\"user_id\":\"" + uid + "\"")).collect(Collectors.toList());
    }

    /**
     * Creates an order by calling the pay endpoint itself, not through the screen, and returns
     * data.orderNo from the JSON reply, ready for server.markPaid.
     */
    private static String order(String path, String... params) {
        return JsonParser.parseString(call(PAY + path, params)).getAsJsonObject().getAsJsonObject("data").get("orderNo").getAsString();
    }

    /**
     * A child with no tv view is written as "[图]", so one text block then one image reads
     * "汤显祖名作，青春版全本演出。[图]".
     */
    private static String intro(VideoDetailsActivity a) {
        ViewGroup list = (ViewGroup) a.findViewById(R.id.ll_intro);
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.tv);
            texts.append(text == null ? "[图]" : ((TextView) text).getText());
        }
        return texts.toString();
    }

    /** Taps buy, waits for the H5 pay page, simulates it handing the order to WeChat; returns the order. */
    private String payPage(VideoDetailsActivity a, View buy) {
        WebView page = (WebView) a.findViewById(R.id.webView);
        // String.valueOf turns "no page loaded yet" into "null", so the comparison below works on
        // a first purchase too.
        String before = String.valueOf(shadowOf(page).getLastLoadedUrl());
        buy.performClick();
        // Waits for a different URL, not just any, because a second purchase in the same test
        // reuses this WebView.
        until(() -> shadowOf(page).getLastLoadedUrl() != null && !before.equals(shadowOf(page).getLastLoadedUrl()));
        String url = shadowOf(page).getLastLoadedUrl();
        assertTrue(url, url.startsWith(server.baseUrl() + "/pay/h5?order="));
        assertEquals("http://wap.pay-referer.example/", shadowOf(page).getLastAdditionalHttpHeaders().get("Referer"));
        // The order number is everything after the first '=': ".../pay/h5?order=ABC" gives "ABC".
        String orderNo = url.substring(url.indexOf('=') + 1);
        // Feeds the page's WeChat link to the screen's WebViewClient; the next line checks that it
        // started an activity with exactly that URI.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "weixin://wap/pay?order=" + orderNo);
        assertEquals("weixin://wap/pay?order=" + orderNo, shadowOf(a).getNextStartedActivity().getDataString());
        return orderNo;
    }

    private void backFromWeChat() {
        // Clears old toasts so a later wait for the result toast cannot match one from before this
        // return.
        ShadowToast.reset();
        // Pause then resume, as on coming back from WeChat; the tests then expect the result query
        // with this orderNum.
        screen.pause().resume();
    }

    /** Logged out: every show opens on its info page; a tap asks for login, then goes on. */
    @Test
    public void loggedOutSeesInfoPagesAndGoesOnAfterLogin() {
        // A failed load offers 重新加载; a good retry hides it while storage permission is still asked.
        VideoDetailsActivity a = BrowseBase.failing("/live/get", () -> open("1", "0"));
        assertEquals("网络异常", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.tv_refresh).performClick();
        VideoDetailsActivity retried = a;
        // Effectively final copy of a for the lambda.
        until(() -> retried.controlPanel != null);
        assertFalse(shown(a.findViewById(R.id.ll_no_net)));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));
        assertFalse(shown(a.findViewById(R.id.ll_zbj)));
        assertEquals("预约提醒", text(a, R.id.tv_appoint));
        assertEquals("昆曲《牡丹亭》全本", text(a, R.id.tv_name));
        assertEquals("汤显祖名作，青春版全本演出。[图]", intro(a));
        // The countdown to the start ticks.
        View state = a.findViewById(R.id.state1);
        assertTrue(shown(state.findViewById(R.id.rl_zhibo_no_start)));
        String left = ((TextView) state.findViewById(R.id.tv_state_time_fen)).getText() + ":" + ((TextView) state.findViewById(R.id.tv_state_time_miao)).getText();
        assertTrue(left, left.matches("\\d\\d:\\d\\d"));
        until(() -> !left.equals(((TextView) state.findViewById(R.id.tv_state_time_fen)).getText() + ":" + ((TextView) state.findViewById(R.id.tv_state_time_miao)).getText()));
        a.findViewById(R.id.tv_appoint).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Read from show 1's screen before the next open destroys it; later it shows whether that
        // closed screen's countdown still ticks.
        TextView seconds = (TextView) state.findViewById(R.id.tv_state_time_miao);

        a = open("2", "0");
        assertEquals("观看直播", text(a, R.id.tv_appoint));
        assertFalse(shown(a.findViewById(R.id.ll_is_fufei)));
        // The time the live show has been running ticks.
        TextView runningTime = (TextView) a.findViewById(R.id.tv_zhibo_ing_time);
        String running = runningTime.getText().toString();
        assertTrue(running, running.matches("当前直播已进行 \\d\\d时\\d\\d分\\d\\d秒"));
        until(() -> !running.equals(runningTime.getText().toString()));
        // The closed show's countdown has stopped.
        String closedAt = seconds.getText().toString();
        // 1100 ms is more than a second, so a seconds display that still ran would have changed at
        // least once.
        long second = System.currentTimeMillis() + 1100;
        until(() -> System.currentTimeMillis() > second);
        assertEquals(closedAt, seconds.getText().toString());

        // Opened with isrecord "1", unlike the shows before.
        a = open("5", "1");
        // So has the closed live show's running time.
        String stopped = runningTime.getText().toString();
        long next = System.currentTimeMillis() + 1100;
        until(() -> System.currentTimeMillis() > next);
        assertEquals(stopped, runningTime.getText().toString());
        assertEquals("该直播暂不支持回放", ((TextView) a.controlPanel.findViewById(R.id.tv_huifang_state)).getText().toString());
        assertFalse(shown(a.findViewById(R.id.ll_bottom)));
        assertEquals("不支持回放", text(a, R.id.is_can_huifang));

        // A paid show, opened from its home row.
        a = open(homeRow("越剧《梁山伯与祝英台》"));
        assertEquals("¥30 付费观看", text(a, R.id.tv_appoint));
        assertEquals("30", text(a, R.id.tv_prize));
        assertEquals("支持回放", text(a, R.id.is_can_huifang));
        a.findViewById(R.id.tv_appoint).performClick();
        Dialog login = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.ll_login_by_phone).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // LoginActivity logs in and posts LoginEvent; the page reloads and its button is pressed for the user.
        String uid = logIn("13700100101");
        EventBus.getDefault().post(new LoginEvent());
        // The new uid in a payView.do request shows that the reloaded page pressed its button for
        // the user and created an order.
        until(() -> uid.equals(sent(PAY + "payView.do", "userId")));
        assertFalse(login.isShowing());
        assertEquals("越剧《梁山伯与祝英台》" + "付费直播，购票后观看。[图]", text(a, R.id.tv_name) + intro(a));
        assertEquals(uid, sent("/20/service/queryTicket.action", "userID"));
        WebView page = (WebView) a.findViewById(R.id.webView);
        until(() -> shadowOf(page).getLastLoadedUrl() != null);
        // The click is for the login only: a reload of the page orders nothing more.
        String order = server.lastOrderNo();
        Object panel = a.controlPanel;
        a.findViewById(R.id.tv_refresh).performClick();
        VideoDetailsActivity reloaded = a;
        // A reload replaces controlPanel, so an identity check tells when it is done.
        until(() -> reloaded.controlPanel != panel);
        drainRequests();
        assertEquals(order, server.lastOrderNo());
    }

    /** Logged in: free shows open live, unbooked or unpaid ones stay on the info page; a ticket opens a replay. */
    @Test
    public void loggedInAccessFollowsBookingsAndTickets() {
        String uid = logIn("13700100102");
        VideoDetailsActivity a = open("1", "0");
        // The booking state is requested with the logged-in user's id.
        assertEquals(uid, sent(LIVE + "live_ismake.do", "user_id"));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));
        assertEquals("预约提醒", text(a, R.id.tv_appoint));

        a = open("3", "0");
        assertEquals(uid, sent("/20/service/queryTicket.action", "userID"));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));
        assertEquals("¥30 付费观看", text(a, R.id.tv_appoint));

        // Member-free, without membership: still paid.
        a = open("4", "0");
        assertEquals("¥20 付费观看", text(a, R.id.tv_appoint));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));

        // A ticket the billing side marked paid opens the replay in the live layout.
        assertTrue(server.markPaid(order("payView.do", "userId", uid, "live_id", "4", "money", "20")));
        a = open("4", "0");
        assertTrue(shown(a.findViewById(R.id.ll_zbj)));
        assertEquals("回放", ((TextView) a.controlPanel.findViewById(R.id.tv_state)).getText().toString());
        a.controlPanel.findViewById(R.id.start).performClick();
        // The start tap opens a view record; for the replay video_type is "2", while the live
        // stream in watchingAndChattingLive sends "1".
        until(() -> uid.equals(sent(LIVE + "videoview_begin.do", "user_id")));
        assertEquals("4", sent(LIVE + "videoview_begin.do", "id"));
        assertEquals("2", sent(LIVE + "videoview_begin.do", "video_type"));
        // The replay source is the "_replay.m3u8" one registered in open().
        assertEquals(server.baseUrl() + "/media/live4_replay.m3u8", MediaPlayerManager.instance().getCurrentVideoView().getDataSourceObject());
    }

    /** Booking a free show; then the booked show opens live with its countdown. */
    @Test
    public void bookingAFreeShow() {
        String uid = logIn("13700100103");
        VideoDetailsActivity a = open("1", "0");
        a.findViewById(R.id.tv_appoint).performClick();
        until(() -> uid.equals(sent(LIVE + "live_make.do", "user_id")));
        assertEquals("1", sent(LIVE + "live_make.do", "live_id"));
        // The mobile sent is the login number, in full.
        assertEquals("13700100103", sent(LIVE + "live_make.do", "mobile"));
        until(() -> ShadowDialog.getLatestDialog() != null);
        Dialog booked = ShadowDialog.getLatestDialog();
        // The dialog masks the middle four digits: 13700100103 becomes 137****0103.
        assertEquals("137****0103", ((TextView) booked.findViewById(R.id.tv_phone)).getText().toString());
        booked.findViewById(R.id.tv_ok).performClick();
        // Effectively final copy of a for the lambda.
        VideoDetailsActivity page = a;
        until(() -> shown(page.findViewById(R.id.ll_zbj)));
        assertFalse(booked.isShowing());
        assertTrue(shown(a.findViewById(R.id.state1).findViewById(R.id.rl_zhibo_no_start)));
        // The start control stays hidden while the booked show's countdown still runs.
        assertFalse(shown(a.controlPanel.findViewById(R.id.start)));
    }

    /** Members and their booking record: a member books a member-free show for free, once. */
    @Test
    public void memberBooksMemberFreeShow() {
        String uid = logIn("13700100104");
        // A membership order for package 1 at 30, marked paid before the home screen loads.
        assertTrue(server.markPaid(order("payMember.do", "userId", uid, "package_id", "1", "money", "30")));
        // The home screen's Me tab reads the membership into the session.
        Intent row = homeRow("评剧《花为媒》");
        // The screen is opened only after the session flag reads "1", so it already sees the
        // membership.
        until(() -> "1".equals(UserSession.getIsVip()));
        VideoDetailsActivity a = open(row);
        assertEquals("预约提醒", text(a, R.id.tv_appoint));
        assertEquals("25", text(a, R.id.tv_prize));
        a.findViewById(R.id.tv_appoint).performClick();
        until(() -> uid.equals(sent("/20/api/mwlive/member/createMemberConsumeRecord.do", "userId")));
        // liveId "6" comes from the home row's intent, not from a literal in this test.
        assertEquals("6", sent("/20/api/mwlive/member/createMemberConsumeRecord.do", "liveId"));
        assertEquals(uid, sent(LIVE + "live_make.do", "user_id"));
        // The booking event reloads the home screen's bookings.
        ((RecyclerView) home.findViewById(R.id.rv)).scrollToPosition(0);
        until(() -> "1场".equals(text(home, R.id.tv_appoint_count)));
        Object panel = a.controlPanel;
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        // Closing the dialog reloads the screen; a new controlPanel marks the reload as done.
        until(() -> a.controlPanel != panel);
        assertEquals("预约提醒", text(a, R.id.tv_appoint));
        ShadowToast.reset();
        // A second press does not book again; the toast 已预约 is expected instead.
        a.findViewById(R.id.tv_appoint).performClick();
        until(() -> "已预约".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals("观看回放", text(open("4", "0"), R.id.tv_appoint));
    }

    /** The pay page, the WeChat hand-off and the result query; unpaid stays closed, paid books and opens. */
    @Test
    public void payingForAShow() {
        String uid = logIn("13700100105");
        VideoDetailsActivity a = open("3", "0");
        // The first order is never marked paid.
        String unpaid = payPage(a, a.findViewById(R.id.tv_appoint));
        assertEquals(uid, sent(PAY + "payView.do", "userId"));
        assertEquals("3", sent(PAY + "payView.do", "live_id"));
        assertEquals("30", sent(PAY + "payView.do", "money"));
        backFromWeChat();
        until(() -> "支付失败，请重新支付".equals(ShadowToast.getTextOfLatestToast()));
        // The result query sends the order from the page, here the unpaid one.
        assertEquals(unpaid, sent(PAY + "liveViewPayResult.do", "orderNum"));
        assertTrue(shown(a.findViewById(R.id.ll_xqy)));

        // The second order is marked paid before coming back from WeChat.
        assertTrue(server.markPaid(payPage(a, a.findViewById(R.id.tv_appoint))));
        backFromWeChat();
        until(() -> "支付成功".equals(ShadowToast.getTextOfLatestToast()));
        // After a paid result the show is booked for the user and a dialog is shown.
        until(() -> uid.equals(sent(LIVE + "live_make.do", "user_id")) && ShadowDialog.getLatestDialog() != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        until(() -> shown(a.findViewById(R.id.ll_zbj)));
    }

    /** The live layout plays, chats, likes, toggles danmaku and reloads the stream. */
    @Test
    public void watchingAndChattingLive() {
        String uid = logIn("13700100106");
        VideoDetailsActivity a = open("2", "0");
        assertTrue(shown(a.findViewById(R.id.ll_zbj)));
        until(() -> uid.equals(sent(LIVE + "videoview_begin.do", "user_id")));
        // Live view record: source_type "7", video_type "1".
        assertEquals("7", sent(LIVE + "videoview_begin.do", "source_type"));
        assertEquals("1", sent(LIVE + "videoview_begin.do", "video_type"));
        assertTrue(MediaPlayerManager.instance().isPlaying());
        assertEquals(server.baseUrl() + "/media/live2.m3u8", MediaPlayerManager.instance().getCurrentVideoView().getDataSourceObject());

        // The join frame, then the counts from the room.
        until(() -> !framesOf(uid).isEmpty());
        // "42[" opens a Socket.IO event packet; the first frame is a "join" with cmd 1001.
        assertTrue(framesOf(uid).get(0), framesOf(uid).get(0).startsWith("42[\"join\",{\"cmd\":1001,\"appID\":3,\"user_type\":102,\"roomID\":1002,"));
        // Waits for the viewer count, digits followed by 人; the two asserts below compare it with
        // the other count displays.
        until(() -> a.commentTab.getText().toString().matches("\\d+人"));
        assertEquals(a.commentTab.getText().toString(), a.playCountText1.getText() + "人");
        assertEquals(a.playCountText1.getText() + "人观看", ((TextView) a.controlPanel.findViewById(R.id.tv_show_count)).getText().toString());
        RecyclerView chat = (RecyclerView) a.leftFragment.getView().findViewById(R.id.rv);
        // The own join notice uses the full number, while the chat rows below show it masked.
        assertEquals("13700100106  加入聊天室", ((TextView) chat.getChildAt(0).findViewById(R.id.tv_jiaru)).getText().toString());

        // Blank is ignored, over 41 characters refused, a message sent and shown when the room echoes it.
        TextView input = (TextView) a.findViewById(R.id.et_msg);
        View send = a.findViewById(R.id.tv_send);
        // Blank input sends nothing: the frame count below stays at two.
        input.setText("   ");
        send.performClick();
        // 42 characters, four runs of ten and two more, one over the limit of 41.
        input.setText("一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二三四五六七八九十一二");
        send.performClick();
        assertEquals("评论输入字体过长，请重新编辑", ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed; the quote and backslash are escaped inside the JSON
        // frame.
        input.setText(" 好戏\"叫\\绝！ ");
        send.performClick();
        // The input is emptied at send, before the room's echo adds the row.
        assertEquals("", input.getText().toString());
        until(() -> chat.getChildCount() == 2);
        assertEquals("137****0106", ((TextView) chat.getChildAt(1).findViewById(R.id.tv_name)).getText().toString());
        assertEquals("好戏\"叫\\绝！", ((TextView) chat.getChildAt(1).findViewById(R.id.tv_msg)).getText().toString());
        // Only the join and the one accepted message were sent.
        assertEquals(2, framesOf(uid).size());
        assertTrue(framesOf(uid).get(1).contains("\"cmd\":1004,") && framesOf(uid).get(1).contains("\"data\":{\"msgbody\":\"好戏\\\"叫\\\\绝！\"}"));

        // A heart at once, and one more when the room passes the like on.
        a.findViewById(R.id.ll_comment).findViewById(R.id.iv_zan).performClick();
        // One heart is shown locally at once; the second comes when the room passes the like on.
        assertEquals(1, a.likeView.getChildCount());
        until(() -> a.likeView.getChildCount() == 2);
        assertTrue(framesOf(uid).get(2).contains("\"cmd\":1055,"));

        // Danmaku starts on, as the screen stores it; the toggle turns it off and back on.
        View danmaku = a.controlPanel.findViewById(R.id.cbBottomchat);
        assertTrue(danmaku.isSelected());
        danmaku.performClick();
        assertEquals("弹幕已关闭", ShadowToast.getTextOfLatestToast());
        // The toggle is stored under zzsy_chat_on, so it persists past this screen.
        assertFalse(PrefsStore.getBoolean("zzsy_chat_on"));
        danmaku.performClick();
        assertEquals("弹幕已开启", ShadowToast.getTextOfLatestToast());
        assertTrue(PrefsStore.getBoolean("zzsy_chat_on"));
        // Each view record has its own group_id; refreshing the stream opens a new record with a
        // different one.
        String group = sent(LIVE + "videoview_begin.do", "group_id");
        a.controlPanel.findViewById(R.id.iv_refresh_small).performClick();
        until(() -> !group.equals(sent(LIVE + "videoview_begin.do", "group_id")));
        assertTrue(MediaPlayerManager.instance().isPlaying());
        String reloaded = sent(LIVE + "videoview_begin.do", "group_id");

        // Leaving the screen closes the view record it opened.
        screen.pause().stop().destroy();
        // Null so close() does not destroy the screen twice.
        screen = null;
        until(() -> uid.equals(sent(LIVE + "videoview_end.do", "user_id")));
        // The end record closes the latest record, the one opened by the refresh.
        assertEquals(reloaded, sent(LIVE + "videoview_end.do", "group_id"));
        // It stops the stream and leaves the room: the next visit is the room's only viewer.
        assertFalse(MediaPlayerManager.instance().isPlaying());
        VideoDetailsActivity again = open("2", "0");
        // "1人" on the next visit shows the earlier visit left the room.
        until(() -> "1人".equals(again.commentTab.getText().toString()));
    }

    /** Gifts (none chosen, free, paid through the pay page) and the tabs with the rank list. */
    @Test
    public void giftsAndRankList() {
        String uid = logIn("13700100107");
        VideoDetailsActivity a = open("2", "0");
        View gifts = a.findViewById(R.id.ll_gift), buy = gifts.findViewById(R.id.buy_gift);
        a.findViewById(R.id.ll_comment).findViewById(R.id.iv_gifts).performClick();
        assertTrue(shown(gifts));
        // 50 ms lets the gift ViewPager create and lay out its first page.
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ViewPager pages = (ViewPager) a.findViewById(R.id.vp_gift);
        View page = pages.getChildAt(0);
        assertEquals("鲜花免费", ((TextView) page.findViewById(R.id.tv_gift_1)).getText() + "" + ((TextView) page.findViewById(R.id.tv_gift_prize_1)).getText());
        assertEquals("掌声¥1.0", ((TextView) page.findViewById(R.id.tv_gift_2)).getText() + "" + ((TextView) page.findViewById(R.id.tv_gift_prize_2)).getText());
        assertFalse(shown(page.findViewById(R.id.tv_gift_4)));
        buy.performClick();
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());

        // A free gift only plays its animation.
        page.findViewById(R.id.ll_1).performClick();
        buy.performClick();
        assertFalse(shown(gifts));
        ViewGroup shows = (ViewGroup) a.leftFragment.getView().findViewById(R.id.ll_gift_container);
        ViewGroup row = (ViewGroup) shows.getChildAt(0);
        // Children 0, 2 and 3 of the row hold name, gift and count; child 1 is not read.
        assertEquals("13700100107鲜花x1", "" + ((TextView) row.getChildAt(0)).getText() + ((TextView) row.getChildAt(2)).getText() + ((TextView) row.getChildAt(3)).getText());

        // A paid gift goes through the pay page; unpaid it is refused, paid it plays and enters the rank.
        for (boolean pay : new boolean[]{false, true}) {
            a.findViewById(R.id.ll_comment).findViewById(R.id.iv_gifts).performClick();
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            pages.getChildAt(0).findViewById(R.id.ll_2).performClick();
            String order = payPage(a, buy);
            assertEquals(uid, sent(PAY + "payGift.do", "userId"));
            assertEquals("2", sent(PAY + "payGift.do", "giftID"));
            assertEquals("2", sent(PAY + "payGift.do", "receiveLiveID"));
            assertEquals("1.0", sent(PAY + "payGift.do", "money"));
            if (pay) {
                assertTrue(server.markPaid(order));
            }
            backFromWeChat();
            // Any toast counts, since backFromWeChat cleared them; the next line checks which one.
            until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(pay ? "支付成功" : "支付失败，请重新支付", ShadowToast.getTextOfLatestToast());
            assertEquals(order, sent(PAY + "gitfWebPayResult.do", "orderNum"));
        }
        // The newest row is the paid 掌声 gift.
        row = (ViewGroup) shows.getChildAt(shows.getChildCount() - 1);
        assertEquals("掌声", ((TextView) row.getChildAt(2)).getText().toString());

        // 简介 hides the comment bar and shows the intro; 榜单 shows the paid gift.
        a.findViewById(R.id.rl_main_middle).performClick();
        // rl_main_middle selects page 1 and rl_main_right page 2 of vp.
        assertEquals(1, ((ViewPager) a.findViewById(R.id.vp)).getCurrentItem());
        assertFalse(shown(a.findViewById(R.id.ll_comment)));
        a.findViewById(R.id.rl_main_right).performClick();
        assertEquals(2, ((ViewPager) a.findViewById(R.id.vp)).getCurrentItem());
        // The rank fragment's root view is the RecyclerView itself.
        RecyclerView rank = (RecyclerView) a.rightFragment.getView();
        until(() -> rank.getChildCount() == 1);
        View first = rank.getChildAt(0);
        // Rank, name and amount with two decimals: money "1.0" is shown as ¥1.00.
        assertEquals("1 13700100107 ¥1.00", ((TextView) first.findViewById(R.id.tv_count)).getText() + " "
                + ((TextView) first.findViewById(R.id.tv_name)).getText() + " " + ((TextView) first.findViewById(R.id.tv_prize)).getText());
        a.findViewById(R.id.rl_main_left).performClick();
        assertTrue(shown(a.findViewById(R.id.ll_comment)));
        // The fullscreen player's 榜单 shows the same list.
        a.controlPanel.toggleFullscreen();
        // The fullscreen player has its own ControlPanel with its own views, reached through
        // fullscreenPanel.
        ControlPanel full = a.controlPanel.fullscreenPanel;
        full.findViewById(R.id.tv_bangdang).performClick();
        assertTrue(shown(full.findViewById(R.id.rl_bangdan)));
        RecyclerView fullRank = (RecyclerView) full.findViewById(R.id.rv);
        until(() -> fullRank.getChildCount() == 1);
        assertEquals("¥1.00", ((TextView) fullRank.getChildAt(0).findViewById(R.id.tv_prize)).getText().toString());
        // Its gift panel, closed after a choice and opened again, shows none chosen and sends none.
        full.findViewById(R.id.iv_gift).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        ViewPager fullPages = (ViewPager) full.findViewById(R.id.vp_gift_full);
        fullPages.getChildAt(0).findViewById(R.id.ll_1).performClick();
        // Tapping view_gift_full closes the panel; reopened, it has no choice, so buy shows 请选择礼物.
        full.findViewById(R.id.view_gift_full).performClick();
        full.findViewById(R.id.iv_gift).performClick();
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        // Row count before the tap; an equal count after means no gift was sent.
        int sent = shows.getChildCount();
        full.findViewById(R.id.buy_gift).performClick();
        assertEquals("请选择礼物", ShadowToast.getTextOfLatestToast());
        assertEquals(sent, shows.getChildCount());
    }

    /** The invitation card, a share and the copied link, from the info page and the comment bar. */
    @Test
    public void sharingAndInviting() {
        // Not logged in: the first share comes from the info page's ll_bottom bar.
        VideoDetailsActivity a = open("1", "0");
        a.findViewById(R.id.ll_bottom).findViewById(R.id.tv_share).performClick();
        // The sheet is read from the static ShareDialog.dialog field.
        Dialog sheet = ShareDialog.dialog;
        assertTrue(sheet.isShowing());
        assertFalse(shown(sheet.findViewById(R.id.ll_card)));
        sheet.findViewById(R.id.share_card).performClick();
        assertTrue(shown(sheet.findViewById(R.id.ll_card)));
        assertEquals("昆曲《牡丹亭》全本", ((TextView) sheet.findViewById(R.id.tv_title)).getText().toString());
        // Formatted from videoInfo's begin_time with pattern "MM月dd日  HH:mm", two spaces included.
        assertEquals(CommonUtils.formatDate(a.videoInfo.data.begin_time, "MM月dd日  HH:mm"), ((TextView) sheet.findViewById(R.id.tv_time)).getText().toString());
        sheet.findViewById(R.id.share_pyq).performClick();
        assertFalse(sheet.isShowing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        // ShareAction.last holds the most recent share's platform and text.
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.last.platform);
        assertEquals("【云剧场】昆曲《牡丹亭》全本", ShareAction.last.text);

        // Logged in, the second share comes from the comment bar of a live show.
        logIn("13700100108");
        a = open("2", "0");
        a.findViewById(R.id.ll_comment).findViewById(R.id.iv_share).performClick();
        ShareDialog.dialog.findViewById(R.id.share_link).performClick();
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        ClipboardManager clipboard = (ClipboardManager) CommonUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied link is baseUrl + "/page/live" + the show id.
        assertEquals(server.baseUrl() + "/page/live2", clipboard.getText().toString());
        assertFalse(ShareDialog.dialog.isShowing());
    }
}
