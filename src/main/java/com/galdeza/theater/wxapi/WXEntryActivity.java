/*
 * Handles WeChat callbacks through the Umeng WXCallbackActivity base class and shows the main
 * layout when created.
 */
package com.galdeza.theater.wxapi;

import android.os.Bundle;

import com.galdeza.theater.R;
import com.umeng.socialize.weixin.view.WXCallbackActivity;

/**
 * 微信分享回调接口
 *
 */
public class WXEntryActivity extends WXCallbackActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
	}
	
}
