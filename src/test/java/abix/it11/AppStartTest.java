package abix.it11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.webkit.WebView;
import java.io.File;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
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

        // HTTPS keeps the platform's hostname check: a session with no verified peer is refused
        SSLSession unverified = (SSLSession) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SSLSession.class}, (proxy, method, args) -> { throw new SSLPeerUnverifiedException("none"); });
        assertFalse(HttpsURLConnection.getDefaultHostnameVerifier().verify("vendor-service.example", unverified));
    }

    /** A copy started only to be killed stops at once and, when closed, tells the service to exit. */
    @Test
    public void killedCopyClosesAndTellsTheServiceToExit() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(webActivity.class, new Intent().putExtra("kill", 1)).setup().destroy();
        assertEquals("exit", shadowOf(app).getNextStartedService().getStringExtra("act"));
    }

    /** Job 15: each service start posts the notification; logs go to daily files, crashes too. */
    @Test
    public void serviceNotificationDailyLogsAndCrashLog() throws Exception {
        Robolectric.buildActivity(webActivity.class).setup();
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().startCommand(0, 1).get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("IT11", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.foto, n.getSmallIcon().getResId());

        java.text.SimpleDateFormat day = new java.text.SimpleDateFormat("yyyy-MM-dd");
        long dayMs = 86400000L;
        File yesterday = new File(Config.appDataPath + "log_" + day.format(new java.util.Date(System.currentTimeMillis() - dayMs)) + ".txt");
        File old = new File(Config.appDataPath + "log_" + day.format(new java.util.Date(System.currentTimeMillis() - 10 * dayMs)) + ".txt");
        assertTrue(yesterday.createNewFile() && old.createNewFile());
        Config.setBasePath(new File(Config.appDataPath).getPath()); // as at every start
        assertFalse(yesterday.exists());
        assertTrue(old.exists()); // ten days or more are left alone

        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof TryMe);
        handler.uncaughtException(Thread.currentThread(), new IllegalStateException("probe lost"));
        String today = BrowsePicture.readTextFile(PageBridgesTest.todaysLog());
        assertTrue(today.contains("java.lang.IllegalStateException: probe lost"));
        assertTrue(today.contains("abix.it11.AppStartTest->serviceNotificationDailyLogsAndCrashLog"));
    }
}
