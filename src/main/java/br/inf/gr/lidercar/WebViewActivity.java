/*
 * Fills the screen with a JavaScript-enabled WebView and loads the URL saved under "url" in the
 * "APP_PREF" preferences.
 */
package br.inf.gr.lidercar;

import android.content.Context;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the web page of the server the user signed in to.
 */
public class WebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // With a WebViewClient set, links followed inside the page load in this view instead of an
        // outside browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE).getString("url", null));
    }
}
