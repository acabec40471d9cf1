/*
 * Shows the page whose address comes in the "url" extra, under a toolbar titled by the "title"
 * extra, with JavaScript enabled. Setting a plain WebViewClient makes link clicks load inside this
 * WebView rather than opening another app.
 */
package com.evrinix.trandr.presentation.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrinix.trandr.R;
import com.evrinix.trandr.presentation.activity.base.ToolbarActivity;

public class RawHtmlActivity extends ToolbarActivity {

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.layout_raw_html);
    String title = getIntent().getStringExtra("title");
    toolbarId = R.id.main_toolbar;
    toolbarTitleId = R.id.toolbar_title;
    initToolbar(title);
    WebView webView = findViewById(R.id.html_web_view);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new WebViewClient());
    webView.loadUrl(getIntent().getStringExtra("url"));
  }
}
