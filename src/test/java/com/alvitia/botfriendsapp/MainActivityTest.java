package com.alvitia.botfriendsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsMainPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.activity_main_webview);

        assertEquals(MainActivity.mainURL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" APP_Botfriends_Android"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BotFriendsApp"));
        assertFalse(activity.FCM_token.isEmpty());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("BF_ALL"));
        assertNotNull(activity.skuDetails06);
    }
}
