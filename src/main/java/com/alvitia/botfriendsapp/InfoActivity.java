/*
 * Opens a WebView with JavaScript on and loads mainURL followed by the page that getPage returns.
 * Subclasses override only getPage, so each screen shows a different page of the same friend, read
 * from the extras of the intent that started it.
 */
package com.alvitia.botfriendsapp;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * 봇프렌즈 소개 화면. ProfileActivity and ChatActivity show their own page of the same friend.
 */
public class InfoActivity extends AppCompatActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        WebView webView = findViewById(R.id.activity_main_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(MainActivity.mainURL + getPage());
    }

    /** The friend's page of the site, under mainURL. */
    String getPage() {
        // A missing bfFileName extra gives null, which the concatenation turns into the text null.
        return "info.php?bfFileName=" + getIntent().getStringExtra("bfFileName");
    }
}
