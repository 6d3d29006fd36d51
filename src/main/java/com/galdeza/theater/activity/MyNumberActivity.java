/*
 * Shows the signed-in user's account screen: a masked login phone number and whether WeChat, Weibo
 * and QQ are bound, with ways to change the phone or toggle each binding. All shown state comes
 * from UserSession. initView wires each row once, setting the icon's selected flag, label and
 * color from the stored third-party id. Tapping a selected icon posts an unbind request; tapping
 * an unselected one first gets the platform uid through the UMeng SDK and then posts a bind
 * request. Server replies with code "200" update both UserSession and the row, and
 * onActivityResult has to forward results to UMeng for its auth callbacks to fire.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.LoginInfoBean;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.tencent.tauth.Tencent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareConfig;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 我的账号
 */
public class MyNumberActivity extends BaseActivity {
    private TextView wxNameView;
    private TextView phoneView;
    private View changePhoneLayout;
    /**
     * The selected flag of each of the three icons is the screen's record of whether that platform
     * is bound; click handlers read it to choose bind or unbind, and the server callbacks set it.
     */
    private ImageView wxBindState;
    private ImageView qqBindState;
    private ImageView sinaBindState;
    private TextView weiboNameView;
    private TextView qqNameView;

    @Override
    protected void initView(Bundle savedInstanceState) {
        phoneView = (TextView) findViewById(R.id.tv_phone);
        wxNameView = (TextView) findViewById(R.id.tv_wx_name);
        weiboNameView = (TextView) findViewById(R.id.tv_wb_name);
        qqNameView = (TextView) findViewById(R.id.tv_qq_name);
        changePhoneLayout = findViewById(R.id.ll_change_phone);
        wxBindState = (ImageView) findViewById(R.id.wx_bind_state);
        qqBindState = (ImageView) findViewById(R.id.qq_bind_state);
        sinaBindState = (ImageView) findViewById(R.id.sina_bind_state);
        // Listeners and initial row states use the views found above, so this must run after every
        // findViewById.
        bindClickListeners();
    }

