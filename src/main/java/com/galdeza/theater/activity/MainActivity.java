/*
 * Runs the app's main screen: three fragment pages in a pager, picked by three bottom tabs, with a
 * login overlay drawn above them. At creation it builds the tabs and pager and clears a stored
 * login that has no mobile number. It then fires two background requests: a version check that may
 * start an update, and a switch lookup saved under SW_STATE. Each social login button fetches the
 * user's platform profile through the Umeng SDK and posts it to the third-party login endpoint. On
 * success it saves the session and broadcasts LoginSuccessEvent, which hides the overlay, or opens
 * phone binding. The back key closes the overlay before it exits.
 */
package com.galdeza.theater.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galdeza.theater.activity.DialogActivity;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.MainAdapter;
import com.galdeza.theater.bean.LoginInfoBean;
import com.galdeza.theater.bean.SWStateBean;
import com.galdeza.theater.bean.VersionInfoBean;
import com.galdeza.theater.event.LoginSuccessEvent;
import com.galdeza.theater.event.ShowMainTabEvent;
import com.galdeza.theater.fragment.MeFragment;
import com.galdeza.theater.fragment.VideoFragment;
import com.galdeza.theater.fragment.main_left.MainRightFragment;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PrefsStore;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.MainViewPager;
import com.galdeza.theater.view.VersionUpdateService;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.HttpParams;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Owns the tab, pager and overlay views. Tab ids 0, 1 and 2 are used both as fragment indices in
 * the pager and as the switch cases in switchTab, so the order of the fragment list must match the
 * tab order.
 */
public class MainActivity extends BaseActivity {

    /**
     * Pages in pager order: index 0 is the main page, 1 the video page and 2 the me page, matching
     * the ids passed to switchTab.
     */
    private ArrayList<Fragment> fragments;
    private MainViewPager viewPager;
    private MainRightFragment mainFragment;
    private VideoFragment videoFragment;
    private MeFragment meFragment;

    private MainAdapter pagerAdapter;
    private RelativeLayout mainTab;
    private RelativeLayout videoTab;
    private RelativeLayout myTab;

    private ImageView mainIcon;
    private ImageView videoIcon;
    private ImageView myIcon;

    private TextView mainText;
    private TextView videoText;
    private TextView myText;
    private TextView privacyText;

    /**
     * Overlay holding the login buttons, set in initLoginViews; it stays null until then, so
     * switchTab(2) and onBackPressed can only run after it is assigned.
     */
    public View loginLayout;
    private View wechatLoginView;
    private View phoneLoginView;
    private View sinaLoginView;
    private View qqLoginView;
    /**
     * Time in milliseconds of the last back press that showed the exit toast; starting at 0 makes
     * the first press always more than 1000 ms later, so one press alone never exits.
     */
    private long lastBackPressTime = 0;

