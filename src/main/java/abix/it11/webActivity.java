/*
 * Hosts a WebView that runs the app's page from the assets and bridges it to Bluetooth, USB and
 * system features. The page reaches Java through the storage, audio and WS interface objects added
 * in onCreate, and Java reaches the page by loading javascript: URLs, mostly through toJS, which
 * escapes a JSON message with addSlashes. Bluetooth LE work is split: this activity checks
 * permissions and scans for one service UUID, then hands the found address to BluetoothLeService
 * by intent, and that service's broadcasts come back through the receiver registered in setRec. A
 * USB device is opened by checkDevices through setDevice, after which the read, write and log
 * methods exchange fixed-size control-transfer blocks over the shared connection. A classic RFCOMM
 * path runs on ConnectThread and ConnectedThread, which post received text to mHandler on the main
 * thread.
 */
package abix.it11;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Keeps its own state in instance fields shared by the lifecycle callbacks, the scan and broadcast
 * callbacks and the worker threads, while the WebView, the JavaScript interface objects and the
 * paths and flags live in static fields of Config, so a later instance of this activity reuses
 * them.
 */
public class webActivity extends Activity {

    Config cfg;

    String avaName;

    String startPage = "";
    /**
     * Holds the last message toJS built while Config.UIready was false; each new one overwrites
     * it, so only the latest is kept.
     */
    String delayed_msg = "";

    private static final String TAG = "WebView";

    /**
     * Request codes passed to hasPermissions; onRequestPermissionsResult uses them to tell whether
     * to go on with BLE_init or BT_browse once the user answers.
     */
    private static final int BLUETOOTH_INIT_REQUEST = 919000;
    private static final int BLUETOOTH_SCAN_REQUEST = 919001;

    //===== bluetooth
    BluetoothAdapter bluetooth;
    Set<BluetoothDevice> pairedDevices;
    BluetoothDevice btdevice;

    /**
     * Set by BT_checkGrill each time a device with the matching name is seen; a new thread
     * replaces the reference without stopping an earlier one.
     */
    ConnectThread connectThread = null;
    /**
     * Assigned this in onCreate before the kill check; the scan callback, scanBLE and onDestroy
     * use it to start BluetoothLeService.
     */
    Context context;

    /**
     * Only advertisers carrying this service UUID pass the scan filter built in scanBLE.
     */
    public static final UUID UUID_SERVICE = UUID.fromString("0000FFB0-0000-1000-8000-00805f9b34fb");

    UsbManager manager;
    BluetoothAdapter adapter;
    BluetoothLeScanner scanner;

    Runnable discoverServicesRunnable;

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BluetoothLeScanner mBluetoothScaner;

    private UsbDevice mDevice;
    private UsbEndpoint mEndpointIntr;
    private UsbDeviceConnection mConnection;
    // The platform's own hostname check, taken before onCreate installs the default verifier.
    private static final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /**
     * Bits of the bmRequestType byte; USB_RECIP_DEVICE is or-ed into the control transfers in read
     * and write, and USB_TYPE_VENDOR works out to 0x40.
     */
    private static final int USB_RECIP_DEVICE = 0x01;
    private static final int USB_TYPE_VENDOR = 0x02 << 5;
    private static final int USB_ENDPOINT_OUT = 0x00;
    private static final int USB_ENDPOINT_IN = 0x00;

    /**
     * CUSTOM_RQ_GET_STATUS is the bRequest value that read sends.
     */
    private static final int CUSTOM_RQ_SET_STATUS = 9;
    private static final int CUSTOM_RQ_GET_STATUS = 1;

    /**
     * Filled by setDevice from the device's single interface: epIN and epOUT are its interrupt
     * endpoints by direction, and intf is the interface claimed when the connection opens.
     */
    UsbEndpoint epIN = null;
    UsbEndpoint epOUT = null;
    UsbInterface intf = null;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Timeout in milliseconds for the bulk transfers; the control transfers in read and write pass
     * 0 instead.
     */
    private int TIMEOUT = 1000;

    public void remove() {

    }

    public void sendCmd(int addr, byte[] mydata) {

    }

    /**
     * Bluetooth LE Scan Callbacks
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        // Called for each advertisement that passes the UUID filter; the scan is stopped inside,
        // so the device handed to the service is normally the first match.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            mBluetoothDevice = result.getDevice();

            Config.log("Found: " + mBluetoothDevice.getName() + " - " + mBluetoothDevice.getAddress());
            // String.valueOf turns a null name into the text null, and addSlashes keeps address
            // and name from breaking out of the quoted JavaScript arguments.
            Config.wv.loadUrl("javascript:stat('found', '" + addSlashes(String.valueOf(mBluetoothDevice.getAddress())) + "', '" + addSlashes(String.valueOf(mBluetoothDevice.getName())) + "');");

            mBluetoothScaner.stopScan(scanCallback);

            // The service receives act=device and the address; from Android O on a service started
            // this way must be started as a foreground service, hence the version branch.
            Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
            gattServiceIntent.putExtra("act", "device");
            gattServiceIntent.putExtra("device", mBluetoothDevice.getAddress());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(gattServiceIntent);
            } else {
                context.startService(gattServiceIntent);
            }
            Config.log("Sent to UI");

        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }

        @Override
        public void onScanFailed(int errorCode) {

        }
    };

    // Create a BroadcastReceiver for ACTION_FOUND.
    private final BroadcastReceiver mDiscoveryReceiver = new BroadcastReceiver() {
        // Handles classic discovery broadcasts; only ACTION_FOUND acts, and the discovery started
        // and finished branches do nothing.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Config.log("Browse ACTION: " + action);

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                Config.log("Browse found");

                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Config.log("Browse device: " + device.getName() + " - " + device.getAddress());
                // Devices without a name are dropped before BT_checkGrill, which compares the name
                // and would otherwise be handed null.
                if (device.getName() == null) return;

                BT_checkGrill(device);
            } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            }
        }
    };

    /**
     * The what code for messages that ConnectedThread posts to mHandler; arg1 carries the byte
     * count and obj the received text.
     */
    public static final int GRILL_DATA = 91919;

    /**
     * Receives the broadcasts of the BluetoothLeService registered in setRec().
     */
    private final GattUpdateReceiver mGattUpdateReceiver = new GattUpdateReceiver();

    /**
     * First 12-byte block read by the latest checkDevices; byte 8 of it is what goes to the page
     * as dev_found. It is reset to null at the start of each check.
     */
    byte raw_data[] = null;

    UsbDevice device = null;

