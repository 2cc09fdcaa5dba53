package abix.it11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 1: the app starts the way Android starts it; also the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherIntentStartsTheWebScreen() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("abix.it11");
        webActivity activity = Robolectric.buildActivity(webActivity.class, launch).setup().get();

        ShadowWebView page = shadowOf(Config.wv);
        System.out.println("application: " + app.getClass().getName());
        System.out.println("screen: " + activity.getClass().getName() + ", page " + page.getLastLoadedUrl());
        for (String bridge : new String[] {"AndStorage", "AndAud", "WS"}) {
            System.out.println("bridge " + bridge + ": " + page.getJavascriptInterface(bridge).getClass().getSimpleName());
        }

        assertTrue(app instanceof MyApplication);
        assertSame(activity, ((MyApplication) app).mainActivity);
        assertSame(Config.wv, activity.findViewById(R.id.webView1));
        assertTrue(activity.findViewById(R.id.webView1) instanceof WebView);
        assertEquals("file:///android_asset/main.htm", page.getLastLoadedUrl());
        assertSame(Config.st, page.getJavascriptInterface("AndStorage"));
        assertSame(Config.au, page.getJavascriptInterface("AndAud"));
        assertSame(Config.ws, page.getJavascriptInterface("WS"));
        assertTrue(new File(Config.appDataPath + "arch").isDirectory());
        assertEquals("1.0", Config.getItem("ver"));
        assertEquals(Config.screen, Config.getItem("screen"));
        assertFalse(Config.screen.isEmpty());
    }
}
