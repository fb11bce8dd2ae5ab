/*
 * Drives MainActivity under Robolectric by calling its WebView client and chrome client callbacks
 * directly. After each call it checks which URL was loaded, which views are visible, which intent
 * was started and whether the activity is finishing. Every test first calls open, which builds a
 * new activity and caches it with the SDK view, the platform WebView from getView, and that view's
 * shadow. The helpers read these fields, so open must run before them, and each later open
 * replaces all of them.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A fixed web URL that the no-argument open passes as the url extra; load checks compare
     * against it.
     */
    private static final String START = "https://a.example/start";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView webView;
    private android.webkit.WebView inner;
    private ShadowWebView shadow;

    /**
     * setup runs create, start and resume, so the activity has already read its intent and made
     * its first load before these fields are filled.
     */
    private void open(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        webView = activity.findViewById(R.id.webview);
        inner = (android.webkit.WebView) webView.getView();
        shadow = shadowOf(inner);
    }

    private void open() {
        open(new Intent().putExtra("url", START));
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void opensTheUrlExtraWithSpinnerUntilFinished() {
        open();
        assertEquals(START, shadow.getLastLoadedUrl());
        // The shadow only records loads, so page events are simulated by calling the client
        // directly. A start followed by a finish must show the spinner and then hide it.
        shadow.getWebViewClient().onPageStarted(inner, START, null);
        assertEquals(View.VISIBLE, visibility(R.id.spin_kit));
        shadow.getWebViewClient().onPageFinished(inner, START);
        assertEquals(View.GONE, visibility(R.id.spin_kit));
        assertEquals(View.GONE, visibility(R.id.net_error));
    }

    @Test
    public void finishesWithoutAWebUrl() {
        // A missing extra and a non-http scheme must each finish the activity at once. The second
        // open replaces activity, so each assertion checks a different instance.
        open(new Intent());
        assertTrue(activity.isFinishing());
        open(new Intent().putExtra("url", "ftp://a.example/file"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webLinksLoadInPlaceAndOtherSchemesGoToAnApp() {
        open();
        // A true return means the client handled the link itself, here by loading the http URL in
        // the same view.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(inner, "http://b.example/"));
        assertEquals("http://b.example/", shadow.getLastLoadedUrl());

        // A custom scheme must become an ACTION_VIEW intent with the URL as its data, and the last
        // loaded URL must stay START.
        shadow.getWebViewClient().shouldOverrideUrlLoading(inner, "mqqwpa://im/chat");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("mqqwpa://im/chat"), started.getData());
        assertEquals(START, shadow.getLastLoadedUrl());
    }

    @Test
    public void networkErrorShowsThePanelWhichReloadsOnTap() {
        open();
        shadow.getWebViewClient().onPageStarted(inner, START, null);
        // The error must swap the spinner for the panel, and the onPageFinished that follows must
        // not clear the panel.
        shadow.getWebViewClient().onReceivedError(inner, -2, "net::ERR", START);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        assertEquals(View.GONE, visibility(R.id.spin_kit));

        shadow.getWebViewClient().onPageFinished(inner, START);
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
        // Tapping the panel reloads START. The next onPageStarted hides the panel, and a title the
        // activity treats as an error page shows it again.
        activity.findViewById(R.id.net_error).performClick();
        assertEquals(START, shadow.getLastLoadedUrl());

        shadow.getWebViewClient().onPageStarted(inner, START, null);
        assertEquals(View.GONE, visibility(R.id.net_error));
        shadow.getWebChromeClient().onReceivedTitle(inner, "网页无法打开");
        assertEquals(View.VISIBLE, visibility(R.id.net_error));
    }

    @Test
    public void finishedPagesGetTheCleanUpScripts() {
        open();
        final List<String> loaded = new ArrayList<String>();
        // This subclass records each URL passed to loadUrl without loading it, so the scripts
        // injected on finish can be compared in order.
        WebView recorder = new WebView(activity) {
            @Override
            public void loadUrl(String url) {
                loaded.add(url);
            }
        };
        webView.getWebViewClient().onPageFinished(recorder, START);
        assertEquals(Arrays.asList(activity.hideFooterByJs(), activity.hideAgreeRuleLinkByJs()), loaded);

        loaded.clear();
        // The login page URL puts the login-button script ahead of the two common scripts, so the
        // order of the list is part of the check.
        webView.getWebViewClient().onPageFinished(recorder,
                "https://www.forum-site.example/member.php?mod=logging&action=login&mobile=2");
        assertEquals(Arrays.asList(activity.hideLoginButtonsByJs(), activity.hideFooterByJs(), activity.hideAgreeRuleLinkByJs()), loaded);
    }

    /**
     * A dynamic proxy builds the request interface: getUrl returns the given URL, boolean getters
     * return false, and every other method returns null.
     */
    private android.webkit.WebResourceResponse intercept(final String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> "getUrl".equals(method.getName()) ? Uri.parse(url)
                        : method.getReturnType() == boolean.class ? Boolean.FALSE : null);
        return shadow.getWebViewClient().shouldInterceptRequest(inner, request);
    }

    @Test
    public void blocksTheSiteImagesOnly() {
        open();
        // Each listed image must get a non-null response, which means it is intercepted. Any other
        // png must return null and load normally.
        for (String image : new String[]{"/logo.png", "/copy.png", "/icon_f.png", "/icon_in_jia.png", "/gw.png"}) {
            assertNotNull(image, intercept("https://a.example/static" + image));
        }
        assertNull(intercept("https://a.example/static/other.png"));
    }

    @Test
    public void shopPageIsShiftedUnderItsHeader() {
        open();
        // The shop host must get a negative top margin of 43 dp, converted by dip2px. A later
        // start on another page must reset the margin to 0.
        shadow.getWebViewClient().onPageStarted(inner, "https://m.shop-site.example/", null);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(-activity.dip2px(43), lp.topMargin);
        shadow.getWebViewClient().onPageStarted(inner, START, null);
        assertEquals(0, ((RelativeLayout.LayoutParams) webView.getLayoutParams()).topMargin);
    }

    private boolean back() {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFinishesOnHomePagesAndGoesBackElsewhere() {
        open();
        // Here history exists but the current page is Contants.url, so back must finish the
        // activity without calling goBack.
        shadow.pushEntryToHistory("https://a.example/one");
        shadow.pushEntryToHistory("https://a.example/two");
        shadow.getWebViewClient().onPageStarted(inner, Contants.url, null);
        assertTrue(back());
        assertTrue(activity.isFinishing());
        assertEquals(0, shadow.getGoBackInvocations());

        open();
        shadow.pushEntryToHistory("https://a.example/one");
        shadow.pushEntryToHistory("https://a.example/two");
        // The same history on a page other than the home page must call goBack once and keep the
        // activity open.
        shadow.getWebViewClient().onPageStarted(inner, "https://a.example/two", null);
        assertTrue(back());
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        open();
        shadow.getWebViewClient().onPageStarted(inner, "https://a.example/two", null);
        assertTrue(back());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotoqqResetsTheMarginsOnResume() {
        // Both margins are set to 30 first, so a pause and resume with gotoqq set must visibly
        // bring them back to 0.
        open(new Intent().putExtra("url", START).putExtra("gotoqq", true));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) webView.getLayoutParams();
        lp.topMargin = 30;
        lp.bottomMargin = 30;
        controller.pause().resume();
        assertEquals(0, lp.topMargin);
        assertEquals(0, lp.bottomMargin);
    }

    @Test
    public void hidesTheBrowserBannerOnLayout() {
        open();
        // A TextView with the banner text is added to the decor view. Idling the main looper lets
        // layout run, which gives the activity the chance to hide the view.
        TextView banner = new TextView(activity);
        banner.setText("QQ浏览器");
        ((ViewGroup) activity.getWindow().getDecorView()).addView(banner);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void pageScriptsAreJavascriptUrls() {
        open();
        // The script builders return javascript: URLs. The replace script applies a global RegExp
        // to the body's innerHTML.
        assertTrue(activity.setTabLabelByJs().contains("lis.innerText=\"我的\""));
        assertEquals("javascript:(function() { var nodeTemp = document.body;"
                + "nodeTemp.innerHTML = nodeTemp.innerHTML.replace(new RegExp(\"a\",\"gm\"),\"b\");})()",
                activity.getReplaceAllInnerHTML("a", "b"));
    }
}