    /**
     * The stored flag is empty only until it is first written, so the dialog activity opens on the
     * first launch and not again while the preference is kept.
     */
    @Override
    protected void initData() {
        String splash = PrefsStore.getString("splash_init_frist");
        if (TextUtils.isEmpty(splash)) {
            PrefsStore.putString("splash_init_frist", "1");
            Intent intent= new Intent(this, DialogActivity.class);
            startActivity(intent);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_main;
    }

    /**
     * Registers with EventBus first so events posted by the pages are received. switchTab(0) runs
     * before initLoginViews, which works only because case 0 never touches loginLayout, still null
     * at that point.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
        EventBus.getDefault().register(this);
        mainTab = (RelativeLayout) findViewById(R.id.rl_main);
        videoTab = (RelativeLayout) findViewById(R.id.rl_video);
        myTab = (RelativeLayout) findViewById(R.id.rl_my);
        mainIcon = (ImageView) findViewById(R.id.iv_main);
        videoIcon = (ImageView) findViewById(R.id.iv_video);
        myIcon = (ImageView) findViewById(R.id.iv_my);
        mainText = (TextView) findViewById(R.id.tv_main);
        videoText = (TextView) findViewById(R.id.tv_video);
        myText = (TextView) findViewById(R.id.tv_my);
        privacyText = (TextView) findViewById(R.id.tv_yinsi);
        // setFlags replaces the whole paint flag set, so anti-aliasing has to be switched back on
        // in the next step or the underlined text would draw without it.
        privacyText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        privacyText.getPaint().setAntiAlias(true);
        privacyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent= new Intent(CommonUtils.getContext(), WebViewActivity.class);
                intent.putExtra("url", "https://privacy.example/privacypolicy.html");
                startActivity(intent);
            }
        });

        mainTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(0);
            }
        });
        videoTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(1);
            }
        });
        myTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchTab(2);
            }
        });

        viewPager = (MainViewPager) findViewById(R.id.main_viewPager);
        // With three pages, a limit of 3 keeps every page's fragment alive once created, so
        // switching tabs does not rebuild them.
        viewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        mainFragment = new MainRightFragment();
        fragments.add(mainFragment);
        videoFragment = new VideoFragment();
        fragments.add(videoFragment);
        meFragment = new MeFragment();
        fragments.add(meFragment);
        pagerAdapter = new MainAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        // Drops a saved login that lacks a mobile number. For example, a stored login info string
        // with an empty mobile is cleared, so isLoggedIn-based checks start from a logged-out
        // state. This matches the login callbacks below, which save a session only when the server
        // returns a mobile.
        if (!TextUtils.isEmpty(UserSession.getLoginInfo()) && (UserSession.getMobile() == null || TextUtils.isEmpty(UserSession.getMobile()))) {
            UserSession.clearLoginInfo();
        }
        switchTab(0);
        checkAppVersion();
        initLoginViews();
        loadSwitchConfig();
        // For a VIEW intent the name and page query parameters are read from the data URI and only
        // logged; nothing else uses them here.
        Intent intent = getIntent();
        if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            String name = uri.getQueryParameter("name");
            String page = uri.getQueryParameter("page");
            LogUtils.log("name----" + name);
            LogUtils.log("page----" + page);
        }
    }

    /**
     * 加载开关配置
     */
    private void loadSwitchConfig() {
        // Writes SW_STATE on every completed request. It is true only when the response code is
        // "200" and data.value is true. Any other code, a parse failure such as a null code or
        // data throwing inside the try, or a network error writes false. If no callback arrives,
        // the earlier stored value stays.
        String url = ApiConfig.BASE_URL + "/20/api/mwlive/switchconfig/getSWValueByKey.do";
        HttpParams params = new HttpParams();
        params.put("key", "sw_4");
        OkGo.get(url)
                .tag(this)
                .params(params)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            //解析数据
                            LogUtils.log("getSWValueByKey---" + s);
                            SWStateBean switchConfigBean = JsonUtils.fromJson(s, SWStateBean.class);
                            if (switchConfigBean.code.equals("200")) {
                                //开关开启状态
                                if(switchConfigBean.data.value) {
                                    PrefsStore.putBoolean("SW_STATE", true);
                                } else {
                                    //开关关闭
                                    PrefsStore.putBoolean("SW_STATE", false);
                                }
                            } else {
                                //开关关闭
                                PrefsStore.putBoolean("SW_STATE", false);
                            }
                        } catch (Exception e) {
                            PrefsStore.putBoolean("SW_STATE", false);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        PrefsStore.putBoolean("SW_STATE", false);
                    }
                });
    }

    /**
     * Shows one page without animation and leaves exactly one tab's icon and label enabled, so the
     * enabled state marks the current tab. Each case also logs an analytics event. Ids outside 0
     * to 2 match no case and change nothing.
     */
    private void switchTab(int tabId) {
        switch (tabId) {
            case 0:
                MobclickAgent.onEvent(CommonUtils.getContext(), "直播大厅", "");
                viewPager.setCurrentItem(0, false);
                mainIcon.setEnabled(true);
                mainText.setEnabled(true);
                videoIcon.setEnabled(false);
                videoText.setEnabled(false);
                myIcon.setEnabled(false);
                myText.setEnabled(false);
                break;
            case 1:
                MobclickAgent.onEvent(CommonUtils.getContext(), "视频按钮", "视频按钮");
                viewPager.setCurrentItem(1, false);
                mainIcon.setEnabled(false);
                mainText.setEnabled(false);
                myIcon.setEnabled(false);
                myText.setEnabled(false);
                videoIcon.setEnabled(true);
                videoText.setEnabled(true);
                break;
            case 2:
                // The overlay is shown over the me page whenever the user is not logged in.
                // Because onResume calls this method again, the overlay follows login changes made
                // in other activities.
                if (UserSession.isLoggedIn()) {
                    loginLayout.setVisibility(View.GONE);
                } else {
                    loginLayout.setVisibility(View.VISIBLE);
                }
                MobclickAgent.onEvent(CommonUtils.getContext(), "个人按钮", "个人按钮");
                viewPager.setCurrentItem(2, false);
                mainIcon.setEnabled(false);
                mainText.setEnabled(false);
                videoIcon.setEnabled(false);
                videoText.setEnabled(false);
                myIcon.setEnabled(true);
                myText.setEnabled(true);
                break;
        }

    }

    /**
     * The first back press while the overlay is visible only hides it. Otherwise two presses
     * within 1000 ms exit. For example, a press at 5000 ms shows the toast and stores 5000; a
     * press at 5600 ms gives 600, which is not over 1000, so the app exits; a press at 6200 ms
     * would give 1200 and show the toast again.
     */
    @Override
    public void onBackPressed() {
        if (loginLayout.getVisibility() == View.VISIBLE) {
            loginLayout.setVisibility(View.GONE);
        } else {
            if ((System.currentTimeMillis() - lastBackPressTime) > 1000) {
                ToastUtils.showToast("再按一次退出程序");
                lastBackPressTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
                // Before tearing the process down it brings up the home screen as a new task, so
                // the user lands on the launcher rather than on another of the app's screens.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(home);
                // Finishes every activity tracked by CommonUtils, newest first. System.exit(0)
                // then ends the whole process.
                List<Activity> activities = CommonUtils.getActivities();
                for (int i = activities.size() - 1; i >= 0; i--) {
                    activities.get(i).finish();
                }
                System.exit(0);
            }
        }
    }

    /**
     * Posts type=3 to the app config endpoint. Unlike loadSwitchConfig, a network error here shows
     * a toast. Any exception while parsing or comparing in onSuccess is swallowed, so a bad
     * response means no update prompt.
     */
    private void checkAppVersion() {
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/appinfo/appconfig.do")
                .tag(this)
                .params("type", "3")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            //解析数据
                            LogUtils.log("appconfig---" + s);
                            VersionInfoBean versionInfo = JsonUtils.fromJson(s, VersionInfoBean.class);
                            if (versionInfo.code.equals("200")) {
                                // Saving the version fields has its own catch so a failure while
                                // storing them does not stop the update check that follows.
                                try {
                                    //保存版本信息
                                    UserSession.saveVersionInfo(versionInfo.data.android_version, versionInfo.data.android_version_code, versionInfo.data.android_url, versionInfo.data.android_tips, versionInfo.data.android_force_update);
                                } catch (Exception e) {
                                }
                                //弹出升级提示窗口
                                if (Integer.parseInt(versionInfo.data.android_version_code) > CommonUtils.getVersionCode()) {
                                    // Reached only when the server's version code, parsed as an
                                    // integer, is greater than the installed one. For example,
                                    // "25" against an installed 24 starts the update, while "24"
                                    // does not. A non-numeric code throws, and the outer catch
                                    // ends the check with no prompt.
                                    VersionUpdateService.start(MainActivity.this, versionInfo.data.android_url, versionInfo.data.android_tips, versionInfo.data.android_version, versionInfo.data.android_force_update);
                                }
                            }
                        } catch (Exception e) {
                        }

                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * Re-applies the current tab on every resume so the overlay and tab states match the login
     * state after returning from other screens, such as the phone login or bind-phone activities.
     * Any exception from doing so is ignored.
     */
    @Override
    protected void onResume() {
        super.onResume();
        try {
            switchTab(viewPager.getCurrentItem());
        } catch (Exception e) {
        }
    }

    /**
     * 登录相关
     */
    private void initLoginViews() {
        // Looks up the overlay and its buttons, then wires them. This must run before the first
        // switchTab(2), onBackPressed or LoginSuccessEvent, since each of those uses loginLayout.
        loginLayout = findViewById(R.id.ll_login);
        // 拦截点击，避免穿透到下层页面
        loginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        wechatLoginView = findViewById(R.id.rl_wechat_login);
        phoneLoginView = findViewById(R.id.ll_login_by_phone);
        sinaLoginView = findViewById(R.id.ll_login_by_sina);
        qqLoginView = findViewById(R.id.ll_login_by_qq);

        setLoginListeners();
    }


    /**
     * Each of the three social buttons installs a new UMShareConfig that asks for authorisation
     * when fetching user info, then requests the platform profile. onComplete copies the iconurl
     * and uid entries and a display name into locals. WEIXIN reads the name key, while SINA and QQ
     * read screen_name. A key that is absent leaves its local null, and that null is still passed
     * on to the login request. onError and onCancel only log, so the overlay stays open.
     */
    private void setLoginListeners() {
        //微信登录
        wechatLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMShareConfig config = new UMShareConfig();
                config.isNeedAuthOnGetUserInfo(true);
                UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config);
                // The listener's callbacks depend on onActivityResult forwarding the platform's
                // result to UMShareAPI.
                UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MainActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtils.log("onStart");
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        String iconUrl = null, uid = null, name = null;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            LogUtils.log(key + "---");
                            if (key.equals("iconurl")) {
                                iconUrl = value;
                            }
                            if (key.equals("uid")) {
                                uid = value;
                            }
                            if (key.equals("name")) {
                                name = value;
                            }
                        }
                        loginWithWechat(iconUrl, uid, name);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        LogUtils.log("onError");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        LogUtils.log("onCancel");

                    }
                });
            }
        });

        //手机登录
        phoneLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone login goes to a separate activity. When the user comes back, onResume
                // re-applies the tab and so updates the overlay.
                Intent intent = new Intent(CommonUtils.getContext(), LoginActivity.class);
                startActivity(intent);
            }
        });

        //微博登录
        sinaLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMShareConfig config1 = new UMShareConfig();
                config1.isNeedAuthOnGetUserInfo(true);
                // Only the SINA configuration sets an auth type. The WEIXIN and QQ configurations
                // set only the user-info authorisation.
                config1.setSinaAuthType(1);
                UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config1);
                UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MainActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtils.log("onStart");

                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        LogUtils.log("onComplete");
                        String iconUrl = null, uid = null, screenName = null;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            LogUtils.log(key + "---");
                            if (key.equals("iconurl")) {
                                iconUrl = value;
                            }
                            if (key.equals("uid")) {
                                uid = value;
                            }
                            if (key.equals("screen_name")) {
                                screenName = value;
                            }
                        }
                        Log.e("登录=wb 1==", "iconurl=" + iconUrl + ",uid=" + uid + ",name=" + screenName + "");
                        loginWithSina(iconUrl, uid, screenName);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        LogUtils.log("onError");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        LogUtils.log("onCancel");
                    }
                });
            }
        });


        //qq登录
        qqLoginView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UMShareConfig config2 = new UMShareConfig();
                config2.isNeedAuthOnGetUserInfo(true);
                UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config2);
                UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MainActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtils.log("onStart");
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        String iconUrl = null, uid = null, name = null;
                        for (Map.Entry<String, String> entry : map.entrySet()) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            LogUtils.log(key + "---");
                            if (key.equals("iconurl")) {
                                iconUrl = value;
                            }
                            if (key.equals("uid")) {
                                uid = value;
                            }
                            if (key.equals("screen_name")) {
                                name = value;
                            }
                        }
                        Log.e("登录=qq 1==", "iconurl=" + iconUrl + ",uid=" + uid + ",name=" + name + "");
                        loginWithQq(iconUrl, uid, name);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        LogUtils.log("onError");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        LogUtils.log("onCancel");
                    }
                });
            }
        });


        // Closing hides the overlay without logging in. Because switchTab(2) shows it again while
        // logged out, it returns on the next visit to the me tab.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginLayout.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 微信登录
     *
     * @param iconUrl
     * @param uid
     * @param name
     */
    private void loginWithWechat(String iconUrl, String uid, String name) {
        // Sends the profile to the shared third-party login endpoint with this method's own
        // reg_type and login_type values. On code "200" there are two outcomes. A non-empty mobile
        // in the response saves data as JSON, posts LoginSuccessEvent and shows a success toast.
        // An empty mobile opens BindPhoneActivity with the user id and type "login", leaving the
        // overlay open. Any other code or a parse exception shows the failure toast, and a network
        // error shows the network toast.
        Log.e("登录=wx 1==", "iconurl=" + iconUrl + ",uid=" + uid + ",name=" + name + "");
        MobclickAgent.onEvent(CommonUtils.getContext(), "wx_login");
        HttpParams params = new HttpParams();
        params.put("third_id", uid);
        params.put("user_title", name);
        params.put("reg_type", "4");
        params.put("third_icon", iconUrl);
        params.put("login_type", "0");
        params.put("login_platform", "5");
        Log.e("log-wxLogin-", params.toString());
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/user/third_login.do")
                .tag(this)
                .params(params)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            Log.e("log-wxLogin-", "第三方登录 3 ：" + response.toString());
                            LogUtils.log("第三方登录 3s ：" + s);
                            //解析数据
                            LogUtils.log("third_login---" + s);
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            if (loginInfoBean.code.equals("200")) {
                                if (loginInfoBean.data.mobile != null && !TextUtils.isEmpty(loginInfoBean.data.mobile)) {//登录成功
                                    UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                                    EventBus.getDefault().post(new LoginSuccessEvent());
                                    IconToast.getInstance().showIconToast("登录成功", R.drawable.succeed_toast);
                                } else {//跳转到绑定手机号
                                    Intent intent = new Intent(CommonUtils.getContext(), BindPhoneActivity.class);
                                    // The bind screen gets the server-side user id from this
                                    // response, not the platform uid, together with type "login".
                                    intent.putExtra("user_id", loginInfoBean.data.id);
                                    intent.putExtra("type", "login");
                                    startActivity(intent);
                                }
                            } else {
                                IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                            }
                        } catch (Exception e) {
                            IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                    }
                });
    }

    /**
     * Same flow and outcomes as loginWithWechat, differing in the reg_type and login_type values
     * sent and in passing each parameter directly on the request.
     */
    private void loginWithQq(String iconUrl, String uid, String name) {
        MobclickAgent.onEvent(CommonUtils.getContext(), "qq_login");
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/user/third_login.do")
                .tag(this)
                .params("third_id", uid)
                .params("user_title", name)
                .params("reg_type", "5")
                .params("third_icon", iconUrl)
                .params("login_type", "2")
                .params("login_platform", "5")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("第三方登录 1 ：" + response.toString() + "\n" + s);
                            //解析数据
                            LogUtils.log("third_login---" + s);
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            if (loginInfoBean.code.equals("200")) {
                                if (loginInfoBean.data.mobile != null && !TextUtils.isEmpty(loginInfoBean.data.mobile)) {//登录成功
                                    UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                                    EventBus.getDefault().post(new LoginSuccessEvent());
                                    IconToast.getInstance().showIconToast("登录成功", R.drawable.succeed_toast);
                                } else {//跳转到绑定手机号
                                    Intent intent = new Intent(CommonUtils.getContext(), BindPhoneActivity.class);
                                    intent.putExtra("user_id", loginInfoBean.data.id);
                                    intent.putExtra("type", "login");
                                    startActivity(intent);
                                }
                            } else {
                                IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                            }
                        } catch (Exception e) {
                            IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                    }
                });
    }

    /**
     * Same flow and outcomes as loginWithWechat, with its own reg_type and login_type values. The
     * name received here is the screen_name entry read in the SINA listener.
     */
    private void loginWithSina(String iconUrl, String uid, String name) {
        MobclickAgent.onEvent(CommonUtils.getContext(), "sina_login");
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/user/third_login.do")
                .tag(this)
                .params("third_id", uid)
                .params("user_title", name)
                .params("reg_type", "3")
                .params("third_icon", iconUrl)
                .params("login_type", "3")
                .params("login_platform", "5")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("第三方登录 2 ：" + response.toString() + "\n" + s);

                            //解析数据
                            LogUtils.log("third_login---" + s);
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            if (loginInfoBean.code.equals("200")) {
                                if (loginInfoBean.data.mobile != null && !TextUtils.isEmpty(loginInfoBean.data.mobile)) {//登录成功
                                    UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                                    EventBus.getDefault().post(new LoginSuccessEvent());
                                    IconToast.getInstance().showIconToast("登录成功", R.drawable.succeed_toast);
                                } else {//跳转到绑定手机号
                                    Intent intent = new Intent(CommonUtils.getContext(), BindPhoneActivity.class);
                                    intent.putExtra("user_id", loginInfoBean.data.id);
                                    intent.putExtra("type", "login");
                                    startActivity(intent);
                                }
                            } else {
                                IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                            }
                        } catch (Exception e) {
                            IconToast.getInstance().showIconToast("登录失败", R.drawable.fail_toast);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                    }
                });
    }

    /**
     * Hides the overlay on any LoginSuccessEvent, including the ones posted by the three login
     * methods in this activity after a session is saved.
     */
    @Subscribe
    public void onEventMainThread(LoginSuccessEvent loginSuccessEvent) {
        //登录成功
        loginLayout.setVisibility(View.GONE);
    }

    /**
     * Lets other screens send the user back to the first tab. switchTab(0) also logs that tab's
     * analytics event.
     */
    @Subscribe
    public void onEventMainThread(ShowMainTabEvent showMainTabEvent) {
        switchTab(0);
    }

    /**
     * Pairs with the register call in initView, so events stop reaching this activity once it is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * onActivityResult 获得授权结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11101) {//qq
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
