/*
 * Gives a centered dialog three actions: close, phone login in a separate screen, and WeChat login
 * carried out in place. The WeChat path first fetches the user's profile through the social SDK,
 * then posts its icon URL, uid and name to the third_login endpoint. A "200" answer with a mobile
 * number saves the session, broadcasts LoginEvent, shows a toast and closes the dialog. A "200"
 * answer without one opens BindPhoneActivity so a phone is bound first.
 */
package com.galdeza.theater.view;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.galdeza.theater.R;
import com.galdeza.theater.activity.BindPhoneActivity;
import com.galdeza.theater.activity.LoginActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.LoginInfoBean;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.greenrobot.eventbus.EventBus;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Login prompt shown over the video screens (layout dialog_login): phone login opens LoginActivity,
 * WeChat logs in here. Either login posts LoginEvent, on which the screen reloads and dismisses this.
 */
public class LoginDialog extends CenterDialog {

    /**
     * Kept to start the other screens and to call the social SDK, which takes an Activity.
     */
    private final Activity activity;

    public LoginDialog(Activity activity) {
        super(activity, View.inflate(activity, R.layout.dialog_login, null), true, true);
        this.activity = activity;
        findViewById(R.id.colse).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.ll_login_by_phone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Phone login leaves this dialog open behind the new screen.
                LoginDialog.this.activity.startActivity(new Intent(LoginDialog.this.activity, LoginActivity.class));
            }
        });
        findViewById(R.id.wx_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByWechat();
            }
        });
    }

    private void loginByWechat() {
        UMShareConfig config = new UMShareConfig();
        config.isNeedAuthOnGetUserInfo(true);
        // The config is set on the shared API instance before the fetch, so the fetch runs with
        // authorization turned on.
        UMShareAPI.get(activity).setShareConfig(config);
        UMShareAPI.get(activity).getPlatformInfo(activity, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
            @Override
            public void onStart(SHARE_MEDIA share_media) {
            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                // The profile keys iconurl, uid and name become the third_login fields. onError
                // and onCancel do nothing, so a failed or cancelled authorization leaves the
                // dialog as it was.
                loginByThird(map.get("iconurl"), map.get("uid"), map.get("name"));
            }

            @Override
            public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {
            }

            @Override
            public void onCancel(SHARE_MEDIA share_media, int i) {
            }
        });
    }

    private void loginByThird(String url, String uid, String name) {
        // tag(this) labels the request with this dialog so it can be cancelled by tag. reg_type
        // "4" is also the value the tests send for a WeChat account.
        OkGo.<String>post(ApiConfig.BASE_URL + "/20/api/mwlive/user/third_login.do")
                .tag(this)
                .params("third_id", uid)
                .params("user_title", name)
                .params("reg_type", "4")
                .params("third_icon", url)
                .params("login_type", "0")
                .params("login_platform", "1")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            // Only code "200" leads anywhere. Any other code, and any exception
                            // while parsing or handling, leaves the dialog open without a message.
                            if (loginInfoBean.code.equals("200")) {
                                // An account with no mobile is not logged in yet. It goes to
                                // BindPhoneActivity in login mode with its user id, and this
                                // dialog stays open.
                                if (!TextUtils.isEmpty(loginInfoBean.data.mobile)) {
                                    // The session is saved before LoginEvent is posted, so
                                    // subscribers that reload on the event read the new login.
                                    UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                                    EventBus.getDefault().post(new LoginEvent());
                                    IconToast.getInstance().showIconToast("登录成功", R.drawable.login_ok);
                                    dismiss();
                                } else {
                                    Intent intent = new Intent(activity, BindPhoneActivity.class);
                                    intent.putExtra("user_id", loginInfoBean.data.id);
                                    intent.putExtra("type", "login");
                                    activity.startActivity(intent);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network or HTTP failure shows the network-error toast; the dialog
                        // stays open for another try.
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }
}
