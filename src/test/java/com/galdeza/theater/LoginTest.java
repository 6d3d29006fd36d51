/*
 * Drives the login flows end to end against the test server: the main screen's login panel, the
 * first-run popup (DialogActivity), LoginActivity's phone login and BindPhoneActivity. The static
 * helpers are shared by the tests. account sets the account the share API returns for a platform,
 * a tap then sends third_login.do, and a new account is sent on to BindPhoneActivity, where
 * bindPhone completes the login. Each assertion on a request reads the latest parameters the
 * server got on that path, so a test waits for the reply before it checks them. Toasts are reset
 * once matched so that a later wait cannot match an old one.
 */
package com.galdeza.theater;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galdeza.theater.activity.BindPhoneActivity;
import com.galdeza.theater.activity.DialogActivity;
import com.galdeza.theater.activity.LoginActivity;
import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.UserSession;
import com.google.gson.JsonParser;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Logging in: the main screen's login panel, the first-run popup, phone login and phone binding. */
public class LoginTest extends AppTest {

    /**
     * Path prefix of the user API; the tests append the action, as in USER + "third_login.do".
     */
    static final String USER = "/20/api/mwlive/user/";

    /** The text of the latest toast, an IconToast's included. */
    static String toast() {
        // An IconToast carries its text in a custom view's tv_text rather than as plain toast
        // text, so that view is read first. With no toast, no view, or a view lacking tv_text, it
        // falls back to ShadowToast's plain text.
        Toast toast = ShadowToast.getLatestToast();
        TextView icon = toast == null || toast.getView() == null ? null : (TextView) toast.getView().findViewById(R.id.tv_text);
        return icon != null ? icon.getText().toString() : ShadowToast.getTextOfLatestToast();
    }

    static void waitToast(String text) {
        waitFor(() -> text.equals(toast()));
        // Clearing after a match lets the next waitToast for the same text wait for a new toast
        // instead of passing at once on this one.
        ShadowToast.reset();
    }

    static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The map's keys differ by platform: WEIXIN stores the name under "name", QQ and SINA under
     * "screen_name". An empty uid makes the login fail with 登录失败, and a null account (set
     * directly) makes the tap do nothing.
     */
    static void account(SHARE_MEDIA platform, String uid, String name) {
        Map<String, String> account = new HashMap<>();
        account.put("uid", uid);
        account.put(platform == SHARE_MEDIA.WEIXIN ? "name" : "screen_name", name);
        account.put("iconurl", "http://icon.example/" + uid + ".png");
        UMShareAPI.setAccount(platform, account);
    }

    /**
     * Only call this once the path has had a request; with none, lastParams returns null and get
     * throws.
     */
    static String param(String path, String name) {
        return server.lastParams(path).get(name);
    }

    /** Waits for the server to have received this value on the given path. */
    static void waitSent(String path, String name, String value) {
        // The null check comes first because param dereferences lastParams, which is null until
        // the first request on the path arrives.
        waitFor(() -> server.lastParams(path) != null && Objects.equals(value, param(path, name)));
    }

    static MainActivity main() {
        // Stored before the activity is built so that MainActivity's start-up reads it. The helper
        // returns with the login panel already opened through rl_my.
        PrefsStore.putString("splash_init_frist", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.rl_my).performClick();
        assertTrue(shown(main.loginLayout));
        return main;
    }

