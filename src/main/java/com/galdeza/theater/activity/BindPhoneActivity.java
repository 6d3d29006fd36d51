/*
 * Binds a mobile number to an account in two steps on one screen. First the typed number is
 * checked and posted to the code endpoint; on a "200" reply, inputLayout gives way to codeLayout
 * and a 60-second resend countdown starts. When every box of the code view is filled, bindPhone
 * posts the user id, the number and the code. On success it saves the returned account data in
 * UserSession, posts a login or user-info event depending on type, and closes. loadingView is
 * shown while each request runs and hidden in every callback.
 */
package com.galdeza.theater.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.bean.LoginInfoBean;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.event.UserInfoChangeEvent;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.PhoneUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.view.SixPwdNewView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import org.greenrobot.eventbus.EventBus;

import okhttp3.Call;
import okhttp3.Response;

/**
 * 绑定手机号: extra "user_id" is the account, "type" is "login" (a third-party login without a
 * mobile, finished here) or "bind" (a new number after the old one was verified).
 */
public class BindPhoneActivity extends BaseActivity {

    private String userId;
    private String type;
    /**
     * Set only after the typed number passes validation, so it is the last valid number entered.
     * Resend and bind both use it.
     */
    private String phone;
    private EditText phoneEdit;
    private TextView sentPhoneText;
    /**
     * Disabled from the moment a code request starts. It is enabled again when that request fails
     * or when the countdown reaches its last second.
     */
    private TextView resendCodeText;
    private SixPwdNewView codePwdView;
    private View loadingView;
    private View inputLayout;
    private View codeLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bind_phone;
    }

    @Override
    protected void initData() {
        userId = getIntent().getStringExtra("user_id");
        // Only "login" is checked later; any other value, including null, takes the bind branch.
        type = getIntent().getStringExtra("type");
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.fl_loading);
        // Hidden at first; each request shows it and its callbacks hide it again.
        CommonUtils.setVisible(loadingView, false);
        inputLayout = findViewById(R.id.ll_1);
        codeLayout = findViewById(R.id.ll_2);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        sentPhoneText = (TextView) findViewById(R.id.tv_phone_1);
        resendCodeText = (TextView) findViewById(R.id.tv_send_yzm_again);
        // An invalid number shows a toast and returns early, leaving phone and both layouts
        // unchanged.
        findViewById(R.id.tv_get_yzm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = phoneEdit.getText().toString().trim();
                if (!PhoneUtils.isValidPhone(text)) {
                    ToastUtils.showToast("请输入正确的手机号码");
                    return;
                }
                phone = text;
                sendVerifyCode();
            }
        });
        // Resends to the stored phone without checking it again; the view only takes clicks while
        // enabled.
        resendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode();
            }
        });
        // Goes back to the number step by swapping the two layouts. A different number is then
        // sent through the get-code button.
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inputLayout.setVisibility(View.VISIBLE);
                codeLayout.setVisibility(View.GONE);
            }
        });
        codePwdView = (SixPwdNewView) findViewById(R.id.six_pwds);
        codePwdView.setStyle(R.color.transparent, 4, 1f, R.color.transparent, R.color.color_1E1E1E, 22);
        // Fires once all boxes are filled; the keyboard is hidden before the bind request starts.
        codePwdView.setOnTextFinishListener(new SixPwdNewView.OnTextFinishListener() {
            @Override
            public void onTextFinish(String code) {
                hideKeyboard();
                bindPhone(code);
            }
        });
    }

    /**
     * Posts the stored number together with the current time in milliseconds. The success branch
     * returns early only on code "200".
     */
    private void sendVerifyCode() {
        CommonUtils.setVisible(loadingView, true);
        resendCodeText.setEnabled(false);
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_unbundle_getCode.do").tag(this)
                .params("mobile", phone)
                .params("oper_time", System.currentTimeMillis())
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        CommonUtils.setVisible(loadingView, false);
                        try {
                            // A reply that fails to parse, or has a null code, throws and is
                            // caught. It then falls through to the same failure path as any code
                            // other than "200".
                            if (JsonUtils.fromJson(s, StateInfoBean.class).code.equals("200")) {
                                inputLayout.setVisibility(View.GONE);
                                codeLayout.setVisibility(View.VISIBLE);
                                sentPhoneText.setText("已发送至手机" + phone);
                                startCountdown();
                                return;
                            }
                        } catch (Exception e) {
                        }
                        // Reached on every reply that is not a success, so the user can ask for a
                        // code again.
                        resendCodeText.setEnabled(true);
                        ToastUtils.showToast("验证码发送失败");
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // Network failure also restores the resend text and hides the loading
                        // view.
                        super.onError(call, response, e);
                        resendCodeText.setEnabled(true);
                        CommonUtils.setVisible(loadingView, false);
                        ToastUtils.showToast("网络异常");
                    }
                });
    }

    /**
     * Animates an int from 60 down to 0 over 60000 ms with a linear interpolator, so the value
     * drops by about one per second. For example, 15 s in, the text reads "45秒后重发".
     */
    private void startCountdown() {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(60, 0).setDuration(60000);
        valueAnimator.setInterpolator(new LinearInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int currentValue = (int) animation.getAnimatedValue();
                resendCodeText.setText(currentValue + "秒后重发");
                // The countdown text is written first and then overwritten on any frame at 1 or 0.
                // So resend is offered again during the final second, not only at 0.
                if (currentValue <= 1) {
                    resendCodeText.setText("重新获取验证码");
                    resendCodeText.setEnabled(true);
                }
            }
        });
        valueAnimator.start();
    }

    /**
     * Posts the user id, the stored phone and the entered code. The reply is parsed as
     * LoginInfoBean so its data can replace the stored account.
     */
    private void bindPhone(String smCode) {
        CommonUtils.setVisible(loadingView, true);
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/bind_mobile.do").tag(this)
                .params("user_id", userId)
                .params("mobile", phone)
                .params("sm_code", smCode)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        CommonUtils.setVisible(loadingView, false);
                        LoginInfoBean loginInfoBean;
                        try {
                            loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                        } catch (Exception e) {
                            loginInfoBean = null;
                        }
                        // A parse failure, a null body or a non-"200" code all land here. The
                        // server's msg is shown when present, otherwise a default wrong-code
                        // message, and the boxes are cleared for another try.
                        if (loginInfoBean == null || !"200".equals(loginInfoBean.code)) {
                            IconToast.getInstance().showIconToast(loginInfoBean != null && loginInfoBean.msg != null
                                    ? loginInfoBean.msg : "验证码错误,请重新输入", R.drawable.fail_toast);
                            codePwdView.clearText();
                            return;
                        }
                        // Both modes keep the account the server answers with, so the stored mobile is the new one,
                        // and tell the screens showing it.
                        UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                        if ("login".equals(type)) {
                            EventBus.getDefault().post(new LoginEvent());
                            IconToast.getInstance().showIconToast("登录成功", R.drawable.succeed_toast);
                        } else {
                            EventBus.getDefault().post(new UserInfoChangeEvent());
                            IconToast.getInstance().showIconToast("绑定成功", R.drawable.succeed_toast);
                        }
                        // Reached on either success branch; a failed bind returns earlier and
                        // keeps the screen open.
                        finish();
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        // A network error keeps the entered code in the boxes, since clearText is
                        // not called.
                        super.onError(call, response, e);
                        CommonUtils.setVisible(loadingView, false);
                        IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                    }
                });
    }
}
