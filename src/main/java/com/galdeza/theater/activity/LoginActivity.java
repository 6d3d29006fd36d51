/*
 * Runs a two-step phone login screen: the phone step posts the number plus the text of et_yzm to a
 * send endpoint, and the code step is shown once that endpoint answers code "200". Typing a full
 * code into six_pwds posts it with the stored phone to a login endpoint. On success the login data
 * is saved, a LoginEvent is posted and the screen closes. The phone, animator and resend-button
 * state are shared between the send callback, the resend and cancel buttons and the login request.
 * A 60-second countdown holds the resend button disabled after each accepted send.
 */
package com.galdeza.theater.activity;

import android.animation.ValueAnimator;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.event.LoginEvent;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.PhoneUtils;
import com.galdeza.theater.util.IconToast;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.LoginInfoBean;
import com.galdeza.theater.bean.StateInfoBean;
import com.galdeza.theater.view.SixPwdNewView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Layout and views come from getLayoutResId and initView; initData does nothing, so all wiring
 * happens in initView and initListener.
 */
public class LoginActivity extends BaseActivity {
    private ImageView iv_yzm;
    private View fl_loading;
    private EditText et_phone;
    private EditText et_yzm;
    private TextView tv_get_yzm;
    private TextView tv_send_yzm_again;
    private TextView tv_phone;
    private ImageView iv_cancel;
    private View phoneInputLayout;
    private View codeInputLayout;
    private SixPwdNewView six_pwds;
    /**
     * Set only when a send succeeds; login and the resend button both read it, so until then it is
     * null.
     */
    private String phone;
    /**
     * Kept as a field so that a new successful send can cancel the countdown from the previous
     * one.
     */
    private ValueAnimator animator;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_login_by_phone;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        // Records an analytics event each time this screen is created.
        MobclickAgent.onEvent(CommonUtils.getContext(), "phone_login");