    /** Binds a phone on BindPhoneActivity: an invalid number first, then the SMS code. */
    static void bindPhone(BindPhoneActivity bind, String mobile) {
        // A seven-digit number is rejected on the spot with no server call, which is why the toast
        // can be asserted without waiting.
        type(bind, R.id.et_phone, "1370008");
        click(bind, R.id.tv_get_yzm);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(bind, R.id.et_phone, mobile);
        click(bind, R.id.tv_get_yzm);
        waitFor(() -> shown(bind.findViewById(R.id.ll_2)));
        assertEquals("已发送至手机" + mobile, text(bind, R.id.tv_phone_1));
        // A code sure to be wrong: "1111" when the real code happens to be "0000", else "0000".
        type(bind, R.id.six_pwds, "0000".equals(server.smsCode(mobile)) ? "1111" : "0000");
        waitToast("验证码错误");
        // A wrong code keeps the screen open so the user can type again.
        assertFalse(bind.isFinishing());
        type(bind, R.id.six_pwds, server.smsCode(mobile));
        // The right code makes the bind screen finish, and only then is the mobile number in
        // UserSession.
        waitFor(bind::isFinishing);
        assertEquals(mobile, UserSession.getMobile());
    }

    /** WeChat login of a new account binds a phone; the next login is direct. */
    @Test
    public void wechatLoginBindsPhoneThenLogsIn() {
        String mobile = "13700080701";
        MainActivity main = main();
        // Without the WeChat app the tap does nothing; the phone entry opens LoginActivity.
        UMShareAPI.setAccount(SHARE_MEDIA.WEIXIN, null);
        // With the WeChat account cleared this tap starts nothing, so the next started activity is
        // the LoginActivity opened by ll_login_by_phone.
        click(main, R.id.rl_wechat_login);
        click(main, R.id.ll_login_by_phone);
        next(main, LoginActivity.class);

        account(SHARE_MEDIA.WEIXIN, "wx-" + mobile, "微信用户");
        click(main, R.id.rl_wechat_login);
        // The request has a reply once an activity has started, so its parameters can be read
        // after this.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // From the main screen WeChat sends reg_type 4 and login_platform 5; the popup sends
        // login_platform 1.
        assertEquals("4", param(USER + "third_login.do", "reg_type"));
        assertEquals("微信用户", param(USER + "third_login.do", "user_title"));
        assertEquals("5", param(USER + "third_login.do", "login_platform"));
        BindPhoneActivity bind = next(main, BindPhoneActivity.class);
        // The "login" type makes a successful bind count as a login, which brings the 登录成功 toast
        // and hides the panel.
        assertEquals("login", bind.getIntent().getStringExtra("type"));
        bindPhone(bind, mobile);
        waitToast("登录成功");
        assertFalse(shown(main.loginLayout));

        // Same uid a second time: the server now holds a phone for it, so login is direct. No
        // BindPhoneActivity starts, and the user title comes from the reply.
        UserSession.clearLoginInfo();
        main.findViewById(R.id.rl_my).performClick();
        assertTrue(shown(main.loginLayout));
        click(main, R.id.rl_wechat_login);
        waitToast("登录成功");
        assertEquals(mobile, UserSession.getMobile());
        assertEquals("微信用户", UserSession.getUserTitle());
        assertFalse(shown(main.loginLayout));
        assertNull(shadowOf(main).getNextStartedActivity());

        // The close button hides the panel.
        UserSession.clearLoginInfo();
        main.findViewById(R.id.rl_my).performClick();
        main.loginLayout.findViewById(R.id.iv_close).performClick();
        assertFalse(shown(main.loginLayout));
    }

    /** QQ and Weibo send their own types; a reply that is not ok shows 登录失败. */
    @Test
    public void qqAndWeiboLogin() {
        MainActivity main = main();
        account(SHARE_MEDIA.QQ, "qq-13700080801", "QQ用户");
        click(main, R.id.ll_login_by_qq);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // QQ sends reg_type 5 with login_type 2; Weibo, below, sends 3 for both.
        assertEquals("5", param(USER + "third_login.do", "reg_type"));
        assertEquals("2", param(USER + "third_login.do", "login_type"));
        assertEquals("QQ用户", param(USER + "third_login.do", "user_title"));
        // Taken off the queue so that the Weibo login's wait below sees only its own started
        // activity; this bind is left unfinished.
        next(main, BindPhoneActivity.class);

        account(SHARE_MEDIA.SINA, "wb-13700080802", "微博用户");
        click(main, R.id.ll_login_by_sina);
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("3", param(USER + "third_login.do", "reg_type"));
        assertEquals("3", param(USER + "third_login.do", "login_type"));
        assertEquals("微博用户", param(USER + "third_login.do", "user_title"));
        bindPhone(next(main, BindPhoneActivity.class), "13700080802");
        assertFalse(shown(main.loginLayout));

        UserSession.clearLoginInfo();
        // An empty uid gets a reply that is not ok, so the user stays logged out.
        account(SHARE_MEDIA.SINA, "", "微博用户");
        click(main, R.id.ll_login_by_sina);
        waitToast("登录失败");
        assertFalse(UserSession.isLoggedIn());
    }

