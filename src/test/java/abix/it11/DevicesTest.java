package abix.it11;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Parcelable;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/** Jobs 11, 12 and 13: classic Bluetooth, the USB device and the avatar photo. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {Host.Page.class, DevicesTest.Usb.class})
public class DevicesTest {

    /** The USB device: each read answers the last command with its header and 8 data bytes. */
    @Implements(UsbDeviceConnection.class)
    public static class Usb extends ShadowUsbDeviceConnection {
        static final List<byte[]> sent = new ArrayList<>();

        @Implementation
        protected int controlTransfer(int type, int request, int value, int index, byte[] buffer, int length, int timeout) {
            if ((type & UsbConstants.USB_DIR_IN) == 0) {
                sent.add(Arrays.copyOf(buffer, length));
                return length;
            }
            byte[] asked = sent.get(sent.size() - 1);
            System.arraycopy(asked, 0, buffer, 0, 4);
            for (int i = 4; i < 12; i++) buffer[i] = (byte) ((asked[2] & 0xFF) * 8 + i - 4);
            return length;
        }
    }

    @Test
    public void classicBluetoothListsPairedDevicesAndReadsTheGrill() throws Exception {
        Host host = new Host(true);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice phone = adapter.getRemoteDevice("00:00:00:00:00:0C");
        BluetoothDevice grill = adapter.getRemoteDevice("00:00:00:00:00:0B");
        shadowOf(phone).setName("Phone");
        shadowOf(grill).setName("Grill BT5.0");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(phone, grill)));

        String json = Config.ws.BT_listPaired();
        assertTrue(json, json.startsWith("[{\"idx\":\"0\",\"name\":\"Phone\",\"mac\":\"00:00:00:00:00:0C\""));
        assertTrue(json, json.contains("{\"idx\":\"1\",\"name\":\"Grill BT5.0\",\"mac\":\"00:00:00:00:00:0B\""));
        assertTrue(json.endsWith("\"uuids\":[]}]"));

        assertEquals(1, Config.ws.BT_findGrill());
        Thread thread = (Thread) field(host.activity, webActivity.class, "connectThread");
        assertNotEquals(Thread.State.NEW, thread.getState()); // connects on its own thread
        thread.join(2000);
        BluetoothSocket socket = (BluetoothSocket) field(thread, thread.getClass(), "mmSocket");
        assertTrue(socket.isConnected());
        shadowOf(socket).getInputStreamFeeder().write("T1=62".getBytes());
        for (int i = 0; i < 100 && !Host.Page.calls.contains("javascript:log1('T1=62');"); i++) {
            Thread.sleep(20);
            Host.idle();
        }
        assertEquals("javascript:log1('T1=62');", host.lastCall());

        shadowOf(adapter).setEnabled(true);
        assertTrue(Config.ws.BT_state());
        Config.ws.BT_on();
        assertEquals("BT Already on", ShadowToast.getTextOfLatestToast());
        shadowOf(adapter).setEnabled(false);
        assertFalse(Config.ws.BT_state());
        Config.ws.BT_on();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host.activity).getNextStartedActivity().getAction());
        Config.ws.BT_off();
        assertEquals("BT Turned off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void usbDeviceIsFoundReadAndWritten() throws Exception {
        Host host = new Host(true);
        Config.ws.UIready(true);
        assertEquals(0, Config.ws.checkUSB());
        Host.idle();
        host.assertJava2js("dev_found", "0");

        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1);
        UsbInterface intf = new UsbInterface(0, 0, "hid", UsbConstants.USB_CLASS_HID, 0, 0);
        intf.setEndpoints(new Parcelable[] {in, out});
        UsbConfiguration conf = new UsbConfiguration(1, "main", 0, 50);
        conf.setInterfaces(new Parcelable[] {intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "maker", "IT-11", "1.0",
                new UsbConfiguration[] {conf}, "1", false, false, false, false, false)
                .build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);

        assertEquals(4, Config.ws.checkUSB()); // the device type is byte 8 of its first block
        Host.idle();
        host.assertJava2js("dev_found", "4");
        StringBuilder config = new StringBuilder();
        for (int i = 0; i < 200; i++) config.append(i).append(' ');
        assertEquals(config.toString(), Config.ws.readFromDevice());
        String log = Config.ws.readDeviceLog();
        assertTrue(log.startsWith("8 9 10 11 12 13 14 15 16 "));
        assertEquals(8192, log.split(" ").length);

        Usb.sent.clear();
        byte[] data = new byte[152];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        assertTrue(Config.ws.writeToDevice(data));
        assertEquals(18, Usb.sent.size()); // blocks 1 to 18
        assertArrayEquals(new byte[] {0x10, (byte) 0xEF, 1, 0, 8, 9, 10, 11, 12, 13, 14, 15}, Usb.sent.get(0));
        assertArrayEquals(new byte[] {0x10, (byte) 0xEF, 18, 0, (byte) 144, (byte) 145, (byte) 146, (byte) 147,
                (byte) 148, (byte) 149, (byte) 150, (byte) 151}, Usb.sent.get(17));

        shadowOf((UsbManager) host.app.getSystemService(Context.USB_SERVICE)).removeUsbDevice(device);
        assertEquals(0, Config.ws.checkUSB()); // detached: not found, not the last read

        Intent attached = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        Robolectric.buildActivity(webActivity.class, attached).setup();
        Host.idle();
        host.assertJava2js("attached", "");
        Config.ws.UIready(false);
    }

    @Test
    public void avatarIsSavedBigAndSmallUnlessThePickerIsCancelled() throws Exception {
        Host host = new Host(true);
        Config.ws.UIready(true);
        Config.ws.selectAva("chef");
        ShadowActivity.IntentForResult pick = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(200, pick.requestCode);

        int calls = Host.Page.calls.size();
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        assertEquals(calls, Host.Page.calls.size());
        assertFalse(new File(Config.appDataPath + "chefSmall.jpg").exists());

        Uri photo = Uri.parse("content://media/external/images/media/7");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
        Host.idle();
        String small = Config.appDataPath + "chefSmall.jpg";
        String big = Config.appDataPath + "chefBig.jpg";
        host.assertJava2js("set_ava", small + " " + big);
        assertTrue(new File(big).length() > 0);
        assertTrue(new File(small).length() > 0);

        // a photo whose scaled side lands a hair under the 320x470 screen is cropped as well
        assertEquals("320x470", Config.screen);
        Uri narrow = Uri.parse("content://media/external/images/media/8");
        png.reset();
        Bitmap.createBitmap(300, 360, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(host.app.getContentResolver()).registerInputStream(narrow, new ByteArrayInputStream(png.toByteArray()));
        new File(big).delete();
        int before = Host.Page.calls.size();
        shadowOf(host.activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(narrow));
        Host.idle();
        assertEquals(before + 1, Host.Page.calls.size());
        host.assertJava2js("set_ava", small + " " + big);
        assertTrue(new File(big).length() > 0);
        Config.ws.UIready(false);
    }

    static Object field(Object owner, Class<?> type, String name) throws ReflectiveOperationException {
        java.lang.reflect.Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
