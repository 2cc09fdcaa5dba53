package abix.it11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.WindowManager;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Jobs 2, 3, 4 and 14: the page's storage, files, audio and helpers. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = Host.Page.class)
public class PageBridgesTest {
    Host host;

    @Before
    public void start() {
        host = new Host(true);
    }

    @Test
    public void keyValueStorageKeepsValuesUnderStOnly() {
        Config.st.setItem("unit", "C");
        assertEquals("C", BrowsePicture.readTextFile(Config.appDataPath + "st/unit"));
        assertEquals("C", Config.ws.getValue("unit"));
        Config.ws.setValue("unit", "F");
        assertEquals("F", Config.st.getItem("unit", "C"));
        Config.ws.delValue("unit");
        assertEquals("none", Config.ws.getValue("unit", "none"));

        Config.st.setItem("../escaped", "x");
        Config.ws.setValue("../../escaped", "x");
        assertFalse(new File(Config.appDataPath + "escaped").exists());
        assertEquals("def", Config.st.getItem("../ver", "def")); // st/../ver lies outside st/
        Config.st.delItem("../ver");
        assertTrue(new File(Config.appDataPath + "st/ver").exists());

        Config.st.setMode(0);
        Config.st.setItem("unit", "C");
        assertEquals("C", host.app.getSharedPreferences("vers", 0).getString("vers_st_unit", null));
        assertFalse(new File(Config.appDataPath + "st/unit").exists());
        Config.st.delItem("unit");
        assertEquals("gone", Config.ws.getValue("unit", "gone"));
        Config.st.setMode(1);
    }

    @Test
    public void pageFilesStayInsideTheDataFolder() {
        String path = Config.ws.saveFile("arch/a.txt", "ribs");
        assertEquals(Config.appDataPath + "arch/a.txt", path);
        assertEquals("ribs", Config.ws.readFile("arch/a.txt"));
        assertNotEquals("", Config.ws.saveFileBytes("arch/b.bin", new byte[] {1, 2}));
        String list = Config.ws.getFolderList("arch");
        assertTrue(list.contains("a.txt\n") && list.contains("b.bin\n"));
        assertEquals(2, list.split("\n").length);
        Config.ws.deleteFile("arch", "a.txt");
        assertEquals("b.bin\n", Config.ws.getFolderList("arch"));
        assertEquals("", Config.ws.getFolderList("nothing-here"));
        assertEquals("", Config.ws.saveFile("nothing-here/c.txt", "x")); // no folder is made

        assertEquals("", Config.ws.saveFile("../outside.txt", "x"));
        assertEquals("", Config.ws.saveFileBytes("cooks/../../outside.bin", new byte[] {1}));
        assertFalse(new File(new File(Config.appDataPath).getParentFile(), "outside.txt").exists());
        assertEquals("", Config.ws.readFile("../" + new File(Config.appDataPath).getName() + "2/x"));
        assertEquals("", Config.ws.getFolderList("../"));

        assertTrue(Config.ws.readAsset("main.htm").contains("main.cod"));
        assertEquals("", Config.ws.readAsset("1.cod")); // the hidden page code is absent

        // a stream whose second part has not arrived when the first is read is saved whole
        java.io.InputStream arriving = new java.io.SequenceInputStream(
                new java.io.ByteArrayInputStream("ribs ".getBytes()), new java.io.ByteArrayInputStream("done".getBytes()));
        assertTrue(BrowsePicture.saveInputStreamToFile(arriving, Config.appDataPath + "arch/c.txt"));
        assertEquals("ribs done", Config.ws.readFile("arch/c.txt"));
    }

    @Test
    public void pageAudioReportsOkOrTheErrorAndItsState() {
        Uri known = Uri.parse("file:///android_asset/beep.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.activity, known), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioInterface aud = (AudioInterface) shadowOf(Config.wv).getJavascriptInterface("AndAud");

        assertEquals("ok", aud.load(known.toString(), false));
        assertEquals(1, aud.getStat());
        assertEquals("ok", aud.play());
        assertEquals(3, aud.getStat());
        assertEquals("ok", aud.pause());
        assertEquals(2, aud.getStat());
        assertEquals("ok", aud.stop());
        assertEquals(1, aud.getStat());
        assertEquals("ok", aud.setVolume(0.2f, 0.3f));
        assertEquals("ok", aud.setMute(true));
        assertEquals("ok", aud.getErr());

        String err = aud.load("file:///nowhere/none.mp3", true);
        assertNotEquals("ok", err);
        assertEquals(err, aud.getErr());
        assertEquals(0, aud.getStat());

        aud.alert("done");
        assertEquals("done", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pageHelpersOpenIntentsAndShowValues() {
        Config.ws.viewImg("/sdcard/a.jpg");
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/*", view.getType());
        assertEquals("file:///sdcard/a.jpg", view.getDataString());
        Config.ws.showFile("/sdcard/c.csv", "text/csv");
        assertEquals("text/csv", shadowOf(host.activity).getNextStartedActivity().getType());
        Config.ws.openURL("https://example.org/");
        assertEquals("https://example.org/", shadowOf(host.activity).getNextStartedActivity().getDataString());
        Config.ws.share("62 C");
        assertEquals("62 C", shadowOf(host.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        Config.ws.openSettings();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.activity).getNextStartedActivity().getAction());

        Config.ws.setFullscreen(true);
        assertNotEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Config.ws.setFullscreen(false);
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Config.ws.vibrate(300);
        assertEquals(300, shadowOf((Vibrator) host.app.getSystemService(Activity.VIBRATOR_SERVICE)).getMilliseconds());
        Config.ws.tost("hello");
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        Config.ws.log("from page");
        assertTrue(BrowsePicture.readTextFile(todaysLog()).contains("JS: from page"));

        assertEquals(Config.w, Config.ws.clientWidth());
        assertEquals(Config.h, Config.ws.clientHeight());
        assertTrue(Config.w <= Config.h);
        assertEquals("1.0", Config.ws.getVersion());
        assertEquals("", Config.ws.getStartPage());

        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
        assertEquals("javascript:backPressed()", host.lastCall());
        Config.ws.processBackPressed();
        Config.ws.exit();
        assertFalse(host.activity.isFinishing()); // moved to the back, not closed
    }

    @Test
    public void messagesWaitUntilThePageIsReady() throws Exception {
        Config.ws.UIready(false);
        host.activity.toJS("dev_found", "0", 0);
        int calls = Host.Page.calls.size();
        String held = Config.ws.getDalayedMessage();
        assertEquals("{\"act\":\"dev_found\", \"data\":\"0\", \"from\":\"0\"}", held);
        assertEquals("", Config.ws.getDalayedMessage());
        assertEquals(calls, Host.Page.calls.size());

        Config.ws.UIready(true);
        host.activity.toJS("alert", "it's hot", 1);
        Host.idle();
        host.assertJava2js("alert", "it's hot");
        assertEquals("1", Host.java2js(host.lastCall()).getString("from"));
        host.activity.toJS("alert", "say \"hi\" \\ 50% \n done", 0);
        Host.idle();
        host.assertJava2js("alert", "say \"hi\" \\ 50% \n done");
        Config.ws.UIready(false);
    }

    static String todaysLog() {
        return Config.appDataPath + "log_" + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()) + ".txt";
    }
}
