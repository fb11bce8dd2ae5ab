/*
 * Checks the launch path end to end under Robolectric. The launcher must start MainActivity with
 * Contants.url as the url extra and then finish. The same intent, handed to MainActivity, must
 * then load that URL into its WebView.
 */
package co.telnofen.bxsdkdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.tencent.smtt.sdk.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {
    @Test
    public void launcherOpensTheHomePage() {
        Activity launcher = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        Intent started = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Contants.url, started.getStringExtra("url"));
        assertTrue(launcher.isFinishing());

        // Reusing the captured intent links the two activities, so a mismatched extra key in
        // either one fails this test.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, started).setup().get();
        WebView webView = main.findViewById(R.id.webview);
        assertEquals(Contants.url, shadowOf((android.webkit.WebView) webView.getView()).getLastLoadedUrl());
        System.out.println("Start: MainActivity shows " + Contants.url);
    }
}
