/*
 * Shows one web page in a Tencent X5 WebView, starting from an http or https URL passed in the
 * launching Intent; any other value closes the activity at once. onCreate checks the extra and
 * hands it to initWebView, which sets up the settings, a chrome client and a page client, then
 * loads the page. The page client stores the current URL in the url field and a load-failure flag
 * in net_err, which onPageFinished and onKeyDown read later. After each page finishes loading,
 * javascript: URLs hide chosen page elements. Requests for a few image paths get empty responses.
 */
package co.telnofen.bxsdkdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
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
    private WebChromeClient webChromeClient;
    private RelativeLayout net_error;
    private SpinKitView spin_kit;
    /**
     * Read from the intent's gotoqq extra; when true, onResume sets the WebView's top and bottom
     * margins to zero.
     */
    private boolean gotoqq = false;
    /**
     * Last URL reported by onPageStarted. It starts empty, so every equals and contains check in
     * onKeyDown fails until a page has begun loading.
     */
    private String url = "";
    /**
     * Set by onReceivedError and reset by onPageStarted, so onPageFinished can tell whether the
     * load it is ending failed.
     */
    private boolean net_err = false;

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This local shadows the url field; the field is filled only later, by onPageStarted.
        String url = getIntent().getStringExtra("url");
        // A missing extra or a non-web scheme ends the activity before any view is looked up, so
        // initWebView only runs with a valid http or https URL.
        if (!isWebUrl(url)) {
            finish();
            return;
        }
        gotoqq = getIntent().getBooleanExtra("gotoqq",false);
        webView = findViewById(R.id.webview);
        net_error = findViewById(R.id.net_error);
        spin_kit = findViewById(R.id.spin_kit);
        initWebView(url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The casts assume the WebView's parent is a RelativeLayout; any exception is printed and
        // otherwise ignored.
        if (gotoqq){
            try {
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin = 0;
                ((RelativeLayout.LayoutParams) webView.getLayoutParams()).bottomMargin = 0;//必须有这两句,否则手机app的顶部和底部有空白
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Converts dp to pixels, rounding to nearest: 43 dp at density 2.0 gives (int)(86 + 0.5) = 86,
     * and at density 2.75 gives (int)(118.25 + 0.5) = 118.
     */
    public int dip2px(float dpValue) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    private static boolean isWebUrl(String url) {
        if (url == null) {
            return false;
        }
        String scheme = Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Clients and settings are all set before the final loadUrl, so the first page already goes
     * through them. url_top is kept for reloading after a non-web link is handed to another app.
     */
    private void initWebView(final String url_top) {
        webChromeClient = new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                Log.e("ssssssss",title);
                // A title equal to this fixed error text is treated like a load error: the spinner
                // is hidden and the error layout is shown.
                if ("网页无法打开".equals(title)) {
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                }
                super.onReceivedTitle(view, title);
            }
        };
        webView.setWebChromeClient(webChromeClient);
        webSettings = webView.getSettings();
        // setLoadWithOverviewMode(true) is called further down, and the last call wins.
        webSettings.setLoadWithOverviewMode(false);
        webSettings.setSaveFormData(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        //support zoom
        webSettings.setSupportZoom(true);
        //set build in zoom control
        webSettings.setBuiltInZoomControls(true);
        //set display zoom control
        webSettings.setDisplayZoomControls(false);
        webView.requestFocus();
        webView.setFocusable(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setSavePassword(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        //设置自适应屏幕，两者合用
        webSettings.setUseWideViewPort(true); //将图片调整到适合WebView的大小
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true); //启用内置的缩放控件
        webSettings.setDomStorageEnabled(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setSupportMultipleWindows(true); //设置在WebView内是否允许使用多窗口
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setUseWideViewPort(true);//可以让网页自适应屏幕的大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAllowFileAccess(true); // 允许访问文件
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webView.getSettings().setUseWideViewPort(true);
        webView.setDrawingCacheEnabled(true);

        // Runs after every layout change of the whole window. It searches all views for a fixed
        // text label and hides the first match, so a label that reappears is hidden again on the
        // next pass.
        getWindow().getDecorView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ArrayList<View> outView = new ArrayList<View>();
                getWindow().getDecorView().findViewsWithText(outView,"QQ浏览器",View.FIND_VIEWS_WITH_TEXT);
                if(outView.size() > 0){
                    View view = outView.get(0);
                    view.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                Log.e("ssssssss","shouldOverrideUrlLoading");
                // Any URL starting with "http" (which includes "https") loads in this WebView.
                // Other schemes are offered to the system through an ACTION_VIEW intent.
                if (url.startsWith("http") || url.startsWith("https")) {
                    view.loadUrl(url);
                } else {
                    try {
                        Log.e("ssssssss","clearHistory");
                        Intent in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        // If no app handles the scheme, startActivity throws, and the catch skips
                        // the reload and the history clear below.
                        startActivity(in);
                        // After the hand-off the WebView returns to the start page, and its back
                        // history is cleared 500 ms later.
                        view.loadUrl(url_top);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                view.clearHistory();
                            }
                        }, 500);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                // Returning true in both branches tells the WebView that this method handled the
                // URL itself.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.e("ssssssss",url);
                // Stores the URL in the field that onKeyDown checks to decide whether back closes
                // the activity.
                MainActivity.this.url = url;
                spin_kit.setVisibility(View.VISIBLE);
                net_error.setVisibility(View.GONE);
                net_err=false;
                // For one fixed shop home URL the view is moved up by 43 dp through a negative top
                // margin, pushing its top strip off screen. Every other page gets no top margin.
                // The new params also replace any margins onResume set.
                if (url.equals("https://m.shop-site.example/")) {
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = -dip2px(43);
                    view.setLayoutParams(lp);
                }else{
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.topMargin = 0;
                    view.setLayoutParams(lp);
                }
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("ssssssss","onReceivedError");
                super.onReceivedError(view, errorCode, description, failingUrl);
                spin_kit.setVisibility(View.GONE);
                net_error.setVisibility(View.VISIBLE);
                // onPageFinished reads this flag to keep the error view showing instead of hiding
                // it.
                net_err=true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                // A request whose URL contains any of these five image paths, anywhere in the
                // string, gets an empty WebResourceResponse. Every other request gets the default
                // handling.
                if (url.contains("/logo.png")) {
                    return new WebResourceResponse();
                }else
                if (url.contains("/copy.png")) {
                    return new WebResourceResponse();
                }else
                if ( url.contains("/icon_f.png")||url.contains("/icon_in_jia.png")||url.contains("/gw.png")) {
                    return new WebResourceResponse();
                }else {
                    return super.shouldInterceptRequest(view, request);
                }

            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                Log.e("ssssssss","onPageFinished");
                super.onPageFinished(view, url);
                // Only the mobile login page runs the script that hides its login buttons.
                if (url.contains("https://www.forum-site.example/member.php?mod=logging&action=login"+"&mobile=")) {
                    view.loadUrl(hideLoginButtonsByJs());
                }
                // Both scripts run on every finished page. If the selected element is missing, the
                // script throws inside the page and hides nothing.
                view.loadUrl(hideFooterByJs());
                view.loadUrl(hideAgreeRuleLinkByJs());
                if (net_err){
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.VISIBLE);
                    // Tapping the error view reloads the URL that failed. Each failed load sets a
                    // new listener that replaces the old one.
                    net_error.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            view.loadUrl(url);
                            Log.e("ssssssss","重新记载网页:"+url);
                        }
                    });
                }else{
                    spin_kit.setVisibility(View.GONE);
                    net_error.setVisibility(View.GONE);
                }
            }
        });
        webView.loadUrl(url_top);
    }
    /**
     * 通过js修改底部标签栏的文字
     */
    public String setTabLabelByJs() {
        // Returns a javascript: URL for loadUrl that sets the label text of the fourth tab-bar
        // link.
        String jsNodeId = "javascript:(function() { var lis = document.querySelector('.weui_tabbar').getElementsByTagName('a')[3].querySelector('.weui_tabbar_label');" +
                "lis.innerText=\"我的\";" + "})()";
        return jsNodeId;
    }  public String hideLoginButtonsByJs() {
        // Hides the second .btn_login element and the first .btn_qqlogin element. Declaring var
        // twice is legal in JavaScript.
        String jsNodeId = "javascript:(function() { var lis = document.querySelectorAll('.btn_login')[1];" +
                "lis.style.display=\"none\";" +          "var lis = document.querySelectorAll('.btn_qqlogin')[0];" +
                "lis.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideProtocolMsgByJs() {
        // Like the other hide helpers, this hides only the first element matching its selector.
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.protocol-msg');" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideFooterByJs() {
        String jsNodeId = "javascript:(function() { var lis = document.querySelector('.footer');" +
                "lis.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideButtonAreaByJs() {
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.weui_btn_area.tac');" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideAgreeRuleLinkByJs() {
        // Hides the first link inside the .wqagreebbrule element.
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.wqagreebbrule').getElementsByTagName('a')[0];" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideDai360ByJs() {
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.dai_360');" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideNavByJs() {
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.nav.cl');" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    }  public String hideCopyrightByJs() {
        String jsNodeId = "javascript:(function() { var temp = document.querySelector('.copyright');" +
                "temp.style.display=\"none\";" + "})()";
        return jsNodeId;
    } @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //如果不是首页，则点击按钮可以html后退一步
        if(keyCode == KeyEvent.KEYCODE_BACK && (Contants.url.equals(url)||"https://www.forum-site.example/forum.php?forumlist=1".equals(url)|| "https://www.forum-site.example/home.php?mod=space&do=profile&mycenter=1".equals(url)
               || "http://m.learning-site.example/user/index".equals(url)
               ||url.contains("http://m.learning-site.example/course/index?inviteid=")
               ||url.contains("http://m.learning-site.example/course/page/index?inviteid=")
               ||url.contains("http://m.learning-site.example/package-course/page/index?inviteid=")
               ||url.contains("http://m.learning-site.example/user/index?inviteid="))
        ){
            // On the start page and a fixed set of top-level pages (exact URLs, or URLs containing
            // an inviteid query), back closes the activity instead of going back in web history.
            finish();
            return true;
        }


        // On any other page, back goes one step back in WebView history and closes the activity
        // only when there is no history left. Returning true consumes the key; other keys go to
        // the default handler.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else {
                finish();
            }
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * 通过js替换页面中所有匹配的文字
     */
    public String getReplaceAllInnerHTML(String title,String newTitle) {
        // Builds a javascript: URL that rewrites the whole body HTML, replacing every match of
        // title by newTitle. title is used as a regular expression with the g and m flags. Both
        // strings are placed as-is inside double quotes, so regex characters in title keep their
        // special meaning.
        String js = "javascript:(function() { var nodeTemp = document.body;"
                + "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\""+title+"\",\"gm\"),\""+newTitle+"\");})()";
        return js;
    }
}
