/*
 * Receives WeChat payment results. The SDK handle is created in initView and given the starting
 * intent. Any later intent reaches it through onNewIntent. The SDK then calls onResp. Only pay
 * responses are acted on, and each known result code is logged and shown in a toast.
 */
package com.galdeza.theater.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.galdeza.theater.R;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.base.BaseActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler{
	
    private IWXAPI api;
	
	@Override
	protected void initView(Bundle savedInstanceState) {
        api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID");
        api.handleIntent(getIntent(), this);
	}
	
	@Override
	protected void initData() {
		
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_about;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Storing the new intent keeps getIntent returning the latest result.
		setIntent(intent);
        api.handleIntent(intent, this);
    }

	@Override
	public void onReq(BaseReq req) {
		
	}

	@Override
	public void onResp(BaseResp resp) {
		// Responses of other types are ignored.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			if(resp.errCode ==BaseResp.ErrCode.ERR_OK){
        		LogUtils.log("ok");
        		ToastUtils.showToast("支付success");
        	}else if(resp.errCode == BaseResp.ErrCode.ERR_COMM){
        		LogUtils.log("fail");
        		ToastUtils.showToast("支付失败");
        	}else if(resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL){
        		LogUtils.log("quxiao");
        		ToastUtils.showToast("您取消了支付");
        		finish();
        	}
		}
	}
	
	
}
