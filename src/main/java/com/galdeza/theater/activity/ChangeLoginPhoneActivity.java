/*
 * Lets the signed-in user confirm the phone number on record with an SMS code before binding a new
 * one. A masked number and a get-code button sit on the first panel. A successful send swaps to
 * the code panel and starts a 60-second resend countdown. When the code view reports a full entry,
 * the code is checked against the session mobile, and a "200" reply opens BindPhoneActivity in
 * "bind" mode and closes this screen. Both requests share the loading overlay, and the send path
 * also toggles the resend text's enabled state in each callback branch.
 */
package com.galdeza.theater.activity;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.view.SixPwdNewView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;

import okhttp3.Call;
import okhttp3.Response;

public class ChangeLoginPhoneActivity extends BaseActivity {

    private TextView getCodeButton;
    private TextView resendCodeText;
    /**
     * Holds the running countdown so a later successful send can cancel it first; it stays null
     * until the first successful send.
     */
    private ValueAnimator valueAnimator;
    private SixPwdNewView codePwdView;
    private View loadingView;
    private TextView maskedPhoneText;
    private TextView sentPhoneText;
    private View closeButton;
    private View inputLayout;
    private View codeLayout;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_change_login_mobile;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.fl_loading);
        // The overlay starts hidden; each request shows it and every callback branch hides it
        // again.
        CommonUtils.setVisible(loadingView, false);
        closeButton = findViewById(R.id.iv_close);

        inputLayout = findViewById(R.id.ll_1);
        codeLayout = findViewById(R.id.ll_2);

        // Only one panel shows at a time: the number panel first, then the code panel after a
        // successful send; the close button flips them back.
        inputLayout.setVisibility(View.VISIBLE);
        codeLayout.setVisibility(View.GONE);

        getCodeButton = (TextView) findViewById(R.id.tv_get_yzm);
        resendCodeText = (TextView) findViewById(R.id.tv_send_yzm_again);
        maskedPhoneText = (TextView) findViewById(R.id.tv_phone);
        sentPhoneText = (TextView) findViewById(R.id.tv_phone_1);
        try {
            // Keeps the first three and last four characters, e.g. "12345678901" becomes
            // "123****8901"; a null mobile or one shorter than four characters throws and leaves
            // the text empty.
            maskedPhoneText.setText(UserSession.getMobile().substring(0, 3) + "****" + UserSession.getMobile().substring(UserSession.getMobile().length() - 4, UserSession.getMobile().length()));
        } catch (Exception e) {
            maskedPhoneText.setText("");
        }
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing only returns to the number panel; a running countdown keeps going and
                // the activity stays open.
                inputLayout.setVisibility(View.VISIBLE);
                codeLayout.setVisibility(View.GONE);
            }
        });
        getCodeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both send buttons always use the session mobile, so the code goes to the number
                // already on record.
                sendVerifyCode(UserSession.getMobile());
            }
        });
        resendCodeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendVerifyCode(UserSession.getMobile());
            }
        });
        codePwdView = (SixPwdNewView) findViewById(R.id.six_pwds);
        codePwdView.setStyle(R.color.transparent, 4, 1f, R.color.transparent, R.color.color_1E1E1E, 22);
        codePwdView.setShowPwd(false);
        codePwdView.setOnTextFinishListener(new SixPwdNewView.OnTextFinishListener() {
            @Override
            public void onTextFinish(String str) {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(codePwdView.getWindowToken(), 0);
                submitVerifyCode(str);
            }
        });
    }

    /**
     * Disables the resend text while the request is pending. Only a "200" reply swaps panels and
     * starts the countdown. Any other reply, a parse failure or a network error re-enables resend
     * at once, so the user can retry. getCodeButton itself is never disabled.
     */
    private void sendVerifyCode(final String phone) {
        CommonUtils.setVisible(loadingView, true);
        resendCodeText.setEnabled(false);
        // tag(this) ties the request to this activity; oper_time is the send moment in epoch
        // milliseconds.
        PostRequest postRequest = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_unbundle_getCode.do").tag(this).params("mobile", phone).params("oper_time", System.currentTimeMillis());
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String s, Call call, Response response) {
                try {
                    LogUtils.log("mobile_send---" + s);
                    final StateInfoBean stateInfo = JsonUtils.fromJson(s, StateInfoBean.class);
                    // A reply without a code field throws here and falls into the catch below,
                    // which treats it like a failed send.
                    if (stateInfo.code.equals("200")) {
                        inputLayout.setVisibility(View.GONE);
                        codeLayout.setVisibility(View.VISIBLE);
                        sentPhoneText.setText("已发送至手机" + phone);
                        // 60-second countdown before the resend text is enabled again
                        // A countdown still running from an earlier send stops here.
                        if (valueAnimator != null) {
                            valueAnimator.cancel();
                        }
                        // Counts 60 down to 0 over 60000 ms with a linear interpolator, so the
                        // shown value drops by about one each second.
                        valueAnimator = ValueAnimator.ofInt(60, 0).setDuration(60000);
                        valueAnimator.setInterpolator(new LinearInterpolator());
                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                            @Override
                            public void onAnimationUpdate(ValueAnimator animation) {
                                final int currentValue = (int) animation.getAnimatedValue();
                                resendCodeText.setText(currentValue + "秒后重发");
                                // The int evaluator truncates, so the value reaches 1 once about
                                // 59 s have passed; resend is re-enabled then, roughly a second
                                // before the animation ends.
                                if (currentValue <= 1) {
                                    resendCodeText.setText("重新获取验证码");
                                    resendCodeText.setEnabled(true);
                                }
                            }
                        });
                        valueAnimator.start();
                        CommonUtils.setVisible(loadingView, false);
                    } else {
                        ToastUtils.showToast("验证码发送失败");
                        resendCodeText.setEnabled(true);
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("验证码发送失败");
                    resendCodeText.setEnabled(true);
                }
                CommonUtils.setVisible(loadingView, false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                resendCodeText.setEnabled(true);
                CommonUtils.setVisible(loadingView, false);
            }
        });
    }

    /**
     * Posts the session mobile with the entered code. On "200" the flow moves to binding;
     * otherwise the digits are cleared so the listener fires again on the next full entry.
     */
    private void submitVerifyCode(final String smCode) {
        CommonUtils.setVisible(loadingView, true);
        PostRequest postRequest = OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/user_unbundle_checkCode.do").tag(this).params("mobile", UserSession.getMobile()).params("sm_code", smCode);
        postRequest.execute(new StringCallback() {
            @Override
            public void onSuccess(String str, Call call, Response response) {
                try {
                    LogUtils.log("mobile_login---" + str);
                    final StateInfoBean stateInfo = JsonUtils.fromJson(str, StateInfoBean.class);
                    if (stateInfo.code.equals("200")) {
                        // The target screen gets the session user id and type "bind", which
                        // distinguishes this flow from the third-party login flow.
                        Intent intent = new Intent(CommonUtils.getContext(), BindPhoneActivity.class);
                        intent.putExtra("user_id", UserSession.getUserId());
                        intent.putExtra("type","bind");
                        startActivity(intent);
                        // Finishing removes this screen from the back stack once verification has
                        // passed.
                        finish();
                    } else {
                        ToastUtils.showToast("验证码错误");
                        codePwdView.clearText();
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("验证码错误");
                    codePwdView.clearText();
                }
                CommonUtils.setVisible(loadingView, false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                // On a network error the entered code is left as is; only the overlay is hidden.
                IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                CommonUtils.setVisible(loadingView, false);
            }
        });
    }

    /**
     * All setup happens in initView, so there is nothing to load here.
     */
    @Override
    protected void initData() {

    }
}
