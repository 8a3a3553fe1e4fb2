/*
 * Hosts one X5 WebView that opens the URL passed in the launching Intent and adds native behaviour
 * on top of the pages it loads. The WebViewClient drives a loading spinner and an error panel from
 * its page-start, error and page-finish callbacks. They share the net_err flag, so onPageFinished
 * knows whether onReceivedError fired for the current load. After each page finishes, the
 * javascript: URLs built by the string helpers are loaded into the same view to hide or rewrite
 * page elements, some at once and some after a delay. The last finished URL is kept in url, which
 * onKeyDown reads to choose between closing the activity and going back in WebView history.
 */
package co.telnofen.bxsdkdemo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.github.ybq.android.spinkit.SpinKitView;
import com.tencent.smtt.export.external.interfaces.WebResourceRequest;
import com.tencent.smtt.export.external.interfaces.WebResourceResponse;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
    private WebView webView;
    private WebSettings webSettings;
    /**
     * Read from the launching Intent's "gotoqq" extra; when true, onResume removes the WebView's
     * top and bottom margins.
     */
    private boolean gotoqq = false;
    /**
     * Starts empty, so onKeyDown's equals/contains checks all fail before any page has finished
     * and Back falls through to the canGoBack path.
     */
    private String url = "";
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Reset in onPageStarted and set in onReceivedError; onPageFinished reads it to choose between
     * showing the error panel and hiding both indicators.
     */
    private boolean net_err = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // May be null when the Intent has no "url" extra; it serves both as the first page and as
        // the page reloaded after a non-HTTP link is handed to the system.
        String url_top = getIntent().getStringExtra("url");

        gotoqq = getIntent().getBooleanExtra("gotoqq", false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        // The views must be looked up before initWebView, because its callbacks use spin_kit and
        // net_error.
        initWebView(url_top);

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (gotoqq) {
            // The cast requires the WebView's parent to be a RelativeLayout; any exception is
            // caught and only logged, so the activity still resumes.
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void initWebView(final String url_top) {
        // A page whose title equals the fixed error title also hides the spinner and shows the
        // error panel, as a second path besides onReceivedError; it does not set net_err.
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("title", title);
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);

        // LOAD_CACHE_ELSE_NETWORK serves any cached copy even if it has expired, and goes to the
        // network only when nothing is cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true);

        webSettings.setUseWideViewPort(true);

        // The mixed-content mode is set only on API 21 and up, where the platform constant exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);

        // Page scripts reach WebAppInterface as window.android; the injected agreement scripts
        // call android.next to open XieyiActivity.
        webView.addJavascriptInterface(new WebAppInterface(this), "android");
        webView.setDrawingCacheEnabled(true);
        // Runs after every layout pass of the decor view. findViewsWithText matches text that
        // contains the label, ignoring case, and only the first match is hidden.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView, "QQ浏览器", View.FIND_VIEWS_WITH_TEXT);
                if (outView.size() > 0) {
                    outView.get(0).setVisibility(View.GONE);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {


            //使用WebView加载显示url
            @Override
            public boolean shouldOverrideUrlLoading(final WebView webView, String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // A URL that does not start with "http", for example a tel: link, is sent to the
                // system as an ACTION_VIEW Intent instead of being loaded.
                if (!url.startsWith("http") && !url.startsWith("https")) {
                    try {
                        Log.e("ssssssss","clearHistory");
                        // If no activity can handle the Intent, startActivity throws; the catch
                        // only logs, so url_top is not reloaded in that case.
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(in);
                        webView.loadUrl(url_top);
                        // The 500 ms delay lets the url_top load begin before the back/forward
                        // list is cleared.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                webView.clearHistory();
                            }
                        }, 500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    webView.loadUrl(url);
                }
                // Returning true in both branches stops the WebView's own navigation; HTTP(S)
                // links are loaded explicitly in the else branch.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // Every new load clears the state of the previous one, so an earlier failure does
                // not keep the error panel up.
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err = false;

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Marks the current load as failed so that onPageFinished keeps the error panel
                // visible and attaches a retry action.
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                net_err = true;
            }



            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // Matching is by substring of the full request URL, so the path matches whatever
                // host or query string comes with it.
                if (url.contains("/qr.ae566b3.jpg")) {

                    return new WebResourceResponse();//返回一个空的资源文件就相当于去除了该模块
                }
                if (url.contains("/banner.png")) {
                    return new WebResourceResponse();//返回一个空的资源文件就相当于去除了该模块
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public void onPageFinished(final WebView webView, final String url) {
                // Stored for onKeyDown, where a match against its list of pages makes Back close
                // the activity.
                MainActivity.this.url = url;
                Log.e("onPageFinished", MainActivity.this.url);
                super.onPageFinished(webView, url);
                // Each script is a separate javascript: load. If one selector finds nothing and
                // its script throws, the others still run. The agreement-link and download-panel
                // scripts run at once, the footer script after 500 ms, and the QR and shop scripts
                // after 2000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(hideFooterJs());
                    }
                }, 500);

                webView.loadUrl(linkAgreementJs());
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(hideQrJs());
                    }
                }, 2000);

                // Only on these three exact page URLs is every match of the first phrase in the
                // body HTML replaced with the second.
                if (url.equals("https://m.atzuche.com/node/cms/tpl/privacyPolicy?isHiddenNavi=1")
                        || url.equals("https://m.atzuche.com/node/cms/tpl/safeItemRule?isHiddenNavi=1") ||
                        url.equals("https://m.atzuche.com/node/cms/tpl/insuranceClauses?isHiddenNavi=1")) {
                    // Assigning body.innerHTML rebuilds the body's DOM, which drops any listeners
                    // that were attached to the old nodes.
                    webView.loadUrl(getReplaceAllInnerHTML("凹凸租车", "一键用车"));
                }


                webView.loadUrl(hideDownloadPanelJs());
                if (url.contains("https://shop.example/v2/im?c=wsc")) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadUrl(renameShopJs());
                        }
                    }, 2000);
                }

                // The retry listener reloads the URL that just finished; onPageStarted then resets
                // net_err, so the retry starts clean. Each failed load replaces the previous
                // listener.
                if (net_err) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            webView.loadUrl(url);
                            Log.e("ssssssss", "重新记载网页:" + url);

                        }
                    });

                } else {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }

            }


        });


        // The first load starts only after all settings and clients are attached, so its callbacks
        // reach the handlers above.
        webView.loadUrl(url_top);



    }

    /**
     * 隐藏页脚 .app-footer 的js代码
     */
    public String hideFooterJs() {
        // Loading the returned javascript: URL runs the function in the current page; if there is
        // no .app-footer, lis is null and the function throws without changing anything.
        String code = "javascript:(function() { " +
                "var lis = document.querySelector('.app-footer');" +
                "lis.style.display=\"none\";" +
                "})()";
        return code;
    }

    /**
     * 在 .reg 节点后追加协议链接的js代码，点击后跳转本地协议界面
     */
    public String appendAgreementLinkJs() {
        // The new anchor is appended inside the first .reg element and has a blank href; clicking
        // it calls android.next, which opens XieyiActivity.
        String code = "javascript:(function() { " +
                "var lis = document.querySelector('.reg');" +
                "var a = document.createElement(\"a\"); \n" +
                "a.href = \" \"; \n" +
                "a.innerText = \"《服务条款和用户协议》\"; \n" +
                "a.style.textAlign = \"center\"; \n" +
                "a.style.display = \"block\"; \n" +
                "a.onclick=function(){\n" + "android.next('ssssssssssssss');\n" + "};" +
                "lis.appendChild(a); " +
                "})()";
        return code;
    }



    public String linkAgreementJs() {
        // Rewrites the first link inside the first .tips element: new text, an href of spaces
        // only, and a click that calls android.next. The script throws if .tips is missing.
        String code = "javascript:(function() { " +
                "var temp = document.querySelector('.tips').getElementsByTagName('a')[0];" +
                "temp.innerText=\"《一键用车会员服务协议》\";" + "temp.href=\"   \";" +
                "temp.onclick=function(){\n" + "android.next('ssssssssssssss');\n" + "};" +
                "})()";
        return code;
    }

    public String hideQrJs() {
        // Hides the first .qr element.
        String code = "javascript:(function() { " +
                "var temp = document.querySelector('.qr');" +
                "temp.style.display=\"none\";" +
                "})()";
        return code;
    }


    public String hideDownloadPanelJs() {
        // Hides the first .download-panel__inner element.
        String code = "javascript:(function() { " +
                "var temp = document.querySelector('.download-panel__inner');" +
                "temp.style.display=\"none\";" +
                "})()";
        return code;
    }
    public String renameShopJs() {
        // Replaces the text of the first .shop-name element with a fixed name.
        String code = "javascript:(function() { " +
                "var temp = document.querySelector('.shop-name');" +
                "temp.innerText=\"示例小店\";" +
                "})()";
        return code;
    }

    public String renameStoreTitleJs() {
        // Same as renameShopJs, but targets the first .cap-store__title element.
        String code = "javascript:(function() { " +
                "var temp = document.querySelector('.cap-store__title');" +
                "temp.innerText=\"示例小店\";" +
                "})()";
        return code;
    }


    /**
     * An inner class, so next can use MainActivity.this to build and start its Intent.
     */
    public class WebAppInterface {
        public Context mContext;

        /**
         * Instantiate the interface and set the context
         */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /**
         * Open the native agreement screen from the web page
         */
        @JavascriptInterface
        public void next(String toast) {
            // The argument is ignored, so every call opens XieyiActivity the same way.
            Log.e("eeeeeeeeeeeeeee", "跳转本地原生界面");
            Intent  intent =new Intent(MainActivity.this, XieyiActivity.class);
            startActivity(intent);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is always consumed. On the listed exit pages it finishes the activity even when
        // history exists; on other pages it goes back if it can and finishes only when there is no
        // history. Other keys go to super.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (url.equals("https://m.atzuche.com/m/index/") || url.contains("https://h5.youzan.com/wscuser/membercenter?kdt_id=") || url.equals("https://www.carhire.example/m/user/car.php")|| url.equals("https://www.carhire.example/m/user/")) {
                finish();
            } else {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    finish();
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 替换网页中所有匹配的字符串
     *
     * @param title    要替换的内容（正则）
     * @param newTitle 替换后的内容
     */
    public String getReplaceAllInnerHTML(String title, String newTitle) {
        // Neither argument may contain a double quote or a backslash that is meant literally,
        // because both are placed inside JS string literals unescaped. title is used as a RegExp
        // with flags "gm", so every match is replaced; for example ("A", "B") turns "A A" into "B
        // B".
        String code = "javascript:(function() { " +
                "var nodeTemp = document.body;" +
                "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"" + title + "\",\"gm\"),\"" + newTitle + "\");" +
                "})()";
        return code;


    }
}