    /**
     * Reports attached to the page when the USB permission broadcast arrives.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Config.log("USB Broadcast rec.");

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                toJS("attached", "", 0);
            }
        }
    };

    // Handler for messages from the WS interface and the RFCOMM thread
    private final Handler mHandler = new Handler() {
        // The Handler was built with no Looper argument during activity construction, so it runs
        // on the main thread and the WebView calls below happen on the thread that owns the view.
        // Messages come from the WSInterface linked in onCreate and from ConnectedThread.
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case WSInterface.CONNECTED:

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    Config.wv.loadUrl("javascript:_ws._onConnect();");

                    break;
                case WSInterface.MESSAGE:

                    // For MESSAGE and ERROR the text is in obj; String.valueOf turns a null obj
                    // into the text null before escaping.
                    String rcv = (String) msg.obj;

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    Config.wv.loadUrl("javascript:_ws._onMessage('" + addSlashes(String.valueOf(rcv)) + "');");

                    break;
                case WSInterface.ERROR:

                    String data = (String) msg.obj;

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    Config.wv.loadUrl("javascript:_ws._onError('" + addSlashes(String.valueOf(data)) + "');");

                    break;
                case WSInterface.DISCONNECTED:

                    String data_disc = (String) msg.obj;

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    // arg1 is written unquoted as the first argument, so the page receives it as a
                    // number, followed by the reason text as a quoted string.
                    Config.wv.loadUrl("javascript:_ws._onDisconnect(" + msg.arg1 + ",'" + addSlashes(String.valueOf(data_disc)) + "');");

                    break;
                case WSInterface.MESSAGE2: // message as char array

                    // MESSAGE2 carries a char array instead of a String; String.valueOf copies its
                    // chars into a new string.
                    char[] buffer = (char[]) msg.obj;
                    String str = String.valueOf(buffer);

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    Config.wv.loadUrl("javascript:_ws._onMessage('" + addSlashes(str) + "');");

                    break;
                case GRILL_DATA:

                    Log.i(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
                    rcv = (String) msg.obj;
                    // The received text is logged as hex bytes, while the page gets the raw text
                    // escaped for the log1 call.
                    String mstr = printHEX(rcv.getBytes(), 0, rcv.length());
                    Config.log("MESSAGE_STATE_CHANGE: " + msg.arg1 + "\nMessage: " + mstr);
                    Config.wv.loadUrl("javascript:log1('" + addSlashes(rcv) + "');");

                    break;
            }
        }
    };

    /**
     * Reads the asset as text and passes it with Config.AESPass to Config.decryptAesCBC;
     * HelloWebViewClient serves the result as HTML for .cd1, .cd2 and .cd3 requests.
     */
    public String getMainCode(String fname) {

        String ans = BrowsePicture.readAsset(this, fname);

        return Config.decryptAesCBC(Config.AESPass, ans);
    }

    /**
     * Serves main.cod requests: the asset text is Base64-decoded, passed with Config.AESPass to
     * Config.decode, and the resulting bytes are read as UTF-8.
     */
    public String loadCode(String fname) {
        Config.log("loadCode " + fname);
        byte raw_data[] = BrowsePicture.readAsset(this, fname).getBytes();

        byte htm_data[] = Base64.decode(raw_data, Base64.DEFAULT);

        byte res_bytes[] = Config.decode(Config.AESPass, htm_data);

        // Returned in place of the content when the UTF-8 conversion throws;
        // UnsupportedEncodingException is an IOException, which is why this catch applies.
        String main_code = "can't load data";

        try {
            main_code = new String(res_bytes, "UTF-8");
        } catch (IOException e) {
            Config.log("can't create string: " + e);
        }

        return main_code;
    }

    // Call back from phones' back button
    @Override
    public void onBackPressed() {
        // super is not called, so the back button never finishes the activity; the page's
        // backPressed function decides what happens.
        Config.log("AMIN: Back");
        Config.wv.loadUrl("javascript:backPressed()");

    }

    /**
     * Pauses audio and moves the whole task to the back instead of finishing, so the activity and
     * its WebView stay alive.
     */
    public void leaveToBackground() {
        Config.log("Back Pressed 2 ");
        // Config.au is static; if it has not been created the call throws, and the empty catch
        // turns that into a no-op.
        try {
            Config.au.pause();
        } catch (Exception e) {
        }
        moveTaskToBack(true);

    }

    // On leave app
    public void onPause() {
        super.onPause();
        MyApplication.paused();
        Config.log("ON Pause");


        // The paused state is kept both in Config.paused and as a stored item, so code reading
        // either sees the same value; onResume sets both back to 0.
        Config.setItem("paused", "1");
        Config.paused = 1;

    }

