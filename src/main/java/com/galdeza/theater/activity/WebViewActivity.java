/*
 * Shows the web page whose address arrives in the "url" intent extra and keeps every followed link
 * inside the same WebView. The page's title is copied into the toolbar, and the share button opens
 * a dialog for that address. initView depends on url having been set by initData. The back arrow
 * and the back key both step back through the WebView's history before closing the activity, and
 * onDestroy tears the WebView down.
 */
package com.galdeza.theater.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.galdeza.theater.R;
import com.galdeza.theater.base.BaseActivity;
import com.galdeza.theater.util.LogUtils;
import com.galdeza.theater.util.ShareDialog;

public class WebViewActivity extends BaseActivity {
    private WebView webView;
    private ImageView backButton;
    private TextView titleText;
    private String pageTitle;
    private Intent intent;
    /**
     * Address from the launching intent; it is both the first page loaded and the link handed to
     * the share dialog.
     */
    private String url;
    private boolean isReady = false;

    @Override
    protected void initData() {
        intent = getIntent();
        url = intent.getStringExtra("url");
        LogUtils.log("链接：" + url);

    }

    @Override
    protected void initView(Bundle savedInstanceState) {
        webView = (WebView) findViewById(R.id.webView);
        findViewById(R.id.iv_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareDialog.showShareDialogNoCard(WebViewActivity.this, url, "云剧场——让舞台艺术感动生活！", "");
            }
        });
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowContentAccess(true);
        settings.setAppCacheEnabled(false);
        settings.setBuiltInZoomControls(false);
        settings.setUseWideViewPort(true);
        //使图片适合webview大小
        settings.setLoadWithOverviewMode(true);
        //自适应屏幕
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        //设置WebView是否接受主体焦点
        webView.requestFocus();
        // setMixedContentMode exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        // With a null or empty url nothing is loaded and no custom client is installed.
        if (url != null && !"".equals(url)) {
            InPlaceWebViewClient client = new InPlaceWebViewClient();
            // Calling the override directly starts the first load through view.loadUrl before the
            // client is attached.
            client.shouldOverrideUrlLoading(webView, url);
            webView.setWebViewClient(client);
        }
        backButton = (ImageView) findViewById(R.id.iv_return);
        titleText = (TextView) findViewById(R.id.iv_title);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Keeps and shows the latest page title as reported by the page.
                pageTitle = title;
                titleText.setText(title);
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_webview;
    }

    /**
     * Loads every requested URL in this same WebView and returns true, so no link is passed on to
     * another app.
     */
    class InPlaceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true; // then it is not handled by default action
        }
    }

    @Override
    protected void onDestroy() {
        try {
            if (webView != null) {
                // The WebView is detached from its parent before being stopped and destroyed; the
                // enclosing try blocks let super.onDestroy run even if a teardown step throws.
                ViewParent parent = webView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(webView);
                }
                webView.stopLoading();
                webView.getSettings().setJavaScriptEnabled(false);
                webView.clearHistory();
                webView.clearView();
                webView.removeAllViews();

                try {
                    webView.destroy();
                } catch (Throwable ex) {

                }
            }
        } catch (Exception ex) {

        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the back arrow: it walks the WebView history first and
        // falls through to default handling only when there is nothing to go back to.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
