/*
 * Robolectric tests for VideoTypeDetailsActivity as a video cell opens it. They cover loading the
 * details, similar videos and paged comments, then comments, likes, collects and shares behind the
 * login gate. The rest covers the artplayer-based player: the stream chosen by network type,
 * quality changes, saving and resuming the watch point, network alerts, seeking, muting, hiding
 * the controls, fullscreen gestures and the lock. Before each test, every stream URL is registered
 * with ShadowMediaPlayer as a 60 s file and Wi-Fi is set. After each test, the MediaPlayerManager
 * singleton is released, so no player state carries into the next test. open() builds the page and
 * settle() waits for its requests; the view helpers all read from the page open() last built.
 */
package com.galdeza.theater;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galdeza.theater.activity.VideoTypeDetailsActivity;
import com.galdeza.theater.control.ControlPanel;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ShareDialog;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.LoginDialog;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.salient.artplayer.MediaPlayerManager;
import org.salient.artplayer.Utils;
import org.salient.artplayer.VideoView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.Dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VOD page and its player, opened as a video cell opens it. */
public class VodTest extends AppTest {

    /**
     * The VOD API prefix, used for the similar, comment, like and watch-history endpoints.
     */
    private static final String A = "/20/api/mwlive/";
    /**
     * Both are set by open(), and leave() and the view helpers use them. A test that opens twice
     * works on the latest page.
     */
    private ActivityController<VideoTypeDetailsActivity> controller;
    private VideoTypeDetailsActivity page;

