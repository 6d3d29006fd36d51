/*
 * Shows one web page inside a WebView that has scripts, DOM storage and wide-viewport layout
 * turned on. The address comes from the "url" argument set by newInstance. onCreateView reads that
 * argument and configures the view; for a non-empty address it loads the page and installs
 * UrlWebViewClient, so links clicked in the page open in the same view. onDestroy tears the
 * WebView down.
 */
package com.galdeza.theater.fragment;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdeza.theater.R;

/**
 * 指定URL的Fragment
 *
 */

public class WebFragment extends Fragment {
    private View rootView;
    private WebView webView;
    private String url;


    /**
     * The address is carried in the arguments bundle, so it is still there when the system
     * recreates the fragment.
     */
    public static WebFragment newInstance(String url) {
        WebFragment webFragment = new WebFragment();
        Bundle args = new Bundle();
        args.putString("url", url);
        webFragment.setArguments(args);
        return webFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_webview, null);
        // With no arguments, or with a null or empty address, the view is still configured, but
        // nothing is loaded and no client is installed.
        if (getArguments() != null) {
            url = getArguments().getString("url");
        }
        webView = (WebView) rootView.findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(false);// 不启用缓存机制
        webSettings.setBuiltInZoomControls(false);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.requestFocus();
        // Mixed-content mode exists only from Lollipop on, so older versions skip this call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        if (url != null && !"".equals(url)) {
            // Calling shouldOverrideUrlLoading directly is what loads the first address, because
            // it calls loadUrl. The same client then handles later link clicks.
            UrlWebViewClient urlWebViewClient = new UrlWebViewClient();
            urlWebViewClient.shouldOverrideUrlLoading(webView, url);
            webView.setWebViewClient(urlWebViewClient);
        }
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
            }
        });
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Any exception from tearing down the WebView is swallowed, so super.onDestroy still runs.
        try {
            webView.removeAllViews();
            webView.destroy();
        } catch (Exception e) {
        }
        super.onDestroy();
    }


    class UrlWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            //重写方法，当点击网页里面的链接还是在当前的webview里跳转，不跳到系统浏览器
            webView.loadUrl(url);
            // Returning true tells the WebView the navigation was handled here, after loadUrl has
            // already been called.
            return true;
        }
    }
}
