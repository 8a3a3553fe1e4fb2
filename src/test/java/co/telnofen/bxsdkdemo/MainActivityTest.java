/*
 * Robolectric tests for MainActivity that call the callbacks of the clients it installs on the
 * platform WebView behind the com.tencent.smtt.sdk.WebView wrapper. Each test gets the activity,
 * that WebView, its recording shadow and its WebViewClient from start(). It then checks view
 * visibility, started intents and the URLs or script strings passed to loadUrl. Work the activity
 * posts with a delay runs only when idle() advances the paused main looper, so timing checks
 * depend on the order of idle calls.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The config makes RecordingWebView the shadow of every platform WebView in these tests, which is
 * what lets start() cast shadowOf(web).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingWebView.class)
public class MainActivityTest {

    /** Keeps every URL that the system WebView is asked to load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Every loadUrl argument in call order, duplicates kept; tests clear it before the step
         * they check, because activity startup has already loaded the home URL.
         */
        final List<String> loaded = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            loaded.add(url);
            // Calling the parent keeps ShadowWebView's own bookkeeping, so getLastLoadedUrl and
            // the list stay in step.
            super.loadUrl(url);
        }
    }

    private MainActivity activity;
    private WebView web;
    private RecordingWebView shadow;
    private WebViewClient client;

    /**
     * Runs only create before reading views, then sets both margins to 40 ahead of start, resume
     * and visible, so a zero margin seen later must come from the activity after create. Calling
     * it again replaces all four fields with a new activity.
     */
    private void start(boolean gotoqq) {
        Intent intent = new Intent().putExtra("url", Contants.url).putExtra("gotoqq", gotoqq);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).create();
        activity = controller.get();
        // The shadow is keyed to the platform view that getView returns, not to the wrapper.
        web = (WebView) ((com.tencent.smtt.sdk.WebView) activity.findViewById(R.id.webview)).getView();
        shadow = (RecordingWebView) Shadows.shadowOf(web);
        client = shadow.getWebViewClient();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        params.topMargin = 40;
        params.bottomMargin = 40;
        controller.start().resume().visible();
    }

    @Before
    public void setUp() {
        start(false);
    }

    /**
     * Moves the main looper clock forward and runs what is due; calls add up, so idle(500) then
     * idle(1500) reaches 2000 ms.
     */
    private void idle(long millis) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void webLinksLoadInPlaceOtherSchemesOpenAnIntent() {
        assertTrue(client.shouldOverrideUrlLoading(web, "https://m.atzuche.com/m/car/"));
        assertEquals("https://m.atzuche.com/m/car/", shadow.getLastLoadedUrl());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());

        // A non-web scheme starts ACTION_VIEW with the same URI and reloads the home URL in place
        // of the last page, while the history is cleared only once 500 ms have passed.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:10086"));
        Intent view = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("tel:10086"), view.getData());
        assertEquals(Contants.url, shadow.getLastLoadedUrl());
        assertFalse(shadow.wasClearHistoryCalled());
        idle(500);
        assertTrue(shadow.wasClearHistoryCalled());
    }

    @Test
    public void pageStartShowsSpinnerAndFinishHidesIt() {
        // The error-page title alone switches to the error panel, with no onReceivedError call.
        shadow.getWebChromeClient().onReceivedTitle(web, "网页无法打开");
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));

        // A new page start resets the error panel, and a finish with no error hides both views.
        client.onPageStarted(web, Contants.url, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
        client.onPageFinished(web, Contants.url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void errorShowsPanelAndTapLoadsPageAgain() {
        client.onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", Contants.url);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // A finish after an error hides the spinner but keeps the panel, so the error state
        // outlives onPageFinished.
        client.onPageFinished(web, Contants.url);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.VISIBLE, visibility(R.id.net_error));

        shadow.loaded.clear();
        // One tap loads the home URL exactly once.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(Arrays.asList(Contants.url), shadow.loaded);
    }

    @Test
    public void cleanUpScriptsRunAfterEachPage() {
        String privacy = "https://m.atzuche.com/node/cms/tpl/privacyPolicy?isHiddenNavi=1";
        shadow.loaded.clear();
        // The privacy page gets the agreement link script, a text replacement and the
        // download-panel script at once, in that order. The footer script follows by 500 ms and
        // the QR script by 2000 ms.
        client.onPageFinished(web, privacy);
        assertEquals(Arrays.asList(activity.linkAgreementJs(), activity.getReplaceAllInnerHTML("凹凸租车", "一键用车"),
                activity.hideDownloadPanelJs()), shadow.loaded);
        idle(500);
        assertEquals(activity.hideFooterJs(), shadow.getLastLoadedUrl());
        idle(1500);
        assertEquals(activity.hideQrJs(), shadow.getLastLoadedUrl());

        shadow.loaded.clear();
        // For this URL the text replacement is left out and renameShopJs runs last, within the
        // same 2000 ms.
        client.onPageFinished(web, "https://shop.example/v2/im?c=wsc&kdt_id=1");
        idle(2000);
        assertEquals(Arrays.asList(activity.linkAgreementJs(), activity.hideDownloadPanelJs(), activity.hideFooterJs(),
                activity.hideQrJs(), activity.renameShopJs()), shadow.loaded);
    }

    /**
     * The proxy answers getUrl with the parsed URL, any boolean method with false and everything
     * else with null.
     */
    private WebResourceRequest request(String url) {
        return (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? false : null);
    }

    @Test
    public void blockedImagesGetAnEmptyResponse() {
        // A non-null result means the client answered with its own response instead of letting the
        // request load; car.png gets null and goes to the network.
        assertNotNull(client.shouldInterceptRequest(web, request("https://m.atzuche.com/static/qr.ae566b3.jpg")));
        assertNotNull(client.shouldInterceptRequest(web, request("https://m.atzuche.com/img/banner.png")));
        assertNull(client.shouldInterceptRequest(web, request("https://m.atzuche.com/img/car.png")));
    }

    @Test
    public void bridgeOpensAgreementScreen() throws Exception {
        // The bridge is reached by reflection under its JavaScript name "android"; its next method
        // starts XieyiActivity.
        Object bridge = shadow.getJavascriptInterface("android");
        bridge.getClass().getMethod("next", String.class).invoke(bridge, "ssssssssssssss");
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(XieyiActivity.class.getName(), intent.getComponent().getClassName());

        XieyiActivity xieyi = Robolectric.buildActivity(XieyiActivity.class, intent).setup().get();
        ArrayList<View> found = new ArrayList<>();
        xieyi.getWindow().getDecorView().findViewsWithText(found, "一键用车会员服务协议", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }

    /**
     * Sends a BACK key-down straight to onKeyDown and returns whether it was consumed.
     */
    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyLeavesHomeAndGoesBackElsewhere() {
        // Away from the home page, back uses WebView history when there is any and finishes the
        // activity when there is none.
        client.onPageFinished(web, "https://m.atzuche.com/m/car/");
        shadow.setCanGoBack(true);
        assertTrue(back());
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadow.setCanGoBack(false);
        assertTrue(back());
        assertTrue(activity.isFinishing());

        // A fresh activity, so the finishing state and goBack count from above do not carry over;
        // on the home URL back finishes even with history.
        start(false);
        client.onPageFinished(web, Contants.url);
        shadow.setCanGoBack(true);
        assertTrue(back());
        assertEquals(0, shadow.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqClearsWebViewMargins() {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        assertEquals(40, params.topMargin);
        start(true);
        params = (RelativeLayout.LayoutParams) activity.findViewById(R.id.webview).getLayoutParams();
        assertEquals(0, params.topMargin);
        assertEquals(0, params.bottomMargin);
    }

    @Test
    public void qqBrowserLabelIsHiddenOnLayout() {
        TextView label = new TextView(activity);
        label.setText("QQ浏览器");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(label);
        // The label is added after layout; 100 ms lets the activity's layout-time handling find
        // the text and hide it.
        idle(100);
        assertEquals(View.GONE, label.getVisibility());
    }
}
