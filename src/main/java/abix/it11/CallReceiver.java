/*
 * Listens for phone-state broadcasts and tells BluetoothLeService through toService whether a call
 * is active: ringing and off-hook send 1, idle sends 0. The static incomingCall flag records that
 * ringing came first. The next off-hook or idle state logs once and clears it, so an answered call
 * logs only when it is taken.
 */
package abix.it11;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;

public class CallReceiver extends BroadcastReceiver {
    private static boolean incomingCall;

    @Override
    public void onReceive(Context context, Intent intent) {

        // The action is checked first, and any other broadcast is ignored.
        if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            //get the phone state
            String phoneState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                String phoneNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                incomingCall=true;
                Config.log("Ringing: " + phoneNumber + ", alarms muted");
                toService(context, 1);
            }
            // Off-hook also arrives for outgoing calls, which send 1 without having rung.
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                //phone in use
                toService(context, 1);
                if (incomingCall) {
                    Config.log("Call taken, alarms stay muted.");
                    incomingCall = false;
                }

            }
            if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                //phone is hanged up
                toService(context, 0);
                if ( incomingCall ) {
                    Config.log("Call ended, alarms back.");
                    incomingCall = false;
                }
            }
        }
    }

    /**
     * Tells BluetoothLeService whether a call is on: 1 mutes a playing alarm, 0 restores it.
     */
    private static void toService(Context context, int stat) {
        Intent intent = new Intent(context, BluetoothLeService.class);
        intent.putExtra("act", "incall");
        intent.putExtra("stat", stat);
        // From Android 8.0, a receiver running in the background must start the service with
        // startForegroundService; older releases use plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
