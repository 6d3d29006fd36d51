/*
 * Shows the about screen and fills the version label with text built from
 * CommonUtils.getVersionName. BaseActivity supplies the layout and calls the init hooks.
 */
package com.galdeza.theater.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.util.CommonUtils;

/**
 * 关于页面
 */
public class AboutNewActivity extends BaseActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        ((TextView) findViewById(R.id.tv_version)).setText("当前版本：" + CommonUtils.getVersionName());
    }

    /**
     * Nothing is read from the intent here.
     */
    @Override
    protected void initData() {
    }
}