    /** The first-run popup closes, opens phone login, and logs in with WeChat. */
    @Test
    public void firstRunPopup() {
        String mobile = "13700081101";
        // Built directly, without going through the main screen, as on first run.
        DialogActivity popup = Robolectric.buildActivity(DialogActivity.class).setup().get();
        click(popup, R.id.ll_login_by_phone);
        next(popup, LoginActivity.class);
        account(SHARE_MEDIA.WEIXIN, "wx-" + mobile, "弹窗用户");
        click(popup, R.id.wx_login);
        waitFor(() -> shadowOf(popup).peekNextStartedActivity() != null);
        assertEquals("1", param(USER + "third_login.do", "login_platform"));
        // The bind completes the login, and the existing comment below covers its effect on the
        // popup.
        bindPhone(next(popup, BindPhoneActivity.class), mobile);
        // A phone bound from the popup logs in, which closes the popup too.
        assertTrue(popup.isFinishing());

        UserSession.clearLoginInfo();
        // Kept as a controller so it can be destroyed; after a failed login the popup stays open.
        ActivityController<DialogActivity> refused = Robolectric.buildActivity(DialogActivity.class).setup();
        account(SHARE_MEDIA.WEIXIN, "", "弹窗用户");
        click(refused.get(), R.id.wx_login);
        waitToast("登录失败");
        assertFalse(refused.get().isFinishing());
        refused.destroy();
        // Destroying the popup clears its static instance, so no later popup refers back to this
        // one.
        assertNull(DialogActivity.instance);

        // This uid already has the phone bound above, so the new popup's login is direct and the
        // popup closes without a bind step.
        account(SHARE_MEDIA.WEIXIN, "wx-" + mobile, "弹窗用户");
        DialogActivity again = Robolectric.buildActivity(DialogActivity.class).setup().get();
        click(again, R.id.wx_login);
        waitFor(again::isFinishing);
        assertEquals(mobile, UserSession.getMobile());
        // The device log holds no login reply.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(mobile)));

        DialogActivity closed = Robolectric.buildActivity(DialogActivity.class).setup().get();
        // The close button's id is spelt colse in the layout; tapping it only finishes the popup.
        click(closed, R.id.colse);
        assertTrue(closed.isFinishing());
    }

    /** Captcha, SMS code with its countdown, resend, a wrong code, then login. */
    @Test
    public void phoneLogin() {
        String mobile = "13700081201";
        // The captcha on record before the screen exists; a new value shows the screen fetched its
        // own when it started.
        String before = server.lastCaptcha();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        waitFor(() -> !Objects.equals(before, server.lastCaptcha()));
        String first = server.lastCaptcha();
        // Tapping the captcha image asks the server for a fresh one.
        click(login, R.id.iv_yzm);
        waitFor(() -> !first.equals(server.lastCaptcha()));

        // The send button checks in this order: empty phone, empty captcha, phone format (a
        // ten-digit number starting with 2 fails), and only then the captcha on the server.
        click(login, R.id.tv_get_yzm);
        assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, mobile);
        click(login, R.id.tv_get_yzm);
        assertEquals("验证码不能为空", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, "2370008120");
        // A captcha sure to be wrong: "YYYY" if the real one is "XXXX", else "XXXX".
        type(login, R.id.et_yzm, "XXXX".equals(server.lastCaptcha()) ? "YYYY" : "XXXX");
        click(login, R.id.tv_get_yzm);
        assertEquals("请输入正确的手机号码", ShadowToast.getTextOfLatestToast());
        type(login, R.id.et_phone, mobile);
        click(login, R.id.tv_get_yzm);
        waitToast("图形验证码错误");
        // A wrong captcha keeps the screen on step 1.
        assertTrue(shown(login.findViewById(R.id.ll_1)));

