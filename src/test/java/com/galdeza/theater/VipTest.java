package com.galdeza.theater;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.OpenVipActivity;
import com.galdeza.theater.activity.VideoDetailsActivity;
import com.galdeza.theater.activity.VipContentActivity;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.wxapi.WXEntryActivity;
import com.galdeza.theater.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

import static com.galdeza.theater.MyListsTest.A;
import static com.galdeza.theater.MyListsTest.PAY;
import static com.galdeza.theater.MyListsTest.list;
import static com.galdeza.theater.MyListsTest.opens;
import static com.galdeza.theater.MyListsTest.pull;
import static com.galdeza.theater.MyListsTest.row;
import static com.galdeza.theater.MyListsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying membership, then its viewing records, and the WeChat callbacks. */
public class VipTest extends AppTest {

    /** Pays for the selected package up to WeChat, as the H5 pay page hands its order on; returns the order. */
    private static String pay(OpenVipActivity vip) {
        // The last URL before the tap lets the wait tell the new H5 load apart from an earlier
        // one.
        WebView web = (WebView) vip.findViewById(R.id.webView);
        String before = shadowOf(web).getLastLoadedUrl();
        vip.findViewById(R.id.vip_pay_button).performClick();
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null && !shadowOf(web).getLastLoadedUrl().equals(before));
        // The order the server has just created. The H5 page URL carries it as its order
        // parameter.
        String order = server.lastOrderNo();
        assertEquals(server.baseUrl() + "/pay/h5?order=" + order, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?order=" + order);
        assertEquals("weixin://wap/pay?order=" + order, shadowOf(vip).getNextStartedActivity().getDataString());
        return order;
    }

