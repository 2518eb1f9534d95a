/*
 * Shows a web page in a full-screen WebView, using the URL passed in the intent's "path" extra,
 * with JavaScript enabled and UTF-8 as the default text encoding. The back button just closes the
 * activity.
 */
package com.priteno.qingqing.find.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.priteno.core.ui.activity.BaseActivity;
import com.priteno.qingqing.R;
import com.valtano.xutils.ViewUtils;
import com.valtano.xutils.view.annotation.ContentView;
import com.valtano.xutils.view.annotation.ViewInject;
import com.valtano.xutils.view.annotation.event.OnClick;
import com.umeng.fb.util.Log;

@ContentView(R.layout.recommend_webview_layout)
public class RecommendActivity extends BaseActivity {

    @ViewInject(R.id.top_menu_back)
    private LinearLayout backBtn;

    @ViewInject(R.id.recommend_webview)
    private WebView webView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewUtils.inject(this);
        // The extra is loaded exactly as passed, so the caller must supply a complete URL.
        String uri = getIntent().getStringExtra("path");
        Log.e("uri", uri);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        // A WebChromeClient lets the page use browser UI callbacks, such as JavaScript alerts.
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl(uri);
    }

    @OnClick(R.id.top_menu_back)
    public void toBack(View view) {
        finish();
    }
}
