/*
 * Drives MainActivity under Robolectric through its WebView. Setup builds and starts the activity;
 * the tests then call the WebViewClient and WebChromeClient that it installed, or the methods of
 * the BotFriendsApp JavaScript bridge as the page would. They check the loaded URL, started
 * intents, dialogs, toasts and scheduled alarms. Work posted to the main looper runs only when the
 * looper is idled, so page and click idle it after acting. The BillingClient resolved here cancels
 * every purchase until its static switch is turned on, so the switch is reset after each test.
 */
package com.alvitia.botfriendsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void start() {
        // setup runs create, start, resume and visible, so the first page load and the bridge
        // registration are finished before each test.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.activity_main_webview);
        // The clients are read back from the WebView shadow so that tests can call their callbacks
        // directly, as the WebView would.
        client = shadowOf(webView).getWebViewClient();
        chrome = shadowOf(webView).getWebChromeClient();
    }

    @After
    public void unpaid() {
        // The pay switch is static, so a test that leaves it on would make the purchases of later
        // tests succeed.
        BillingClient.setPaysForTests(false);
    }

    /** Calls a method of the bridge as the page would, then lets posted work run. */
    private void page(String name, Object... args) throws Exception {
        Object bridge = shadowOf(webView).getJavascriptInterface("BotFriendsApp");
        // Reflection is used because the bridge is held only as Object; every declared method with
        // that name is invoked with the same args, and setAccessible lets a non-public one be
        // called.
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Work that the bridge posted to the main looper runs only now, so assertions made after
        // page see its effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String lastUrl() {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Removes and returns the oldest started intent not yet read, or null when there is none.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Clicks a button of the latest dialog, an AppCompat one or the platform's. */
    private void click(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Both kinds of dialog appear: AppCompat's AlertDialog for page alerts, and the
        // platform's, of which TimePickerDialog is a subclass, so the cast is chosen by type.
        if (dialog instanceof AlertDialog) ((AlertDialog) dialog).getButton(which).performClick();
        else ((android.app.AlertDialog) dialog).getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsMainPage() {
        assertEquals(MainActivity.mainURL, lastUrl());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" APP_Botfriends_Android"));
        assertNotNull(shadowOf(webView).getJavascriptInterface("BotFriendsApp"));
        // FCM_token is already filled after setup because the FirebaseInstanceId here returns a
        // finished task holding a UUID.
        assertFalse(activity.FCM_token.isEmpty());
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("BF_ALL"));
        // The BillingClient here answers its product query inside setup, so skuDetails06 is
        // already set.
        assertNotNull(activity.skuDetails06);
    }

    @Test
    public void pushAndLinkIntents() {
        // newIntent delivers the intent as onNewIntent would; a push_kind word is loaded as that
        // page under mainURL with .php added, so notice gives notice.php.
        controller.newIntent(new Intent().putExtra("push_kind", "notice"));
        assertEquals(MainActivity.mainURL + "notice.php", lastUrl());

        // A gotoLink under mainURL is loaded in the WebView, and no activity is started.
        controller.newIntent(new Intent().putExtra("gotoLink", MainActivity.mainURL + "wish.php"));
        assertEquals(MainActivity.mainURL + "wish.php", lastUrl());
        assertNull(nextStarted());

        // A push_kind that is a full URL is opened outside the app with ACTION_VIEW.
        controller.newIntent(new Intent().putExtra("push_kind", "https://example.com/event"));
        Intent outside = nextStarted();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.com/event", outside.getDataString());

        // checkActivities(true) makes starting an intent that no activity resolves throw, so an
        // outside gotoLink must fall back to loading mainURL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        controller.newIntent(new Intent().putExtra("gotoLink", "https://example.com/other"));
        assertEquals(MainActivity.mainURL, lastUrl());
    }

    @Test
    public void linksInsideThePage() {
        // false lets the WebView load pages of mainURL itself; true means the link, whether web or
        // tel:, was handed to another app.
        assertFalse(client.shouldOverrideUrlLoading(webView, MainActivity.mainURL + "notice.php"));
        assertNull(nextStarted());

        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertEquals("https://example.com/", nextStarted().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:0212345678"));
        assertEquals("tel:0212345678", nextStarted().getDataString());

        // With no activity to resolve it, a web link is still reported as handled, but a market:
        // link is left to the WebView.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://example.com/"));
        assertFalse(client.shouldOverrideUrlLoading(webView, "market://details?id=x"));
    }

    @Test
    public void certificateWarning() {
        // answers[0] counts proceed and answers[1] counts cancel; both buttons must end in cancel,
        // and proceed must never be called.
        final int[] answers = new int[2];
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers[0]++;
            }

            @Override
            public void cancel() {
                answers[1]++;
            }
        };
        // The SslError is passed as null, so this also checks that the warning dialog is built
        // without reading it.
        client.onReceivedSslError(webView, handler, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.notification_error_ssl_cert_invalid),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, answers[1]);

        client.onReceivedSslError(webView, handler, null);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, answers[1]);
        assertEquals(0, answers[0]);
    }

    @Test
    public void loadingSpinner() {
        // The spinner is a dialog shown on page start; it must close both on finish and on a load
        // error.
        client.onPageStarted(webView, MainActivity.mainURL + "notice.php", null);
        Dialog spinner = ShadowDialog.getLatestDialog();
        assertTrue(spinner.isShowing());
        client.onPageFinished(webView, MainActivity.mainURL + "notice.php");
        assertFalse(spinner.isShowing());

        client.onPageStarted(webView, MainActivity.mainURL + "faq.php", null);
        spinner = ShadowDialog.getLatestDialog();
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        client.onReceivedError(webView, -2, "host lookup", MainActivity.mainURL + "faq.php");
        assertFalse(spinner.isShowing());
    }

    @Test
    public void appInfoSentOnceAndAgainAfterLogin() throws Exception {
        // The app hands the page its platform, device model, version 1.0 and FCM token through
        // this javascript: URL.
        String info = "javascript:myAppInfo('Android','" + Build.MODEL + "','1.0','" + activity.FCM_token + "');";
        client.onPageFinished(webView, MainActivity.mainURL);
        assertEquals(info, lastUrl());

        // A second finish of the main page must not send the info again, so the last URL stays the
        // one loaded here.
        webView.loadUrl(MainActivity.mainURL + "notice.php");
        client.onPageFinished(webView, MainActivity.mainURL);
        assertEquals(MainActivity.mainURL + "notice.php", lastUrl());

        // loginEnd reloads mainURL and allows one more send, so the next finish sends the info
        // again.
        page("loginEnd");
        assertEquals(MainActivity.mainURL, lastUrl());
        client.onPageFinished(webView, MainActivity.mainURL);
        assertEquals(info, lastUrl());
    }

    @Test
    public void pageAlerts() {
        final boolean[] answered = new boolean[1];
        // The JsResult listener records that an answer was given; OK on the alert must confirm,
        // and Cancel on the confirm must cancel.
        JsResult result = new JsResult(r -> answered[0] = true);
        chrome.onJsAlert(webView, MainActivity.mainURL, "saved", result);
        Dialog alert = ShadowDialog.getLatestDialog();
        // The title is the app's own text, whatever the page's message is.
        assertEquals("알림", ((TextView) alert.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(answered[0] && result.getResult());

        result = new JsResult(r -> { });
        chrome.onJsConfirm(webView, MainActivity.mainURL, "delete?", result);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(result).wasCancelled());
    }

    @Test
    public void photoUpload() {
        // got starts as a marker so that a null delivered on cancel can be told apart from no call
        // at all.
        final Object[] got = {"none"};
        ValueCallback<Uri[]> callback = value -> got[0] = value;
        chrome.onShowFileChooser(webView, callback, null);
        // The app must open an ACTION_GET_CONTENT picker limited to images.
        Intent pick = nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        Uri photo = Uri.parse("content://media/external/images/1");
        // receiveResult feeds onActivityResult as if the picker had returned this image.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
        assertEquals(photo, ((Uri[]) got[0])[0]);

        chrome.onShowFileChooser(webView, callback, null);
        shadowOf(activity).receiveResult(nextStarted(), Activity.RESULT_CANCELED, null);
        // A canceled pick must still answer the callback, with null; WebView expects every chooser
        // callback to be answered.
        assertNull(got[0]);
    }

    @Test
    public void backKey() {
        // Each pair is a page and the URL expected after back; wish.php goes back to mainURL
        // itself, hence the empty suffix.
        String[][] parents = {{"botexit.php", "reprofile.php"}, {"freepoint.php", "botpoint.php"},
                {"wish.php", ""}, {"notice.php", "mypage.php"}};
        for (String[] pair : parents) {
            webView.loadUrl(MainActivity.mainURL + pair[0]);
            activity.onBackPressed();
            assertEquals(MainActivity.mainURL + pair[1], lastUrl());
        }
        // Pages with a mapped parent navigate there instead of closing the activity.
        assertFalse(activity.isFinishing());

        // mypage.php has no parent, so back now only shows this toast, and the activity finishes
        // on the second press.
        activity.onBackPressed();
        assertEquals("버튼을 한번 더 누르시면 종료됩니다.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private List<ShadowAlarmManager.ScheduledAlarm> alarms() {
        return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /**
     * The trigger is read back as a local hour and minute; it must also be later than now, so a
     * time already past today has to be set for tomorrow.
     */
    private void assertAlarmAt(int hour, int minute) {
        assertEquals(1, alarms().size());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarms().get(0).triggerAtTime);
        assertEquals(hour, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(minute, at.get(Calendar.MINUTE));
        assertTrue(at.getTimeInMillis() > System.currentTimeMillis());
        assertEquals(BR_Alarm.class.getName(),
                shadowOf(alarms().get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmTimeFromThePage() throws Exception {
        // setAlimTime opens a 24-hour picker preset to the page's HH:mm text.
        page("setAlimTime", "07:30");
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(7, (int) picker.getTimePicker().getHour());
        assertEquals(30, (int) picker.getTimePicker().getMinute());
        assertTrue(picker.getTimePicker().is24HourView());

        // Choosing 8:05 must send it back zero-padded as 08:05, store it unpadded as 8:5 in the
        // form BR_Alarm reads, and schedule it.
        picker.updateTime(8, 5);
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("javascript:setAlimTime('08:05')", lastUrl());
        assertEquals("8:5", activity.getSharedPreferences("BF_AlarmTime", Context.MODE_PRIVATE).getString("at_hm", ""));
        assertAlarmAt(8, 5);
    }

    @Test
    public void initAlimSetsOnceAndCancelsWithoutFlag() throws Exception {
        // The first argument is a flag: 01 schedules at 09:00, a later 1 with 10:30 leaves that
        // alarm in place, and 0 cancels it.
        page("initAlim", "01", "09:00");
        page("initAlim", "1", "10:30");
        assertAlarmAt(9, 0);

        page("initAlim", "0", "09:00");
        assertTrue(alarms().isEmpty());
    }

    @Test
    public void bridgeNavigation() throws Exception {
        page("goOutLink", "https://example.com/notice");
        Intent out = nextStarted();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://example.com/notice", out.getDataString());
        // goOutLink starts nothing for a non-web link such as tel:.
        page("goOutLink", "tel:0212345678");
        assertNull(nextStarted());

        // goInfo, goProfile and goChat start the friend screens, passing the argument as the
        // bfFileName or bfName extra that those activities read.
        page("goInfo", "dite.html");
        Intent info = nextStarted();
        assertEquals(InfoActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("dite.html", info.getStringExtra("bfFileName"));
        page("goProfile", "tia_WE0002");
        assertEquals("tia_WE0002", nextStarted().getStringExtra("bfName"));
        page("goChat", "dite_WE0003");
        assertEquals(ChatActivity.class.getName(), nextStarted().getComponent().getClassName());

        // closeJoinWindow goes from the join page back to mainURL.
        webView.loadUrl(MainActivity.mainURL + "join.php");
        page("closeJoinWindow");
        assertEquals(MainActivity.mainURL, lastUrl());
    }

    @Test
    public void friendScreensShowTheirPage() throws Exception {
        Object[][] screens = {{"goInfo", "info.php?bfFileName="}, {"goProfile", "profile.php?bfName="},
                {"goChat", "chatting.php?bfName="}};
        for (Object[] screen : screens) {
            page((String) screen[0], "tia_WE0002");
            Intent started = nextStarted();
            // Each started intent builds and sets up its own activity, so onCreate reads the extra
            // and loads the page; asSubclass turns the class name into a Class of Activity for
            // buildActivity.
            Activity shown = Robolectric.buildActivity(
                    Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            WebView page = shown.findViewById(R.id.activity_main_webview);
            assertEquals(MainActivity.mainURL + screen[1] + "tia_WE0002", shadowOf(page).getLastLoadedUrl());
            assertTrue(page.getSettings().getJavaScriptEnabled());
        }
    }

    @Test
    public void pointPurchase() throws Exception {
        String before = lastUrl();
        // A price of 1234 and an empty order id are both expected to be refused before any
        // purchase flow, since no cancel toast follows.
        page("payInApp", 1234, "order-1");
        page("payInApp", 1000, "");
        assertEquals(0, ShadowToast.shownToastCount());

        // The BillingClient here cancels every purchase by default, so a valid one shows the
        // cancel toast and loads nothing.
        page("payInApp", 1000, "order-1");
        assertEquals("결제 진행을 취소하였습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals(before, lastUrl());

        // Once paying, the page is told the price, the order id and a 36-character UUID, the shape
        // of the purchase tokens issued here.
        BillingClient.setPaysForTests(true);
        page("payInApp", 10000, "order-2");
        assertTrue(lastUrl().matches("javascript:InApp_result\\(10000,'order-2','[-0-9a-f]{36}'\\);"));
    }

    @Test
    public void cleanUpClearsHistory() {
        shadowOf(webView).pushEntryToHistory(MainActivity.mainURL + "notice.php");
        // Tearing the activity down must clear both the WebView's history and its cache.
        controller.pause().stop().destroy();
        assertEquals(0, webView.copyBackForwardList().getSize());
        assertTrue(shadowOf(webView).wasClearCacheCalled());
    }
}
