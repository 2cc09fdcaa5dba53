package abix.it11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.pm.PackageManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Jobs 5 to 8: finding, connecting, limits, alarms and the timer, through the page's WS bridge. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Host.Page.class, Host.Sound.class})
public class ThermometerTest {
    static final String MAC = Host.MAC;

    @Test
    public void scanFindsTheThermometerAndTellsTheService() {
        Host host = new Host(true);
        host.advertise();
        Config.ws.btStartScan();
        assertTrue(Host.Page.calls.contains("javascript:stat('found', '" + MAC + "', 'IT-11');"));
        host.deliver();
        assertEquals(1, shadowOf(host.thermometer).getBluetoothGatts().size());
    }

    @Test
    public void stopScanStopsTheRunningScan() {
        Host host = new Host(true);
        Config.ws.btStartScan();
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner = Host.scanner();
        assertEquals(1, scanner.getActiveScans().size());
        Config.ws.btStopScan();
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void missingPermissionsAreAskedForAndTheScanResumesOnceGranted() {
        Host host = new Host(false);
        Config.ws.btStartScan();
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked =
                shadowOf(host.activity).getLastRequestedPermission();
        assertNotNull(asked);
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner = Host.scanner();
        assertTrue(scanner.getActiveScans().isEmpty());

        shadowOf(host.app).grantPermissions(Host.BT_PERMISSIONS);
        int[] granted = new int[asked.requestedPermissions.length];
        host.activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        assertEquals(1, scanner.getActiveScans().size());
        assertEquals(PackageManager.PERMISSION_GRANTED, granted[0]);
    }

    @Test
    public void connectionStepsAndDataReachThePage() {
        Host host = new Host(true);
        BluetoothLeService service = host.connect();
        assertTrue(Host.Page.calls.containsAll(java.util.Arrays.asList(
                "javascript:stat('connected', '" + MAC + "', '');",
                "javascript:stat('serv', '" + MAC + "', '');",
                "javascript:stat('connected_2', '" + MAC + "', '');")));
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertNotNull(n);

        Config.ws.getStat();
        host.deliver();
        assertEquals("javascript:stat('curr_stat', '" + MAC + "', '1');", host.lastCall());

        host.temperatures(1000, 1000, 1000, 1000, 1000, 1000); // before the page sets any limits
        assertEquals("javascript:stat('data', '" + MAC + "', '85 0 3 232 3 232 3 232 3 232 3 232 3 232 ');",
                host.lastCall());
        host.limits(0, 0, 300);
        host.temperatures(1000, 1000, 1000, 1000, 1000, 1000);
        assertEquals("javascript:stat('data', '" + MAC + "', '85 0 3 232 3 232 3 232 3 232 3 232 3 232 ');",
                host.lastCall());

        // a link error is reported with its status and the service connects again
        shadowOf(host.gatt).getGattCallback().onConnectionStateChange(host.gatt, 133, android.bluetooth.BluetoothProfile.STATE_DISCONNECTED);
        Host.idle();
        assertEquals("javascript:stat('error', '" + MAC + "', '133');", host.lastCall());
        assertEquals(2, shadowOf(host.thermometer).getBluetoothGatts().size());

        Config.ws.btDisconnect(MAC);
        host.deliver();
        Config.ws.btConnect(MAC);
        host.deliver();
        assertEquals(3, shadowOf(host.thermometer).getBluetoothGatts().size());
        android.bluetooth.BluetoothGatt again = shadowOf(host.thermometer).getBluetoothGatts().get(2);
        shadowOf(again).notifyConnection(MAC);
        shadowOf(again).notifyDisconnection(MAC);
        Host.idle();
        assertEquals("javascript:stat('disconnected', '" + MAC + "', '');", host.lastCall());
    }

    @Test
    public void limitsAlarmsAndAlarmStopGoToTheThermometer() throws Exception {
        Host host = new Host(true);
        host.connect();
        host.limits(0, 50, 80);
        // 85+2+6+80+50+1 = 224, sent as the byte -32
        assertArrayEquals(new byte[] {85, 2, 6, 0, 80, 0, 50, 1, -32}, host.written());
        Config.ws.setParamsRow(MAC, 2, 2, 50, 80, 1); // lower limit only: max goes as 999
        host.deliver();
        assertArrayEquals(new byte[] {85, 2, 3, 3, (byte) 231, 0, 50, 1, 119}, host.written());
        Config.ws.setParamsRow(MAC, 2, 1, 50, 80, 1); // upper limit only: min goes as max
        host.deliver();
        assertArrayEquals(new byte[] {85, 2, 3, 0, 80, 0, 80, 1, -5}, host.written());

        host.temperatures(900, 600, 600, 600, 600, 600);
        assertEquals("javascript:setAlarmTemp('" + MAC + "', '1 ');", host.lastCall());
        Host.Sound sound = (Host.Sound) org.robolectric.shadow.api.Shadow.extract(host.service.get().sound);
        waitFor(() -> sound.wasResourcePlayed(R.raw.alarm2));

        Config.ws.stopAlarm(MAC, 3);
        host.deliver();
        assertArrayEquals(new byte[] {85, 7, 3, 95}, host.written());
        Config.ws.stopAlarm(MAC);
        host.deliver();
        assertArrayEquals(new byte[] {85, 7, 7, 99}, host.written());
    }

    @Test
    public void channelSwitchChangesTheChannelsAct() {
        Host host = new Host(true);
        BluetoothLeService service = host.connect();
        Config.ws.setChannelAct(MAC, 4, 0); // before its limits: nothing to change yet
        host.deliver();
        host.limits(0, 50, 80);
        Config.ws.setChannelAct(MAC, 4, 0);
        host.deliver();
        assertEquals(0, service.ch[4].act);
        assertEquals(1, service.ch[3].act);
    }

    @Test
    public void timerCountsMinutesAndRingsAtZero() throws Exception {
        Host host = new Host(true);
        BluetoothLeService service = host.connect();
        Config.ws.setTimer(MAC, 125);
        Config.ws.getTimer(MAC);
        host.deliver();
        assertEquals("javascript:setTimer2('" + MAC + "', '120');", host.lastCall());

        Config.ws.startTimer(MAC, 120);
        host.deliver();
        service.myTimer.cancel(); // the test's clock stands in for the timer thread's minutes
        java.lang.reflect.Method minute = BluetoothLeService.class.getDeclaredMethod("timerTick");
        minute.setAccessible(true);
        minute.invoke(service);
        Host.idle();
        assertEquals("javascript:setTimer2('" + MAC + "', '60');", host.lastCall());
        minute.invoke(service);
        Host.idle();
        assertEquals("javascript:setAlarmTimer('" + MAC + "');", host.lastCall());
        Host.Sound sound = (Host.Sound) org.robolectric.shadow.api.Shadow.extract(service.sound);
        waitFor(() -> sound.wasResourcePlayed(R.raw.h2));
        Config.ws.stopTimer(MAC);
        Config.ws.stopAlarm(MAC);
        host.deliver();
        assertFalse(service.timer_on);
    }

    /** The phone broadcasts its call state; the service starts that follow are run. */
    static void phone(Host host, String state) {
        android.content.Intent change = new android.content.Intent("android.intent.action.PHONE_STATE");
        change.putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state);
        host.app.sendBroadcast(change);
        Host.idle();
        host.deliver();
    }

