/*
 * Lets the user pick one of up to three membership packages and pay for it through a web payment
 * page. onCreate fills the header from UserSession, then requests the package list; bindProducts
 * fills the three selectors and preselects the first, and onSelected keeps packageId and price in
 * step with the user's choice. The pay button posts an order, stores the returned order number and
 * loads the returned page into the WebView through UrlInterceptClient. When that page turns to the
 * payment scheme, an external app is opened and awaitingPayResult is raised, so the next onResume
 * queries the order and, on success, posts an EventBus event and closes the screen.
 */
package com.galdeza.theater.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.galdeza.theater.R;
import com.galdeza.theater.base.ApiConfig;
import com.galdeza.theater.util.JsonUtils;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ToastUtils;
import com.galdeza.theater.util.CommonUtils;
import com.galdeza.theater.util.UserSession;
import com.galdeza.theater.bean.PayStateBean;
import com.galdeza.theater.bean.StateInfoPayBean;
import com.galdeza.theater.bean.VipProductInfo;
import com.galdeza.theater.view.CircularImage;
import com.galdeza.theater.view.radioview.Selector;
import com.galdeza.theater.view.radioview.SelectorGroup;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;

import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * 开通
 */

public class OpenVipActivity extends AppCompatActivity implements Selector.SelectorListener {

    private CircularImage coverImage;
    private TextView nameText;
    private ImageView returnImage;
    /**
     * Holds the list from the last successful load; it is written here and not read again.
     */
    private ArrayList<VipProductInfo.DataList> vipProducts;
    /**
     * Amount of the current choice, sent as "money"; set to the first product by bindProducts and
     * replaced by onSelected.
     */
    private String price;

