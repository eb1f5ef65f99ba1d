/*
 * Full-screen web page host. onCreate sets RESULT_OK first, enables JavaScript and DOM storage,
 * and loads the URL from the "video_url" extra. System back walks the page history before leaving,
 * while the toolbar back button always closes the screen.
 */
package com.calnotix.callkit.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calnotix.callkit.R;

/**
 * Shows the page of the "video_url" extra (e.g. the recharge page). Closing it returns RESULT_OK.
 */
public class WebEmbedActivity extends BaseActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.callkit_activity_web);
        // Set before anything else, so every way of closing returns RESULT_OK: the toolbar button,
        // system back, or the system finishing the activity.
        setResult(RESULT_OK);

        webView = findViewById(R.id.callkit_web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        String url = getIntent().getStringExtra("video_url");
        // Without the extra, nothing is loaded and the page stays blank.
        if (url != null) {
            webView.loadUrl(url);
        }

        findViewById(R.id.toolbar_iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back steps through the page history first and only closes the activity from the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView before the activity itself is torn down.
        webView.destroy();
        super.onDestroy();
    }
}