        // Robolectric runs the countdown's frames to the end at once: every text it shows is kept.
        List<String> shownTexts = new ArrayList<>();
        TextView resend = (TextView) login.findViewById(R.id.tv_send_yzm_again);
        resend.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                shownTexts.add(s.toString());
            }
        });
        // Typed in lower case, so the send passing shows that the captcha check ignores case.
        type(login, R.id.et_yzm, server.lastCaptcha().toLowerCase());
        click(login, R.id.tv_get_yzm);
        waitFor(() -> shown(login.findViewById(R.id.ll_2)));
        assertEquals(mobile, param(USER + "mobile_send.do", "mobile"));
        assertEquals("已发送至手机" + mobile, text(login, R.id.tv_phone));
        // The countdown starts at 60, passes 30 and ends on 重新获取验证码 with the button enabled again.
        assertEquals("60秒后重发", shownTexts.get(0));
        assertTrue(shownTexts.contains("30秒后重发"));
        assertEquals("重新获取验证码", text(login, R.id.tv_send_yzm_again));
        assertTrue(resend.isEnabled());
        // Back to step 1 and on again; then the resend button sends to the stored phone.
        click(login, R.id.iv_cancel);
        assertTrue(shown(login.findViewById(R.id.ll_1)));
        assertFalse(shown(login.findViewById(R.id.ll_2)));
        click(login, R.id.tv_get_yzm);
        waitFor(() -> shown(login.findViewById(R.id.ll_2)) && resend.isEnabled());
        // Stored by reference: the check after the resend passes only if a new request replaced
        // this parameter map.
        Object sent = server.lastParams(USER + "mobile_send.do");
        // A different number typed now is not used: the resend still goes to the mobile stored at
        // the first send, as the check after it shows.
        type(login, R.id.et_phone, "13700081299");
        click(login, R.id.tv_send_yzm_again);
        assertFalse(resend.isEnabled());
        // Sending disables the button; the countdown of the reply enables it again.
        waitFor(resend::isEnabled);
        assertTrue(sent != server.lastParams(USER + "mobile_send.do"));
        assertEquals(mobile, param(USER + "mobile_send.do", "mobile"));
        // A resend that fails can be tried again.
        BrowseBase.failing(USER + "mobile_send.do", () -> {
            click(login, R.id.tv_send_yzm_again);
            waitToast("网络异常");
            return null;
        });
        assertTrue(resend.isEnabled());

        // A wrong code shows its toast, clears the six-digit field and leaves the user logged out.
        type(login, R.id.six_pwds, "0000".equals(server.smsCode(mobile)) ? "1111" : "0000");
        waitToast("验证码错误,请重新输入");
        assertEquals("", text(login, R.id.six_pwds));
        assertFalse(UserSession.isLoggedIn());
        type(login, R.id.six_pwds, server.smsCode(mobile));
        waitFor(login::isFinishing);
        assertEquals("登录成功", toast());
        // Phone login sends login_type 0 to mobile_login.do, and the stored login info is the
        // reply's JSON, holding the mobile.
        assertEquals("0", param(USER + "mobile_login.do", "login_type"));
        assertEquals(mobile, JsonParser.parseString(UserSession.getLoginInfo()).getAsJsonObject().get("mobile").getAsString());
    }
}