    // return to app
    public void onResume() {
        super.onResume();
        MyApplication.resumed();
        Config.paused = 0;

        Config.setItem("paused", "0");

        // Registers the GATT receiver each time the activity resumes; it is unregistered only in
        // onDestroy.
        setRec();

        try {
            Config.au.setMute(false);
        } catch (Exception e) {
        }

        Config.log("onResume");

        // getIntent is the intent the activity was started with, and onNewIntent here does not
        // replace it, so a USB attach or detach action found here is the one from launch and is
        // seen again on each resume.
        Intent intent = getIntent();
        String action = intent.getAction();

        Config.log("aach...  action: " + action);

        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            Config.log("Device attached");
            toJS("attached", "", 0);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            // A detach is reported only for the device setDevice last opened; a null device in the
            // intent fails the equals check.
            if (mDevice != null && mDevice.equals(device)) {
                Config.log("Device detached");
                mDevice = null;
                toJS("dev_found", "0", 0);
            }
        }
    }

    public void onRestart() {
        super.onRestart();
        Config.log("On Restart. ");

    }// onRestart

    public void onStart() {
        super.onStart();
        Config.log("On Start. ");
    }

    public void onStop() {
        super.onStop();
        Config.log("On Stop. ");
    }

    /**
     * Tells BluetoothLeService to exit through the same start-service route used elsewhere, a
     * foreground start from O on, before the GATT receiver is removed.
     */
    public void onDestroy() {
        Config.log("On Destroy. ");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            Intent intent = new Intent(context, BluetoothLeService.class);
            intent.putExtra("act", "exit");
            context.startForegroundService(intent);
        } else {

            Intent intent = new Intent(context, BluetoothLeService.class);
            intent.putExtra("act", "exit");
            context.startService(intent);
        }
        if (mGattUpdateReceiver != null) {
            unregisterReceiver(mGattUpdateReceiver);
        }

        super.onDestroy();
    }


    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Hands cfg to the next instance created after a configuration change, through the platform's
     * retain mechanism.
     */
    public Object onRetainNonConfigurationInstance() {

        return cfg;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // New intents delivered to the running activity are checked only for a USB device extra;
        // any such device is reported as attached without being opened here.
        Config.log("onnewintent: " + intent);

        UsbDevice extra = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

        if (extra != null) {
            Config.log("devicE: " + extra.getDeviceName());
            toJS("attached", "", 0);
        } else {
            Config.log("no device in intent");
        }

    }

    //****************************************************************
    // Go fullscreen or not
    void setFullscreen(boolean value) {
        // Sets or clears only the fullscreen bit, leaving other window flags as they are; the
        // attributes take effect when written back with setAttributes.
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        if (value) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setAttributes(attrs);
    }

    public void BT_on() {
        if (!bluetooth.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // Asks the user to turn Bluetooth on with request code 0, which onActivityResult does
            // not act on; the toast appears as soon as the request is sent.
            startActivityForResult(enableBtIntent, 0);
            Toast.makeText(getApplicationContext(), "BT Turned on", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(getApplicationContext(), "BT Already on", Toast.LENGTH_LONG).show();
        }
    }

    public void BT_off() {
        Toast.makeText(getApplicationContext(), "BT Turned off", Toast.LENGTH_LONG).show();
    }

    public void BT_visible() {
        Intent getVisible = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
        startActivityForResult(getVisible, 0);
    }

    public void BT_browse() {
        Config.log("Browse starting");
        // When permissions are missing this returns right after the request is made; on a grant
        // onRequestPermissionsResult calls BT_browse again, which rechecks and then scans.
        if (!hasPermissions(BLUETOOTH_SCAN_REQUEST)) return;

        scanBLE();


        Config.log("Browse started");
    }

    /**
     * Stops the scan started by scanBLE; before any scan mBluetoothScaner is null and only the log
     * line runs.
     */
    public void BT_stop() {
        if (mBluetoothScaner != null) {
            mBluetoothScaner.stopScan(scanCallback);
        }
        Config.log("Browse stopped");
    }


    /**
     * Returns true when the scan was started and false when no LE scanner could be obtained.
     */
    boolean scanBLE() {

        Config.log("BLE_Serv: SCAN");

        // Each scan first sends BluetoothLeService act=disconnect with an empty mac, using the
        // same version branch as the other service starts.
        Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);

        gattServiceIntent.putExtra("act", "disconnect");
        gattServiceIntent.putExtra("mac", "");


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(gattServiceIntent);
        } else {
            context.startService(gattServiceIntent);
        }

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        Config.log("BLE_Serv: scan adapter created");

        // getBluetoothLeScanner gives null while Bluetooth is off; that case is reported by
        // returning false.
        mBluetoothScaner = mBluetoothAdapter.getBluetoothLeScanner();
        Config.log("BLE_Serv: scan scanner created");


        boolean success = true;
        if (mBluetoothScaner != null) {

            Config.log("BLE_Serv: scan 1");
            // A single filter on UUID_SERVICE, so onScanResult sees only advertisers of that
            // service.
            List<ScanFilter> scanFilters = new ArrayList<>();
            scanFilters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID_SERVICE)).build());
            Config.log("BLE_Serv: scan 2");

            // Report delay 0 makes each match arrive through onScanResult at once rather than in
            // batches, and aggressive matching with one advertisement reports a device after a
            // single sighting.
            ScanSettings scanSettings = new ScanSettings.Builder()

                    .setScanMode(ScanSettings.SCAN_MODE_LOW_POWER)
                    .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_ONE_ADVERTISEMENT)
                    .setReportDelay(0L)
                    .build();

            Config.log("BLE_Serv: scan 3");
            mBluetoothScaner.startScan(scanFilters, scanSettings, scanCallback);
            Config.log("scan started");
        } else {
            success = false;
            Config.log("could not get scanner object");
        }

        return success;
    }

    /**
     * Builds JSON text by hand, one object per bonded device with idx, name, mac, type and uuids;
     * every value except the uuid list is written as a quoted string, so idx 0 appears as "0".
     * With no bonded devices the result is [].
     */
    public String BT_listPaired() {

        pairedDevices = bluetooth.getBondedDevices();
        String ans = "[";

        int pairsCnt = pairedDevices.size();

        Config.log("Pairs list: " + pairsCnt);

        try {
            int i = 0;
            for (BluetoothDevice bt : pairedDevices) {

                Config.log("- " + bt.getName());
                // A comma goes before every object after the first, and the uuid loop does the
                // same with j, so no trailing comma is written.
                if (i > 0) {
                    ans += "," ;
                }

                ans += "{\"idx\":\"" + i + "\",\"name\":\"" + bt.getName() + "\",\"mac\":\"" + bt.getAddress() + "\",\"type\":\"" + bt.getType() + "\",\"uuids\":[";

                ParcelUuid[] uuids = bt.getUuids();

                // getUuids returns null when no UUIDs are cached for the device; the object then
                // gets an empty uuids list.
                if (uuids != null) {

                    for (int j = 0; j < uuids.length; j++) {
                        ParcelUuid uuid = uuids[j];
                        Config.log("--- " + uuid.getUuid().toString());

                        if (j > 0) {
                            ans += ",";
                        }

                        ans += "\"" + uuid.getUuid().toString() + "\"";
                    }
                }

                ans += "]}";

                i++;

            }
            ans += "]";

        } catch (Exception e) {
            Config.log("EXC: " + e.toString());
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }

        // If an exception occurs mid-loop, the text built so far is returned as is and the error
        // is shown as a toast.
        return ans;
    }

    /**
     * Counts the bonded devices that BT_checkGrill accepts, starting a connect thread for each;
     * two bonded devices with the matching name give 2 and two threads.
     */
    public int BT_findGrill() {

        int ans = 0;

        pairedDevices = bluetooth.getBondedDevices();

        int pairsCnt = pairedDevices.size();

        Config.log("Pairs list: " + pairsCnt);

        // Any exception stops the loop, and the count reached so far is returned.
        try {
            for (BluetoothDevice bt : pairedDevices) {
                Config.log("- " + bt.getName());
                ans += BT_checkGrill(bt);
            }

        } catch (Exception e) {
            Config.log("EXC: " + e.toString());
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
        Config.log("found Grill: " + ans);

        return ans;
    }

    /**
     * Returns 1 and starts an RFCOMM connect thread only when the name matches exactly, case
     * included; any other name returns 0 with no side effect.
     */
    public int BT_checkGrill(BluetoothDevice device) {

        int ans = 0;


        if (device.getName().equals("Grill BT5.0")) {
            connectThread = new ConnectThread(device, context);
            t_run();
            ans = 1;
        }

        return ans;
    }


    /**
     * A Thread can be started only once, so this relies on BT_checkGrill having just stored a
     * fresh ConnectThread.
     */
    public void t_run() {
        connectThread.start();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Request code 0, used by ConnectThread's permission request, matches no case and is
        // ignored.
        Config.log("onRequestPermissionsResult = " + requestCode);

        switch (requestCode) {
            // Only grantResults[0] is read: on Android S and up that is ACCESS_FINE_LOCATION, the
            // first name hasPermissions requests, and from M to R it is ACCESS_COARSE_LOCATION.
            case BLUETOOTH_INIT_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {

                    Config.log("Permission granted");
                    // The startup request was granted, so the user is now asked to enable
                    // Bluetooth.
                    BLE_init();
                } else {
                    Config.log("Her vam a ne permishn");
                }
                return;
            }
            case BLUETOOTH_SCAN_REQUEST:
            {
                // If request is cancelled, the result arrays are empty.

                if ((grantResults.length > 0)
                        && (grantResults[0]
                        == PackageManager.PERMISSION_GRANTED)) {

                    Config.log("Permission granted");
                    // Re-enters BT_browse, which checks permissions again before scanning.
                    BT_browse();
                } else {
                    Config.log("Her vam a ne permishn");
                }
                return;
            }
        }
    }

    /**
     * Returns true when the runtime permissions the running Android version needs are held;
     * otherwise it requests them under requestCode and returns false, leaving the follow-up to
     * onRequestPermissionsResult. Below Android M nothing is checked and it returns true.
     */
    private boolean hasPermissions(int requestCode) {
        Config.log("check pormission");
        int p3 = 0;
        int p4 = 0;
        int p5 = 0;
        int p6 = 0;
        int p7 = 0;
        Config.log("SDK = " + Build.VERSION.SDK_INT + "  M =" + Build.VERSION_CODES.M);



        // From Android S the scan and connect permissions are checked alongside location; p5 is
        // logged but does not decide whether a request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

            Config.log("SDK >= S ");

            p3 = getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN);
            p4 = getApplicationContext().checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            p5 = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS);
            p6 = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            p7 = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            Config.log("PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
            Config.log("p3 = " + p3 + " : BLUETOOTH_SCAN");
            Config.log("p4 = " + p4 + " : BLUETOOTH_CONNECT");
            Config.log("p5 = " + p5 + " : ACCESS_LOCATION_EXTRA_COMMANDS");
            Config.log("p6 = " + p6 + " : ACCESS_FINE_LOCATION");
            Config.log("p7 = " + p7 + " : ACCESS_COARSE_LOCATION");

            if (p3 != PackageManager.PERMISSION_GRANTED
                    || p4 != PackageManager.PERMISSION_GRANTED
                    || p6 != PackageManager.PERMISSION_GRANTED
                    || p7 != PackageManager.PERMISSION_GRANTED
            ) {
                Config.log("NO permission, request it");
                // All five names are requested even if only some are missing; ACCESS_FINE_LOCATION
                // comes first, so its result is the one onRequestPermissionsResult reads.
                ApiHelper.requestPermissions(this, new String[]{
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }, requestCode);
                return false;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Android M to R: only the two location permissions are checked and requested, coarse
            // first, so its result is the one onRequestPermissionsResult reads.
            Config.log("SDK >= M ");

            p6 = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
            p7 = getApplicationContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION);

            Config.log("PackageManager.PERMISSION_GRANTED = " + PackageManager.PERMISSION_GRANTED);
            Config.log("p6 = " + p6 + " : ACCESS_FINE_LOCATION");
            Config.log("p7 = " + p7 + " : ACCESS_COARSE_LOCATION");

            if (
                    p6 != PackageManager.PERMISSION_GRANTED
                            || p7 != PackageManager.PERMISSION_GRANTED
            ) {
                Config.log("NO permission, request it");
                ApiHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, requestCode);

                return false;
            }
        }
        Config.log("pormission ok");
        return true;
    }

    /**
     * Collects the BluetoothLeService actions into one filter so mGattUpdateReceiver gets all of
     * them through a single registration.
     */
    private void setRec() {
        final IntentFilter intentFilter = new IntentFilter();

        intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED_2);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentFilter.addAction(BluetoothLeService.ACTION_BLE_FOUND);
        intentFilter.addAction(BluetoothLeService.ACTION_CURR_STAT);
        intentFilter.addAction(BluetoothLeService.ACTION_WRITE_ERROR);
        intentFilter.addAction(BluetoothLeService.ACTION_TEMP_ALARM);
        intentFilter.addAction(BluetoothLeService.ACTION_TIMER_ALARM);
        intentFilter.addAction(BluetoothLeService.ACTION_TIMER_TICK);
        intentFilter.addAction(BluetoothLeService.ACTION_SAVE_STAT);

        // From Android 14 on a receiver registered at run time must say whether it is exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
            registerReceiver(mGattUpdateReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mGattUpdateReceiver, intentFilter);
        }

    }


    /**
     * Only asks the user to enable Bluetooth, with request code 0; the answer is not acted on in
     * onActivityResult.
     */
    public void BLE_init() {

        Config.log("BLE_init 1 ");

        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableBtIntent, 0);

        Config.log("BLE_init 2 ");
    }

    /**
     * Opens the system details screen for this package, where the user can grant permissions
     * denied earlier.
     */
    public void openSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivity(intent);
    }

    public static final int REQUEST_GET_REPORT = 0x11;
    public static final int REQUEST_SET_REPORT = 0x09;

    public static final int REPORT_TYPE_INPUT = 0x0100;
    public static final int REPORT_TYPE_OUTPUT = 0x0200;
    public static final int REPORT_TYPE_FEATURE = 0x0300;

    /**
     * Walks every attached USB device, opening each through setDevice and reading its first block;
     * the page gets dev_found with byte 8 of the last block read, or 0 when none could be read,
     * and the same value is returned.
     */
    public byte checkDevices() {

        Config.log("CHECK USB....");

        manager = (UsbManager) getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = manager.getDeviceList();
        UsbDevice device1 = null;
        // raw_data is reset so a check that reads nothing cannot return a block from an earlier
        // call.
        raw_data = null;

        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        int dc = deviceList.size();

        Config.log("usb cnt:" + dc);
        Config.log("usb cnt:" + (deviceIterator.hasNext() ? "OK" : "NO"));

        while (deviceIterator.hasNext()) {
            device1 = deviceIterator.next();
            Config.log("call setdevice...");
            // setDevice replaces the shared connection each time, so with several devices the one
            // left open is the last that succeeded.
            boolean opened = setDevice(device1);

            if (opened) {
                raw_data = readFirstBlock();
            }
        }

        if (raw_data == null) {
            toJS("dev_found", "0", 0);
            return 0;
        }

        // raw_data is the fixed 12-byte array from readFirstBlock, so index 8 exists even when
        // fewer bytes were read.
        Config.log("readed device type :" + raw_data[8]);
        toJS("dev_found", "" + raw_data[8], 0);

        return raw_data[8];
    }


    // read 200 bytes of device configuration
    public String readFromDevice() {

        // Reads the 200-byte configuration as 25 request and reply pairs of 12 bytes: each request
        // names block i, and bytes 4 to 11 of the reply, 8 bytes, are appended, so 25 times 8
        // fills rdata exactly. Returns the bytes as decimal text, or null on an exception.
        Config.log("Read from device....");

        String ans = null;

        Config.log("Try to read...");

        byte[] rdata = new byte[200];

        byte[] sdata = new byte[12];


        try {
            int offs = 0;
            for (int i = 0; i < 25; i++) {

                for (int j = 0; j < 12; j++) {
                    sdata[j] = 0;
                }

                // Bytes 0 and 1 are a fixed header, byte 2 the block index and byte 3 zero; the
                // rest stay zero from the loop above.
                sdata[0] = (byte) 0x11;
                sdata[1] = (byte) 0xEE;
                sdata[2] = (byte) i;
                sdata[3] = (byte) 0x00;

                // The reply is read into sdata itself, which is why the request is zeroed and
                // rebuilt at the top of each pass.
                write(sdata, 12);
                read(sdata, 12);

                for (int j = 4; j < 12; j++) {
                    rdata[offs] = sdata[j];
                    offs++;
                }

            }

            ans = printDEC(rdata, 0, 200);
            Config.log("Readed congif DEC: \n" + ans);

        } catch (Exception e) {
            Config.log("Read ex: " + e);
        }

        return ans;
    }

    // read 12 bytes from device
    public byte[] readFirstBlock() {

        // Sends the request for block 0 and returns the 12-byte array holding the reply; it
        // returns null only when an exception is thrown, while a transfer that fails without one
        // returns the array with whatever it holds.
        Config.log("Read from device___....");

        byte[] rdata = new byte[12];

        int rl = 0;
        try {


                for (int j = 0; j < 12; j++) {
                    rdata[j] = 0;
                }

                rdata[0] = (byte) 0x11;
                rdata[1] = (byte) 0xEE;
                rdata[2] = (byte) 0x00;
                rdata[3] = (byte) 0x00;

                write(rdata, 12);
            rl = read(rdata, 12);

            // rl is the count from read; a negative count makes printHEX loop zero times and print
            // nothing.
            String mstr = printHEX(rdata, 0, rl);

            Config.log("Readed: " + rl + " : \n" + mstr);
        } catch (Exception e) {
            Config.log("Read ex: " + e);
            rdata = null;
        }

        return rdata;
    }

    /**
     * Writes blocks 1 to 18 of data, 8 bytes each, starting at data[8]; block 0 is not written.
     * data must hold at least 152 bytes (18 times 8 plus 8), or the index runs past its end and
     * the catch returns false.
     */
    public boolean writeToDevice(byte[] data) {

        Config.log("Write to device....");



        byte[] sdata = new byte[12];

        boolean success = true;

        String ans = printDEC(data, 0, data.length);

        Config.log("Write congif HEX: \n" + ans);

        try {

            for (int i = 1; i <= 18; i++) {

                for (int j = 0; j < 8; j++) {
                    // Block i takes data[i*8] to data[i*8+7]; for i = 3 that is data[24] to
                    // data[31], placed in sdata[4] to sdata[11].
                    sdata[j + 4] = data[i * 8 + j];
                }

                // Header for a write request: fixed bytes 0 and 1 and the block index in byte 2.
                sdata[0] = (byte) 0x10;
                sdata[1] = (byte) 0xEF;
                sdata[2] = (byte) i;
                sdata[3] = (byte) 0x00;


                write(sdata, 12);
                // The reply overwrites sdata, but all 12 bytes are rebuilt on the next pass, so
                // nothing from it carries over.
                read(sdata, 12);
            }
        } catch (Exception e) {
            // success turns false only when an exception is thrown.
            success = false;

            Config.log("Write ex: " + e);
        }

        return success;
    }

    /**
     * Reads the device log: one start request, then 1023 numbered block requests whose 13-byte
     * replies give bytes 4 to 11, filling 1023 times 8 = 8184 of the 8192 bytes, so the last 8
     * stay zero. Returns all 8192 as decimal text, or null on an exception.
     */
    public String readDeviceLog() {

        Config.log("Read device log....");

        String ans = null;


        byte[] rdata = new byte[8192];
        byte[] sdata = new byte[13];

        int offs = 0;
        try {


            for (int j = 0; j < 13; j++) {
                sdata[j] = 0;
            }
            // Start request: only the header differs from the block requests, and its reply is not
            // stored.
            sdata[0] = (byte) 0x0E;
            sdata[1] = (byte) 0xF1;
            sdata[2] = (byte) 0x00;
            sdata[3] = (byte) 0x00;


            // Requests are 12 bytes while replies are read as 13, so sdata is sized for the longer
            // one.
            write(sdata, 12);
            read(sdata, 13);

            for (int i = 1; i < 1024; i++) {

                for (int j = 0; j < 13; j++) {
                    sdata[j] = 0;
                }

                sdata[0] = (byte) 0x0F;
                sdata[1] = (byte) 0xF0;
                // The block number is split little-endian over bytes 2 and 3: for i = 300 byte 2
                // is 44 (0x2C) and byte 3 is 1.
                sdata[2] = (byte) (i & 0xff);
                sdata[3] = (byte) ((i >> 8) & 0xff);



                write(sdata, 12);
                read(sdata, 13);

                for (int j = 4; j < 12; j++) {
                    rdata[offs] = sdata[j];
                    offs++;

                }

            }

            ans = printDEC(rdata, 0, rdata.length);
            Config.log("Readed log DEC: \n" + ans);

        } catch (Exception e) {
            Config.log("Read ex: " + e);
        }
        return ans;
    }


    /**
     * Escapes a string for use inside a quoted JavaScript literal within a javascript: URL.
     * Backslashes are doubled first so the backslashes added by the later replacements are not
     * doubled again; a'b becomes a\'b. \x25 stands for the percent sign, so no raw % is left in
     * the URL text, and U+2028 and U+2029 are escaped because older JavaScript engines do not
     * allow them inside a string literal.
     */
    public String addSlashes(String s) {

        s = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r").replace("%", "\\x25")
                .replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");

        return s;
    }

    /**
     * Shows txt through the page's alert action, with from 0.
     */
    public void UIAlert(String txt) {
        toJS("alert", txt, 0);
    }

    /**
     * Sends a message to the page's java2js function as JSON with act, data and from, where from
     * is sent as a string. The JSON goes through addSlashes because it sits inside a single-quoted
     * JavaScript string. It can be called from any thread, since the load is posted with
     * runOnUiThread.
     */
    public void toJS(final String act, String data, int from) {

        // JSONObject.quote adds the double quotes and escapes act and data, so act alert with data
        // it's gives {"act":"alert", "data":"it's", "from":"0"}.
        final String msg = "{\"act\":" + JSONObject.quote(act) + ", \"data\":" + JSONObject.quote(data) + ", \"from\":\"" + from + "\"}";

        Log.d(TAG, "to JS: " + msg);

        final String JScall = "javascript:java2js('" + addSlashes(msg) + "');";

        Config.log("toJS: " + JScall);

        // Until Config.UIready is set the call is not run but stored in delayed_msg, and only the
        // raw JSON is kept, not the javascript: URL.
        if (Config.UIready) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Config.log("post now");
                    Config.wv.loadUrl(JScall);

                }
            });
        } else {
            Config.log("post delayed");
            delayed_msg = msg;
        }
        Config.log("posted");
    }


    /**
     * Hex with no zero padding and a space after each byte: bytes 0x0A and 0xFF give "a ff ". The
     * & 0xFF maps negative Java bytes to 0 to 255.
     */
    public String printHEX(byte[] src, int offset, int len) {

        String ans = "";
        for (int i = 0; i < len; i++) {
            int k = src[offset + i] & 0xFF;
            ans = ans + Integer.toString(k, 16) + " ";
        }
        return ans;
    }

    /**
     * Decimal form of the same: bytes 0x0A and 0xFF give "10 255 ". src must hold offset plus len
     * bytes.
     */
    public String printDEC(byte[] src, int offset, int len) {

        String ans = "";
        for (int i = 0; i < len; i++) {
            int k = src[offset + i] & 0xFF;
            ans = ans + Integer.toString(k, 10) + " ";
        }
        return ans;
    }

    /**
     * Builds a 64-byte frame with an ASCII tag in bytes 0 to 3, 1 in byte 8, h and l in bytes 12
     * and 13 and 18 in byte 63, adds a 16-bit CRC of bytes 0 to 15 in bytes 16 and 17, then passes
     * it with addr to sendCmd(int, byte[]).
     */
    public void sendCmd(int addr, byte h, byte l) {
        byte[] mydata = new byte[64];

        for (int i = 0; i < 64; i++) {
            mydata[i] = 0;
        }
        mydata[0] = (byte) 'C';
        mydata[1] = (byte) 'U';
        mydata[2] = (byte) 'N';
        mydata[3] = (byte) 'E';

        mydata[8] = 1;
        mydata[12] = h;
        mydata[13] = l;

        mydata[63] = 18;

        // The CRC covers only the first 16 bytes, so byte 63 lies outside it; it must be computed
        // after h and l are placed.
        long crc = Config.crc16(mydata, 0, 16);

        // Low byte first: a CRC of 0x1234 gives byte 16 = 0x34 and byte 17 = 0x12.
        mydata[16] = (byte) (crc & 0xFF);
        crc = crc >> 8;

        mydata[17] = (byte) (crc & 0xFF);

        sendCmd(addr, mydata);

    }

    public void copyBytes(byte[] a, int offsA, int l, byte[] b) {
        copyBytes(a, offsA, l, b, 0);
    }

    /**
     * Copies l bytes one by one from a at offsA to b at offsB; both ranges must fit, or an
     * ArrayIndexOutOfBoundsException is thrown part way through with some bytes already copied.
     */
    public void copyBytes(byte[] a, int offsA, int l, byte[] b, int offsB) {
        for (int i = 0; i < l; i++) {
            b[offsB + i] = a[offsA + i];
        }
    }

    /**
     * Stores the low 32 bits of n little-endian at a[offs] to a[offs+3]; 0x12345678 is stored as
     * 78 56 34 12 and any higher bits are dropped.
     */
    void to_bytes(long n, byte[] a, int offs) {
        a[offs + 0] = (byte) (n & 0xFF);
        n >>= 8;
        a[offs + 1] = (byte) (n & 0xFF);
        n >>= 8;
        a[offs + 2] = (byte) (n & 0xFF);
        n >>= 8;
        a[offs + 3] = (byte) (n & 0xFF);
    }

    /**
     * Reads 4 little-endian bytes back as an unsigned value; masking each byte with 0xFF keeps its
     * sign from spreading, so FF FF FF FF gives 4294967295 rather than -1, which is why the result
     * is a long.
     */
    long to_int32(byte[] a, int offs) {
        long ans = 0;
        for (int i = 0; i < 4; i++) {
            long n = a[offs + i] & 0xFF;
            ans = ans | (n << (i * 8));
        }
        return ans;
    }


    /**
     * Opens device for the transfers: it must have exactly one interface, whose interrupt
     * endpoints are stored by direction, and that interface is claimed on a new connection after
     * any earlier one is closed. Returns whether mConnection is now open. manager must already be
     * set, as checkDevices does before calling this.
     */
    private boolean setDevice(UsbDevice device) {
        Config.log("setDevice " + device);

        // Devices with zero or several interfaces are rejected here, so the loop below runs once
        // and interface 0 is the only one read.
        if (device.getInterfaceCount() != 1) {
            Config.log("could not find interface");
            return false;
        }

        for (int ix = 0; ix < device.getInterfaceCount(); ix++) {

            intf = device.getInterface(0);
            if (intf.getEndpointCount() == 0) {
                Config.log("could not find endpoints");
                return false;
            }
            Config.log("Endpoints Count: " + intf.getEndpointCount());

            Config.log("checking endpoints...");
            // find the endpoint
            for (int i = 0; i < intf.getEndpointCount(); i++) {
                Config.log("ENDP: " + "Type:" +intf.getEndpoint(i).getType() + "  Num:" + intf.getEndpoint(i).getEndpointNumber()  + "  Dir:" + intf.getEndpoint(i).getDirection());
                // Only interrupt endpoints are kept, each stored by direction, so the last IN and
                // the last OUT found are the ones used.
                if (intf.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {

                    if (intf.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        epIN = intf.getEndpoint(i);
                        Config.log("IN endpoint: " + intf.getEndpoint(i));
                    } else {
                        epOUT = intf.getEndpoint(i);
                        Config.log("OUT endpoint: " + intf.getEndpoint(i));
                    }

                } else {
                    Config.log("no endpoints for INTERRUPT_TRANSFER");
                }
            }
        }

        mDevice = device;

        // mEndpointIntr records the IN endpoint; the transfer methods below use epIN directly.
        mEndpointIntr = epIN;

        Config.log("open device to read...");

        if (mDevice != null) {
            Config.log("OK not null: " + mDevice);

            // The previous connection is closed before opening, so only one device holds the
            // shared mConnection.
            if (mConnection != null) mConnection.close();
            UsbDeviceConnection connection = manager.openDevice(mDevice);
            Config.log("connection..");
            // claimInterface with force true detaches any kernel driver bound to the interface; if
            // the open or the claim fails, mConnection ends null and read and write then return -1
            // through their catch blocks.
            if (connection != null && connection.claimInterface(intf, true)) {
                Config.log("open device SUCCESS!");
                mConnection = connection;
            } else {
                Config.log("open device FAIL!");
                mConnection = null;
            }
        }
        Config.log("----------- /set device");
        return mConnection != null;
    }

    /**
     * Queues one asynchronous request on epIN and blocks in requestWait until a request completes;
     * the count is the buffer position at that point, or -1 when the returned request is not this
     * one or an exception is thrown. buffer must fit in the max packet size plus one byte, because
     * its contents are copied in first.
     */
    public int interruptRead(byte[] buffer) throws IOException {
        int bufferDataLength = epIN.getMaxPacketSize();
        Config.log("bufferDataLength: " + bufferDataLength);

        ByteBuffer buffer0 = ByteBuffer.allocate(bufferDataLength +1);

        UsbRequest request = new UsbRequest();

        buffer0.put(buffer);
        request.initialize(mConnection, epIN);

        request.queue(buffer0, bufferDataLength);

        int k = -1;

        try {
            Config.log("read 1");
            if (request.equals(mConnection.requestWait())) {
                // the queued request has completed, its data is in buffer0
                k = buffer0.position();

                buffer0.get(buffer);
                Config.log("read 2:" + k);

            }
            Config.log("read 3");
        } catch (Exception e) {
            Config.log("READ EX: " + e);
        }


        return k;
    }

    public int read(byte[] buffer) throws IOException {

        return read(buffer,0);
    }

    public int read(byte[] buffer,int cnt) throws IOException {


        int k = 0;

        try {

            // cnt 0 means the whole buffer, so read with a 12-byte buffer asks for 12. The request
            // type is 0xA1 (IN 0x80, class 0x20, device 0x01) with bRequest CUSTOM_RQ_GET_STATUS,
            // value 1 and index 0; the return is the byte count or a negative value on failure.
            int size = cnt == 0 ? buffer.length : cnt;

            // use control transfer
            k = mConnection.controlTransfer(UsbConstants.USB_DIR_IN | UsbConstants.USB_TYPE_CLASS | USB_RECIP_DEVICE, CUSTOM_RQ_GET_STATUS, 1, 0, buffer, size, 0);


        } catch (Exception e) {
            // An exception, such as a call before any device is open while mConnection is null, is
            // reported as -1 rather than thrown.
            k = -1;
            Config.log("READ EX: " + e);
        }


        return k;
    }

    public int write(byte[] buffer, int size) throws IOException {


        // Sends size bytes with request type 0x21 (OUT, class, device), bRequest
        // REQUEST_SET_REPORT, value 1 and index 0; returns the count sent, a negative value on
        // failure, or -1 on an exception.
        int k = 0;

        try {

            // use control transfer
            k = mConnection.controlTransfer(UsbConstants.USB_DIR_OUT | UsbConstants.USB_TYPE_CLASS | USB_RECIP_DEVICE, REQUEST_SET_REPORT, 1, 0, buffer, size, 0);


        } catch (Exception e) {
            k = -1;
            Config.log("WRITE EX: " + e);
        }
        return k;
    }

    public int bulkRead(byte[] dest) throws IOException {
        // mimic libusb behaviour - limit size to MaxPacketSize
        final int endpointSize = Math.min(dest.length, epIN.getMaxPacketSize());
        // One transfer of at most one packet: with a 64-byte packet size and a 200-byte dest only
        // 64 bytes are asked for, and the caller must call again for more.
        return mConnection.bulkTransfer(epIN, dest, endpointSize, TIMEOUT);
    }

    /**
     * Sends src in packet-sized pieces until size bytes are out, advancing by what each transfer
     * reports; 150 bytes with a 64-byte packet size go as 64, 64 and 22. Returns size on success.
     */
    public int bulkWrite(byte[] src, int size) throws IOException {

        int offset = 0;
        while (offset < size) {
            final int endpointSize = Math.min(size - offset, epIN.getMaxPacketSize());
            final int written = mConnection.bulkTransfer(epOUT, Arrays.copyOfRange(src, offset, offset + endpointSize), endpointSize, TIMEOUT);
            // A zero or negative count would leave offset unchanged and loop forever, so it ends
            // with an IOException instead.
            if (written <= 0) {
                throw new IOException("None written");
            }
            offset += written;
        }

        return offset;
    }

    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call, so no
     * call permission is needed.
     */
    public void call(String number) {
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + number));
        startActivity(callIntent);
    }

    /**
     * Opens the system share chooser flow for the plain text s.
     */
    public void share(String s) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(Intent.ACTION_SEND);
        sharingIntent.putExtra(Intent.EXTRA_TEXT, s);
        sharingIntent.setType("text/plain");
        startActivity(sharingIntent);

    }

    /**
     * Downloads url to versconfig.apk in the app's external download folder and opens it with the
     * package installer view; returns 1 once that view is started and 0 if any step throws.
     */
    public int update(String url) {
        int res = 0;
        try {
            URL urlf = new URL(url);

            HttpURLConnection c = (HttpURLConnection) urlf.openConnection();
            c.setRequestMethod("GET");
            c.setDoOutput(true);
            c.connect();
            File file = getExternalFilesDir("download");
            File outputFile = new File(file, "versconfig.apk");
            // try-with-resources closes both the file and the response stream even when the copy
            // fails.
            try (FileOutputStream fos = new FileOutputStream(outputFile);
                 InputStream is = c.getInputStream()) {

                byte[] buffer = new byte[1024];
                int len1 = 0;
                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                }
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(outputFile), "application/vnd.android.package-archive");
            startActivity(intent);
            res = 1;
        } catch (Exception e) {
            res = 0;
        }
        return res;
    }

    /**
     * Saves settings through Config.update and moves the task back without finishing the activity.
     */
    public void softExit() {

        Config.update();


        moveTaskToBack(true);

    }

    public void startServices() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Config.log("onActivityResult requestCode=" +  requestCode  + " resultCode=" + resultCode + " actType=" + avaName);

        // Only request 200, the picker started by selectAva, is handled; results for 0 and 500 go
        // straight to super.
        if (requestCode == 200) {
            // result of picking an avatar image

            if (resultCode == RESULT_CANCELED) {
                // user cancelled the picker
                return;
            }

            Uri picUri = data.getData();
            try {
                // The image goes through BrowsePicture.cropStream with the Config.w and Config.h
                // set in onCreate, and avaName from selectAva forms both file names. The single &
                // below makes scaleBitmap run even when saveBitmap returns false.
                Bitmap orig = BrowsePicture.cropStream(getContentResolver().openInputStream(picUri), Config.w, Config.h);
                // set_ava goes to the page only when both files were written.
                if (BrowsePicture.saveBitmap(Config.appDataPath + avaName + "Big.jpg", orig)
                        & BrowsePicture.scaleBitmap(orig, Config.avaSizeSml, Config.avaSizeSml, Config.appDataPath + avaName + "Small.jpg"))
                    toJS("set_ava", Config.appDataPath + avaName + "Small.jpg " + Config.appDataPath + avaName + "Big.jpg", 0);

            } catch (Exception e) {

            }

        }
        // super runs for every request code, and an exception in the avatar step is swallowed
        // without skipping it.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void showFile(String ma, String type) {
        Uri dat = Uri.parse("file://" + ma);
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, dat);
        intent.setDataAndType(dat, type);

        startActivityForResult(intent, 500);

    }

    /**
     * Remembers nm as the avatar name before opening the gallery picker; onActivityResult reads it
     * under request code 200.
     */
    public void selectAva(String nm) {
        avaName = nm;

        Intent picChoose = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(picChoose, 200);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @SuppressLint("HandlerLeak")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Sets up storage folders, the screen-on flag and the layout, checks Bluetooth, wraps the
        // default hostname verifier and builds the WebView with its three JavaScript interfaces
        // before loading main.htm. An intent with extra kill = 1 stops it right after
        // setContentView, so that instance gets none of the later setup.
        super.onCreate(savedInstanceState);
        Config.setBasePath(getExternalFilesDir(null).getAbsolutePath());
        // mkdirs creates any missing parents; after these two checks the data folder and its arch
        // subfolder both exist.
        File dir = new File(Config.appDataPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        dir = new File(Config.appDataPath + "arch/");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Keeps the screen on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Config.log("ON Create ");

        Log.d(TAG, "onCreate " + toString());
        setContentView(R.layout.web);

        context = this;

        // Check if started for kill earlier  copy
        if (getIntent() != null) {
            // An instance started with kill = 1 returns here, with context already assigned but
            // bluetooth, the receivers and the WebView setup left undone.
            if (getIntent().hasExtra("kill")) {
                if (getIntent().getExtras().getInt("kill") == 1) {
                    Config.log("KILL");
                    Log.d(TAG, "KILL");
                    return;
                }
            }
        }

        Config.log("Init...");

        // getDefaultAdapter is null on hardware without Bluetooth; then only a toast is shown and
        // bluetooth stays null.
        bluetooth = BluetoothAdapter.getDefaultAdapter();
        if (bluetooth == null) {
            Config.log("Bluetooth not available on this device");
            Toast.makeText(this, "Bluetooth not available on this device", Toast.LENGTH_SHORT).show();
        } else {
            Config.log("BluetoothAdapter created");
            if (bluetooth.isEnabled()) {
                Config.log("Bluetooth ON");

            } else {

                Config.log("Bluetooth OFF");
                // When Bluetooth is off, permissions are checked first; if they are missing the
                // request is made and BLE_init follows from onRequestPermissionsResult under
                // BLUETOOTH_INIT_REQUEST.
                if (hasPermissions(BLUETOOTH_INIT_REQUEST)) {
                    BLE_init();
                } else {
                    Toast.makeText(this, "BLUETOOTH is OFF", Toast.LENGTH_SHORT).show();
                }
            }
        }

        HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

            @Override
            public boolean verify(String hostname, SSLSession session) {

                // Delegates every check to platformVerifier, captured when the class loaded, so
                // replacing the default verifier does not make this call loop back into itself.
                return platformVerifier.verify(hostname, session);
            }
        });

        // The WebView is stored statically in Config, so callbacks, threads and other classes
        // reach it through Config.wv.
        Config.wv = findViewById(R.id.webView1);

        Config.wv.setWebViewClient(new HelloWebViewClient());

        WebSettings webSettings = Config.wv.getSettings();

        webSettings.setJavaScriptEnabled(true);

        Config.wv.setBackgroundColor(Color.TRANSPARENT);

        Config.log("WebView object created");

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The interface objects survive in Config across activity instances; an existing one is
        // relinked to this activity instead of recreated, and each is then exposed to the page
        // under its name AndStorage, AndAud or WS.
        if (Config.st == null) {
            Config.st = new StorageInterface(this);
        } else {
            Config.st.link(this);
        }


        Config.wv.addJavascriptInterface(Config.st, "AndStorage");

        if (Config.au == null) {
            Config.au = new AudioInterface(this);
        } else {
            Config.au.link(this);
        }

        Config.wv.addJavascriptInterface(Config.au, "AndAud");


        // WSInterface also gets mHandler, which turns its events into the _ws callbacks in the
        // page.
        if (Config.ws == null) {
            Config.ws = new WSInterface(this, mHandler);
        } else {
            Config.ws.link(this, mHandler);
        }

        Config.wv.addJavascriptInterface(Config.ws, "WS");

        Config.update();

        Config.coldStart = 0;

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);

            Config.VER = pInfo.versionName;
            // The version name is stored with Config.setItem under ver as well as in Config.VER.
            Config.setItem("ver", Config.VER);
            Config.log("version: " + Config.VER);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Config.w = metrics.widthPixels;
        Config.h = metrics.heightPixels;

        // The values are swapped so w is the shorter side: a 1920 by 1080 reading gives w 1080, h
        // 1920 and screen 1080x1920.
        if (Config.w > Config.h) {
            Config.h = metrics.widthPixels;
            Config.w = metrics.heightPixels;
        }

        Config.screen = Config.w + "x" + Config.h;

        Log.d("Resolution", "resolution: " + Config.screen);
        Config.setItem("screen", Config.screen);

        // The page is loaded only after all interfaces are added, so its scripts can use them from
        // the start.
        Config.wv.loadUrl("file:///android_asset/main.htm");

        Config.save();

        // Locks portrait after loading; Config.w and Config.h were already put in portrait order
        // above.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Config.wv.setVisibility(View.VISIBLE);

        Config.log("11111111111");


        Config.log("--- /oncreate");
    }

    /**
     * Serves requests for the WebView: tile images, encoded page code from the assets, and an
     * error page.
     */
    private class HelloWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.i("WV", "ERROR: " + errorCode + " : " + description + " URL: " + failingUrl);

            // On a load error the failing page is replaced with a fixed HTML notice.
            String summary = "<html><body style=\"background:#000000; color:#009900;\"><br /><br /><br /><center>Service unavailable</center></body></html>";
            view.loadData(summary, "text/html", "UTF-8");
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

            // Runs on a WebView background thread, not the main thread; the first matching branch
            // wins, so a tile URL is never treated as code even if it also contains .cd1.
            Config.log("***** LOAD: " + url);

            if (url.contains("https://") && url.contains("/tiles?")) {

                try {
                    // Tile URLs are fetched again over http with the same path and served as
                    // image/png; a fetch error returns null, which lets the WebView load the
                    // original URL itself.
                    String http_url = url.replaceFirst("https://", "http://");

                    return getPngWebResourceResponse(new URL(http_url).openStream());
                } catch (IOException e) {
                    return null;
                }

            } else if (url.contains(".cd1") || url.contains(".cd2") || url.contains(".cd3")) {
                // Any .cd1, .cd2 or .cd3 URL gets the same content, the decoded asset 1.cd1.
                String main_code = webActivity.this.getMainCode("1.cd1");

                ByteArrayInputStream bas = new ByteArrayInputStream(main_code.getBytes());
                Config.log("load main data ");
                return new WebResourceResponse("text/html", "utf-8", bas);
            } else if (url.contains("main.cod")) {

                Config.log("load main data HTM ");
                // main.cod maps to asset 1.cod decoded by loadCode; getBytes uses the platform
                // default charset, which on Android is UTF-8 and matches the declared encoding.
                String main_code = webActivity.this.loadCode("1.cod");

                ByteArrayInputStream bas = new ByteArrayInputStream(main_code.getBytes());

                return new WebResourceResponse("text/html", "utf-8", bas);
            } else {
                Config.log("Loading html size " + url.length());
                // Everything else goes to the default, which returns null so the WebView loads it
                // normally.
                return super.shouldInterceptRequest(view, url);
            }

        }

        /**
         * Return WebResourceResponse with the content of a fixed remote file.
         */
        private WebResourceResponse getFixedUrlWebResourceResponse(String url) {

            try {
                return getPngWebResourceResponse(
                        new URL("http://www.somewebsite.com/a.txt").openStream());
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Return WebResourceResponse of type image/png from an input stream.
         */
        private WebResourceResponse getPngWebResourceResponse(InputStream data) {
            // The stream is handed over unread and the encoding argument does not alter the image
            // bytes.
            return new WebResourceResponse("image/png", "UTF-8", data);
        }

        @Override
        public void onLoadResource(WebView view, String url) {
        }


    }

    /**
     * Opens an RFCOMM link to one device: the socket is made in the constructor on the calling
     * thread, and run blocks in connect and then passes the socket to a ConnectedThread.
     */
    private class ConnectThread extends Thread {

        private final BluetoothSocket mmSocket;
        private final BluetoothDevice mmDevice;
        private final Context mContext;

        public ConnectThread(BluetoothDevice device, Context c ) {
            // Use a temporary object that is later assigned to mmSocket,
            // because mmSocket is final.
            BluetoothSocket tmp = null;

            mmDevice = device;
            mContext = c;

            try {
                // This UUID names the RFCOMM service record the socket connects to; it differs
                // from UUID_SERVICE used for the LE scan.
                UUID uuid = UUID.fromString("0000FFB2-0000-1000-8000-00805f9b34fb");
                tmp = device.createRfcommSocketToServiceRecord(uuid);

                // The permission check comes after the socket is created; if BLUETOOTH_CONNECT is
                // missing a request with code 0 is made, which onRequestPermissionsResult does not
                // act on, and construction goes on.
                if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    // Permission is not granted
                    ActivityCompat.requestPermissions((Activity)mContext, new String[]{Manifest.permission.BLUETOOTH_CONNECT},0);

                    if (ActivityCompat.shouldShowRequestPermissionRationale((Activity)mContext,
                            Manifest.permission.READ_CONTACTS)) {
                        Toast.makeText(mContext, "shouldShowRequestPermissionRationale", Toast.LENGTH_SHORT).show();
                    }
                }

                Config.log("RFCOMM OK: " + uuid);
            } catch (IOException e) {
                Config.log("EX RFCOMM : " + e);
            }
            // mmSocket is null when the create call threw, since tmp keeps its null start value.
            mmSocket = tmp;

            Config.log("mmSocket : " + mmSocket);

        }

        public void run() {

            connect();
        }

        /**
         * Uses the activity's bluetooth adapter field, set in onCreate.
         */
        public void connect() {
            Config.log("RUN");
            // Cancel discovery because it otherwise slows down the connection.
            bluetooth.cancelDiscovery();

            try {
                // The UUID list is only logged; the socket was already bound to the fixed UUID in
                // the constructor.
                ParcelUuid[] uuids = mmDevice.getUuids();

                if (uuids!=null) {
                    for (int j = 0; j < uuids.length; j++) {
                        ParcelUuid uuid = uuids[j];
                        Config.log("--- " + uuid.getUuid().toString());

                    }
                } else {
                    Config.log("No UUIDS found");
                }
                Config.log("Tro to connect mmSocket : " + mmSocket);

                // Connect to the remote device through the socket. This call blocks
                // until it succeeds or throws an exception.
                mmSocket.connect();

                Config.log("Device connected ");
            } catch (IOException connectException) {

                Config.log("Can't connect to BT device " + mmDevice);

                // Unable to connect; close the socket and return.
                try {
                    // On failure the socket is closed and the thread ends without starting a
                    // ConnectedThread.
                    mmSocket.close();
                    Config.log(" RFCOMM closed ");
                } catch (IOException closeException) {
                    Config.log("Cant close rfcomm : " + closeException);
                }
                return;
            }

            // The connection attempt succeeded; read from it in a separate thread.
            ConnectedThread connectedThread = new ConnectedThread(mmSocket);
            // The reader takes over the socket, and this thread then ends.
            connectedThread.start();

        }

        /**
         * Will cancel an in-progress connection, and close the socket
         */
        public void cancel() {
            // Closing the socket makes a connect blocked in run throw, which sends it down the
            // failure path.
            try {
                mmSocket.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Reads from a connected RFCOMM socket until it fails, posting each chunk to mHandler; write
     * and cancel are called from other threads.
     */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket;
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        public ConnectedThread(BluetoothSocket socket) {
            mmSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            // Get the input and output streams, using temp objects because
            // member streams are final.
            try {
                // If getting a stream throws, the matching field stays null.
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) { }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        public void run() {
            byte[] buffer = new byte[1024];  // buffer store for the stream
            int bytes; // bytes returned from read()

            // Keep listening to the InputStream until an exception occurs
            while (true) {
                // Each read fills the shared buffer, and a new String is made from its first bytes
                // before the next read overwrites them; Math.max keeps a -1 count from giving a
                // negative length. The loop ends only on an IOException, such as when the socket
                // is closed.
                try {
                    // Read from the InputStream
                    bytes = mmInStream.read(buffer);
                    // Send the obtained bytes to the UI activity
                    mHandler.obtainMessage(GRILL_DATA, bytes, -1, new String(buffer, 0, Math.max(bytes, 0))).sendToTarget();
                } catch (IOException e) {
                    break;
                }
            }
        }

        /* Call this from the main activity to send data to the remote device */
        public void write(byte[] bytes) {
            try {
                mmOutStream.write(bytes);
            } catch (IOException e) { }
        }

        /* Call this from the main activity to shutdown the connection */
        public void cancel() {
            // Closing the socket also makes a read blocked in run throw, which ends its loop.
            try {
                mmSocket.close();
            } catch (IOException e) { }
        }
    }

}