        fl_loading = findViewById(R.id.fl_loading);
        iv_yzm = ((ImageView) findViewById(R.id.iv_yzm));
        // Memory and disk caches are skipped so the image is fetched from the server on each load
        // instead of reusing an old copy.
        Glide.with(CommonUtils.getContext()).load(ApiConfig.BASE_URL + "/20/api/mwlive/user/mobile_send_code.do").skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_yzm);
        iv_yzm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the image repeats the same uncached load, replacing the shown image with
                // a freshly fetched one.
                Glide.with(CommonUtils.getContext()).load(ApiConfig.BASE_URL + "/20/api/mwlive/user/mobile_send_code.do").skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).into(iv_yzm);

            }
        });
        // The loading overlay starts hidden and is shown only while a request is in flight.
        CommonUtils.setVisible(fl_loading, false);
        et_phone = (EditText) findViewById(R.id.et_phone);
        et_yzm = (EditText) findViewById(R.id.et_yzm);
        tv_get_yzm = ((TextView) findViewById(R.id.tv_get_yzm));
        tv_send_yzm_again = ((TextView) findViewById(R.id.tv_send_yzm_again));
        tv_phone = (TextView) findViewById(R.id.tv_phone);
        iv_cancel = (ImageView) findViewById(R.id.iv_cancel);
        phoneInputLayout = findViewById(R.id.ll_1);
        codeInputLayout = findViewById(R.id.ll_2);

        // The screen opens on the phone step; the code step stays gone until a send succeeds.
        phoneInputLayout.setVisibility(View.VISIBLE);
        codeInputLayout.setVisibility(View.GONE);
        initListener();
    }

    @Override
    protected void initData() {

    }

    private void initListener() {
        /*
        * 取消按钮点击事件
        * */
        iv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes back to the phone step without stopping the countdown or clearing the
                // stored phone; the next successful send cancels and replaces that countdown.
                phoneInputLayout.setVisibility(View.VISIBLE);
                codeInputLayout.setVisibility(View.GONE);
            }
        });
        /*
        * 获取验证码按钮
        * */
        tv_get_yzm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in order and stop at the first failure: an empty phone, then an empty
                // et_yzm, then a phone that PhoneUtils rejects. For example, with both fields
                // blank only the empty-phone toast is shown and no request is sent.
                if (TextUtils.isEmpty(et_phone.getText().toString().trim())) {
                    ToastUtils.showToast("手机号不能为空");
                } else if (TextUtils.isEmpty(et_yzm.getText().toString().trim())) {
                    ToastUtils.showToast("验证码不能为空");
                } else if (!PhoneUtils.isValidPhone(et_phone.getText().toString().trim())) {
                    ToastUtils.showToast("请输入正确的手机号码");
                } else {
                    sendVerifyCode(et_phone.getText().toString().trim());
                }

            }
        });
        /*
        * 重新发送验证码按钮
        * */
        tv_send_yzm_again.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resends to the number stored by the last accepted send, not the current et_phone
                // text, while sendVerifyCode still re-reads et_yzm for the verifyCode parameter.
                sendVerifyCode(phone);
            }
        });
        // six_pwds is found here rather than in initView, so it is only set up once initListener
        // has run.
        six_pwds = ((SixPwdNewView) findViewById(R.id.six_pwds));
        six_pwds.setStyle(R.color.transparent, 4, 1, R.color.transparent, R.color.color_1E1E1E, 22);
        six_pwds.setShowPwd(false);
        // The listener fires with the full entered text, which becomes the sm_code of the login
        // request.
        six_pwds.setOnTextFinishListener(new SixPwdNewView.OnTextFinishListener() {
            @Override
            public void onTextFinish(String str) {
                login(str);
            }
        });
    }

    /*
    * 发送验证码
    * */
    private void sendVerifyCode(final String phone) {
        // The overlay is shown before the request and hidden in every outcome: after the success
        // handler's try/catch and in onError.
        CommonUtils.setVisible(fl_loading, true);
        // Resend is disabled before the request goes out. The countdown re-enables it; a failed
        // request or a non-200 code re-enables it at once.
        tv_send_yzm_again.setEnabled(false);
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/mobile_send.do")// 请求方式和请求url
                .tag(this)// 请求的 tag, 主要用于取消对应的请求
                .params("mobile", phone)
                .params("timestamp", System.currentTimeMillis())
                .params("verifyCode", et_yzm.getText().toString().trim())
                .execute(new StringCallback() {

                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("mobile_send---" + s);
                            StateInfoBean stateInfoBean = JsonUtils.fromJson(s, StateInfoBean.class);
                            // A response whose code is missing raises an exception here, which is
                            // handled by the catch below as bad data.
                            if (stateInfoBean.code.equals("200")) {
                                MobclickAgent.onEvent(CommonUtils.getContext(), "手机登录页", "获取验证码按钮");             MobclickAgent.onEvent(CommonUtils.getContext(), "手机登录页", "输入验证码页");
                                phoneInputLayout.setVisibility(View.GONE);
                                codeInputLayout.setVisibility(View.VISIBLE);
                                // Stored only after the server accepts the send, so login and
                                // resend use exactly the number that received the code.
                                LoginActivity.this.phone = phone;
                                tv_phone.setText("已发送至手机" + phone);
                                // Clears any earlier partial entry so the new code starts empty.
                                six_pwds.clearText();
                                // Counts 60 down to 0 over 60 s with a linear interpolator, so
                                // each second of real time lowers the shown number by one. The
                                // resend button stays disabled until the value reaches 1 or less.
                                // A countdown still running from an earlier send stops here.
                                if (animator != null) {
                                    animator.cancel();
                                }
                                animator = ValueAnimator.ofInt(60, 0).setDuration(60 * 1000);
                                animator.setInterpolator(new LinearInterpolator());
                                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                    @Override
                                    public void onAnimationUpdate(ValueAnimator animation) {
                                        // For example, 30 s after start the value is 30 and the
                                        // label reads "30秒后重发"; at 59 s it is 1, so the label is
                                        // replaced with the resend text and the button turns on.
                                        // The final update with 0 takes the same branch.
                                        int secondsLeft = (int) animation.getAnimatedValue();
                                        tv_send_yzm_again.setText(secondsLeft + "秒后重发");
                                        if (secondsLeft <= 1) {
                                            tv_send_yzm_again.setText("重新获取验证码");
                                            tv_send_yzm_again.setEnabled(true);
                                        }
                                    }
                                });
                                animator.start();
                            } else {
                                // The server message is shown as is, and the user stays on the
                                // phone step.
                                ToastUtils.showToast(stateInfoBean.msg);
                                tv_send_yzm_again.setEnabled(true);
                            }
                        } catch (Exception e) {
                            // Parse errors and a missing code both end here, leaving the layouts
                            // unchanged.
                            ToastUtils.showToast("数据异常");
                            tv_send_yzm_again.setEnabled(true);
                        }
                        CommonUtils.setVisible(fl_loading, false);
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // On a network failure neither layout changes; only the toast appears, the
                        // button is re-enabled and the overlay is hidden.
                        ToastUtils.showToast("网络异常");
                        tv_send_yzm_again.setEnabled(true);
                        CommonUtils.setVisible(fl_loading, false);
                    }
                });
    }

    /*
    * 登录
    * */
    private void login(String str) {
        // Uses the phone stored by the last successful send together with the completed entry from
        // six_pwds.
        CommonUtils.setVisible(fl_loading, true);
        OkGo.post(ApiConfig.BASE_URL + "/20/api/mwlive/user/mobile_login.do")// 请求方式和请求url
                .tag(this)// 请求的 tag, 主要用于取消对应的请求
                .params("mobile", phone)
                .params("sm_code", str)
                .params("login_type", "0")
                .params("login_platform", "1")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            LogUtils.log("手机号登录" + "  ：" + response.toString() + "\n" + s);
                            LogUtils.log("mobile_login---" + s);
                            LoginInfoBean loginInfoBean = JsonUtils.fromJson(s, LoginInfoBean.class);
                            // Any code other than "200" is treated as a wrong code: the overlay is
                            // hidden, a failure toast appears and the entry is cleared for
                            // retyping.
                            if (loginInfoBean.code.equals("200")) {
                                // Only the data part of the response is saved, serialised back to
                                // JSON for UserSession.
                                UserSession.saveLoginInfo(JsonUtils.toJson(loginInfoBean.data));
                                // Posted on the default bus so that any subscriber registered
                                // there learns that a login took place.
                                EventBus.getDefault().post(new LoginEvent());
                                CommonUtils.setVisible(fl_loading, false);
                                IconToast.getInstance().showIconToast("登录成功", R.drawable.succeed_toast);
                                // The keyboard is hidden after finish is called, using the window
                                // token of six_pwds.
                                finish();

                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(six_pwds.getWindowToken(), 0);
                            } else {
                                CommonUtils.setVisible(fl_loading, false);
                                IconToast.getInstance().showIconToast("验证码错误,请重新输入", R.drawable.fail_toast);
                                six_pwds.clearText();
                            }
                        } catch (Exception e) {
                            // A parse failure is logged and then treated the same way as a wrong
                            // code.
                            Log.e("log--", e.getMessage());
                            CommonUtils.setVisible(fl_loading, false);
                            IconToast.getInstance().showIconToast("验证码错误,请重新输入", R.drawable.fail_toast);
                            six_pwds.clearText();
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        // A network error hides the overlay and shows a toast but keeps the
                        // entered code, unlike the failure paths in onSuccess.
                        CommonUtils.setVisible(fl_loading, false);
                        IconToast.getInstance().showIconToast("网络异常", R.drawable.fail_toast);
                    }
                });
    }

    @Override
    public void onBackPressed() {
        // The close event is recorded before the default back handling closes the screen.
        MobclickAgent.onEvent(CommonUtils.getContext(), "手机登录页", "关闭按钮");
        super.onBackPressed();
    }
}