    /** Alarm sounds play on the service's own timer thread. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void alarmModesRaiseEachChannelOnceWhenItLeavesItsRange() {
        Host host = new Host(true);
        BluetoothLeService service = host.connect();
        host.limits(0, 50, 80);
        Config.ws.setParamsRow(MAC, 1, 1, 50, 80, 1);
        Config.ws.setParamsRow(MAC, 2, 2, 50, 80, 1);
        Config.ws.setParamsRow(MAC, 3, 0, 0, 999, 1);
        Config.ws.setAlarm(MAC, 0); // no sound, so the frames alone are seen
        host.deliver();
        // ch1 mode 0 below min, ch2 mode 1 below min (no alarm), ch3 mode 2 below min,
        // ch4 inside its range but over 300, ch5 not connected (6553.5), ch6 in range
        host.temperatures(400, 400, 400, 3010, 65535, 600);
        assertEquals("javascript:setAlarmTemp('" + MAC + "', '1 3 4 ');", host.lastCall());
        int calls = Host.Page.calls.size();
        host.temperatures(400, 900, 400, 3010, 65535, 600);
        assertEquals("javascript:setAlarmTemp('" + MAC + "', '2 ');", host.lastCall());
        assertEquals(calls + 2, Host.Page.calls.size()); // the data, then only channel 2
        host.temperatures(600, 600, 600, 600, 65535, 600);
        host.temperatures(900, 600, 600, 600, 65535, 600);
        assertEquals("javascript:setAlarmTemp('" + MAC + "', '1 ');", host.lastCall());
        assertNull(service.sound);
    }

    @Test
    public void recordingWritesHeaderProgramAndFramesAndIsRenamedAtStop() throws Exception {
        Host host = new Host(true);
        Config.ws.getChartSaveStat(MAC); // no thermometer chosen yet
        host.deliver();
        assertEquals("javascript:stat('save_stat', '', '0');", host.lastCall());
        BluetoothLeService service = host.connect();
        host.limits(0, 0, 300);
        Config.ws.startChartSave(MAC, "brisket");
        Config.ws.getChartSaveStat(MAC);
        host.deliver();
        assertEquals("javascript:stat('save_stat', '" + MAC + "', '1');", host.lastCall());
        String start = String.valueOf(service.save_start_time);
        host.temperatures(1000, 1005, 0, 0, 0, 0);

        Config.ws.stopChartSave(MAC);
        Config.ws.getChartSaveStat(MAC);
        host.deliver();
        assertEquals("javascript:stat('save_stat', '" + MAC + "', '0');", host.lastCall());
        java.io.File file = new java.io.File(Config.appDataPath + "arch/" + start + "-" + service.save_stop_time);
        assertFalse(new java.io.File(Config.appDataPath + "arch/" + start).exists());
        String[] lines = new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8").split("\n");
        assertEquals(start + "\t" + service.save_stop_time + "\t", lines[0]);
        assertEquals("brisket", lines[1]);
        assertTrue(lines[2].endsWith("\t100.0\t100.5\t0.0\t0.0\t0.0\t0.0\t"));
        assertEquals(3, lines.length);

        // the link drops during a recording: it is closed, and the next one starts anew
        Config.ws.startChartSave(MAC, "ribs");
        host.deliver();
        shadowOf(host.gatt).notifyDisconnection(MAC);
        Host.idle();
        Config.ws.getChartSaveStat(MAC);
        host.deliver();
        assertEquals("javascript:stat('save_stat', '" + MAC + "', '0');", host.lastCall());
        Config.ws.startChartSave(MAC, "ribs");
        host.deliver();
        assertEquals(1, service.save_stat);
        assertTrue(new java.io.File(Config.appDataPath + "arch/" + service.save_start_time).exists());
    }

    @Test
    public void aCallMutesThePlayingAlarmAndTheEndOfItRestoresIt() throws Exception {
        Host host = new Host(true);
        BluetoothLeService service = host.connect();
        host.limits(0, 50, 80);
        host.temperatures(900, 600, 600, 600, 600, 600);
        Host.Sound sound = (Host.Sound) org.robolectric.shadow.api.Shadow.extract(service.sound);
        waitFor(() -> sound.wasResourcePlayed(R.raw.alarm2));

        phone(host, android.telephony.TelephonyManager.EXTRA_STATE_RINGING);
        assertEquals(0f, Host.Sound.volume, 0f);
        phone(host, android.telephony.TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0.7f, Host.Sound.volume, 0f);
        Config.ws.stopAlarm(MAC);
        host.deliver();
    }
}
