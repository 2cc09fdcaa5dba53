/*
 * Turns broadcasts from BluetoothLeService into JavaScript calls on the shared WebView in
 * Config.wv, so the web UI receives connection, discovery, data, timer and alarm events. The
 * address extra defaults to "*" and the data extra to "", and both are escaped before being placed
 * inside single-quoted JavaScript arguments. Most actions call stat() with an event name, while
 * timer ticks and alarms call their own functions. Config.wv must be set before any broadcast
 * arrives, because every matching branch calls loadUrl on it; actions that match no branch do
 * nothing.
 */
package abix.it11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GattUpdateReceiver extends BroadcastReceiver {
     @Override
     public void onReceive(Context context, Intent intent) {
         final String action = intent.getAction();

         // "*" is passed when the intent carries no address.
         String addr = "*";
         if (intent.hasExtra(BluetoothLeService.BT_ADDR)) {
             addr = jsEscape(intent.getStringExtra(BluetoothLeService.BT_ADDR));
         }
         String data = "";
         if (intent.hasExtra(BluetoothLeService.EXTRA_DATA)) {
             data = jsEscape(intent.getStringExtra(BluetoothLeService.EXTRA_DATA));
         }
         // Every action except data notifications is written to the file log.
         if (!BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
             Config.log("ACTION: " + action);
         }

         if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
             Config.wv.loadUrl("javascript:stat('connected', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_GATT_CONNECTED_2.equals(action)) {
             Config.wv.loadUrl("javascript:stat('connected_2', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
             Config.wv.loadUrl("javascript:stat('disconnected', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_GATT_ERROR.equals(action)) {
             Config.wv.loadUrl("javascript:stat('error', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
             Config.wv.loadUrl("javascript:stat('serv', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_BLE_FOUND.equals(action)) {
             Config.wv.loadUrl("javascript:stat('found', '" + addr + "', '" + data + "');");
         } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
             Config.wv.loadUrl("javascript:stat('data', '" + addr + "', '" + data + "');");
         }else if (BluetoothLeService.ACTION_CURR_STAT.equals(action)) {
             Config.log("javascript:stat('curr_stat', '" + addr + "', '" + data + "');");
             Config.wv.loadUrl("javascript:stat('curr_stat', '" + addr + "', '" + data + "');");
         }else if (BluetoothLeService.ACTION_SAVE_STAT.equals(action)) {
             Config.wv.loadUrl("javascript:stat('save_stat', '" + addr + "', '" + data + "');");
         }else if (BluetoothLeService.ACTION_WRITE_ERROR.equals(action)) {
             Config.log("javascript:stat('write_error', '" + addr + "', '" + data + "');");
             Config.wv.loadUrl("javascript:stat('write_error', '" + addr + "', '" + data + "');");
         }else if (BluetoothLeService.ACTION_TIMER_TICK.equals(action)) {
             Config.log("ADDR: "+addr);
             Config.log("DATA: "+data);
             // setTimer2 receives both address and data, whereas the timer alarm branch passes
             // only the address.
             Config.wv.loadUrl("javascript:setTimer2('" + addr + "', '" + data + "');");
         }else if (BluetoothLeService.ACTION_TIMER_ALARM.equals(action)) {
             Config.log("javascript:setAlarmTimer('" + addr + "');");
             Config.wv.loadUrl("javascript:setAlarmTimer('" + addr + "');");
         }else if (BluetoothLeService.ACTION_TEMP_ALARM.equals(action)) {
             Config.log("javascript:setAlarmTemp('" + addr + "', '" + data + "');");
             Config.wv.loadUrl("javascript:setAlarmTemp('" + addr + "', '" + data + "');");
         }
    }

    // Makes a value safe to embed inside a single-quoted JavaScript string
    private static String jsEscape(String s) {
        // null passes through, and string concatenation then writes the word null into the script.
        if (s == null) return null;
        // Backslashes are doubled first so the ones added for quotes and line breaks are not
        // doubled again; for example, it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }
}
