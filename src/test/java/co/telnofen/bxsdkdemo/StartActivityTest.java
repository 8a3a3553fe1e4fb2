/*
 * Checks the launch path end to end: StartActivity forwards the home URL and finishes, then a
 * MainActivity built from that same intent loads the URL and sets up the WebView settings and
 * views.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void launcherOpensHomePageInWebView() {
        StartActivity start = Robolectric.setupActivity(StartActivity.class);
        Intent intent = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Contants.url, intent.getStringExtra("url"));
        assertTrue(start.isFinishing());

        // Reusing the captured intent gives MainActivity exactly the extras StartActivity sent;
        // setup runs it through to resumed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = (WebView) ((com.tencent.smtt.sdk.WebView) main.findViewById(R.id.webview)).getView();
        assertEquals(Contants.url, Shadows.shadowOf(web).getLastLoadedUrl());
        WebSettings settings = web.getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.supportZoom());
        // Cache first with the network only on a miss, and HTTP content inside HTTPS pages always
        // refused.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, settings.getCacheMode());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
        // Before any page callback the spinner is shown and the error panel stays hidden.
        assertEquals(View.VISIBLE, main.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.net_error).getVisibility());
    }
}
