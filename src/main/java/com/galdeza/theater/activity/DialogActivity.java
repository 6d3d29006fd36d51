/*
 * Shows a full-width login dialog with WeChat and phone options. WeChat login fetches the user's
 * platform profile through the Umeng share API, takes the icon URL, uid and name, and posts them
 * to the third-party login endpoint. A "200" reply with a mobile saves the session, broadcasts
 * LoginSuccessEvent and closes the dialog; one without a mobile opens BindPhoneActivity in "login"
 * mode. The activity is subscribed to EventBus for its whole lifetime and finishes on any
 * LoginSuccessEvent, including one raised after phone login. A static reference points at the live
 * instance.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager.LayoutParams;

import com.galdeza.theater.R;
import com.galdeza.theater.event.LoginSuccessEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.LoginInfoBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DialogActivity extends FragmentActivity {
    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever no dialog is alive; it
     * always refers to the most recently created one.
     */
    public static DialogActivity instance;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate, so no events reach a destroyed activity.
        EventBus.getDefault().unregister(this);
        instance = null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        instance = this;
        View view = View.inflate(this, R.layout.dialog_login, null);
        setContentView(view);
        LayoutParams lp = getWindow().getAttributes(); // 获取对话框当前的参数值
        // These sizes are replaced at the end of onCreate, where setMyDialogView sets height to
        // wrap content and centers the window.
        lp.width = LayoutParams.MATCH_PARENT; // 宽度
        lp.height = LayoutParams.MATCH_PARENT; // 高度
        getWindow().setAttributes(lp);
        View close = view.findViewById(R.id.colse);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // An analytics event is recorded before the dialog closes.
                MobclickAgent.onEvent(CommonUtils.getContext(), "close_login");
                finish();
            }
        });
        View wx = view.findViewById(R.id.wx_login);
        View phone = view.findViewById(R.id.ll_login_by_phone);
        wx.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "wx_login");
                UMShareConfig config = new UMShareConfig();
                config.isNeedAuthOnGetUserInfo(true);
                // The config is set on the shared UMShareAPI instance before the platform info
                // request that relies on it.
                UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config);
                UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(DialogActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {

                    // Fields on this listener start as null, and any key missing from the result
                    // map is sent to the server as null.
                    private String iconUrl;
                    private String uid;
                    private String userName;

                    @Override
                    public void onStart(SHARE_MEDIA share_media) {
                        LogUtils.log("onStart");
                    }

                    @Override
                    public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                        Set<Map.Entry<String, String>> entries = map.entrySet();
                        for (Map.Entry<String, String> entry : entries) {
                            String key = entry.getKey();
                            String value = entry.getValue();
                            // values may hold access tokens, so only the key is logged
                            LogUtils.log(key);
                            if (key.equals("iconurl")) {
                                iconUrl = value;
                            }
                            if (key.equals("uid")) {
                                uid = value;
                            }
                            if (key.equals("name")) {
                                userName = value;
                            }
                        }
                        // Login is attempted even if some of the three values were not found in
                        // the map.
                        loginByThird(iconUrl, uid, userName);
                    }

                    @Override
                    public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
                        // Errors and cancels are only logged, and the dialog stays open for
                        // another attempt.
                        LogUtils.log("onError");
                    }

                    @Override
                    public void onCancel(SHARE_MEDIA share_media, int i) {
                        LogUtils.log("onCancel");
                    }
                });
            }
        });
        View sina = view.findViewById(R.id.ll_login_by_sina);
        View qq = view.findViewById(R.id.ll_login_by_qq);
        phone.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(CommonUtils.getContext(), "浮层登录页", "手机登录按钮");
                // The dialog is not finished here; it closes only when a LoginSuccessEvent
                // arrives.
                startActivity(new Intent(CommonUtils.getContext(), LoginActivity.class));
            }
        });
        sina.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        qq.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // This runs after the earlier size setup, so the final window is full width, content
        // height and centered.
        setMyDialogView(this);
    }

    /**
     * Sends the third-party id, name and icon together with fixed reg_type, login_type and
     * login_platform values. Success depends on both the "200" code and whether the returned user
     * already has a mobile bound.
     */
    private void loginByThird(String url, final String uid, String name) {
        PostRequest postRequest = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/third_login.do").tag(this);
        postRequest.params("third_id", uid).params("user_title", name).params("reg_type", "4").params("third_icon", url).params("login_type", "0");
        postRequest.params("login_platform", "1");
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String str, Call call, Response response) {
                try {
                    LogUtils.log("第三方登录  ："+response.toString()+"\n"+str);
                    LogUtils.log("third_login---" + str);
                    final LoginInfoBean loginInfoBean = JsonUtils.fromJson(str, LoginInfoBean.class);
                    if (loginInfoBean.code.equals("200")) {
                        // TextUtils.isEmpty also covers null, so an empty or missing mobile takes
                        // the binding branch.
                        if (loginInfoBean.data.mobile != null && !TextUtils.isEmpty(loginInfoBean.data.mobile)) {
                            // The session is saved before the event is posted, so subscribers that
                            // read UserSession during delivery already see the logged-in user.
                            UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                            EventBus.getDefault().post(new LoginSuccessEvent());
                            IconToast.getInstance().showIconToast("登录成功", R.drawable.login_ok);
                            finish();
                        } else {
                            // The server-issued user id is passed on with type "login", and the
                            // dialog stays open behind the binding screen.
                            Intent intent = new Intent(CommonUtils.getContext(), BindPhoneActivity.class);
                            intent.putExtra("user_id", loginInfoBean.data.id);
                            intent.putExtra("type","login");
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
                // Network failures only show a toast; no state is changed.
                ToastUtils.showToast("网络异常");
            }
        });
    }

    private void setMyDialogView(FragmentActivity activity) {
        // 对话框
        Window dialogWindow = activity.getWindow();
        // 让对话框居中
        dialogWindow.setGravity(Gravity.CENTER);
        LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        lp.width = LayoutParams.MATCH_PARENT; // 宽度
        // Width fills the screen while height follows the layout content.
        lp.height = LayoutParams.WRAP_CONTENT; // 高度
        dialogWindow.setAttributes(lp);
    }

    @Subscribe
    public void onEventMainThread(LoginSuccessEvent bean) {
        finish();
    }
}