    /**
     * From the Me tab: a membership the server no longer has is not kept from the session; the chosen package is
     * the one ordered; unpaid stays unpaid; once the test marks the order paid, the Me tab shows the membership and
     * leads to the records page: the header, the records (refreshed) and a tap on one opening its show.
     */
    @Test
    public void buyMembershipThenItsRecords() {
        // logIn returns the user id that the order must carry.
        String user = logIn("13700110001");
        // A membership left in the session. The Me tab still offers 立即入会, so the server's status
        // replaces it.
        UserSession.setVipInfo("2020-01-01", "1", "2");
        PrefsStore.putString("splash_init_frist", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // rl_my switches to the Me tab, where vip_des shows the membership state.
        main.findViewById(R.id.rl_my).performClick();
        waitFor(() -> "立即入会 > ".equals(text(main, R.id.vip_des)));
        main.findViewById(R.id.vip_layout).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OpenVipActivity.class.getName(), open.getComponent().getClassName());
        // The activity is built from the intent MainActivity started, so it gets the same extras.
        // The controller is kept to drive pause and resume, which run the result query.
        ActivityController<OpenVipActivity> controller = Robolectric.buildActivity(OpenVipActivity.class, open).setup();
        OpenVipActivity vip = controller.get();
        View one = vip.findViewById(R.id.selector_10);
        View two = vip.findViewById(R.id.selector_20);
        // The packages load asynchronously; text in the third box marks that they have arrived.
        waitFor(() -> !texts(vip.findViewById(R.id.selector_30)).isEmpty());
        // All texts of the pay layout joined with "|": three packages, each with duration, price
        // and number of views, then the pay button.
        assertEquals("1个月|¥ 30|观看场次：2|3个月|¥ 80|观看场次：6|12个月|¥ 298|观看场次：24|立即开通|",
                texts(vip.findViewById(R.id.vip_pay_layout)));
        assertTrue(one.isSelected());
        two.performClick();
        assertFalse(one.isSelected());
        assertTrue(two.isSelected());

        pay(vip);
        // A status reply without its data is a failure.
        BrowseBase.replying(PAY + "memberPayResult.do", "{\"code\":\"200\"}", () -> {
            controller.pause().resume();
            waitForToast("支付失败，请重新支付");
            ShadowToast.reset();
            return null;
        });
        // Without WeChat the pay link is refused: 支付失败, and no query on return.
        WebView web = (WebView) vip.findViewById(R.id.webView);
        // Mixed content is refused in the pay WebView.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        // With checkActivities on, Robolectric throws when no activity handles an intent. That
        // stands for a device without WeChat: the app refuses the link and toasts the failure.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "weixin://wap/pay?order=0");
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        assertEquals("支付失败，请重新支付", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        controller.pause().resume();
        // A second real order, for the selected 3-month package: package_id 2 and money 80, as in
        // the listing.
        String unpaid = pay(vip);
        Map<String, String> order = server.lastParams(PAY + "payMember.do");
        assertEquals(user, order.get("userId"));
        assertEquals("2", order.get("package_id"));
        assertEquals("80", order.get("money"));
        // The order was never marked paid, so the query on resume names this order and fails. The
        // activity stays open and the session gets no membership.
        controller.pause().resume();
        waitForToast("支付失败，请重新支付");
        assertEquals(unpaid, server.lastParams(PAY + "memberPayResult.do").get("orderNum"));
        assertFalse(vip.isFinishing());
        assertEquals("", UserSession.getIsVip());

        // markPaid returns true for an order the server knows. The next resume then reports 支付成功
        // and closes the pay screen.
        assertTrue(server.markPaid(pay(vip)));
        controller.pause().resume();
        waitForToast("支付成功");
        assertTrue(vip.isFinishing());
        // The expected expiry is today plus the 3 months bought, in yyyy-MM-dd. Calendar clamps
        // the day, so 31 January gives 30 April.
        Calendar end = Calendar.getInstance();
        end.add(Calendar.MONTH, 3);
        String date = new SimpleDateFormat("yyyy-MM-dd").format(end.getTime());
        waitFor(() -> date.equals(text(main, R.id.vip_des)));

        main.findViewById(R.id.vip_layout).performClick();
        VipContentActivity records = next(main, VipContentActivity.class);
        assertEquals("有效期至：" + date, text(records, R.id.tv_time));
        // 6 views, the count of the 3-month package.
        assertEquals("有效观看次数：6次", text(records, R.id.tv_num_time));
        View root = records.getWindow().getDecorView();
        // The records page asks for page 1 on opening.
        RecyclerView rv = list(root, 0);
        assertEquals("1", server.lastParams(A + "member/selectMemberConsumeRecordByPage.do").get("page_index"));
        // A consumption record is created directly on the server. A pull then refreshes the list,
        // and it shows that show first, fetched with page_size 10.
        call(A + "member/createMemberConsumeRecord.do", "userId", user, "liveId", "4");
        pull(root);
        list(root, 1);
        assertTrue(texts(row(rv, 0)).startsWith("黄梅戏《天仙配》|开始时间："));
        assertEquals("10", server.lastParams(A + "member/selectMemberConsumeRecordByPage.do").get("page_size"));
        // Tapping a record opens the show's VideoDetailsActivity with id 4.
        row(rv, 0).findViewById(R.id.ll_all).performClick();
        opens(records, VideoDetailsActivity.class, "id", "4");
    }

    /** The intent WeChat sends back with a reply, made by the SDK's own sender. */
    private static Intent fromWeChat(Class<?> to, BaseResp resp) {
        // The response writes itself into the bundle. The token key is added, and
        // MMessageActV2.send starts the target activity, whose intent the shadow application keeps
        // and returns here.
        Bundle reply = new Bundle();
        resp.toBundle(reply);
        reply.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = to.getName();
        args.content = "weixin://sendresp";
        args.bundle = reply;
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * errCode follows the WeChat SDK's BaseResp codes: 0 is success, -1 a general failure and -2 a
     * user cancel.
     */
    private static PayResp paid(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        return resp;
    }

    /** Each pay result is a toast, and only a cancel closes the pay callback; a share reply closes its callback. */
    @Test
    public void weChatCallbacks() {
        // The first reply arrives through setup, and each later one through newIntent on the same
        // instance.
        ActivityController<WXPayEntryActivity> pay = Robolectric.buildActivity(WXPayEntryActivity.class,
                fromWeChat(WXPayEntryActivity.class, paid(0))).setup();
        assertEquals("支付success", ShadowToast.getTextOfLatestToast());
        pay.newIntent(fromWeChat(WXPayEntryActivity.class, paid(-1)));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        // A failure only toasts. The activity stays until a cancel.
        assertFalse(pay.get().isFinishing());
        pay.newIntent(fromWeChat(WXPayEntryActivity.class, paid(-2)));
        assertEquals("您取消了支付", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.get().isFinishing());

        // A share reply, with default fields, closes WXEntryActivity at once.
        WXEntryActivity share = Robolectric.buildActivity(WXEntryActivity.class,
                fromWeChat(WXEntryActivity.class, new SendMessageToWX.Resp())).setup().get();
        assertTrue(share.isFinishing());
    }
}