    @Before
    public void streams() {
        // "1234".split("") yields "1" to "4". Each id gets three URLs (.m3u8, _720.mp4, _480.mp4),
        // each registered as 60000 ms long with no preparation delay. The player can then prepare
        // and run to completion under the shadow looper.
        for (String id : "1234".split("")) {
            for (String kind : new String[]{".m3u8", "_720.mp4", "_480.mp4"}) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(server.baseUrl() + "/media/vod" + id + kind),
                        new ShadowMediaPlayer.MediaInfo(60000, 0));
            }
        }
        // Cleared so a share recorded by an earlier test can't be read as this test's.
        ShareAction.last = null;
        network(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void releasePlayer() {
        // MediaPlayerManager is a process-wide instance. Releasing it here returns the next test's
        // player to IDLE, with no view from this page attached.
        MediaPlayerManager.instance().releasePlayerAndView(CommonUtils.getContext());
    }

    private void open(String id) {
        Intent intent = new Intent(CommonUtils.getContext(), VideoTypeDetailsActivity.class).putExtra("id", id).putExtra("cover", "c.png");
        // setup() runs create, start and resume. settle() then lets the details, similar and
        // comment requests finish.
        controller = Robolectric.buildActivity(VideoTypeDetailsActivity.class, intent).setup();
        page = controller.get();
        settle();
    }

    private void leave() {
        // The full pause, stop and destroy path. savesWatchHistoryOnLeaving relies on it to
        // trigger the watch-history request.
        controller.pause().stop().destroy();
        settle();
    }

    /** Runs the main looper until no request is in flight and the replies have been handled and laid out. */
    private static void settle() {
        // Three rounds, because handling one reply can send further requests. A single pass could
        // end in the gap between them. The 20 ms of looper time in each round lets posted UI work
        // run.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> requests().runningCallsCount() == 0);
            ms(20);
        }
    }

    private static void ms(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** No network: every request the app sends fails, as with no connection, until it is back. */
    private static void offline(boolean off) throws Exception {
        // OkHttp's Dispatcher runs queued calls on its executorService field. An executor that is
        // already shut down rejects every call, so each one fails as with no connection. Setting
        // null back lets the Dispatcher create a new executor on its next call.
        Field pool = Dispatcher.class.getDeclaredField("executorService");
        pool.setAccessible(true);
        ExecutorService dead = Executors.newSingleThreadExecutor();
        dead.shutdown();
        pool.set(requests(), off ? dead : null);
    }

    /** The connection the device reports: a ConnectivityManager type, or null for none. */
    private static void network(Integer type) {
        // A null type means no active network, which the player's network checks treat as no
        // connection.
        shadowOf((ConnectivityManager) CommonUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(type == null ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private View view(int id) {
        return page.findViewById(id);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ControlPanel panel() {
        return (ControlPanel) ((VideoView) view(R.id.salientVideoView)).getControlPanel();
    }

    private RecyclerView list() {
        // The RecyclerView is the second child of the player's grandparent.
        return (RecyclerView) ((ViewGroup) view(R.id.salientVideoView).getParent().getParent()).getChildAt(1);
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for a row that isn't laid out. Callers
        // settle or scroll first.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static int drawable(View image) {
        // The resource id the image's drawable was created from, so icon states compare directly
        // with R.drawable ids.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    private static void comment(String vodId, String userId, String text) {
        // Creates a comment straight on the server, as test setup, without using the page.
        call(A + "vodcomment/createVodComment.do", "title", "t", "vodId", vodId, "content", text, "comment_user_id", userId);
    }

    private static void touch(View view, long time, int action, float x, float y) {
        // Down and event time are both set to the given time. Callers space their events by
        // passing later times.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * A DOWN and two MOVEs 20 ms apart, first to the midpoint and then to the end. There is no UP,
     * so callers can check the in-drag overlay and release the drag themselves.
     */
    private static void drag(View view, float x, float y, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        touch(view, t, MotionEvent.ACTION_DOWN, x, y);
        touch(view, t + 20, MotionEvent.ACTION_MOVE, (x + toX) / 2, (y + toY) / 2);
        touch(view, t + 40, MotionEvent.ACTION_MOVE, toX, toY);
    }

    /**
     * With no preparation delay, 10 ms of looper time is enough for prepare and start to run.
     */
    private void play() {
        panel().findViewById(R.id.start).performClick();
        ms(10);
        assertEquals(MediaPlayerManager.PlayerState.PLAYING, MediaPlayerManager.instance().getPlayerState());
    }

    /** Details, similar videos, comments with their paging and the source by network; a failed load offers a retry. */
    @Test
    public void loadsVideoPageWithSourceByNetworkAndRetry() throws Exception {
        // Mobile data, so the page picks the 480 stream. The later Wi-Fi open of the same video
        // picks 720.
        network(ConnectivityManager.TYPE_MOBILE);
        String user = logIn("13700090001");
        // 11 comments: one full page of 10 plus one on page 2.
        for (int i = 0; i < 11; i++) {
            comment("3", user, "第" + i + "条");
        }
        // Offline only while the page opens, so all its first requests fail. The retry then runs
        // online.
        offline(true);
        open("3");
        offline(false);
        assertEquals("网络异常", toast());
        assertTrue(shown(view(R.id.ll_no_net)));
        view(R.id.tv_refresh).performClick();
        settle();
        assertFalse(shown(view(R.id.ll_no_net)));
        assertTrue(Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        // Map.of equality: the details request carried exactly these two params.
        assertEquals(Map.of("vid", "3", "uid", user), server.lastParams("/video/get"));
        assertEquals("3", server.lastParams(A + "pc/getVodBySimilar.do").get("vod_id"));
        assertEquals(Map.of("vodId", "3", "user_id", user, "page_index", "1"), server.lastParams(A + "vodcomment/selectVodCommentList.do"));
        View header = row(0);
        assertEquals("越剧《红楼梦》", text(header, R.id.tv_name));
        assertEquals("徐派经典。", text(page, R.id.tv_intro));
        ViewGroup similar = (ViewGroup) header.findViewById(R.id.ll_commend);
        assertEquals(3, similar.getChildCount());
        assertEquals("京剧《锁麟囊》", text(similar.getChildAt(0), R.id.tv_title));
        assertEquals("01:30:00", text(similar.getChildAt(0), R.id.tv_time_long));
        assertEquals("11", text(page, R.id.tv_comments_count));
        assertTrue(shown(view(R.id.tv_comments_count)));
        assertEquals("11条", text(header, R.id.tv_comment_count));
        // Mobile data plays the 480 stream; the type-3 panel hides the live badge.
        assertEquals(server.baseUrl() + "/media/vod3_480.mp4", ((VideoView) view(R.id.salientVideoView)).getDataSourceObject());
        assertFalse(shown(panel().findViewById(R.id.ll_state)));
        assertEquals("越剧《红楼梦》", text(panel(), R.id.tv_title));

        // The first page holds 10 comments; scrolling near the end asks for page 2, then the footer shows the end.
        RecyclerView list = list();
        // 13 rows: the header at row 0, a row before the comments at row 1, the ten comments in
        // rows 2 to 11, and a footer at row 12.
        int last = list.getAdapter().getItemCount() - 1;
        assertEquals(13, last + 1);
        // Jumping to the end and then scrolling 1 px gives the list a real scroll movement at its
        // end, which makes it ask for page 2.
        list.scrollToPosition(last);
        ms(20);
        list.scrollBy(0, 1);
        settle();
        assertEquals("2", server.lastParams(A + "vodcomment/selectVodCommentList.do").get("page_index"));
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        ms(20);
        // One more comment from page 2 makes 14 rows, with the footer at row 13 showing the end.
        assertEquals(14, list.getAdapter().getItemCount());
        assertTrue(shown(row(13).findViewById(R.id.ll_bottom)));
        leave();

        network(ConnectivityManager.TYPE_WIFI);
        open("3");
        assertEquals(server.baseUrl() + "/media/vod3_720.mp4", ((VideoView) view(R.id.salientVideoView)).getDataSourceObject());
    }

    /** The login gate: logged out, the input, send, like and collect open LoginDialog; a login reloads the page. */
    @Test
    public void postsCommentAfterLogin() {
        open("4");
        // Logged out, the details request sends an empty uid.
        assertEquals("", server.lastParams("/video/get").get("uid"));
        view(R.id.tv_comment).performClick();
        LoginDialog dialog = (LoginDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.dismiss();
        // Send and like each open a new LoginDialog rather than reusing the one that was
        // dismissed.
        for (int id : new int[]{R.id.tv_send, R.id.iv_like}) {
            view(id).performClick();
            assertNotSame(dialog, ShadowDialog.getLatestDialog());
            dialog = (LoginDialog) ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
        }
        // The LoginEvent closes the open dialog and reloads the page with the user's id.
        String user = logIn("13700090002");
        EventBus.getDefault().post(new LoginEvent());
        assertFalse(dialog.isShowing());
        settle();
        assertEquals(user, server.lastParams("/video/get").get("uid"));

        // lastParams returns the same map object while no new request has been made. assertSame
        // therefore proves that a blank comment sent nothing.
        Map<String, String> before = server.lastParams(A + "vodcomment/createVodComment.do");
        ((TextView) view(R.id.tv_comment)).setText("   ");
        view(R.id.tv_send).performClick();
        assertEquals("请添加评论", toast());
        assertSame(before, server.lastParams(A + "vodcomment/createVodComment.do"));

        ((TextView) view(R.id.tv_comment)).setText("  唱得好  ");
        view(R.id.tv_send).performClick();
        settle();
        assertEquals("评论成功", toast());
        assertEquals(Map.of("title", "越剧《西厢记》", "vodId", "4", "content", "唱得好", "comment_user_id", user),
                server.lastParams(A + "vodcomment/createVodComment.do"));
        assertEquals("", text(page, R.id.tv_comment));
        // The list is reloaded from page 1 and scrolled to the comments, newest first.
        assertEquals("1", server.lastParams(A + "vodcomment/selectVodCommentList.do").get("page_index"));
        assertEquals("唱得好", text(row(2), R.id.tv_msg));
        assertEquals("0", text(row(2), R.id.tv_zan_count));
    }

    /** A comment is liked, shown liked again after a login on the page, then unliked; the unlike call leaves out vodId. */
    @Test
    public void likesAndUnlikesComment() {
        String user = logIn("13700090003");
        comment("4", user, "好戏");
        open("4");
        // iv_comment brings the comment rows into view. The 20 ms of looper time lets them lay out
        // before row(2) is read.
        view(R.id.iv_comment).performClick();
        ms(20);
        View zan = row(2).findViewById(R.id.ll_zan);
        assertEquals("好戏", text(row(2), R.id.tv_msg));
        assertEquals(R.drawable.pinglun_no_zan, drawable(row(2).findViewById(R.id.iv_zan)));
        zan.performClick();
        settle();
        assertEquals("点赞成功", toast());
        Map<String, String> like = server.lastParams(A + "vodcomment/vodCommentLiked.do");
        assertEquals("4", like.get("vodId"));
        assertEquals(user, like.get("user_id"));
        assertEquals("1", text(row(2), R.id.tv_zan_count));
        assertEquals(R.drawable.pinglun_zan, drawable(row(2).findViewById(R.id.iv_zan)));
        // A login made elsewhere, with no prompt shown here, reloads the page too.
        Map<String, String> details = server.lastParams("/video/get");
        EventBus.getDefault().post(new LoginEvent());
        settle();
        assertNotSame(details, server.lastParams("/video/get"));
        // Opened logged out, the like is not the user's; a login on the page shows it again.
        leave();
        UserSession.clearLoginInfo();
        open("4");
        view(R.id.iv_comment).performClick();
        ms(20);
        assertEquals(R.drawable.pinglun_no_zan, drawable(row(2).findViewById(R.id.iv_zan)));
        view(R.id.tv_comment).performClick();
        logIn("13700090003");
        EventBus.getDefault().post(new LoginEvent());
        settle();
        assertEquals("1", text(row(2), R.id.tv_zan_count));
        assertEquals(R.drawable.pinglun_zan, drawable(row(2).findViewById(R.id.iv_zan)));
        row(2).findViewById(R.id.ll_zan).performClick();
        settle();
        assertEquals("取消点赞成功", toast());
        // Unliking sends only user_id and comment_id. The comment id is the one the like request
        // carried.
        assertEquals(Map.of("user_id", user, "comment_id", like.get("comment_id")), server.lastParams(A + "vodcomment/vodCommentLiked.do"));
        assertEquals("0", text(row(2), R.id.tv_zan_count));
        assertEquals(R.drawable.pinglun_no_zan, drawable(row(2).findViewById(R.id.iv_zan)));
    }

    /** Collect and uncollect from the page and from the player's button; the icon and the label follow. */
    @Test
    public void collectsAndUncollectsVideo() {
        String user = logIn("13700090004");
        open("2");
        // like_tab and like_tab_collect are the page icon's two states. The panel's label and
        // tv_collect_state follow the same state.
        assertEquals(R.drawable.like_tab, drawable(view(R.id.iv_like)));
        assertEquals("收藏视频", text(panel(), R.id.tv_share));
        view(R.id.iv_like).performClick();
        settle();
        assertEquals("收藏成功", toast());
        assertEquals(Map.of("uid", user, "vid", "2"), server.lastParams("/favorites/create"));
        assertEquals(R.drawable.like_tab_collect, drawable(view(R.id.iv_like)));
        assertEquals("取消收藏", text(panel(), R.id.tv_share));
        assertTrue(panel().findViewById(R.id.tv_collect_state).isSelected());
        // The player's share button toggles the collect and calls /favorites/destroy.
        panel().findViewById(R.id.share).performClick();
        settle();
        assertEquals("取消收藏成功", toast());
        assertEquals(Map.of("uid", user, "vid", "2"), server.lastParams("/favorites/destroy"));
        assertEquals(R.drawable.like_tab, drawable(view(R.id.iv_like)));
        assertEquals("收藏视频", text(panel(), R.id.tv_share));
        assertFalse(panel().findViewById(R.id.tv_collect_state).isSelected());
        // Collected elsewhere meanwhile: the server refuses a second collect.
        call("/favorites/create", "uid", user, "vid", "2");
        view(R.id.iv_like).performClick();
        settle();
        assertEquals("您已经收藏过该视频了哦", toast());
        assertEquals(R.drawable.like_tab, drawable(view(R.id.iv_like)));
    }

    /** Each share first needs storage permission; the share sheet and the player's buttons reach Umeng. */
    @Test
    public void sharesVideo() {
        open("1");
        String url = server.baseUrl() + "/page/vod1";
        // Without the storage permission, choosing WeChat closes the sheet but shares nothing and
        // asks for the permission.
        view(R.id.iv_share).performClick();
        ShareDialog.dialog.findViewById(R.id.share_wx).performClick();
        assertFalse(ShareDialog.dialog.isShowing());
        assertNull(ShareAction.last);
        assertTrue(Arrays.asList(shadowOf(page).getLastRequestedPermission().requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        shadowOf(page).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        view(R.id.iv_share).performClick();
        ShareDialog.dialog.findViewById(R.id.share_wx).performClick();
        // WeChat gets the title as text, plus a web media item with the page URL, the same title
        // and a fixed description.
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.last.platform);
        assertEquals("【云剧场】京剧《锁麟囊》", ShareAction.last.text);
        assertEquals(url, ShareAction.last.media.url);
        assertEquals("【云剧场】京剧《锁麟囊》", ShareAction.last.media.title);
        assertEquals("您的好友邀您一起看戏！", ShareAction.last.media.description);
        view(R.id.iv_share).performClick();
        ShareDialog.dialog.findViewById(R.id.share_sina).performClick();
        // Sina gets no media item; its text is the title, five spaces, then the page URL.
        assertEquals(SHARE_MEDIA.SINA, ShareAction.last.platform);
        assertEquals("【云剧场】京剧《锁麟囊》     " + url, ShareAction.last.text);
        assertNull(ShareAction.last.media);
        view(R.id.iv_share).performClick();
        ShareDialog.dialog.findViewById(R.id.share_link).performClick();
        // The link option copies the page URL to the clipboard.
        assertEquals("复制成功", toast());
        assertEquals(url, ((ClipboardManager) CommonUtils.getContext().getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        // The buttons on the finished player.
        panel().findViewById(R.id.share_qq).performClick();
        assertEquals(SHARE_MEDIA.QQ, ShareAction.last.platform);
        panel().findViewById(R.id.share_pyq).performClick();
        assertEquals(SHARE_MEDIA.WEIXIN_CIRCLE, ShareAction.last.platform);
        assertEquals(url, ShareAction.last.media.url);
    }

    /** The intro panel opens and closes; a similar video replaces the page's video, its similar list and comments. */
    @Test
    public void opensIntroAndSimilarVideo() {
        open("1");
        // ll_info in the header opens the intro panel, which shows this video's intro.
        row(0).findViewById(R.id.ll_info).performClick();
        assertTrue(shown(view(R.id.ll_intro)));
        assertEquals("程派代表作。", text(page, R.id.tv_intro));
        view(R.id.iv_close).performClick();
        assertFalse(shown(view(R.id.ll_intro)));
        play();
        ViewGroup similar = (ViewGroup) row(0).findViewById(R.id.ll_commend);
        assertEquals("京剧《空城计》", text(similar.getChildAt(0), R.id.tv_title));
        // Opening a similar video pauses the one playing. After settling, all three requests name
        // video 2 and the header shows its title and intro.
        similar.getChildAt(0).findViewById(R.id.ll_all).performClick();
        assertEquals(MediaPlayerManager.PlayerState.PAUSED, MediaPlayerManager.instance().getPlayerState());
        settle();
        assertEquals("2", server.lastParams("/video/get").get("vid"));
        assertEquals("2", server.lastParams(A + "pc/getVodBySimilar.do").get("vod_id"));
        assertEquals("2", server.lastParams(A + "vodcomment/selectVodCommentList.do").get("vodId"));
        assertEquals("京剧《空城计》", text(row(0), R.id.tv_name));
        assertEquals("老生唱段精选。", text(page, R.id.tv_intro));
        similar = (ViewGroup) row(0).findViewById(R.id.ll_commend);
        assertEquals(3, similar.getChildCount());
        assertEquals("京剧《锁麟囊》", text(similar.getChildAt(0), R.id.tv_title));
        play();
        // Under Wi-Fi the new video plays its 720 stream.
        assertEquals(server.baseUrl() + "/media/vod2_720.mp4", ((VideoView) view(R.id.salientVideoView)).getDataSourceObject());
    }

    /** In fullscreen the quality chooser replays the chosen stream from the same point, labelled. */
    @Test
    public void changesQuality() {
        open("2");
        play();
        // 4 s in, so that the replay can be checked to resume near this point rather than from 0.
        ms(4000);
        panel().findViewById(R.id.ivRight).performClick();
        ControlPanel full = panel().fullscreenPanel;
        // The label starts as 超清, with the 720 option selected in the chooser.
        assertEquals("超清", text(full, R.id.tv_show_mode));
        assertTrue(shown(full.findViewById(R.id.tv_show_mode)));
        full.findViewById(R.id.tv_show_mode).performClick();
        assertTrue(shown(full.findViewById(R.id.rl_qingxidu)));
        assertTrue(full.findViewById(R.id.tv_720_show_mode).isSelected());
        long at = MediaPlayerManager.instance().getCurrentPositionWhenPlaying();
        // Choosing 480 replays that stream in the same fullscreen target. The label becomes 高清,
        // and the position stays within 1 s after the point reached.
        full.findViewById(R.id.tv_480_show_mode).performClick();
        ms(10);
        assertEquals(MediaPlayerManager.PlayerState.PLAYING, MediaPlayerManager.instance().getPlayerState());
        full = panel().fullscreenPanel;
        assertSame(full.getTarget(), MediaPlayerManager.instance().getCurrentVideoView());
        assertEquals(server.baseUrl() + "/media/vod2_480.mp4", full.getTarget().getDataSourceObject());
        assertEquals("高清", text(full, R.id.tv_show_mode));
        assertTrue(full.findViewById(R.id.tv_480_show_mode).isSelected());
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() >= at);
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() < at + 1000);
        // The 原始 option plays the .m3u8 stream.
        full.findViewById(R.id.tv_yuanshi_show_mode).performClick();
        ms(10);
        assertEquals(server.baseUrl() + "/media/vod2.m3u8", MediaPlayerManager.instance().getCurrentVideoView().getDataSourceObject());
        assertEquals("原始", text(panel().fullscreenPanel, R.id.tv_show_mode));
    }

    /** Leaving after playing saves the point reached, and the next visit resumes there; logged out nothing is saved. */
    @Test
    public void savesWatchHistoryOnLeaving() {
        String path = A + "userwatch/create_watch_his.do";
        open("3");
        play();
        // Logged out: 3 s of play and then leaving sends no watch-history request, so lastParams
        // is still the same object.
        ms(3000);
        Map<String, String> before = server.lastParams(path);
        leave();
        assertSame(before, server.lastParams(path));

        String user = logIn("13700090005");
        open("3");
        play();
        ms(5000);
        leave();
        // After 5000 ms of play, 5 is sent as watchs.
        assertEquals(Map.of("user_id", user, "vod_id", "3", "watchs", "5"), server.lastParams(path));
        // The stored watch point is 0 after leaving, is 5 when the page reopens, and goes back to
        // 0 once play resumes from 5000 ms.
        assertEquals(0, PrefsStore.getInt("watchs"));
        open("3");
        assertEquals(5, PrefsStore.getInt("watchs"));
        play();
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() >= 5000);
        assertEquals(0, PrefsStore.getInt("watchs"));
    }

    /** Start, pause and replay, each behind the network checks: none gives an alert with a retry, mobile data asks first. */
    @Test
    public void playsPausesAndReplaysWithNetworkChecks() {
        open("1");
        ControlPanel panel = panel();
        // With no network, start shows the alert and the player stays IDLE.
        network(null);
        panel.findViewById(R.id.start).performClick();
        assertTrue(shown(panel.findViewById(R.id.llAlert)));
        assertEquals("网络未连接，请检查网络设置", text(panel, R.id.tvAlert));
        assertEquals(MediaPlayerManager.PlayerState.IDLE, MediaPlayerManager.instance().getPlayerState());
        network(ConnectivityManager.TYPE_MOBILE);
        // Confirming the alert retries the check. On mobile data the retry plays straight away,
        // with no second alert.
        panel.findViewById(R.id.tvConfirm).performClick();
        ms(10);
        assertEquals(MediaPlayerManager.PlayerState.PLAYING, MediaPlayerManager.instance().getPlayerState());
        assertFalse(shown(panel.findViewById(R.id.llAlert)));
        assertFalse(shown(panel.findViewById(R.id.video_cover)));

        panel.findViewById(R.id.cbBottomPlay).performClick();
        assertEquals(MediaPlayerManager.PlayerState.PAUSED, MediaPlayerManager.instance().getPlayerState());
        // Resuming a pause on mobile data asks first. The player stays PAUSED until 继续播放 is
        // confirmed.
        panel.findViewById(R.id.cbBottomPlay).performClick();
        assertEquals(MediaPlayerManager.PlayerState.PAUSED, MediaPlayerManager.instance().getPlayerState());
        assertEquals("正在使用非Wifi网络，播放将产生流量费用", text(panel, R.id.tvAlert));
        assertEquals("继续播放", text(panel, R.id.tvConfirm));
        panel.findViewById(R.id.tvConfirm).performClick();
        assertEquals(MediaPlayerManager.PlayerState.PLAYING, MediaPlayerManager.instance().getPlayerState());
        assertTrue(((CheckBox) panel.findViewById(R.id.cbBottomPlay)).isChecked());

        // A double tap pauses, another resumes; leaving the screen pauses too.
        for (MediaPlayerManager.PlayerState state : new MediaPlayerManager.PlayerState[]{MediaPlayerManager.PlayerState.PAUSED, MediaPlayerManager.PlayerState.PLAYING}) {
            long t = SystemClock.uptimeMillis();
            // Two down/up pairs 80 ms apart make a double tap. The 400 ms of looper time lets the
            // gesture complete before the state is read.
            for (int i = 0; i < 2; i++) {
                touch(panel, t + 80 * i, MotionEvent.ACTION_DOWN, 100, 100);
                touch(panel, t + 80 * i + 30, MotionEvent.ACTION_UP, 100, 100);
            }
            ms(400);
            assertEquals(state, MediaPlayerManager.instance().getPlayerState());
        }
        // Pausing the activity pauses the player. Play is then restarted through the mobile-data
        // prompt.
        controller.pause();
        assertEquals(MediaPlayerManager.PlayerState.PAUSED, MediaPlayerManager.instance().getPlayerState());
        controller.resume();
        panel.findViewById(R.id.cbBottomPlay).performClick();
        panel.findViewById(R.id.tvConfirm).performClick();

        // 61000 ms is more than the registered 60000 ms length, so playback completes.
        ms(61000);
        assertEquals(MediaPlayerManager.PlayerState.PLAYBACK_COMPLETED, MediaPlayerManager.instance().getPlayerState());
        assertTrue(shown(panel.findViewById(R.id.complete_layout)));
        assertEquals("重新播放", text(panel, R.id.tv_start2));
        network(ConnectivityManager.TYPE_WIFI);
        // Replay on Wi-Fi starts again from the beginning, within the first second.
        panel.findViewById(R.id.start2).performClick();
        ms(10);
        assertEquals(MediaPlayerManager.PlayerState.PLAYING, MediaPlayerManager.instance().getPlayerState());
        assertFalse(shown(panel.findViewById(R.id.complete_layout)));
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() < 1000);
    }

    /** The seek bar seeks while playing or paused; mute; the controls hide 3 s after a tap only while playing. */
    @Test
    public void seeksMutesAndHidesControls() {
        open("2");
        ControlPanel panel = panel();
        SeekBar bar = (SeekBar) panel.findViewById(R.id.bottom_seek_progress);
        // Progress is a percentage of the 60000 ms length. A seek set before playing has no
        // effect, and play still starts under 1 s.
        bar.setProgress(50);
        panel.onStopTrackingTouch(bar);
        play();
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() < 1000);
        panel.onStartTrackingTouch(bar);
        // While playing, 50 % seeks to at least 30000 ms. While paused, 25 % seeks to exactly
        // 15000 ms.
        bar.setProgress(50);
        panel.onStopTrackingTouch(bar);
        ms(10);
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() >= 30000);
        panel.findViewById(R.id.cbBottomPlay).performClick();
        bar.setProgress(25);
        panel.onStopTrackingTouch(bar);
        ms(10);
        assertEquals(15000, MediaPlayerManager.instance().getCurrentPositionWhenPlaying());

        // A checked ivVolume means sound is on. Each click toggles MediaPlayerManager's mute.
        assertTrue(((CheckBox) panel.findViewById(R.id.ivVolume)).isChecked());
        panel.findViewById(R.id.ivVolume).performClick();
        assertTrue(MediaPlayerManager.instance().isMute());
        panel.findViewById(R.id.ivVolume).performClick();
        assertFalse(MediaPlayerManager.instance().isMute());

        // While paused, the controls stay after 3.1 s. Once playing, they are still shown at 2.9 s
        // and gone at 3.1 s, while the top bar stays.
        ms(3100);
        assertTrue(shown(panel.findViewById(R.id.layout_bottom)));
        panel.findViewById(R.id.cbBottomPlay).performClick();
        ms(2900);
        assertTrue(shown(panel.findViewById(R.id.layout_bottom)));
        ms(200);
        assertFalse(shown(panel.findViewById(R.id.layout_bottom)));
        assertTrue(shown(panel.findViewById(R.id.layout_top)));
        panel.performClick();
        assertTrue(shown(panel.findViewById(R.id.layout_bottom)));
    }

    /** Fullscreen with the player's gestures: fullscreen copies the collect state, shows its guide once, drags seek and set the volume, and locks. */
    @Test
    public void goesFullscreenWithGuideOnceGesturesAndLock() {
        logIn("13700090006");
        open("4");
        // Collected first, so fullscreen's copy of the collect label and state can be checked.
        view(R.id.iv_like).performClick();
        settle();
        play();
        ControlPanel panel = panel();
        panel.findViewById(R.id.ivRight).performClick();
        ControlPanel full = panel.fullscreenPanel;
        assertSame(full.getTarget(), MediaPlayerManager.instance().getCurrentVideoView());
        // Fullscreen moves the current video view into the activity's content view with window
        // type FULLSCREEN.
        assertSame(view(android.R.id.content), full.getTarget().getParent());
        assertEquals(VideoView.WindowType.FULLSCREEN, full.getTarget().getWindowType());
        assertEquals("越剧《西厢记》", text(full, R.id.tv_title));
        assertEquals("3", full.type);
        assertEquals("取消收藏", text(full, R.id.tv_share_f));
        assertTrue(full.findViewById(R.id.tv_collect_state_f).isSelected());
        // The guide shows on the first fullscreen, and the PrefsStore flag video_guide_show is set
        // for later visits.
        assertTrue(shown(full.findViewById(R.id.ll_guide)));
        assertTrue(PrefsStore.getBoolean("video_guide_show"));
        full.findViewById(R.id.ll_guide).performClick();
        assertFalse(shown(full.findViewById(R.id.ll_guide)));
        ms(20);

        // A horizontal drag seeks 30 % per screen width, shown while dragging and applied on release.
        int progress = ((SeekBar) full.findViewById(R.id.bottom_seek_progress)).getProgress();
        // A 160 px drag across a 320 px wide screen is half of 30 %, so 15 points of progress, and
        // each point is 600 ms of the 60 s stream. For example, progress 7 gives (7 + 15) × 600 =
        // 13200 ms.
        long target = (progress + 15) * 600;
        drag(full, 20, 200, 180, 202);
        assertTrue(shown(full.findViewById(R.id.llProgressTime)));
        assertEquals(Utils.stringForTime(target) + "/01:00", text(full, R.id.tvProgressTime));
        touch(full, SystemClock.uptimeMillis() + 60, MotionEvent.ACTION_UP, 180, 202);
        ms(10);
        assertTrue(MediaPlayerManager.instance().getCurrentPositionWhenPlaying() >= target && MediaPlayerManager.instance().getCurrentPositionWhenPlaying() < target + 100);
        // A vertical drag on the right third sets the volume: 100 px up a 470 px screen is 6 of 15.
        AudioManager audio = (AudioManager) CommonUtils.getContext().getSystemService(Context.AUDIO_SERVICE);
        drag(full, 300, 300, 300, 200);
        assertTrue(shown(full.findViewById(R.id.llOperation)));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        touch(full, SystemClock.uptimeMillis() + 60, MotionEvent.ACTION_UP, 300, 200);
        // The volume overlay hides within 600 ms of release.
        ms(600);
        assertFalse(shown(full.findViewById(R.id.llOperation)));

        // Locked, both bars hide and a tap doesn't bring them back. Unlocking shows them again.
        full.findViewById(R.id.iv_lock).performClick();
        assertFalse(shown(full.findViewById(R.id.layout_bottom)));
        assertFalse(shown(full.findViewById(R.id.layout_top)));
        full.performClick();
        assertFalse(shown(full.findViewById(R.id.layout_bottom)));
        full.findViewById(R.id.iv_lock).performClick();
        assertTrue(shown(full.findViewById(R.id.layout_bottom)));
        assertTrue(shown(full.findViewById(R.id.layout_top)));

        // ivLeft leaves fullscreen. The small panel's view is current again, and the fullscreen
        // view is detached.
        full.findViewById(R.id.ivLeft).performClick();
        assertSame(panel.getTarget(), MediaPlayerManager.instance().getCurrentVideoView());
        assertNull(full.getTarget().getParent());
        panel.findViewById(R.id.ivRight).performClick();
        full = panel.fullscreenPanel;
        // The guide doesn't show on the second fullscreen.
        assertFalse(shown(full.findViewById(R.id.ll_guide)));
        // In fullscreen, back only leaves fullscreen. A second back finishes the page.
        page.onBackPressed();
        assertSame(panel.getTarget(), MediaPlayerManager.instance().getCurrentVideoView());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }
}
