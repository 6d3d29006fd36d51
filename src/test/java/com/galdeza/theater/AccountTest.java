/*
 * Robolectric tests of the Me tab and the account screens it leads to, run against a test server
 * whose received parameters and SMS codes the tests can read. Each test first logs in or creates a
 * server account, then builds real activities and clicks views by id or by visible text. It then
 * checks the views, toasts, started intents, the saved session and the parameters the server got.
 * The static helpers here find views and dialogs, confirm prompts and write test images; the login
 * and typing helpers come from LoginTest.
 */
package com.galdeza.theater;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.galdeza.theater.activity.AboutNewActivity;
import com.galdeza.theater.activity.BindPhoneActivity;
import com.galdeza.theater.activity.ChangeLoginPhoneActivity;
import com.galdeza.theater.activity.EditInfoActivity;
import com.galdeza.theater.activity.MainActivity;
import com.galdeza.theater.activity.MyAppointmentActivity;
import com.galdeza.theater.activity.MyCollectActivity;
import com.galdeza.theater.activity.MyHistoryActivity;
import com.galdeza.theater.activity.MyNumberActivity;
import com.galdeza.theater.activity.OpenVipActivity;
import com.galdeza.theater.activity.OrderListActivity;
import com.galdeza.theater.activity.SettingActivity;
import com.galdeza.theater.activity.SuggestActivity;
import com.galdeza.theater.activity.VipContentActivity;
import com.galdeza.theater.activity.WebViewActivity;
import com.galdeza.theater.fragment.MeFragment;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.UserSession;
import com.google.gson.JsonParser;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static com.galdeza.theater.LoginTest.USER;
import static com.galdeza.theater.LoginTest.account;
import static com.galdeza.theater.LoginTest.bindPhone;
import static com.galdeza.theater.LoginTest.click;
import static com.galdeza.theater.LoginTest.param;
import static com.galdeza.theater.LoginTest.type;
import static com.galdeza.theater.LoginTest.waitSent;
import static com.galdeza.theater.LoginTest.waitToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab and the screens it opens: account, phone change, profile, settings, feedback, web page. */
public class AccountTest extends AppTest {

    /** A server account that signed in with WeChat and bound a phone. */
    static String wxUser(String uid, String mobile) {
        // Logs in through third_login with reg_type "4" and a fixed nickname, and reads the new
        // user id from data.id. It then requests an SMS code and binds the mobile with it, so the
        // account ends up with both a WeChat id and a phone.
        String id = JsonParser.parseString(call(USER + "third_login.do", "third_id", uid, "reg_type", "4", "user_title", "看戏的人"))
                .getAsJsonObject().getAsJsonObject("data").get("id").getAsString();
        // The code is requested before bind_mobile so the server has one for smsCode to read back.
        call(USER + "user_unbundle_getCode.do", "mobile", mobile);
        call(USER + "bind_mobile.do", "user_id", id, "mobile", mobile, "sm_code", server.smsCode(mobile));
        return id;
    }