    /**
     * Sets up three platform rows with one pattern: initial state from UserSession, then a click
     * handler that unbinds when the icon is selected or runs UMeng authorization and binds
     * otherwise. The rows differ only in the UserSession id, the SHARE_MEDIA value and the
     * reg_type code: WeChat uses "4", Weibo "3", QQ "5", matching the branches in bindThirdAccount
     * and unbindThirdAccount.
     */
    private void bindClickListeners() {
        changePhoneLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the phone happens in a separate screen; onResume re-reads the number
                // when this screen comes back.
                Intent intent = new Intent(CommonUtils.getContext(), ChangeLoginPhoneActivity.class);
                startActivity(intent);
            }
        });


        // A non-empty stored WeChat id counts as bound, shown as 已绑定 in dark #333333; otherwise
        // 未绑定 in gray #999999. The bind and unbind callbacks reapply the same two looks.
        if (UserSession.getWxId() != null && !TextUtils.isEmpty(UserSession.getWxId())) {
            wxBindState.setSelected(true);
            wxNameView.setText("已绑定");
            wxNameView.setTextColor(Color.parseColor("#333333"));
        } else {
            wxBindState.setSelected(false);
            wxNameView.setText("未绑定");
            wxNameView.setTextColor(Color.parseColor("#999999"));
        }

        wxBindState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (wxBindState.isSelected()) {
                    // Unbinding sends the id stored in UserSession, not one freshly fetched from
                    // the platform.
                    unbindThirdAccount(UserSession.getWxId(), "4");
                } else {
                    // A new config asking for authorization when user info is fetched is installed
                    // on the UMShareAPI instance before each request.
                    UMShareConfig config = new UMShareConfig();
                    config.isNeedAuthOnGetUserInfo(true);
                    UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config);
                    UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MyNumberActivity.this, SHARE_MEDIA.WEIXIN, new UMAuthListener() {
                        // Holds the uid found in the last onComplete; it stays null if the result
                        // map has no "uid" key, and that value is still passed on.
                        private String uid;

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            LogUtils.log("onStart");
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            // Every key is logged and only the "uid" entry is kept; for example a
                            // map {uid=abc, name=x} leads to bindThirdAccount("abc", "4").
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                LogUtils.log(key);
                                if (key.equals("uid")) {
                                    uid = value;
                                }
                            }

                            bindThirdAccount(uid, "4");
                        }

                        // Errors and cancellations are only logged, so the icon stays unselected
                        // and no request is sent.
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
            }
        });


        // Weibo row: same rule as WeChat, driven by the stored Weibo id and reg_type "3".
        if (UserSession.getWbId() != null && !TextUtils.isEmpty(UserSession.getWbId())) {
            sinaBindState.setSelected(true);
            weiboNameView.setText("已绑定");
            weiboNameView.setTextColor(Color.parseColor("#333333"));
        } else {
            sinaBindState.setSelected(false);
            weiboNameView.setText("未绑定");
            weiboNameView.setTextColor(Color.parseColor("#999999"));
        }

        sinaBindState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sinaBindState.isSelected()) {
                    unbindThirdAccount(UserSession.getWbId(), "3");
                } else {
                    UMShareConfig config = new UMShareConfig();
                    config.isNeedAuthOnGetUserInfo(true);
                    UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config);
                    UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MyNumberActivity.this, SHARE_MEDIA.SINA, new UMAuthListener() {
                        private String uid;

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            LogUtils.log("onStart");
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                LogUtils.log(key);
                                if (key.equals("uid")) {
                                    uid = value;
                                }
                            }

                            bindThirdAccount(uid, "3");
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
            }
        });


        // QQ row: same rule, with the stored QQ id and reg_type "5".
        if (UserSession.getQqId() != null && !TextUtils.isEmpty(UserSession.getQqId())) {
            qqBindState.setSelected(true);
            qqNameView.setText("已绑定");
            qqNameView.setTextColor(Color.parseColor("#333333"));
        } else {
            qqBindState.setSelected(false);
            qqNameView.setText("未绑定");
            qqNameView.setTextColor(Color.parseColor("#999999"));
        }
        qqBindState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (qqBindState.isSelected()) {
                    unbindThirdAccount(UserSession.getQqId(), "5");
                } else {
                    UMShareConfig config = new UMShareConfig();
                    config.isNeedAuthOnGetUserInfo(true);
                    UMShareAPI.get(CommonUtils.getContext()).setShareConfig(config);
                    UMShareAPI.get(CommonUtils.getContext()).getPlatformInfo(MyNumberActivity.this, SHARE_MEDIA.QQ, new UMAuthListener() {
                        private String uid;

                        @Override
                        public void onStart(SHARE_MEDIA share_media) {
                            LogUtils.log("onStart");
                        }

                        @Override
                        public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {
                            for (Map.Entry<String, String> entry : map.entrySet()) {
                                String key = entry.getKey();
                                String value = entry.getValue();
                                LogUtils.log(key);
                                if (key.equals("uid")) {
                                    uid = value;
                                }
                            }

                            bindThirdAccount(uid, "5");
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
            }
        });
    }


    /**
     * No data is loaded here; everything shown comes from UserSession in initView and onResume.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_number;
    }

    /**
     * Runs on every return to the foreground, so a number changed in the other screen and saved to
     * UserSession shows up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Keeps the first three and last four characters with four asterisks between them:
        // "12345678901" becomes "123****8901". A null number or one shorter than four characters
        // makes substring throw, and the catch then shows an empty field.
        try {
            phoneView.setText(UserSession.getMobile().substring(0, 3) + "****" + UserSession.getMobile().substring(UserSession.getMobile().length() - 4, UserSession.getMobile().length()));
        } catch (Exception e) {
            phoneView.setText("");
        }
    }

    /**
     * 绑定第三方帐号
     */
    private void bindThirdAccount(final String thirdId, final String regType) {
        // Posts the platform uid with the user's mobile and reg_type, tagging the request with
        // this activity. thirdId and regType are final so the callback can capture them; they
        // choose the row to update.
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_apply_third_bind.do.do")
                .tag(this)
                .params("third_id", thirdId)
                .params("mobile", UserSession.getMobile())
                .params("reg_type", regType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("third_login---" + s);
                            // The reply is parsed as LoginInfoBean, and success means the string
                            // code "200"; a parse failure or a null code throws into the catch,
                            // which shows 数据异常.
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            if (loginInfoBean.code.equals("200")) {
                                ToastUtils.showToast("绑定成功");
                                // regType picks the platform: "3" Weibo, "4" WeChat, "5" QQ. The
                                // id is stored in UserSession so a later unbind click sends it,
                                // then the row switches to the bound look. Any other value changes
                                // nothing beyond the toast.
                                if (regType.equals("3")) {
                                    UserSession.setWbId(thirdId);
                                    sinaBindState.setSelected(true);
                                    weiboNameView.setText("已绑定");
                                    weiboNameView.setTextColor(Color.parseColor("#333333"));
                                } else if (regType.equals("4")) {
                                    UserSession.setWxId(thirdId);
                                    wxBindState.setSelected(true);
                                    wxNameView.setText("已绑定");
                                    wxNameView.setTextColor(Color.parseColor("#333333"));
                                } else if (regType.equals("5")) {
                                    UserSession.setQqId(thirdId);
                                    qqBindState.setSelected(true);
                                    qqNameView.setText("已绑定");
                                    qqNameView.setTextColor(Color.parseColor("#333333"));
                                }
                            } else {
                                // Non-200 replies show the server's msg and leave the row and
                                // UserSession unchanged.
                                ToastUtils.showToast(loginInfoBean.msg);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                        }
                    }

                    // Transport failures show 网络异常 and change no state.
                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * 解绑第三方帐号
     */
    private void unbindThirdAccount(final String thirdId, final String regType) {
        // Mirrors bindThirdAccount on the unbind endpoint, with the same parameters, and parses
        // the reply as StateInfoBean.
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_apply_third_unbind.do.do")
                .tag(this)
                .params("third_id", thirdId)
                .params("mobile", UserSession.getMobile())
                .params("reg_type", regType)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("user_apply_third_unbind---" + s);
                            StateInfoBean stateInfoBean = JsonUtils.fromJson(s, StateInfoBean.class);
                            if (stateInfoBean.code.equals("200")) {
                                ToastUtils.showToast("解绑成功");
                                // Clearing the id to an empty string still makes the row read as
                                // unbound the next time initView runs, since its checks need a
                                // non-empty id.
                                if (regType.equals("3")) {
                                    UserSession.setWbId("");
                                    sinaBindState.setSelected(false);
                                    weiboNameView.setText("未绑定");
                                    weiboNameView.setTextColor(Color.parseColor("#999999"));
                                } else if (regType.equals("4")) {
                                    UserSession.setWxId("");
                                    wxBindState.setSelected(false);
                                    wxNameView.setText("未绑定");
                                    wxNameView.setTextColor(Color.parseColor("#999999"));
                                } else if (regType.equals("5")) {
                                    UserSession.setQqId("");
                                    qqBindState.setSelected(false);
                                    qqNameView.setText("未绑定");
                                    qqNameView.setTextColor(Color.parseColor("#999999"));
                                }
                            } else {
                                // A failed unbind keeps the icon selected, so the next tap tries
                                // to unbind again.
                                ToastUtils.showToast(stateInfoBean.msg);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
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
     * Every result goes to UMShareAPI so the getPlatformInfo listeners above receive their
     * outcome; only request code 11101 is also passed to Tencent.onActivityResultData, with no
     * listener, before the base class handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, null);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