    /**
     * Id of the chosen package, sent as "package_id"; set in the same two places as price.
     */
    private String packageId;
    /**
     * Order number from the last pay reply with code "200"; queryPayResult sends it, and it stays
     * null until such a reply arrives.
     */
    private String orderNo;
    LinearLayout payLayout;
    private LinearLayout noNetLayout;
    private WebView webView;
    private static String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * Raised just before the payment app is launched and cleared by onResume, so each return from
     * that app triggers exactly one status query.
     */
    private boolean awaitingPayResult = false;
    /**
     * Shared by all three selectors; setupSelector attaches each selector to this one group.
     */
    private SelectorGroup selectorGroup = new SelectorGroup();
    Selector selectorOne, selectorTwo, selectorThree;
    Button payButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_vip);

        // initHeader must run before bindBackClick, because it is initHeader that assigns
        // returnImage.
        initHeader();
        bindBackClick();
        initViews();
        // The request is asynchronous, so packageId and price stay null until its reply has been
        // bound.
        loadVipProducts();
    }

    private void initViews() {
        selectorOne = ((Selector) findViewById(R.id.selector_10));
        selectorTwo = ((Selector) findViewById(R.id.selector_20));
        selectorThree = ((Selector) findViewById(R.id.selector_30));
        selectorOne.setOnSelectedListener(this);
        selectorTwo.setOnSelectedListener(this);
        selectorThree.setOnSelectedListener(this);
        noNetLayout = (LinearLayout) findViewById(R.id.ll_no_net);
        // The no-network layout doubles as a retry button and reissues the package request.
        noNetLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadVipProducts();
            }
        });
        payButton = (Button) findViewById(R.id.vip_pay_button);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startPayment();
            }
        });

    }

    /**
     * Posts the user id, the chosen package and price, and the "id" intent extra as live_id. On
     * code "200" it keeps the order number and opens the returned page. Every tap sends a new
     * request and replaces orderNo.
     */
    private void startPayment() {
        // 支付接口
        Log.e("log--", "去支付  id=" + packageId + ",price=" + price);
        OkGo.<String>post(ApiConfig.PAY_HOST + "/mwh5/api/mwh5/pay/payMember.do")
                .tag(this)
                .params("userId", UserSession.getUserId())
                .params("open_id", "")
                .params("package_id", packageId)
                .params("live_id", getIntent().getStringExtra("id"))
                .params("receive_user_id", "1")
                .params("type", "2")
                .params("money", price)
                .params("source", "2")
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        LogUtils.log("支付-------" + s);
                        Log.e("log--", "支付-------：" + response.toString() + "\n" + s);
                        try {
                            PayStateBean payStateBean = JsonUtils.fromJson(s, PayStateBean.class);
                            // A reply that parses to null, or that has a null code, throws here
                            // and is reported by the catch below as a data error.
                            if (payStateBean.code.equals("200")) {
                                orderNo = payStateBean.data.orderNo;
                                loadPayWebPage(payStateBean.data.mwebUrl);
                            } else {
                                ToastUtils.showToast("网络异常");
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常 e=" + e.getMessage());
                            Log.e("log-", "数据异常 e=" + e.getMessage() + "," + s);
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
     * Looks the WebView up again on each call and enables JavaScript so the payment page can run.
     * Storage permission is requested with request code 2 when write access is missing, but
     * loading carries on without waiting for the answer.
     */
    private void loadPayWebPage(String url) {
        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        int permission = ActivityCompat.checkSelfPermission(CommonUtils.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(OpenVipActivity.this, storagePermissions, 2);
        }

        // Since Lollipop, mixed content is blocked; earlier versions keep the WebView default.
        webView.requestFocus();
        // 不允许混合内容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        // A null or empty URL loads nothing and shows no message.
        if (url == null || "".equals(url)) {

        } else {
            UrlInterceptClient urlClient = new UrlInterceptClient();
            // Calling the client's method by hand sends the first URL through the same rule as
            // later navigations: a payment scheme opens the app, and any other URL is loaded with
            // the Referer header. Setting the client afterwards routes every later navigation on
            // the page through it too.
            urlClient.shouldOverrideUrlLoading(webView, url);
            webView.setWebViewClient(urlClient);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs on the first start, when the flag is still false, so no query is made
        // then.
        if (awaitingPayResult) {
            awaitingPayResult = false;
            // 查询支付状态
            queryPayResult();
        }
    }

    /**
     * Sends orderNo as "orderNum". If no order was created, the value sent is null.
     */
    private void queryPayResult() {
        // 查询支付状态
        Log.e("log--", "支付结果  请求orderNo=" + orderNo);
        OkGo.<String>post(ApiConfig.PAY_HOST + "/mwh5/api/mwh5/pay/memberPayResult.do")
                .tag(this)
                .params("orderNum", orderNo)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        Log.e("log--", "支付响应  response=" + response.toString());
                        Log.e("log--", "支付响应  s=" + s);
                        StateInfoPayBean stateInfoPayModel;
                        try {
                            stateInfoPayModel = JsonUtils.fromJson(s, StateInfoPayBean.class);
                        } catch (Exception e) {
                            stateInfoPayModel = null;
                        }
                        // Success needs both code "200" and data "1"; any other combination,
                        // including a pending order or a reply that does not parse, is shown as a
                        // failure.
                        if (stateInfoPayModel != null && "200".equals(stateInfoPayModel.code) && "1".equals(stateInfoPayModel.data)) {

                            ToastUtils.showToast("支付成功");
                            Log.e("log--", "支付成功~~");
                            // The Handler binds to the looper of the calling thread, so the event
                            // post and finish() run in a later message after this callback
                            // returns. Subscribers receive the plain string "LOGINUPDATE".
                            new Handler(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    Log.e("log--", "支付成功~~去关闭当前页");
                                    EventBus.getDefault().post("LOGINUPDATE");
                                    finish();
                                    return false;
                                }
                            }).sendEmptyMessage(0);
                        } else {
                            ToastUtils.showToast("支付失败，请重新支付");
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
     * Inner class, so it can set the activity's awaitingPayResult and start activities from the
     * activity.
     */
    class UrlInterceptClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            LogUtils.log("url-----" + url);
            Log.e("===10=====", "=====3=======" + url);
            // A WeChat pay scheme cannot be loaded by the WebView, so it is handed to the system
            // as an ACTION_VIEW intent. awaitingPayResult is raised first so the next onResume, on return
            // from the payment app, queries the order status.
            if (url.startsWith("weixin://wap/pay?")) {
                Log.e("===10=====", "=======4=====");
                awaitingPayResult = true;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No payment app takes the link: nothing to query on return.
                    awaitingPayResult = false;
                    ToastUtils.showToast("支付失败，请重新支付");
                }
                // Returning true stops the WebView from trying to load the scheme URL itself.
                return true;
            }

            Log.e("===10=====", "======5======" + url);
            // Ordinary pages are reloaded with a Referer header added. Returning true keeps the
            // WebView from loading the same URL a second time without that header.
            HashMap<String, String> extraHeaders = new HashMap<String, String>();
            extraHeaders.put("Referer", "http://wap.merchant.example/");
            view.loadUrl(url, extraHeaders);

            return true;
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }
    }

    /**
     * 加载vip信息
     */
    private void loadVipProducts() {
        // Uses the general API host, not the payment host. Success with a non-empty list hides the
        // no-network layout. A non-"200" code, an empty or null list, a parse exception or a
        // network error shows that layout instead, so the user can tap to retry.
        OkGo.<String>post(ApiConfig.API_HOST + "/20/api/mwlive/member/selectMemberPackages.do")
                .tag(this)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(String s, Call call, Response response) {
                        try {
                            Log.e("log--", "Vip产品信息：" + s);
                            VipProductInfo vipProductModel = JsonUtils.fromJson(s, VipProductInfo.class);
                            if (vipProductModel.code.equals("200")) {
                                if (vipProductModel.data != null && vipProductModel.data.size() > 0) {
                                    vipProducts = vipProductModel.data;
                                    bindProducts(vipProducts);
                                    noNetLayout.setVisibility(View.GONE);
                                } else {
                                    ToastUtils.showToast("数据异常");
                                    noNetLayout.setVisibility(View.VISIBLE);
                                }
                            } else {
                                ToastUtils.showToast("数据异常");
                                noNetLayout.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            ToastUtils.showToast("数据异常");
                            noNetLayout.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onError(Call call, Response response, Exception e) {
                        super.onError(call, response, e);
                        ToastUtils.showToast("网络异常");
                        noNetLayout.setVisibility(View.VISIBLE);
                    }
                });

    }


    /**
     * Maps list items onto the selectors by index, 0 to selectorOne, 1 to selectorTwo and 2 to
     * selectorThree; items past the third are ignored. Only the first item is preselected and
     * written into packageId and price.
     */
    public void bindProducts(ArrayList<VipProductInfo.DataList> list) {
        if (list == null || list.size() <= 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            VipProductInfo.DataList product = list.get(i);
            if (i == 0) {
                packageId = product.id;
                price = product.price;
                Log.e("log--", "初始值 mCurId=" + packageId + ",moneyValue=" + price);
                if (null != selectorOne) {
                    setupSelector(selectorOne, product.price, product.validityDate, product.times, product.id, true);
                }
                selectorOne.setSelected(true);
            }
            if (i == 1) {
                if (null != selectorTwo) {
                    setupSelector(selectorTwo, product.price, product.validityDate, product.times, product.id, false);
                }
            }
            if (i == 2) {
                if (null != selectorThree) {
                    setupSelector(selectorThree, product.price, product.validityDate, product.times, product.id, false);
                }
            }
        }
        Log.e("log--", list.size() + "  =======111" + (list.size() < 2) + "=====" + (null != selectorTwo));
        // With one product, selectors two and three are hidden; with two products, only three is
        // hidden. INVISIBLE keeps their space in the layout. Nothing makes a hidden selector
        // visible again if a later load returns more items.
        if (list.size() < 2) {
            if (null != selectorTwo) {
                selectorTwo.setVisibility(View.INVISIBLE);
            }
            if (null != selectorThree) {
                selectorThree.setVisibility(View.INVISIBLE);
            }
        } else if (list.size() < 3) {
            if (null != selectorThree) {
                selectorThree.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The id is passed to bindData; onSelected reads the package id back from the selector's label
     * field.
     */
    private void setupSelector(Selector selector, String price, String validityDate, String times, String id, boolean checked) {
        // The price is stored as the view tag, and onSelected reads it back to fill the price
        // field.
        selector.setViewTag(price);
        selector.setGroup(selectorGroup);
        Log.e("log--", validityDate + "个月,次数：" + times + "次,¥ " + price + "," + id);
        // For validityDate "3", times "10" and price "30", the texts become "3个月", "观看场次：10" and
        // "¥ 30".
        selector.bindData(validityDate + "个月", "观看场次：" + times, "¥ " + price, id, checked);
    }


    @Override
    public void onSelected(Selector selector, boolean selected) {
        String tmpMoney = selector.getViewTag();
        if (selected) {
            price = tmpMoney;
            packageId = selector.label;
            Log.e("log--", "当前选中的价格 price=" + price + ",当前选中的产品id=" + packageId);
        }
    }

    /**
     * 点击返回
     */
    private void bindBackClick() {
        // Closes the screen without any pay or query step.
        returnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * 初始化标题
     */
    private void initHeader() {
        // When logged in, the name is set in bold and falls back to the mobile number when the
        // title is empty, and the avatar falls back to a bundled drawable when the icon URL is
        // empty. When logged out, a login prompt and the bundled drawable are shown. Glide is
        // given the application context from CommonUtils, not this activity.
        coverImage = (CircularImage) findViewById(R.id.civ_cover);
        nameText = (TextView) findViewById(R.id.tv_name);
        returnImage = (ImageView) findViewById(R.id.iv_return);
        payLayout = (LinearLayout) findViewById(R.id.vip_pay_layout);

        if (UserSession.isLoggedIn()) {
            nameText.setTypeface(Typeface.DEFAULT_BOLD);
            if (TextUtils.isEmpty(UserSession.getUserTitle())) {
                nameText.setText(UserSession.getMobile());
            } else {
                nameText.setText(UserSession.getUserTitle());
            }
            if (TextUtils.isEmpty(UserSession.getIconUrl())) {
                Glide.with(CommonUtils.getContext()).load(R.drawable.new_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
            } else {
                Glide.with(CommonUtils.getContext()).load(UserSession.getIconUrl()).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
            }
        } else {
            nameText.setText("请登录");
            nameText.setTypeface(Typeface.DEFAULT);
            Glide.with(CommonUtils.getContext()).load(R.drawable.new_header).centerCrop().diskCacheStrategy(DiskCacheStrategy.ALL).into(coverImage);
        }
    }

}