    static String str(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void opens(Activity from, Class<? extends Activity> type) {
        // getNextStartedActivity consumes the entry, so a second call checks the activity started
        // after it.
        assertEquals(type.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** Clicks the first view under root showing this text. */
    static boolean clickText(View root, String text) {
        // Searches depth first in child order and returns the click result of the first match, or
        // false when no TextView under root shows the text.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static View sheet() {
        // The decor view of the newest dialog, where bottom sheets and dialogs hold their rows.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    static void confirm(String message) {
        // Expects the newest dialog to be a support AlertDialog whose message sits in the
        // platform's android.R.id.message view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, str(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the click posted to the main looper, so the dialog's result is applied
        // before the next assertion.
        ShadowLooper.idleMainLooper();
    }

    static void grant(String... permissions) {
        // Grants on the application's shadow, so permission checks made anywhere in the app pass.
        shadowOf((Application) CommonUtils.getContext()).grantPermissions(permissions);
    }

    static void writeImage(OutputStream out) throws Exception {
        // An 800 by 600 PNG serves as a camera shot, a picked photo or a crop result. The stream
        // is closed so the file is complete before it is read.
        Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    /** The main screen on its Me tab, and that tab's view. */
    static View me(MainActivity main) {
        // rl_my switches to the Me tab. The loop keeps the view of the last MeFragment found, or
        // null when none exists.
        click(main, R.id.rl_my);
        View me = null;
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            me = fragment instanceof MeFragment ? fragment.getView() : me;
        }
        return me;
    }

    /** The header and entries follow the session; the VIP row follows the server. */
    @Test
    public void meTab() {
        String mobile = "13700085801";
        String userId = wxUser("wx-" + mobile, mobile);
        PrefsStore.putString("splash_init_frist", "1");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View me = me(main);
        assertEquals("请登录", str(me, R.id.tv_name));
        assertFalse(shown(me.findViewById(R.id.vip_layout)));
        int[] entries = {R.id.ll_user, R.id.ll_appoint, R.id.ll_history, R.id.ll_favourate, R.id.ll_suggest, R.id.ll_order,
                R.id.iv_setting, R.id.civ_cover, R.id.iv_edit, R.id.ll_my_account};
        for (int id : entries) {
            // The panel is hidden before each click, so the check proves that this click showed
            // it. Logged out, every entry must show the panel and start no screen.
            main.loginLayout.setVisibility(View.GONE);
            me.findViewById(id).performClick();
            assertTrue(shown(main.loginLayout));
        }
        assertNull(shadowOf(main).getNextStartedActivity());

        // A login from the panel refreshes the header, then the VIP row from the server.
        account(SHARE_MEDIA.WEIXIN, "wx-" + mobile, "微信昵称");
        // account is given the same uid wxUser used, so the WeChat login from the panel reaches
        // that server account.
        click(main, R.id.rl_wechat_login);
        // Waits for the VIP request carrying this user id. The header then shows the nickname
        // wxUser registered, not the name given to account.
        waitSent("/20/api/mwlive/member/selectMemberBenefitsByUserId.do", "userId", userId);
        assertEquals("看戏的人", str(me, R.id.tv_name));
        assertEquals("立即入会 > ", str(me, R.id.vip_des));
        assertTrue(shown(me.findViewById(R.id.vip_layout)));
        me.findViewById(R.id.vip_layout).performClick();
        opens(main, OpenVipActivity.class);
        // screens lines up with the first nine entries. Both the avatar and the edit button open
        // EditInfoActivity, and the tenth entry, ll_my_account, starts nothing.
        Class<?>[] screens = {MyNumberActivity.class, MyAppointmentActivity.class, MyHistoryActivity.class, MyCollectActivity.class,
                SuggestActivity.class, OrderListActivity.class, SettingActivity.class, EditInfoActivity.class, EditInfoActivity.class};
        for (int i = 0; i < screens.length; i++) {
            me.findViewById(entries[i]).performClick();
            opens(main, (Class<? extends Activity>) screens[i]);
        }
        me.findViewById(R.id.ll_my_account).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Once the membership is paid, the next resume shows its end date and opens the member page
        // (the answers to the screens' earlier requests have all come by then).
        waitFor(() -> requests().runningCallsCount() + requests().queuedCallsCount() == 0);
        // Creates a membership order for package 2 directly on the server and marks it paid; the
        // app takes no part in paying.
        String order = JsonParser.parseString(call("/mwh5/api/mwh5/pay/payMember.do", "userId", userId, "package_id", "2"))
                .getAsJsonObject().getAsJsonObject("data").get("orderNo").getAsString();
        assertTrue(server.markPaid(order));
        // Pausing and resuming makes the Me tab ask again; waitFor polls until the session reports
        // VIP.
        controller.pause().resume();
        waitFor(() -> "1".equals(UserSession.getIsVip()));
        // The row now shows a yyyy-MM-dd end date equal to the session's, and the session holds
        // the count 6 from the server.
        assertTrue(str(me, R.id.vip_des).matches("\\d{4}-\\d{2}-\\d{2}"));
        assertEquals(UserSession.getVipEndTime(), str(me, R.id.vip_des));
        assertEquals("6", UserSession.getVipCount());
        me.findViewById(R.id.vip_layout).performClick();
        opens(main, VipContentActivity.class);
    }

    /** WeChat, QQ and Weibo bind and unbind; an account bound to someone else is refused. */
    @Test
    public void myNumberBindsAndUnbinds() {
        String mobile = "13700086901";
        // Another account owns the WeChat id wx-13700086902; the refusal at the end of this test
        // relies on it.
        wxUser("wx-13700086902", "13700086902");
        logIn(mobile);
        MyNumberActivity my = Robolectric.buildActivity(MyNumberActivity.class).setup().get();
        // The phone is masked: the first three and last four digits show and the middle four are
        // starred.
        assertEquals("137****6901", text(my, R.id.tv_phone));
        int[] icons = {R.id.wx_bind_state, R.id.qq_bind_state, R.id.sina_bind_state};
        int[] names = {R.id.tv_wx_name, R.id.tv_qq_name, R.id.tv_wb_name};
        SHARE_MEDIA[] platforms = {SHARE_MEDIA.WEIXIN, SHARE_MEDIA.QQ, SHARE_MEDIA.SINA};
        // Each platform's reg_type, in the same order as icons, names and platforms: 4 WeChat, 5
        // QQ, 3 Weibo.
        String[] types = {"4", "5", "3"};
        for (int i = 0; i < 3; i++) {
            assertEquals("未绑定", text(my, names[i]));
            // Third ids are built from "id", the type, a dash and the mobile, for example
            // id5-13700086901 for QQ, so each platform gets its own.
            account(platforms[i], "id" + types[i] + "-" + mobile, "绑定用户");
            click(my, icons[i]);
            waitToast("绑定成功");
            assertEquals("已绑定", text(my, names[i]));
            assertEquals(types[i], param(USER + "user_apply_third_bind.do.do", "reg_type"));
            assertEquals(mobile, param(USER + "user_apply_third_bind.do.do", "mobile"));
        }
        assertEquals("id4-" + mobile, UserSession.getWxId());
        assertEquals("id5-" + mobile, UserSession.getQqId());
        assertEquals("id3-" + mobile, UserSession.getWbId());

        // Reopened, the screen reads the bindings from the session; each tap now unbinds.
        my = Robolectric.buildActivity(MyNumberActivity.class).setup().get();
        for (int i = 0; i < 3; i++) {
            // On the reopened screen, isSelected marks a bound platform.
            assertTrue(my.findViewById(icons[i]).isSelected());
            click(my, icons[i]);
            waitToast("解绑成功");
            assertEquals("未绑定", text(my, names[i]));
            assertEquals("id" + types[i] + "-" + mobile, param(USER + "user_apply_third_unbind.do.do", "third_id"));
        }
        // Unbinding leaves the WeChat id as an empty string, not null.
        assertEquals("", UserSession.getWxId());

        // This WeChat id is already held by the account created at the start, so binding is
        // refused and the row stays unbound.
        account(SHARE_MEDIA.WEIXIN, "wx-13700086902", "别人");
        click(my, R.id.wx_bind_state);
        waitToast("该账号已绑定其他用户");
        assertEquals("未绑定", text(my, R.id.tv_wx_name));
    }

    /** Changing the login phone and BindPhoneActivity's bind mode: verify the current phone, resend, then bind a new one. */
    @Test
    public void changeLoginPhone() {
        String old = "13700087001";
        String fresh = "13700087002";
        logIn(old);
        PrefsStore.putString("splash_init_frist", "1");
        // The Me tab's view is kept so its header can be checked again after the new phone is
        // bound.
        View me = me(Robolectric.buildActivity(MainActivity.class).setup().get());
        assertEquals(old, str(me, R.id.tv_name));
        ActivityController<MyNumberActivity> controller = Robolectric.buildActivity(MyNumberActivity.class).setup();
        click(controller.get(), R.id.ll_change_phone);
        ChangeLoginPhoneActivity change = next(controller.get(), ChangeLoginPhoneActivity.class);
        assertEquals("137****7001", text(change, R.id.tv_phone));
        click(change, R.id.tv_get_yzm);
        // Requesting a code switches from panel ll_1 to ll_2, which names the phone the code went
        // to.
        waitFor(() -> shown(change.findViewById(R.id.ll_2)));
        assertEquals("已发送至手机" + old, text(change, R.id.tv_phone_1));
        assertEquals(old, param(USER + "user_unbundle_getCode.do", "mobile"));
        // Closing returns to ll_1, from where a second code is requested.
        click(change, R.id.iv_close);
        assertTrue(shown(change.findViewById(R.id.ll_1)));
        click(change, R.id.tv_get_yzm);
        // Waits until the resend link reads as ready before tapping it.
        waitFor(() -> shown(change.findViewById(R.id.ll_2)) && "重新获取验证码".equals(text(change, R.id.tv_send_yzm_again)));
        // The params object is kept for an identity check: a new request leaves a different object
        // stored.
        Object sent = server.lastParams(USER + "user_unbundle_getCode.do");
        click(change, R.id.tv_send_yzm_again);
        // A resend that goes out disables the link until its countdown ends.
        assertFalse(change.findViewById(R.id.tv_send_yzm_again).isEnabled());
        waitFor(() -> change.findViewById(R.id.tv_send_yzm_again).isEnabled());
        assertTrue(server.lastParams(USER + "user_unbundle_getCode.do") != sent);
        // A resend that fails can be tried again.
        ShadowToast.reset();
        // Inside BrowseBase.failing the resend meets a failed request; afterwards the link must be
        // enabled again.
        BrowseBase.failing(USER + "user_unbundle_getCode.do", () -> {
            click(change, R.id.tv_send_yzm_again);
            waitForToast("网络异常");
            return null;
        });
        assertTrue(change.findViewById(R.id.tv_send_yzm_again).isEnabled());

        // Types a code certain to be wrong: 1111 if the real one is 0000, otherwise 0000. A wrong
        // code clears the boxes.
        type(change, R.id.six_pwds, "0000".equals(server.smsCode(old)) ? "1111" : "0000");
        waitToast("验证码错误");
        assertEquals("", text(change, R.id.six_pwds));
        type(change, R.id.six_pwds, server.smsCode(old));
        // The right code finishes this screen and opens BindPhoneActivity in bind mode for the
        // logged-in user.
        waitFor(change::isFinishing);
        BindPhoneActivity bind = next(change, BindPhoneActivity.class);
        assertEquals("bind", bind.getIntent().getStringExtra("type"));
        assertEquals(UserSession.getUserId(), bind.getIntent().getStringExtra("user_id"));
        bindPhone(bind, fresh);
        waitToast("绑定成功");
        // The Me tab built earlier shows the new phone without being reopened.
        assertEquals(fresh, str(me, R.id.tv_name));
        // The account screen reads the phone again on resume.
        controller.pause().resume();
        assertEquals("137****7002", text(controller.get(), R.id.tv_phone));
    }

    /** The field checks, an avatar from the camera and one from the album, then submit. */
    @Test
    public void editInfo() throws Exception {
        String mobile = "13700087101";
        String userId = logIn(mobile);
        ActivityController<EditInfoActivity> controller = Robolectric.buildActivity(EditInfoActivity.class).setup();
        EditInfoActivity edit = controller.get();
        // The round avatar draws its mask in a layer of its own, which it gives back.
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        int saves = canvas.getSaveCount();
        edit.findViewById(R.id.civ_header).draw(canvas);
        // Equal save counts mean every save or saveLayer was matched by a restore.
        assertEquals(saves, canvas.getSaveCount());
        // A name made only of a space counts as empty.
        type(edit, R.id.et_name, " ");
        click(edit, R.id.tv_submit);
        assertEquals("请设置你的用户名", ShadowToast.getTextOfLatestToast());
        type(edit, R.id.et_name, "戏迷小王");
        click(edit, R.id.tv_submit);
        assertEquals("请上传头像", ShadowToast.getTextOfLatestToast());

        // The camera: its permission first, then the photo, the crop and the upload.
        click(edit, R.id.civ_header);
        assertTrue(clickText(sheet(), "拍照"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        grant(Manifest.permission.CAMERA);
        // The permission result is delivered by hand, with 0 being PERMISSION_GRANTED.
        edit.onRequestPermissionsResult(1, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        Intent camera = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told where to save. The test writes the image itself under cacheImage in
        // the cache dir, using that file name.
        writeImage(new FileOutputStream(new File(edit.getCacheDir(), "cacheImage/" + photo.getLastPathSegment())));
        // The screen is made anew while the camera is open.
        edit = controller.recreate().get();
        // The result reaches the recreated screen, which must still find the photo file in order
        // to start the crop.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        crop(edit);

        // The album: the picked image's row gives its file.
        File picked = new File(edit.getCacheDir(), "picked.png");
        writeImage(new FileOutputStream(picked));
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                // Answers every media query with one row: the picked file's path, or null for id
                // 8, which acts as a cloud photo with no file.
                cursor.addRow(new Object[]{uri.getLastPathSegment().equals("8") ? null : picked.getPath()});
                return cursor;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                return 0;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Storage permissions are granted up front, so no request prompt comes before the album.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(edit, R.id.civ_header);
        assertTrue(clickText(sheet(), "在相册中选择"));
        Intent album = shadowOf(edit).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        // A cloud photo has no file: its own link is cropped.
        Uri cloud = Uri.parse("content://media/external/images/media/8");
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(cloud));
        // With no file path, the crop request carries the content URI it was given. peek leaves
        // the intent for crop to consume.
        assertEquals(cloud, shadowOf(edit).peekNextStartedActivityForResult().intent.getData());
        crop(edit);
        click(edit, R.id.civ_header);
        assertTrue(clickText(sheet(), "在相册中选择"));
        album = shadowOf(edit).getNextStartedActivityForResult().intent;
        // Id 7 resolves to picked.png, so this crop starts from a real file.
        shadowOf(edit).receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        crop(edit);

        click(edit, R.id.tv_submit);
        assertEquals("性别信息不能为空哦", ShadowToast.getTextOfLatestToast());
        click(edit, R.id.ll_gender);
        assertTrue(clickText(sheet(), "女"));
        assertEquals("女", text(edit, R.id.tv_gender));
        click(edit, R.id.tv_submit);
        assertEquals("生日信息不能为空哦", ShadowToast.getTextOfLatestToast());
        click(edit, R.id.ll_age);
        View picker = shadowOf((Application) CommonUtils.getContext()).getLatestPopupWindow().getContentView();
        ((DatePicker) ((ViewGroup) picker).getChildAt(1)).updateDate(1990, 4, 20);
        assertTrue(clickText(picker, "确定"));
        assertEquals("1990-05-20", text(edit, R.id.tv_birth));

        click(edit, R.id.tv_submit);
        // The submit request finishes off the main thread; the success dialog appearing marks its
        // end.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals(userId, param("/user/modify", "uid"));
        // The avatar field holds an upload id; the wait below checks that the file with that id
        // reached the server.
        String saveId = param("/user/modify", "avatar");
        // The album's upload is the avatar shown and submitted.
        waitFor(() -> server.lastParams("/upload/" + saveId + ".jpg") != null);
        // Choosing 女 is sent as sex 0.
        assertEquals("0", param("/user/modify", "sex"));
        assertEquals("1990-05-20", param("/user/modify", "birth"));
        assertEquals("戏迷小王", param("/user/modify", "nick"));
        assertEquals("戏迷小王", UserSession.getUserTitle());
        assertTrue(UserSession.getIconUrl().endsWith("/upload/" + saveId + ".jpg"));
        confirm("信息提交成功");
        assertTrue(edit.isFinishing());
    }

    /**
     * Path of the upload endpoint that each crop result posts to.
     */
    static final String UPLOAD = "/20/api/mwlive/setup/file_upload.do";

    /** Crops the image just taken or picked, and uploads it. */
    static void crop(EditInfoActivity edit) throws Exception {
        Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
        // The crop request uses the system crop action and asks for an output 480 pixels wide.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(480, crop.getIntExtra("outputX", 0));
        // Writes an image to the file named by the output extra, as a crop app would.
        writeImage(new FileOutputStream(((Uri) crop.getParcelableExtra("output")).getPath()));
        // Compared by identity afterwards, to prove a new upload arrived.
        Object before = server.lastParams(UPLOAD);
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, new Intent());
        waitToast("图片上传成功");
        assertEquals(UserSession.getUserId(), param(UPLOAD, "user_id"));
        assertEquals("1", param(UPLOAD, "file_type"));
        assertTrue(param(UPLOAD, "file_data").startsWith("<file "));
        assertTrue(before != server.lastParams(UPLOAD));
    }

    /** Each settings row, then log out, which the Me tab shows. */
    @Test
    public void settingsAndLogout() {
        logIn("13700087301");
        PrefsStore.putString("splash_init_frist", "1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View me = me(main);
        assertEquals("13700087301", str(me, R.id.tv_name));
        me.findViewById(R.id.iv_setting).performClick();
        SettingActivity setting = next(main, SettingActivity.class);
        // Push reads as on. Tapping it asks to open the system settings, and the dialog's positive
        // button does so.
        assertEquals("已开启", text(setting, R.id.iv_push_state));
        click(setting, R.id.iv_push_state);
        confirm("跳转设置页面开启/关闭推送权限");
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(setting).getNextStartedActivity().getAction());
        // Each tap flips the stored wifi_see_video flag together with the row's selected state.
        click(setting, R.id.iv_wifi_state);
        assertTrue(PrefsStore.getBoolean("wifi_see_video"));
        assertTrue(setting.findViewById(R.id.iv_wifi_state).isSelected());
        click(setting, R.id.iv_wifi_state);
        assertFalse(PrefsStore.getBoolean("wifi_see_video"));
        click(setting, R.id.ll_delete_cache);
        assertEquals("清理完成", ShadowToast.getTextOfLatestToast());
        // After clearing, the cache size reads 0M.
        assertEquals("0M", text(setting, R.id.tv_cache));
        click(setting, R.id.ll_pingfen);
        assertEquals("market://details?id=com.galdeza.theater", shadowOf(setting).getNextStartedActivity().getDataString());
        click(setting, R.id.ll_about);
        opens(setting, AboutNewActivity.class);
        click(setting, R.id.ll_zhanghao);
        opens(setting, MyNumberActivity.class);
        click(setting, R.id.ll_update);
        // With no newer version stored, the update row says the app is current.
        assertEquals("当前版本为最新版本", ShadowToast.getTextOfLatestToast());

        // Saves version 2.0 with a download URL on the test server. A SettingActivity built
        // afterwards shows the version marker, and its update row opens the prompt titled the way
        // VersionUpdateService.start builds it.
        UserSession.saveVersionInfo("2.0", "99", server.baseUrl() + "/app.apk", "新功能", "0");
        setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(shown(setting.findViewById(R.id.tv_version_state)));
        click(setting, R.id.ll_update);
        assertEquals("发现新版本 2.0", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        click(setting, R.id.tv_logout);
        // Cancel keeps the session.
        assertTrue(clickText(sheet(), "取消"));
        assertTrue(UserSession.isLoggedIn());
        // Seeds the watch history so the test can see logout clear it to an empty string.
        PrefsStore.putString("HISTORY_LIST_INFO", "[1]");
        click(setting, R.id.tv_logout);
        assertTrue(clickText(sheet(), "退出登录?"));
        assertEquals("退出登录成功", ShadowToast.getTextOfLatestToast());
        assertFalse(UserSession.isLoggedIn());
        assertEquals("", PrefsStore.getString("HISTORY_LIST_INFO"));
        assertTrue(setting.isFinishing());
        // The Me tab of the earlier MainActivity drops back to the logged-out header.
        assertEquals("请登录", str(me, R.id.tv_name));
        assertFalse(shown(me.findViewById(R.id.vip_layout)));
    }

    /** Both fields are required; the feedback reaches the server and a dialog closes the page. */
    @Test
    public void feedback() {
        String userId = logIn("13700087501");
        SuggestActivity suggest = Robolectric.buildActivity(SuggestActivity.class).setup().get();
        click(suggest, R.id.tv_submit);
        assertEquals("请提出你的宝贵意见", ShadowToast.getTextOfLatestToast());
        // Surrounding spaces are trimmed from the suggestion, and a contact made only of spaces
        // counts as empty.
        type(suggest, R.id.et_suggest, " 希望多一些越剧 ");
        type(suggest, R.id.et_email, "  ");
        click(suggest, R.id.tv_submit);
        assertEquals("请填写邮箱或者手机号", ShadowToast.getTextOfLatestToast());
        type(suggest, R.id.et_email, "fan@example.com");
        click(suggest, R.id.tv_submit);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String path = "/20/service/userSuggestion.action";
        assertEquals(userId, param(path, "userID"));
        assertEquals("希望多一些越剧", param(path, "suggestion"));
        assertEquals("fan@example.com", param(path, "contact"));
        // The request also carries source 7.
        assertEquals("7", param(path, "source"));
        confirm("意见反馈成功");
        assertTrue(suggest.isFinishing());
    }

    /** The page loads in place, links stay in it, share opens the sheet, back walks the history. */
    @Test
    public void webPage() {
        String url = server.baseUrl() + "/page/season";
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, new Intent().putExtra("url", url)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // A page load enters the history, as the web engine does.
        shadowOf(web).pushEntryToHistory(url);
        // The chrome client's title callback sets the screen title.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "演出季");
        assertEquals("演出季", text(page, R.id.iv_title));
        String link = server.baseUrl() + "/page/live1";
        // Returning true means the screen loads the link itself, in this WebView.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory(link);

        click(page, R.id.iv_share);
        // The share sheet's QQ row shares the page URL; ShareAction.last is read for that share's
        // platform and URL.
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "QQ"));
        assertEquals(SHARE_MEDIA.QQ, ShareAction.last.platform);
        assertEquals(url, ShareAction.last.media.url);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());

        // With two history entries, the first back returns to the season page and keeps the screen
        // open; the second, with nothing left, finishes it.
        click(page, R.id.iv_return);
        assertEquals(url, web.getOriginalUrl());
        assertFalse(page.isFinishing());
        click(page, R.id.iv_return);
        assertTrue(page.isFinishing());
    }
}
