/*
 * Hosts the site at mainURL in a full-screen WebView and joins it to native features in both
 * directions. Page scripts call the bridge's @JavascriptInterface methods to start in-app
 * purchases, schedule or cancel a daily alarm, open other activities or load pages. The activity
 * answers by loading "javascript:" URLs that call page functions such as myAppInfo, InApp_result
 * and setAlimTime. onCreate sets up the WebView and its two clients, connects billing, fetches the
 * push token and then hands the launch intent to onNewIntent, which picks the first page. Purchase
 * data passes through shared fields: payInApp stores the amount and order, billing callbacks
 * consume the purchase, and InAppPay_Success reports all three.
 */
package com.alvitia.botfriendsapp;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Browser;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity implements PurchasesUpdatedListener {

    /**
     * Created in onCreate with this activity as the purchases listener, then used for the product
     * query, launching the purchase dialog and consuming bought items.
     */
    private BillingClient mBillingClient;

    /**
     * One field per product id point_charge_01 to point_charge_06, filled by the product query in
     * onCreate; each stays null until that query answers with a matching id, and payInApp compares
     * prices against them in this order.
     */
    SkuDetails skuDetails01;
    SkuDetails skuDetails02;
    SkuDetails skuDetails03;
    SkuDetails skuDetails04;
    SkuDetails skuDetails05;
    SkuDetails skuDetails06;

    /**
     * Every purchase in a successful update is consumed at once, so the same product can be bought
     * again, and the page hears of it only after consumption succeeds; an OK result with a null
     * list falls to the last branch and shows the debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            // 결제 진행을 사용자가 직접 취소함.
            Toast.makeText(this, "결제 진행을 취소하였습니다.", Toast.LENGTH_SHORT).show();
        } else {
            // 그 외 오류 시 디버그 메시지를 표시한다.
            Toast.makeText(this, billingResult.getDebugMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the Play purchase dialog for the chosen product; the outcome arrives later in
     * onPurchasesUpdated, never as a return value here.
     */
    private void doBillingFlow(SkuDetails pSkuDetails ) {
        // 결제 항목의 정보를 토대로 Google Play 라이브러리 대화상자의 매개변수 속성을 변경한다.
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(pSkuDetails).build();

        // 대화상자를 띄우고 결제를 시도할 수 있도록 한다.
        mBillingClient.launchBillingFlow(this, billingFlowParams);
    }

    /**
     * Consumes by purchase token and forwards the purchase's developer payload; the answer comes
     * back asynchronously through consumeListener.
     */
    private void handlePurchase(Purchase purchase) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .setDeveloperPayload(purchase.getDeveloperPayload())
                .build();

        mBillingClient.consumeAsync(consumeParams, consumeListener);

    }

    /**
     * Only an OK consume reaches InAppPay_Success, carrying the consumed token; any other response
     * code does nothing here.
     */
    ConsumeResponseListener consumeListener = new ConsumeResponseListener() {
        @Override
        public void onConsumeResponse(BillingResult billingResult, String outToken) {

            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {
                InAppPay_Success(outToken);
            }
        }
    };

    /**
     * Same object as this, set in onCreate; passed where a Context is needed by the billing
     * builder and the loading indicator.
     */
    public Context mContext;
    /** 웹뷰. */
    private WebView mWebView;

    private static final String TAG = "MainActivity";
    /**
     * Base of every in-app page: its host decides which links stay in the WebView (checkUrl,
     * loadLinkUrl), and page names are appended directly, so it must keep its trailing slash.
     */
    static String mainURL = "https://www.botfriends.net/";

    /**
     * Filled asynchronously by the Firebase listeners in onCreate and empty until one completes,
     * so a myAppInfo call made earlier sends an empty token.
     */
    String FCM_token = "";
    /**
     * Built on the main thread along with the activity, so runnables posted to it run on the UI
     * thread, where the WebView has to be used.
     */
    Handler handler = new Handler();

    /** Interval for pressing back twice to exit. */
    private static final long	FINISH_INTERVAL_TIME	= 2000;
    /**
     * Time of the last back press that showed the exit toast; zero until the first one.
     */
    private long				backPressedTime			= 0;


    /**
     * Set once myAppInfo has been sent to the root page; loginEnd clears it so the info is sent
     * again after login.
     */
    boolean isUpdate_MyAppInfo = false;
    /**
     * Makes initAlim schedule the alarm only on its first enabled call; nothing resets it while
     * the activity lives.
     */
    boolean isInit_AlarmTime = false;

    /**
     * Order number of the purchase in progress, set by payInApp just before the purchase dialog
     * opens and echoed to the page by InAppPay_Success.
     */
    String bf_order_no = "";
    /**
     * Amount passed to payInApp; overwritten on every call, even when no product matches.
     */
    int bf_amount = 0;

    /**
     * Callback from the WebView's file chooser, kept until onActivityResult answers it.
     */
    ValueCallback<Uri[]> mFilePathCallback;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the image picker opened by onShowFileChooser. On success the picked
        // Uri goes back to the page; any other result sends null, which cancels the chooser. The
        // catch also swallows a null callback.
        try {
            if (requestCode == 0 && resultCode == RESULT_OK) { // get photo
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                } else {
                    // Before Lollipop the single picked Uri is wrapped in an array by hand; with
                    // no data nothing is sent.
                    if (data != null)
                        mFilePathCallback.onReceiveValue(new Uri[]{data.getData()});
                }
                mFilePathCallback = null;
            } else {
                mFilePathCallback.onReceiveValue(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Generic wrapper so the view type is inferred from the assignment target instead of being
     * cast at each call.
     */
    public final <E extends View> E findView(@IdRes int pId) {
        return findViewById(pId);
    }
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 풀스크린 처리
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);
        mContext = this;

        mWebView = findView(R.id.activity_main_webview);
        // set WebSettings.
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript is required both for the site and for the bridge added below; popup windows
        // and DOM storage are switched on for page scripts too.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);

        String userAgent = mWebView.getSettings().getUserAgentString();
        // The appended marker is part of the User-Agent header on every request this WebView
        // makes.
        mWebView.getSettings().setUserAgentString(userAgent+" APP_Botfriends_Android");

        // clear cache and history.
        mWebView.clearCache(true);
        // Cache and history are wiped at each start, so pages are fetched fresh; back navigation
        // never relies on this history anyway.
        mWebView.clearHistory();


        // Exposes the bridge's @JavascriptInterface methods to page scripts as a global object
        // under the name given here.
        mWebView.addJavascriptInterface(new BotFriendsBridge(), "BotFriendsApp");

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedSslError(final WebView aView, final SslErrorHandler aHandler, final SslError aError) {
                // Any certificate error opens a dialog whose two buttons both call cancel, so the
                // load stops whichever one is pressed.
                procSslErrorConfirm(aHandler);
            }

            private void procSslErrorConfirm(final SslErrorHandler aHandler) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                builder.setPositiveButton("네", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface aDialog, final int aWhich) {
                        aHandler.cancel();
                    }
                });
                builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface aDialog, final int aWhich) {
                        aHandler.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.show();
            }


            // Both overloads funnel into checkUrl; returning true tells the WebView the app
            // handled the URL and it must not load it.
            @Override
            @Deprecated
            public boolean shouldOverrideUrlLoading(WebView view, String url) { return checkUrl(url); }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return checkUrl(request.getUrl().toString()); }

            // http and https URLs on mainURL's host, compared case-insensitively, stay in the
            // WebView. Everything else, including other sites and intent or custom schemes, goes
            // to an external ACTION_VIEW activity. If no app can handle it, web URLs are still
            // kept out (true) while other schemes return false and are left to the WebView; e.g.
            // tel:123 with no dialer installed returns false.
            private boolean checkUrl(String url) {
                // 봇프렌즈 사이트의 HTTP 또는 HTTPS URL인 경우에는 외부앱 실행 처리를 하지 않는다.
                if ((url.startsWith("http://") || url.startsWith("https://"))
                        && Uri.parse(mainURL).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) return false;
                // 그 외 intent URL인 경우 별도 처리.
                try {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    // Names this app as the sender, so a browser can reuse one window for repeated
                    // links coming from it.
                    intent.putExtra(Browser.EXTRA_APPLICATION_ID, getPackageName());

                    startActivity(intent);
                    return true;
                } catch (ActivityNotFoundException e) {
                    // 외부 사이트는 앱이 없어도 웹뷰에서 열지 않는다.
                    return url.startsWith("http://") || url.startsWith("https://");
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                // Hides any indicator left from the previous page before showing a new one, so
                // redirects that start several pages in a row don't stack indicators.
                try {
                    // 로딩중 상태 끝
                    CDialog.hideLoading();
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                // 로딩중 상태 시작
                CDialog.showLoading(mContext, true);
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 로딩중 상태 끝
                CDialog.hideLoading();


                String []sp;
                String locaUrl = "";
                try {
                    sp = url.split("/");
                    if( sp.length > 3 ) locaUrl = sp[3];
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }

                // myAppInfo is injected only on the root page and only once until loginEnd resets
                // the flag; platform, device model, version name and token are pasted in as
                // single-quoted JavaScript strings.
                if( locaUrl.equals("") && isUpdate_MyAppInfo == false ) {
                    Log.d(TAG, url);

                    PackageInfo pi = null;
                    try {
                        // 패키지 이름, 버전 정보 가져오기
                        pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    String ver = "";
                    if( pi != null ) ver = pi.versionName;

                    try {
                        mWebView.loadUrl("javascript:myAppInfo('Android','" + Build.MODEL + "','" + ver + "','" + FCM_token + "');");
                        isUpdate_MyAppInfo = true;
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage());
                    }
                }
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error ) {
                int errorCode = error.getErrorCode();
                ErrorResult(errorCode);
                super.onReceivedError( view, request, error );
            }
            @Override
            @Deprecated
            public void onReceivedError( WebView view, int errorCode, String description, String failingUrl ) {
                ErrorResult(errorCode);
                super.onReceivedError( view, errorCode, description, failingUrl );
            }
            // Every error code takes the default branch and hides the loading indicator, so a
            // failed load doesn't leave it showing.
            private void ErrorResult( int errorCode ) {
                switch (errorCode) {
                    default:
                        CDialog.hideLoading();
                    break;
                }
            }
        });


        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                // Shows the page's alert() as a non-cancelable native dialog; returning true tells
                // the WebView it is handled, and result.confirm() lets the page script continue.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();
                return true;
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                // OK maps to confirm(), which the page sees as true, and Cancel maps to cancel(),
                // seen as false; the dialog is non-cancelable, so one of the two is always
                // delivered.
                new AlertDialog.Builder(view.getContext())
                        .setTitle("알림")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setNegativeButton(android.R.string.cancel,
                                new AlertDialog.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.cancel();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }

            // Keeps the page callback for onActivityResult and opens a picker for any openable
            // image, whatever accept types the page asked for; request code 0 links the answer
            // back to this request.
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePath, WebChromeClient.FileChooserParams fileChooserParams ) {
                mFilePathCallback = filePath;

                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");
                startActivityForResult(i, 0);
                return true;
            }
        });



        try {
            // If building throws, mBillingClient stays null and the startConnection call below
            // fails.
            mBillingClient = BillingClient.newBuilder(mContext)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        // The product query can only run after setup reports OK, so the skuDetails fields stay
        // null until it answers; onBillingServiceDisconnected is empty and no reconnection is
        // attempted.
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK ) {

                    List<String> skuList = new ArrayList<>();
                    skuList.add("point_charge_01");
                    skuList.add("point_charge_02");
                    skuList.add("point_charge_03");
                    skuList.add("point_charge_04");
                    skuList.add("point_charge_05");
                    skuList.add("point_charge_06");
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

                    //비동기 방식으로 인 앱 결제 상품 목록을 읽어온다
                    mBillingClient.querySkuDetailsAsync( params.build(), new SkuDetailsResponseListener() {
                        public void onSkuDetailsResponse( BillingResult billingResult, List<SkuDetails> skuDetailsList ) {

                            // Each returned detail is matched to its field by product id; unknown
                            // ids are ignored, and a failed query leaves all six fields null.
                            if( billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null ) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    final String sku = skuDetails.getSku();
                                    if ("point_charge_01".equals(sku)) skuDetails01 = skuDetails;
                                    else if ("point_charge_02".equals(sku)) skuDetails02 = skuDetails;
                                    else if ("point_charge_03".equals(sku)) skuDetails03 = skuDetails;
                                    else if ("point_charge_04".equals(sku)) skuDetails04 = skuDetails;
                                    else if ("point_charge_05".equals(sku)) skuDetails05 = skuDetails;
                                    else if ("point_charge_06".equals(sku)) skuDetails06 = skuDetails;
                                }

                            }
                        }
                    });

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });


        //다른 방식으로 토큰 가져오기 
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(@NonNull Task<InstanceIdResult> task) {
                // Both listeners read the same instance id result: this one logs failures, while
                // the success listener below is bound to the activity and is removed when it
                // stops.
                if (!task.isSuccessful()) {
                    Log.w(TAG, "getInstanceId failed", task.getException());
                    return;
                }

                // Get new Instance ID token
                if(task.getResult()!=null) {
                    FCM_token = task.getResult().getToken();
                }

            }
        });


        //푸시 토큰   
        FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(this,  new OnSuccessListener<InstanceIdResult>() {
            // Whichever listener runs last sets the token; both store the same value.
            @Override
            public void onSuccess(InstanceIdResult instanceIdResult) {
                FCM_token = instanceIdResult.getToken();
                Log.e(TAG, "FCM token received");
            }
        });


        // Subscribes this device to the BF_ALL topic, so pushes sent to that topic reach it.
        FirebaseMessaging.getInstance().subscribeToTopic("BF_ALL");
        // Routes the launch intent through the same handling as later intents, so a push that
        // started the app opens its target page; with no usable extras the root page loads.
        onNewIntent(getIntent());
    }

    @Override
    public void onBackPressed() {
        // Back never walks WebView history; it maps the current page to a fixed parent: botexit to
        // reprofile, point pages to botpoint, wish to the root, and a group of account pages to
        // mypage. Matching uses contains on the whole URL, so a query string holding one of these
        // names also matches. Any other page needs two presses within FINISH_INTERVAL_TIME to
        // exit.
        if ( mWebView.getUrl().contains("/botexit.php") ) {
            mWebView.loadUrl(mainURL+"reprofile.php");

        } else if ( mWebView.getUrl().contains("/mypoint.php") ||  mWebView.getUrl().contains("/freepoint.php") ) {
            mWebView.loadUrl(mainURL+"botpoint.php");

        } else if ( mWebView.getUrl().contains("/wish.php") ) {
            mWebView.loadUrl(mainURL);

        } else if ( mWebView.getUrl().contains("/reprofile.php") || mWebView.getUrl().contains("/attcheck.php") || mWebView.getUrl().contains("/roulette.php") || mWebView.getUrl().contains("/couponlist.php")
        || mWebView.getUrl().contains("/notice.php") || mWebView.getUrl().contains("/messagebox.php") || mWebView.getUrl().contains("/faq.php") || mWebView.getUrl().contains("/contact.php")
                || mWebView.getUrl().contains("/myqna.php") || mWebView.getUrl().contains("/iaea.php")
        ) {
            mWebView.loadUrl(mainURL+"mypage.php");

        } else {
            // Presses at 10000 and 11500 ms differ by 1500, within 2000, so the activity closes; a
            // press at 12500 after 10000 differs by 2500 and only restarts the window. The 0 <=
            // check turns away a negative gap if the clock moved back.
            long tempTime = System.currentTimeMillis();
            long intervalTime = tempTime - backPressedTime;
            if (0 <= intervalTime && FINISH_INTERVAL_TIME >= intervalTime) {
                super.onBackPressed();
            } else {
                backPressedTime = tempTime;
                Toast.makeText(this, "버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Wipes the cache and history again as the activity goes away, so the next launch starts
        // fresh.
        mWebView.clearCache(true);

        mWebView.clearHistory();

        super.onDestroy();
    }

    /**
     * Calls the page's InApp_result with the amount, order number and consumed token; the values
     * are pasted into the script text, the two strings inside single quotes.
     */
    private void InAppPay_Success( String sToken )
    {
        // 웹페이지의 결과를 전달.
        try {
            mWebView.loadUrl("javascript:InApp_result("+bf_amount+",'"+bf_order_no+"','"+sToken+"');");
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    /**
     * A push_kind extra maps known kinds to fixed pages and treats any other value as a link;
     * otherwise a gotoLink extra is followed; with neither key, or a null value, the root loads.
     * For example push_kind "qna" loads mainURL plus myqna.php.
     */
    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);

        Bundle extras = intent.getExtras();
        if( extras != null ) {
            if (extras.containsKey("push_kind")) {
                final String push_kind = extras.getString("push_kind");
                if (push_kind != null) {
                    switch (push_kind) {
                        case "notice":
                            mWebView.loadUrl(mainURL+"notice.php");    // 봇프렌즈 공지사항 페이지 보여주기
                            break;

                        case "coupon":
                            mWebView.loadUrl(mainURL+"couponlist.php");    // 내 쿠폰 보관함 페이지 보여주기
                            break;

                        case "messagebox":
                            mWebView.loadUrl(mainURL+"messagebox.php");    // 쪽지 보관함 페이지 보여주기
                            break;

                        case "qna":
                            mWebView.loadUrl(mainURL+"myqna.php");    // 문의 보관함으로 이동
                            break;

                        case "chatting":
                            mWebView.loadUrl(mainURL+"chatting.php");    // 채팅 보관함화면으로 이동
                            break;

                        case "login":
                            mWebView.loadUrl(mainURL+"aside.php");    // 사이드 화면으로 이동
                            break;

                        default:
                            loadLinkUrl(push_kind);    // 그 외 값은 URL로 이동
                            break;
                    }

                    // Returning here skips gotoLink and the root load, so push_kind wins when both
                    // extras are present.
                    return;
                }

            } // if (extras.containsKey("push_kind"))

            if (extras.containsKey("gotoLink")) {
                final String strUrl = extras.getString("gotoLink");
                if (strUrl != null) {
                    loadLinkUrl(strUrl);
                    return;
                }
            }

        } // if( extras != null )


        mWebView.loadUrl(mainURL);
    }

    // 봇프렌즈 사이트 주소는 웹뷰에서 열고, 그 외 주소는 외부 앱으로 연다.
    private void loadLinkUrl(String url) {
        // An http or https URL whose host equals mainURL's host loads in the WebView; any other
        // URL, including one without a scheme, goes to an external viewer, and if none exists the
        // root page loads instead.
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        String mainHost = Uri.parse(mainURL).getHost();
        if (("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && host.equalsIgnoreCase(mainHost)) {
            mWebView.loadUrl(url);
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            mWebView.loadUrl(mainURL);
        }
    }

    // 알람 푸시 브로드 캐스트 리시버 등록
    public void Alarm(int hour, int minute) {
        // Saves the time unpadded as "h:m" (9 and 5 give "9:5"), then schedules one alarm at the
        // next occurrence of that time. The PendingIntent matches the one offAlarm builds (same
        // target class, request code 0), so setting again replaces an earlier alarm.
        try {
            // 사용자가 설정한 푸시 알람 시간을 sharedpreference 저장시킨다.
            SharedPreferences BF_AlarmTime = getSharedPreferences("BF_AlarmTime", Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = BF_AlarmTime.edit();
            spe.putString("at_hm", ""+hour+":"+minute);
            spe.apply();

            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(getApplicationContext(), BR_Alarm.class); //브로드 캐스팅
            PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // TimePicker 로 입력 받은 시간의, 알람 설정
            GregorianCalendar cal = new GregorianCalendar();

            int y = cal.get(Calendar.YEAR);
            int m = cal.get(Calendar.MONTH);
            int d = cal.get(Calendar.DAY_OF_MONTH);
            // Today's date with the requested hour and minute; seconds are zeroed, but the
            // milliseconds keep their current value.
            cal.set(y, m, d, hour, minute, 0);

            // At 22:30, asking for 07:00 yields today 07:00, which has passed, so one INTERVAL_DAY
            // is added to land on tomorrow 07:00; the loop keeps adding whole days until the time
            // is no longer in the past.
            long time_now = System.currentTimeMillis();
            long time_set = cal.getTimeInMillis();

            // 설정된 시간이 이미 지났다면, 하루를 단위로 더 늘려준다.
            while (time_now > time_set) {
                time_set += AlarmManager.INTERVAL_DAY;
            }
            cal.setTimeInMillis(time_set);


            // From Marshmallow the exact, idle-allowed call lets the alarm fire in Doze; older
            // versions use set, which the system may batch from KitKat on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            } else {
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
            }
        } catch (Exception e) {
            Log.d(TAG, "Alarm() - " + e.getMessage());
        }
    }

    // 등록된 알람 브로드 캐스트 리시버 해제
    public void offAlarm() {
        // Rebuilds the PendingIntent that Alarm registered, cancels its alarm, then cancels the
        // PendingIntent itself, so a later getBroadcast starts from a new one.
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), BR_Alarm.class); //브로드 캐스팅
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        if( pendingIntent != null ) {
            try {
                alarmManager.cancel(pendingIntent);
                pendingIntent.cancel();
            } catch (Exception e) {
                Log.d(TAG, "offAlarm() - " + e.getMessage());
            }
        }
    }


    /**
     * Posts the load to the main thread, so the bridge methods, which run off it, can call this.
     */
    public void gotoURL(final String strURL) {
        try {
            handler.post(new Runnable() {
                public void run() {
                    mWebView.loadUrl(strURL);
                }
            });
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }








    /**
     * Expects strTime as "H:m" in 24-hour form to seed the picker; a value without a colon or with
     * non-numbers throws before the dialog appears. A chosen time is zero-padded, e.g. 7 and 5
     * become "07:05", sent to the page's setAlimTime, and the alarm is rescheduled.
     */
    private void DialogTimePicker(String strTime) {
/* 시간설정 다이얼로그*/
        String[] str = strTime.split(":");

        TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, final int hourOfDay, final int minute) {
                // 시간을 셋팅
                final String strSendData = String.format(Locale.KOREA, "%02d", hourOfDay) + ":" + String.format(Locale.KOREA, "%02d", minute);

                try {
                    // The page update and alarm work are posted to the main-thread handler rather
                    // than run inside the listener.
                    handler.post(new Runnable() {
                        public void run() {
                            // 웹페이지의 시간업데이트 내용을 전달.
                            mWebView.loadUrl("javascript:setAlimTime('" + strSendData + "')");

                            // 기존 등록된 알람을 제거한 후, 다시 설정.
                            offAlarm();
                            Alarm(hourOfDay, minute);
                        }
                    });
                } catch (Exception e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        };

        // From Android P the Material alert overlay is used; older versions fall back to the Holo
        // light dialog theme from getDialogStyle_old.
        int style = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) ? android.R.style.ThemeOverlay_Material_Dialog_Alert : getDialogStyle_old();

        TimePickerDialog time = new TimePickerDialog(this, style, listener,
                Integer.parseInt(str[0]), Integer.parseInt(str[1]), true);

        //흰색 배경으로 만들기
        if (time.getWindow() != null) {
            time.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
        time.show();
    }

    private int getDialogStyle_old() {
        return android.R.style.Theme_Holo_Light_Dialog_MinWidth;
    }


    private class BotFriendsBridge {
        @JavascriptInterface
        public void setAlimTime(String curTime) {
            DialogTimePicker(curTime);
        }

        @JavascriptInterface
        public void goOutLink(String url) {
            // 웹 주소(http, https)만 외부 브라우저로 연다.
            String scheme = Uri.parse(url).getScheme();
            // Only http and https URLs leave the app; other schemes and strings with no scheme
            // return without doing anything. Unlike checkUrl, the host is not checked, so
            // same-site links open externally too.
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return;
            Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(webIntent);
        }

        @JavascriptInterface
        public void goInfo(String bf_filename) {
            // Each of these opens a separate activity with the page's argument as an extra; goChat
            // puts its argument under the key bfName, the same key goProfile uses.
            Intent intent = new Intent(getApplicationContext(), InfoActivity.class);
            intent.putExtra("bfFileName", bf_filename);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goProfile(String bf_name) {
            Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
            intent.putExtra("bfName", bf_name);
            startActivity(intent);
        }

        @JavascriptInterface
        public void goChat(String bf_filename) {
            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra("bfName", bf_filename);
            startActivity(intent);
        }

        @JavascriptInterface
        public void initAlim( String alim_flag, String alim_time ) {
            try {
                // A flag with '1' anywhere counts as enabled. A malformed alim_time throws after
                // offAlarm has already run, leaving no alarm and the init flag false, so a later
                // call tries again; disabling always cancels, even after initialization.
                if( alim_flag.indexOf('1') > -1 ) {
                    // 알람시간 초기화는 1번만 지정해 주도록 한다.
                    if( isInit_AlarmTime == false ) {
                        String strTimes[] = alim_time.split(":");

                        // 기존 등록된 알람을 제거한 후, 다시 설정.
                        offAlarm();
                        Alarm(Integer.parseInt(strTimes[0]), Integer.parseInt(strTimes[1]));

                        isInit_AlarmTime = true;
                    }
                } else {
                    offAlarm();
                }
            } catch (Exception e) {
                Log.d(TAG, "offAlarm() - " + e.getMessage());
            }
        }

        /**
         * Clearing the flag makes onPageFinished send myAppInfo again when the root page loads
         * after login.
         */
        @JavascriptInterface
        public void loginEnd( ) {
            // 로그인 완료 후 호출되는 메서드.
            isUpdate_MyAppInfo = false;

            // 메인 인덱스로 링크 이동
            gotoURL(mainURL);
        }

        @JavascriptInterface
        public void closeJoinWindow( ) {
            // 회원가입 윈도우 창을 닫는다.
            try {
                handler.post(new Runnable() {
                    public void run() {
                        mWebView.loadUrl(mainURL);
                    }
                });
            } catch (Exception e) {
                Log.e(TAG, "closeJoinWindow() - " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void payInApp(int inappPay_amount, String bf_order_id) {
            // The amount is matched to a product by dropping the first character of its localized
            // price plus all commas and parsing the rest: one leading symbol followed by "1,100"
            // parses to 1100. The first equal price wins, from 01 to 06. A null detail or an
            // unparsable price throws into the catch, and no purchase starts. A non-positive
            // amount or an empty order id also starts nothing.
            try {
                bf_amount = inappPay_amount;
                if( inappPay_amount > 0 ) {

                    SkuDetails skuDetails = null;

                    if( inappPay_amount == Integer.parseInt( skuDetails01.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails01;
                    } else if( inappPay_amount == Integer.parseInt( skuDetails02.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails02;
                    } else if( inappPay_amount == Integer.parseInt( skuDetails03.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails03;
                    } else if( inappPay_amount == Integer.parseInt( skuDetails04.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails04;
                    } else if( inappPay_amount == Integer.parseInt( skuDetails05.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails05;
                    } else if( inappPay_amount == Integer.parseInt( skuDetails06.getPrice().substring(1).replace(",", "") ) ) {
                        skuDetails = skuDetails06;
                    }

                    // 금액에 맞는 상품과 주문 번호가 있을 때만 결제를 진행한다.
                    if( skuDetails != null && bf_order_id.equals("") == false ) {
                        // Stored only when the purchase dialog opens, so InAppPay_Success reports
                        // the order of the last purchase that started.
                        bf_order_no = bf_order_id;
                        doBillingFlow(skuDetails);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "payInApp() - " + e.getMessage());
            }
        }
    }

}
