/*
 * Shows a web page in a WebView that keeps followed links inside itself, with JavaScript enabled
 * and wide-viewport, overview-mode layout. initWebView loads url only once, during onViewCreated,
 * and skips it when empty, so setUrl must be called before the view is created. While the fragment
 * is resumed, backHandler is registered with the main controller. Back then steps through WebView
 * history and returns false when there is none, leaving the key to other handlers.
 */
package com.minelix.ams501.fragment;

import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.minelix.ams501.R;

import com.minelix.ams501.BackKeyHandler;

import com.minelix.dms500phone.upnp.utils.StringUtils;

public class WebViewFragment extends BaseSupportFragment {
    public String url;
    public boolean pendingResume;

    @Override
    public String getFragmentName() {
        return "WebViewFragment";
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_web_view;
    }

    @Override
    public void onViewCreated(View view) {
        super.onViewCreated(view);
        pendingResume = true;
        initWebView(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        getMainController().removeBackKeyHandler(backHandler);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (pendingResume) {
            pendingResume = false;
        }

        getMainController().addBackKeyHandler(backHandler);
    }

    public WebView webView;

    /**
     * Registered in onResume and removed in onPause, so Back is handled here only while the
     * fragment is in the foreground.
     */
    public BackKeyHandler backHandler = new BackKeyHandler() {
        @Override
        public boolean onBackPressed() {
            if (webView.canGoBack()) {
                webView.goBack();
                return true;
            } else {
                return false;
            }
        }
    };

    public void initWebView(View view) {
        webView = (WebView) view.findViewById(R.id.webview_1);
        webView.setWebViewClient(new WebViewClient() {
            // Both overloads load the target in this same view and return true: the request form
            // for API 21 and later, the string form for older versions.
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //如果页面大小超过了设备屏幕大小，系统会开启缩放模式，用户可以双指放大或缩小页面
        webSettings.setUseWideViewPort(true);
        //在大多数设备上，会以缩放到屏幕的大小进行展示
        webSettings.setLoadWithOverviewMode(true);

        if (!StringUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
