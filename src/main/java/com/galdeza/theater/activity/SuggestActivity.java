/*
 * Feedback form. On submit it checks that both the suggestion and the contact field are non-blank,
 * then posts them with the user id to the suggestion endpoint. A loading overlay covers the form
 * from sending until a response or error arrives. A result code of 01 shows a non-cancelable
 * success dialog whose button closes the screen; any other outcome shows a failure or network
 * toast and leaves the input in place.
 */
package com.galdeza.theater.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.bean.StateInfoBean;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.request.PostRequest;
import com.umeng.analytics.MobclickAgent;

import okhttp3.Call;
import okhttp3.Response;

/**
 * @description:意见反馈
 */
public class SuggestActivity extends BaseActivity {
    private EditText emailInput;
    private EditText suggestInput;
    private View loadingView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_suggest;
    }

    @Override
    protected void initData() {
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        loadingView = findViewById(R.id.fl_loading);

        // The overlay starts hidden and is shown only while a request is in flight.
        CommonUtils.setVisible(loadingView,false);

        // Records a help_opinion analytics event each time the screen is set up.
        MobclickAgent.onEvent(CommonUtils.getContext(), "help_opinion");

        emailInput = (EditText) findViewById(R.id.et_email);
        suggestInput = (EditText) findViewById(R.id.et_suggest);

        TextView submitView = (TextView) findViewById(R.id.tv_submit);
        submitView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The suggestion is checked before the contact field, so only the first missing
                // field is reported; trimming makes whitespace-only input count as empty.
                if (TextUtils.isEmpty(suggestInput.getText().toString().trim())) {
                    ToastUtils.showToast("请提出你的宝贵意见");
                } else {
                    if (TextUtils.isEmpty(emailInput.getText().toString().trim())) {
                        ToastUtils.showToast("请填写邮箱或者手机号");
                    } else {
                        submitSuggestion();
                    }
                }
            }
        });
    }

    private void submitSuggestion() {
        CommonUtils.setVisible(loadingView,true);

        StringCallback callback = new StringCallback() {


            @Override
            public void onSuccess(String s, Call call, Response response){
                LogUtils.log("postFeedback-----" + s);
                try {
                    StateInfoBean stateInfoBean = JsonUtils.fromJson(s, StateInfoBean.class);
                    // A missing resultCode throws here and is caught as a failure, the same as
                    // unparseable JSON.
                    if (stateInfoBean.resultCode.equals("01")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(SuggestActivity.this);	//先得到构造器
                        builder.setMessage("意见反馈成功");	//设置内容
                        // Non-cancelable, so the only way out is the button, which closes the
                        // screen.
                        builder.setCancelable(false);
                        builder.setTitle("提示");	//设置标题
                        builder.setPositiveButton("好的", new DialogInterface.OnClickListener() {	//设置确定按钮
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.show();	//生成dialog并且显示
                    } else {
                        ToastUtils.showToast("意见反馈失败");
                    }
                } catch (Exception e) {
                    ToastUtils.showToast("意见反馈失败");
                }
                // Reached after both the success and failure branches, since their exceptions are
                // caught above.
                CommonUtils.setVisible(loadingView,false);
            }

            @Override
            public void onError(Call call, Response response, Exception e) {
                super.onError(call, response, e);
                ToastUtils.showToast("网络异常");
                CommonUtils.setVisible(loadingView,false);
            }


        };
        // Sends the same trimmed text that passed validation and tags the request with this
        // activity.
        PostRequest request = OkGo.post(ApiConfig.BASE_URL + "/20/service/userSuggestion.action").params("userID", UserSession.getUserId()).params("suggestion", suggestInput.getText().toString().trim()).params("contact", emailInput.getText().toString().trim()).params("source", "7").tag(this);
        request.execute(callback);

    }
}
